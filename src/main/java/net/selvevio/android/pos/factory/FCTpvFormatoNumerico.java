/*
 * Validates digit-only input by length and supplies the whole-number input control. It reads a
 * required maximum and an optional minimum from the descriptor parameters. It is the factory's
 * fallback for unlisted format codes and the base of the password and validated-numeric formats.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlNumeroEntero;

public class FCTpvFormatoNumerico extends FCTpvFormato {

    private static final String REG_EXP_DIGITOS = "\\d+";

    private final int longitudMaxima, longitudMinima;

    public FCTpvFormatoNumerico(final String tipo, final Vector<String> parametros) {
        super(tipo, parametros, null);
        // parametros must hold at least one entry, and each entry read must parse as an int, or
        // the constructor throws.
        this.longitudMaxima = Integer.parseInt(parametros.get(0));
        if (parametros.size() > 1)
            longitudMinima = Integer.parseInt(parametros.get(1));
        else
            longitudMinima = 0;
    }

    @Override
    public boolean isValorValido(final String valor) {

        // For parameters ["6","4"], "12345" passes both checks, "123" fails on length and "12a45"
        // fails the regex. The empty string always fails, because \\d+ needs at least one digit.
        boolean isValorValid =
                valor.length() <= this.longitudMaxima && valor.length() >= this.longitudMinima;

        if (isValorValid) {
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
