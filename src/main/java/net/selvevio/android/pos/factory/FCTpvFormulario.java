/*
 * Pairs a product with the operation chosen for it. The form's fields come from the operation's
 * parameter vector, which getParametros returns as an array.
 */
package net.selvevio.android.pos.factory;

import java.util.Vector;

public final class FCTpvFormulario {

    private final FCTpvProducto producto;
    private final FCTpvOperacion operacion;

    public FCTpvFormulario(final FCTpvProducto producto, final FCTpvOperacion operacion) {
        super();

        this.producto = producto;
        this.operacion = operacion;
    }

    public final FCTpvProducto getProducto() {
        return this.producto;
    }

    public final FCTpvOperacion getOperacion() {
        return this.operacion;
    }

    @Override
    public String toString() {
        // Both producto and operacion must be non-null here.
        return "{[producto: " + this.producto.toString() + "] , [ operacion: "
                + this.operacion.toString() + "]}";
    }

    // /////////////////////////////////////////////////////////////////////////
    // GETTER - SETTER
    // /////////////////////////////////////////////////////////////////////////

    public FCTpvParametro[] getParametros() {
        final Vector<FCTpvParametro> vector = this.operacion.getParametros();
        // Each call builds a new array, but its elements are the same FCTpvParametro objects the
        // operation holds, so changes to them are shared.
        final FCTpvParametro[] array = vector.toArray(new FCTpvParametro[vector.size()]);
        return array;
    }
}
