/*
 * Holds the "CL.DES" settings, with the same layout as the other CL environments but its own host
 * and registration URL; the static initializer registers an instance with DistribucionesFactory.
 * Nothing is registered unless the class gets initialized, for example by reading distribucion or
 * constructing it.
 */
package net.selvevio.android.pos.settings;

public final class SettingsClDesarrollo extends SettingsCl {

    /**
     * Initialized before the static block that registers it; reordering the two would hand null to
     * registraSettingsDistribucion.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("CL.DES");

    public static final String nombre = "CL.DES";
    public static final String hostIp = "192.168.4.91";
    public static final int hostPort = 10301;

    static {
        DistribucionesFactory.instance().registraSettingsDistribucion(distribucion, new SettingsClDesarrollo());
    }

    @Override public SettingsDistribucion creaSettings() { return new SettingsClDesarrollo(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    /**
     * Both are compile-time constants, so the getters above return their values even though they
     * are declared later; Cc simply repeats To.
     */
    public static final String emailRegistroTo = "registro.dev@empresa.example", emailRegistroCc = emailRegistroTo;


    private String urlRegistroTerminal = "https://192.168.4.91:8453/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;


    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }


    @Override public boolean isTrustAllCerticates() { return true; }


}
