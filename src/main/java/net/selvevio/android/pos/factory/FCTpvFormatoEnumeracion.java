/*
 * Turns a flat descriptor parameter list into ordered pairs for a selection field and supplies a
 * spinner control built from the field's parametro. isValorValido accepts every value, so this
 * format rejects no input. The nested Pair class holds one left/right entry and compares by value.
 */
package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Vector;

import net.selvevio.android.pos.uicontrol.ControlCampoEntrada;
import net.selvevio.android.pos.uicontrol.ControlSpinner;

public final class FCTpvFormatoEnumeracion extends FCTpvFormato {

    private final Vector<Pair<String, String>> valores;

    public FCTpvFormatoEnumeracion(final String tipo, final Vector<String> parametros) {
        super(tipo, parametros, null);

        // Capacity is half the parameter count, because each pair uses two consecutive entries.
        valores = new Vector<Pair<String, String>>(parametros.size() / 2);

        // Consecutive entries are paired in order, so ["1","A","2","B"] yields {[1],[A]} and
        // {[2],[B]}. The count must be even, or the last get(i + 1) throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parametros.size(); i = i + 2) {

            valores.add(new Pair<String, String>(parametros.get(i), parametros.get(i + 1)));

        }
    }

    public Vector<Pair<String, String>> getItemsEnumeracion() {
        return this.valores;
    }

    @Override
    public boolean isValorValido(final String valor) {
        return true;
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

        final String valoresTexto = ",valores :" + valores;

        return "FCTpvFormatoEnumeracion :" + valoresTexto;
    }

    @Override
    public ControlCampoEntrada createControlCampoEntrada(final Context context, final FCTpvParametro parametro) {
        return new ControlSpinner(context, parametro, true);
    }

    /**
     * Pair is an inner, non-static class, so each instance keeps a reference to the enclosing
     * formato and must be created through one.
     */
    public class Pair<L, R> {

        private final L left;
        private final R right;

        public Pair(final L left, final R right) {
            this.left = left;
            this.right = right;
        }

        public L getLeft() {
            return this.left;
        }

        public R getRight() {
            return this.right;
        }

        @Override
        public int hashCode() {
            // Both sides must be non-null here and in equals, or a NullPointerException follows.
            // XOR gives (a,b) and (b,a) the same hash.
            return this.left.hashCode() ^ this.right.hashCode();
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(final Object o) {
            boolean esIgual = false;

            if (o != null && o instanceof Pair) {
                // Generic types are erased, so any Pair passes this cast, and its elements are
                // compared with equals.
                Pair<L, R> par = (Pair<L, R>) o;
                if (this.left.equals(par.getLeft()) && this.right.equals(par.getRight())) {
                    esIgual = true;
                }
            }

            return esIgual;
        }

        @Override
        public String toString() {
            return "{[" + this.left + "],[" + this.right + "]}";
        }
    }

}
