/*
 * Read-only holder of one value: it has no setter and no constructor argument for it.
 */
package net.selvevio.android.pos.factory;

/**
 * One choice of a single-choice list: the value sent to the host.
 */
public class ItemEnumeracion {

    private String valor;

    public String getValor() {
        return valor;
    }
}
