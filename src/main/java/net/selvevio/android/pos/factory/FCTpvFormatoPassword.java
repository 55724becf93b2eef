/*
 * A numeric format with identical validation whose only difference is that its input is flagged as
 * masked.
 */
package net.selvevio.android.pos.factory;

import java.util.Vector;

public class FCTpvFormatoPassword extends FCTpvFormatoNumerico {

    public FCTpvFormatoPassword(final String tipo, final Vector<String> parametros) {
        super(tipo, parametros);
        this.setEntradaEnmascarada(true);
    }
}
