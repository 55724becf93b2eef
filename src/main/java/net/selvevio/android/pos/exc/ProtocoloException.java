/*
 * Checked exception that carries an error code beside its message; getError returns the code
 * unchanged, so callers can branch on it without parsing the message text.
 */
package net.selvevio.android.pos.exc;

/**
 * Error raised while talking to the host. The error code is one of ErroresProtocolo ("-1".."-100")
 * or "02" when the host itself answered with an error.
 */
public class ProtocoloException extends Exception {

    private static final long serialVersionUID = -3217856430950386472L;

    private final String error;

    public ProtocoloException(final String error, final String message) {
        super(message);
        this.error = error;
    }

    public String getError() {
        return this.error;
    }
}
