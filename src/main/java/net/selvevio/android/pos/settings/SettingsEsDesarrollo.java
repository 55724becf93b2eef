/*
 * Holds the "ES.DES" settings for a host on port 10301, registered with DistribucionesFactory by
 * the static initializer. Registration depends on the class being initialized, for example by
 * reading distribucion or constructing an instance. Reading only constant fields such as nombre or
 * hostPort does not trigger it, since Java treats those as compile-time constants and substitutes
 * their values directly.
 */
package net.selvevio.android.pos.settings;

public final class SettingsEsDesarrollo extends SettingsEs {

    /**
     * Stays above the static block so registration sees it already set.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("ES.DES");

    public static final String nombre = "ES.DES";
    public static final String hostIp = "192.168.19.201";
    public static final int hostPort = 10301;

    static {
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsEsDesarrollo());
    }

    /**
     * Returns a new instance per call, separate from the registered one.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsEsDesarrollo(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    public static final String emailRegistroTo = "registro.dev@empresa.example", emailRegistroCc = emailRegistroTo;

    private String urlRegistroTerminal = "https://192.168.19.201:8443/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

    @Override public boolean isTrustAllCerticates() { return true; }

}
