/*
 * Describes one form field: its label, position, initial answer, the format that validates it and
 * builds its control, optional enumeration items and a keyboard flag. The format is fixed at
 * construction, while the items and the keyboard flag can change afterwards.
 */
package net.selvevio.android.pos.factory;

import java.util.Vector;

public final class FCTpvParametro {

    private final String literal;
    private final Integer index;
    private Object respuesta;
    private final FCTpvFormato formato;
    /**
     * Null until setItems or setItemsEnumeracion stores a vector. That vector is read back through
     * getItems, while getItemsEnumeracion builds a separate empty one.
     */
    private Vector<ItemEnumeracion> items;
    private boolean ajustarDoneEnKeyboard;

    public final boolean isAjustarDoneEnKeyboard() {
        return ajustarDoneEnKeyboard;
    }

    public final void setAjustarDoneEnKeyboard(boolean ajustarDoneEnKeyboard) {
        this.ajustarDoneEnKeyboard = ajustarDoneEnKeyboard;
    }

    public final FCTpvFormato getFormato() {
        return this.formato;
    }

    public FCTpvParametro(final String literal,
                          final Object respuesta,
                          final FCTpvFormato formato,
                          final Integer index,
                          final boolean ajustarDoneEnKeyboard) {
        super();

        this.literal = literal;
        this.respuesta = respuesta;
        // index is a boxed Integer and may be null, and getIndex returns it unchanged.
        this.index = index;

        this.formato = formato;
        this.ajustarDoneEnKeyboard = ajustarDoneEnKeyboard;
    }

    public String getLiteral() {
        return this.literal;
    }

    public Object getRespuesta() {
        return this.respuesta;
    }

    /**
     * Obtiene la lista de items de enumeracion. Siempre devuelve una lista
     * nueva y vacia.
     *
     * @return lista vacia de elementos de la enumeracion.
     */
    public Vector<ItemEnumeracion> getItemsEnumeracion() {
        return new Vector<ItemEnumeracion>();
    }

    /**
     * Establece la lista de items de enumeracion.
     *
     * @param elementosEnumeracion
     *            lista de elementos de la enumeracion.
     */
    public void setItemsEnumeracion(
            final Vector<ItemEnumeracion> elementosEnumeracion) {
        setItems(elementosEnumeracion);
    }

    public CharSequence getEleccionEnumeracionText(
            final ItemEnumeracion itemEnumeracion) {
        // itemEnumeracion must be non-null, and the text is whatever its getValor returns.
        return itemEnumeracion.getValor();
    }

    public Integer getIndex() {
        return this.index;
    }

    @Override
    public String toString() {

        final String literalTxt = ",literal :" + this.literal;
        // formato must be non-null, and its own toString supplies the format details, such as
        // lengths or limits.
        final String formatoTxt = ",formato :" + this.formato.toString();

        return literalTxt + formatoTxt;
    }

    public Vector<ItemEnumeracion> getItems() {
        return this.items;
    }

    public void setItems(Vector<ItemEnumeracion> items) {
        this.items = items;
    }
}
