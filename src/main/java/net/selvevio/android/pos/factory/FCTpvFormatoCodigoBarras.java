/*
 * Validates barcode input as a string of 1 to 128 decimal digits and supplies the whole-number
 * input control. The descriptor parameters do not set its limits.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlNumeroEntero;

public class FCTpvFormatoCodigoBarras extends FCTpvFormato {

    private static final String REG_EXP_DIGITOS = "\\d+";

    private final int longitudMaxima, longitudMinima;

    public FCTpvFormatoCodigoBarras(final String tipo, final Vector<String> parametros) {
        super(tipo, parametros, null);
        // The maximum is fixed here and not read from parametros, so every barcode field allows up
        // to 128 characters.
        this.longitudMaxima = 128;
        if (parametros.size() > 1)
            longitudMinima = 0;
        else
            longitudMinima = 0;
    }

    @Override
    public boolean isValorValido(final String valor) {

        // Length is checked before the regex. Although the minimum is 0, the empty string still
        // fails, because \\d+ needs at least one digit and matches requires the whole string to be
        // digits.
        boolean isValorValid =
                valor.length() <= this.longitudMaxima && valor.length() >= this.longitudMinima;

        if (isValorValid) {
            // For "7501234567890" both checks pass, while "75012A" passes the length check and
            // fails here.
            isValorValid = valor.matches(REG_EXP_DIGITOS);
        }

        return isValorValid;
    }
    @Override
    public String valorPantalla(String valor) {
        return null;
    }

    @Override
    public String valorHost(String valor) {
        return null;
    }
    @Override
    public String toString() {

        String longitudMinima = ",longitud Minima:" + this.longitudMinima;
        String longitudMaxima = ",longitud Maxima:" + this.longitudMaxima;

        return "FCTpvFormatoNumerico :" + longitudMinima + longitudMaxima;
    }

    @Override
    public ControlCampoEntrada createControlCampoEntrada(final Context context, final FCTpvParametro parametro) {
        return new ControlNumeroEntero(context, parametro);
    }

    /**
     * Obtiene la longitud máxima
     *
     * @return longitud máxima
     */
    public final int getLongitudMaxima() {
        return this.longitudMaxima;
    }

    /**
     * Obtiene la longitud mínima
     *
     * @return longitud mínima
     */
    public final int getLongitudMinima() {
        return this.longitudMinima;
    }
}
