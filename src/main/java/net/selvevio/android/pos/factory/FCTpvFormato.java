package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;

/**
 * Base class for one form field's format. It holds the raw descriptor parameters, an optional
 * extras vector used by the importe format, and whether input is masked.
 * En el método abstracto isValorValido se validan los datos introducidos por el usuario.
 */
public abstract class FCTpvFormato {

    public abstract String valorHost(String valor);

    public abstract String valorPantalla(String valor);

    public abstract boolean isValorValido(final String valor);

    /**
     * False unless a subclass changes it. FCTpvFormatoPassword sets it in its constructor.
     */
    private boolean entradaEnmascarada = false;

    /**
     * Positions inside extras: minimum, maximum and increment.
     */
    protected final int EXTRA_IMPORTE_MINIMO = 0;
    protected final int EXTRA_IMPORTE_MAXIMO = 1;
    protected final int EXTRA_IMPORTE_INCREMENTO = 2;

    private final Vector<String> parametros;
    private final String tipo;
    protected final Vector<Long> extras;

    public FCTpvFormato(final String tipo,
                        final Vector<String> parametros,
                        final Vector<Long> extras) {
        super();

        this.parametros = parametros;
        this.tipo = tipo;
        this.extras = extras;
    }

    public final boolean isEntradaEnmascarada() {
        return this.entradaEnmascarada;
    }

    public final void setEntradaEnmascarada(final boolean entradaEnmascarada) {
        this.entradaEnmascarada = entradaEnmascarada;
    }

    public String getTipo() {
        return this.tipo;
    }

    public Vector<String> getParametros() {
        return this.parametros;
    }

    public abstract ControlCampoEntrada createControlCampoEntrada(final Context context,
                                                                  final FCTpvParametro parametro);
}
