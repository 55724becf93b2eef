/*
 * Fixed values for the PE.DES distribution: host, port and registration emails as constants, a
 * registration URL built from hostIp, online terminal registration, and trust-all certificates
 * turned on. Initializing the class calls DistribucionesFactory.instance() and then registers one
 * instance.
 */
package net.selvevio.android.pos.settings;

public final class SettingsPeDesarrollo extends SettingsPe {

    public static final String nombre = "PE.DES";
    /**
     * nombre, hostIp, hostPort and both emails are compile-time constants, so reading them from
     * another class does not initialize this class; reading distribucion or creating an instance
     * does, and that runs the registration below.
     */
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

    public static final String hostIp = "10.250.74.57";
    public static final int hostPort = 10301;

    public static final String emailRegistroTo = "usuario1@operador.example";
    public static final String emailRegistroCc = emailRegistroTo;

    static {
        DistribucionesFactory.instance();
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsPeDesarrollo());
    }

    @Override
    public SettingsDistribucion creaSettings() {
        return new SettingsPeDesarrollo();
    }

    @Override
    public String getNombre() {
        return nombre;
    }

    @Override
    public Distribucion getDistribucion() {
        return SettingsPeDesarrollo.distribucion;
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
        // Overrides the false inherited from SettingsPe.
        return true;
    }

}
