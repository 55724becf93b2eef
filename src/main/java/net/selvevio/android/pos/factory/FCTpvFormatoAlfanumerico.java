/*
 * Validates free-text input by length alone. The constructor reads a required maximum and an
 * optional minimum from the descriptor parameters, and isValorValido accepts any characters within
 * that range. The factory also builds this format for the RUC code, and it supplies a plain text
 * control.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlEntradaTexto;

public final class FCTpvFormatoAlfanumerico extends FCTpvFormato {

    private static final String REG_EXP_ALPHA = "\\d+";

    private final int longitudMaxima, longitudMinima;

    public FCTpvFormatoAlfanumerico(final String tipo, final Vector<String> parametros) {
        super(tipo, parametros, null);
        // parametros must hold at least one entry, and each entry read must parse as an int, or
        // construction throws.
        this.longitudMaxima = Integer.parseInt(parametros.get(0));
        if (parametros.size() > 1)
            longitudMinima = Integer.parseInt(parametros.get(1));
        else
            longitudMinima = 0;
    }

    @Override
    public boolean isValorValido(final String valor) {
        boolean isValorValid = true;

        // For parameters ["10","3"], "AB-12" (5 characters) passes and "AB" fails. With no
        // minimum, the empty string passes.
        isValorValid =
                valor.length() <= this.longitudMaxima && valor.length() >= this.longitudMinima;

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
    public ControlCampoEntrada createControlCampoEntrada(final Context context, final FCTpvParametro parametro) {
        return new ControlEntradaTexto(context, parametro);
    }

    @Override
    public String toString() {

        String longitudMinima = ",longitud Minima:" + this.longitudMinima;
        String longitudMaxima = ",longitud Maxima:" + this.longitudMaxima;

        return "FCTpvFormatoAlfanumerico :" + longitudMinima + longitudMaxima;
    }

}
