/*
 * Validates numeric input as a decimal value within a range and, optionally, on a step, and
 * supplies the decimal input control. It reads the minimum, maximum and increment from the
 * descriptor parameters. Its isValorValido replaces the inherited length and digit check entirely,
 * so only the range and step test applies.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlNumeroDecimal;

public class FCTpvFormatoNumericoConValidacion extends FCTpvFormatoNumerico {

    private static final String REG_EXP_DIGITOS = "\\d+";

    private final double valorMinimo, valorMaximo, incrementoValor;

    public FCTpvFormatoNumericoConValidacion(final String tipo, final Vector<String> parametros) {
        // The superclass constructor reads the first two parameters with Integer.parseInt, so they
        // must be integer strings. A minimum such as "2.5" throws NumberFormatException there,
        // before the values below are read.
        super(tipo, parametros);
        // parametros is read in the order minimum, maximum, increment. An absent maximum leaves
        // no upper bound, and an absent increment (0) no step.
        this.valorMinimo = Double.parseDouble(parametros.get(0));
        if (parametros.size() > 1)
            this.valorMaximo = Double.parseDouble(parametros.get(1));
        else
            this.valorMaximo = Double.MAX_VALUE;

        if (parametros.size() > 2)
            this.incrementoValor = Double.parseDouble(parametros.get(2));
        else
            this.incrementoValor = 0;
    }

    @Override
    public boolean isValorValido(final String valor) {

        boolean isValorValido = false;

        double valorDouble;

        try {
            // Double.parseDouble also accepts forms such as "1e3" and surrounding spaces. Anything
            // it cannot parse, including null, makes this method return false.
            valorDouble = Double.parseDouble(valor);
        } catch (final Exception e) {
            return isValorValido;
        }

        // With minimum 0, maximum 100 and increment 2.5, "7.5" passes because 7.5 % 2.5 is 0.0.
        // "8" fails the step and "-5" fails the minimum.
        isValorValido = (valorDouble >= this.valorMinimo) && (valorDouble <= this.valorMaximo)
                && ((this.incrementoValor == 0) || ((valorDouble % this.incrementoValor) == 0));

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

        final String minimo = ",valor minimo:" + valorMinimo;
        final String maximo = ",valor maximo:" + valorMaximo;
        final String incremento = ",incremento:" + incrementoValor;

        return "FCTpvFormatoNumericoConValidacion :" + minimo + maximo + incremento;
    }

    @Override
    public ControlCampoEntrada createControlCampoEntrada(final Context context, final FCTpvParametro parametro) {
        return new ControlNumeroDecimal(context, parametro);
    }

    /**
     * Obtiene el valor máximo
     *
     * @return el valor máximo
     */
    public final double getValorMaximo() {
        return this.valorMaximo;
    }

    /**
     * obtiene el valor mínimo
     *
     * @return el valor mínimo
     */
    public final double getValorMinimo() {
        return this.valorMinimo;
    }

    /**
     * obtiene el valor del incremento
     *
     * @return el valor del incremento
     */
    public final double getIncremetoValor() {
        return this.incrementoValor;
    }
}
