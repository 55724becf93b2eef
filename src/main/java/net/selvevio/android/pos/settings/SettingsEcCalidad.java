/*
 * Holds the "EC.CAL" settings, whose port 10401 and registration URL port 8463 differ from those
 * of the CL and CO test variants. The static block registers one instance with
 * DistribucionesFactory when the class initializes.
 */
package net.selvevio.android.pos.settings;

public final class SettingsEcCalidad extends SettingsEc {

    /**
     * Declared before the static block so registration sees it assigned; static initializers
     * execute in textual order.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk("EC.CAL");

    public static final String nombre = "EC.CAL";
    public static final String hostIp = "203.0.113.30";
    public static final int hostPort = 10401;

    static {
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsEcCalidad());
    }

    /**
     * Builds a new instance per call, apart from the registered one.
     */
    @Override public SettingsDistribucion creaSettings() { return new SettingsEcCalidad(); }

    @Override public String getNombre() { return nombre; }
    @Override public Distribucion getDistribucion() { return distribucion; }
    @Override public String getHostIp() { return hostIp; }
    @Override public int getHostPort() { return hostPort; }

    @Override public String getRegistroEmailAddressTo() { return emailRegistroTo; }
    @Override public String getRegistroEmailAddressCc() { return emailRegistroCc; }

    /**
     * These are constant expressions, so the getters above them read the final values; Cc equals
     * To.
     */
    public static final String emailRegistroTo = "registro.dev@empresa.example", emailRegistroCc = emailRegistroTo;

    private String urlRegistroTerminal = "https://203.0.113.30:8463/android/registro";
    private TipoRegistroTerminal tipoRegistroTerminal = TipoRegistroTerminal.ONLINE;

    @Override public String getUrlRegistro() { return urlRegistroTerminal; }
    @Override public TipoRegistroTerminal getTipoRegistroTerminal() { return tipoRegistroTerminal; }

    @Override public boolean isTrustAllCerticates() { return true; }

}
