package net.selvevio.android.pos.operacion;

import net.selvevio.android.pos.exc.RespuestaErroneaException;

/**
 * Adapter whose handlers both do nothing. Subclasses override only what they need; anything not
 * overridden is silently dropped.
 */
public abstract class ExceptionListener implements ExceptionListenerIface{

	@Override
	public void catchRespuestaErronea(RespuestaErroneaException e) {
		/** Implementación por defecto (vacía )*/
	}

	@Override
	public void catchException(Exception e) {
		/** Implementación por defecto (vacía )*/
	}

}
