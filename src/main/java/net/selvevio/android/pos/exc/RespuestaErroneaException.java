/*
 * Wraps a RespuestaErronea as a ProtocoloException. It passes the fixed error code and the first
 * campo 60 entry to the superclass, and keeps the whole response so a handler can read every field
 * through getRespuesta.
 */
package net.selvevio.android.pos.exc;

import net.selvevio.android.pos.operacion.ErroresProtocolo;
import net.selvevio.android.pos.operacion.RespuestaErronea;

public class RespuestaErroneaException extends ProtocoloException {

    private static final long serialVersionUID = 1982519963800657482L;

    private final RespuestaErronea respuesta;

    public RespuestaErroneaException(final RespuestaErronea respuesta) {
        // The error code is always "02". Campo 60 must hold at least one element.
        super(ErroresProtocolo.ERROR_RESPUESTA_ERRONEA, respuesta.getCampo60().get(0));
        this.respuesta = respuesta;
    }

    public RespuestaErronea getRespuesta() {
        return this.respuesta;
    }
}
