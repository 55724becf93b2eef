/*
 * Defines result codes as strings: negative values for local failures such as connection errors,
 * timeouts or an incomplete response, plus two-digit statuses. ERROR_RESPUESTA_ERRONEA and
 * ESTADO_ERROR are both "02" and so compare equal.
 */
package net.selvevio.android.pos.operacion;

public class ErroresProtocolo {
	
	public static final String ERROR_GENERAL = "-4";
	public static final String ERROR_CONEXION = "-1";
	public static final String ERROR_TIMEOUT = "-3";
	public static final String ERROR_CONNECT_TIMEOUT = "-2";
	public static final String ERROR_PROCESSCODE_INVALIDO = "-100";
	
	public static final String RESPUESTA_INCOMPLETA = "-5";
	public static final String ERROR_NO_REVERSADA = "-6";
	
	public static final String ESTADO_OK = "00";
	public static final String ESTADO_DEMORA = "01";
	public static final String ESTADO_ERROR = "02";
	
	public static final String ERROR_RESPUESTA_ERRONEA = "02";
}
