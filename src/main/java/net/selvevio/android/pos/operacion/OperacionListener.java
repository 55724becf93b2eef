/*
 * Callbacks that FCPos drives: the solicitar methods are called when the session names a next step
 * of that kind, so the implementer can launch it, and the procesar methods receive echo,
 * transaction and balance results.
 */
package net.selvevio.android.pos.operacion;

public interface OperacionListener {
	
	public void solicitarSiguienteOperacion();

	public void solicitarSiguienteOperacionVenta();

	public void solicitarSiguienteOperacionInicializacion();	
	
	public void solicitarSiguienteOperacionIpek();
	
	public void solicitarSiguienteOperacionMenus();

	public void solicitarSiguienteOperacionConsulta();

	public void solicitarSiguienteOperacionParamVariables();

	public void solicitarSiguienteOperacionFormatos();
	
	public void procesarRespuestaEcho(boolean correcto);

	public void procesarRespuestaTransaccion(RespuestaTransaccion respuesta);

	public void procesarRespuestaSaldo(String saldo);

}
