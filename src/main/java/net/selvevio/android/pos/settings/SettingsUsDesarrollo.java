/*
 * Fixed values for the US.DES distribution: host, port and registration emails as constants, a
 * registration URL built from hostIp, online terminal registration, and trust-all certificates
 * turned on. Initializing the class registers one instance with DistribucionesFactory.
 */
package net.selvevio.android.pos.settings;

public final class SettingsUsDesarrollo extends SettingsUs {

    public static final String nombre = "US.DES";
    /**
     * Static initializers run in textual order, so this field is set before the static block runs
     * and the factory receives a non-null value.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

    public static final String hostIp = "192.168.201.10";
    public static final int hostPort = 10601;

    public static final String emailRegistroTo = "usuario1@operador.example";
    public static final String emailRegistroCc = emailRegistroTo;

    static {
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsUsDesarrollo());
    }

    @Override
    public SettingsDistribucion creaSettings() {
        // Returns a new instance on every call. The factory's registered instance is created only
        // once, when the class is initialized.
        return new SettingsUsDesarrollo();
    }

    @Override
    public String getNombre() {
        return nombre;
    }

    @Override
    public Distribucion getDistribucion() {
        return SettingsUsDesarrollo.distribucion;
    }

    @Override
    public String getHostIp() {
        return hostIp;
    }

    @Override
    public int getHostPort() {
        return hostPort;
    }

    @Override
    public String getRegistroEmailAddressTo() {
        return emailRegistroTo;
    }

    @Override
    public String getRegistroEmailAddressCc() {
        return emailRegistroCc;
    }

    @Override
    public String getUrlRegistro() {
        return "https://" + hostIp + "/android/registro";
    }

    @Override
    public TipoRegistroTerminal getTipoRegistroTerminal() {
        return TipoRegistroTerminal.ONLINE;
    }

    @Override
    public boolean isTrustAllCerticates() {
        return true;
    }

}
