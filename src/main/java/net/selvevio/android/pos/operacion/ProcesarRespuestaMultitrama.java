package net.selvevio.android.pos.operacion;

/**
 * clase que lanza una o mas peticiones, para poder procesar
 * respuestas multitrama.
 */
public abstract class ProcesarRespuestaMultitrama {

	/**
	 * Método que recibe la trama y la procesa
	 * @param trama byte[]
	 */
	public abstract void tratarRespuesta( byte[] trama) throws Exception;

	/**
	 * devuelve la siguiente trama a procesar.
	 * @return raw byte[]
	 */
	public abstract byte[] siguienteTrama() throws Exception;
	
	/**
	 * Whether another request is still to be sent for this multi-frame response.
	 */
	public abstract boolean isContinuar();
	
}
