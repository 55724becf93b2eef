/*
 * Holds the "CL.CAL" server host, port and registration values, and its static initializer
 * registers one instance with DistribucionesFactory. That registration happens only once the class
 * is initialized, for example by reading distribucion or creating an instance, so the entry is
 * absent until then.
 */
package net.selvevio.android.pos.settings;

public final class SettingsClCalidad extends SettingsCl {

    /**
     * Must stay above the static block: static initializers run in source order, so this value is
     * already assigned when it is passed to registraSettingsDistribucion.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("CL.CAL");

    public static final String nombre = "CL.CAL";
    public static final String hostIp = "203.0.113.10";
    public static final int hostPort = 10301;

    static {
        DistribucionesFactory.instance().registraSettingsDistribucion(distribucion, new SettingsClCalidad());
    }

    /**
     * Returns a fresh instance on each call, distinct from the one given to the factory during
     * class initialization.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsClCalidad(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    public static final String emailRegistroTo = "registro.dev@empresa.example", emailRegistroCc = emailRegistroTo;


    private String urlRegistroTerminal = "https://203.0.113.10:8453/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;


    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }


    @Override public boolean isTrustAllCerticates() { return true; }


}
