/*
 * Validates an amount entered as a whole number against a minimum, maximum and step taken from the
 * extras vector, and supplies the decimal input control. The base class keeps the descriptor
 * parameters, but this class does not read them.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlNumeroDecimal;

public final class FCTpvFormatoImporte extends FCTpvFormato {

    private static final String REG_EXP_DIGITOS = "\\d+";

    private final long importeMinimo, importeMaximo, incrementoImporte;

    public FCTpvFormatoImporte(final String tipo, final Vector<String> parametros,
                               final Vector<Long> extras) {
        super(tipo, parametros, extras);

        // extras must be non-null and have at least three entries, or construction throws.
        this.importeMinimo = extras.get(EXTRA_IMPORTE_MINIMO).longValue();
        this.importeMaximo = extras.get(EXTRA_IMPORTE_MAXIMO).longValue();
        this.incrementoImporte = extras.get(EXTRA_IMPORTE_INCREMENTO).longValue();

    }

    @Override
    public boolean isValorValido(final String valor) {

        boolean isValorValido = false;

        long valorNumero;

        try {
            // Long.parseLong rejects decimals, blanks and null, so "12.50" or "" returns false. A
            // leading sign is accepted.
            valorNumero = Long.parseLong(valor);
        } catch (final Exception e) {
            return isValorValido;
        }

        // With minimum 100, maximum 5000 and increment 50, "250" passes and "275" fails the step
        // test. The increment must be non-zero, because long modulo by 0 throws
        // ArithmeticException outside the try block.
        isValorValido = (valorNumero >= this.importeMinimo)
                && (valorNumero <= this.importeMaximo)
                && ((valorNumero % this.incrementoImporte) == 0);

        return isValorValido;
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

        final String minimo = ",importe minimo:" + importeMinimo;
        final String maximo = ",importe maximo:" + importeMaximo;
        final String incremento = ",incremento:" + incrementoImporte;

        return "FCTpvFormatoImporte :" + minimo + maximo + incremento;
    }

    @Override
    public ControlCampoEntrada createControlCampoEntrada(final Context context,
                                                         final FCTpvParametro parametro) {
        return new ControlNumeroDecimal(context, parametro);
    }
}
