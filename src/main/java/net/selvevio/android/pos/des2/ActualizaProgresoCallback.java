package net.selvevio.android.pos.des2;

/**
 * Interfaz para notificación de actualización del progreso
 * de una tarea que puede durar en el tiempo y del que se quiere 
 * actualizar el progreso.
 */
public interface ActualizaProgresoCallback {
	/**
	 * Called as the task advances, with a message and the progress increment.
	 */
	void actualizaProgreso(String mensaje, double incremento);
}
