/*
 * Holds the "CO.PRO" production settings, registered with DistribucionesFactory when the class
 * initializes. It uses port 4003, a named host in the registration URL, and the same address for
 * To and Cc. It leaves isTrustAllCerticates at the false inherited from SettingsCo.
 */
package net.selvevio.android.pos.settings;

public final class SettingsCoProduccion extends SettingsCo {

    /**
     * Assigned ahead of the static block, so registration receives this value rather than null.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("CO.PRO");

    public static final String nombre = "CO.PRO";
    public static final String hostIp = "203.0.113.21";
    public static final int hostPort = 4003;

    static {
        DistribucionesFactory.instance().registraSettingsDistribucion(distribucion, new SettingsCoProduccion());
    }

    /**
     * Hands out a fresh instance on each call, separate from the one passed to the factory in the
     * static block.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsCoProduccion(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    public static final String emailRegistroTo = "soporte@empresa-co.example", emailRegistroCc = emailRegistroTo;

    private String urlRegistroTerminal = "https://www.registro-co.example/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

}
