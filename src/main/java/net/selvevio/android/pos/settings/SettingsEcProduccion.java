/*
 * Holds the "EC.PRO" production settings, registered with DistribucionesFactory during class
 * initialization. Compared with the EC test variants, it uses port 4003, a named host in the
 * registration URL and a single address for both To and Cc. It inherits the false
 * isTrustAllCerticates from SettingsEc.
 */
package net.selvevio.android.pos.settings;

public final class SettingsEcProduccion extends SettingsEc {

    /**
     * Set before the static block runs, so registration gets this value; static fields initialize
     * in order.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("EC.PRO");

    public static final String nombre = "EC.PRO";
    public static final String hostIp = "203.0.113.40";
    public static final int hostPort = 4003;

    static {
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsEcProduccion());
    }

    /**
     * Returns a new instance, distinct from the registered one.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsEcProduccion(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }


    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    public static final String emailRegistroTo = "soporte@empresa-ec.example", emailRegistroCc = emailRegistroTo;

    private String urlRegistroTerminal = "https://www.registro-ec.example/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

}
