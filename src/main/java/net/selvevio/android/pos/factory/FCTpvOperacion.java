/*
 * Holds an operation's code, display literal, tique value and ordered form parameters.
 * FCTpvFormulario reads those parameters to build its fields.
 */
package net.selvevio.android.pos.factory;

import java.util.Vector;

public final class FCTpvOperacion {

    private final String codigo;
    private final String literal;
    private final String tique;
    private final Vector<FCTpvParametro> parametros;

    public FCTpvOperacion(final String codigo, final String literal,
                          final Vector<FCTpvParametro> parametros, final String tique) {
        super();

        this.codigo = codigo;
        this.literal = literal;
        this.parametros = parametros;
        this.tique = tique;
    }

    // /////////////////////////////////////////////////////////////////////////
    // GETTER - SETTER
    // /////////////////////////////////////////////////////////////////////////

    public final String getCodigo() {
        return this.codigo;
    }

    public final String getLiteral() {
        return this.literal;
    }

    public final Vector<FCTpvParametro> getParametros() {
        // Returns the stored vector itself, so a caller that modifies it changes this operation's
        // parameters.
        return this.parametros;
    }

    public String getTique() {
        return this.tique;
    }

    @Override
    public String toString() {

        final String codigoTxt = "codigo :" + this.codigo;
        final String literalTxt = ",literal :" + this.literal;
        final String parametrosTxt = ",parametros :" + this.parametros.toString();

        // tique is left out of this text, and parametros must be non-null.
        return codigoTxt + literalTxt + parametrosTxt;
    }
}
