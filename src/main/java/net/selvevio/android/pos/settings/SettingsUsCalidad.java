/*
 * Fixed values for the US.CAL distribution: registration mail goes to one address with a different
 * Cc address, the registration URL is built from hostIp, and trust-all certificates is turned on.
 * Initializing the class registers one instance with DistribucionesFactory; unlike the PE classes,
 * it does not call instance() first.
 */
package net.selvevio.android.pos.settings;

public final class SettingsUsCalidad extends SettingsUs {

    public static final String nombre = "US.CAL";
    public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

    public static final String hostIp = "203.0.113.40";
    public static final int hostPort = 10601;

    public static final String emailRegistroTo = "usuario2@operador-us.example";
    public static final String emailRegistroCc = "usuario1@operador.example";

    static {
        DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsUsCalidad());
    }

    @Override
    public SettingsDistribucion creaSettings() {
        return new SettingsUsCalidad();
    }

    @Override
    public String getNombre() {
        return nombre;
    }

    @Override
    public Distribucion getDistribucion() {
        return SettingsUsCalidad.distribucion;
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
        // Port 443 is written out, so the URL never uses hostPort 10601. Because 443 is also the
        // HTTPS default, this URL reaches the same port as one without a port.
        return "https://" + hostIp + ":443" + "/android/registro";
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
