/*
 * Holds the "CO.CAL" settings: a fixed host, port and registration URL. The static block registers
 * one instance with DistribucionesFactory when the class initializes, which happens only on first
 * real use of the class, such as a read of distribucion.
 */
package net.selvevio.android.pos.settings;

public final class SettingsCoCalidad extends SettingsCo {

    /**
     * Has to be assigned before the static block, which passes it as the first argument of
     * registraSettingsDistribucion; Java runs static initializers from top to bottom.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("CO.CAL");

    public static final String nombre = "CO.CAL";
    public static final String hostIp = "203.0.113.20";
    public static final int hostPort = 10301;

    static {
        DistribucionesFactory.instance().registraSettingsDistribucion(distribucion, new SettingsCoCalidad());
    }

    @Override public SettingsDistribucion creaSettings() { return new SettingsCoCalidad(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    /**
     * To and Cc are two distinct constants here, so getRegistroEmailAddressCc does not echo
     * getRegistroEmailAddressTo as it does in the other variants.
     */
    public static final String
            emailRegistroTo = "soporte@empresa-co.example",
            emailRegistroCc = "registro.dev@empresa.example";

    private String urlRegistroTerminal = "https://203.0.113.20:8443/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

    @Override public boolean isTrustAllCerticates() { return true; }

}
