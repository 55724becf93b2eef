/*
 * Callback contract with one handler for RespuestaErroneaException and another for any other
 * Exception.
 */
package net.selvevio.android.pos.operacion;

import net.selvevio.android.pos.exc.RespuestaErroneaException;

public interface ExceptionListenerIface {

	void catchRespuestaErronea(RespuestaErroneaException e);

	void catchException(Exception e);

}
