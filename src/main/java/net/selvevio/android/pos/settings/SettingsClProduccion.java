/*
 * Holds the "CL.PRO" production settings, registered with DistribucionesFactory from the static
 * initializer once the class is initialized. Unlike CL.CAL and CL.DES, it uses port 4003 instead
 * of 10301 and a named host in its registration URL. It does not override isTrustAllCerticates, so
 * the false from SettingsCl applies.
 */
package net.selvevio.android.pos.settings;

public final class SettingsClProduccion extends SettingsCl {

    /**
     * Assigned before the static block runs, because Java executes static initializers in source
     * order.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("CL.PRO");

    public static final String nombre = "CL.PRO";
    public static final String hostIp = "203.0.113.11";
    public static final int hostPort = 4003;

    static {
        DistribucionesFactory.instance().registraSettingsDistribucion(distribucion, new SettingsClProduccion());
    }

    /**
     * Each call builds a new object, separate from the instance registered in the static block.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsClProduccion(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    public static final String emailRegistroTo = "soporte@empresa-cl.example", emailRegistroCc = emailRegistroTo;

    private String urlRegistroTerminal = "https://www.registro-cl.example/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

}
