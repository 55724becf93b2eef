/*
 * Defines the contract that every country and environment variant fills in: name, Distribucion,
 * server host and port, help and contact resources, city list, certificate flag, registration
 * e-mail addresses, registration URL and registration type.
 */
package net.selvevio.android.pos.settings;

public abstract class SettingsDistribucion {

    /**
     * Every variant shown returns ONLINE; none of them selects EMAIL.
     */
    public static enum TipoRegistroTerminal {
        EMAIL, ONLINE
    }

    public abstract SettingsDistribucion creaSettings();

    public abstract String getNombre();
    public abstract Distribucion getDistribucion();
    public abstract String getHostIp();
    public abstract int getHostPort();
    public abstract int getRecursoAyuda();
    public abstract int getRecursoContacto();
    public abstract Ciudades getListaCiudades();
    public abstract boolean isTrustAllCerticates();
    public abstract String getRegistroEmailAddressTo();
    public abstract String getRegistroEmailAddressCc();
    public abstract String getUrlRegistro();
    public abstract TipoRegistroTerminal getTipoRegistroTerminal();

}
