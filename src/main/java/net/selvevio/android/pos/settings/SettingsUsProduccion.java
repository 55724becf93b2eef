/*
 * Fixed values for the US.PRO distribution: host, port, registration emails, a fixed registration
 * URL and online terminal registration. Trust-all certificates keeps SettingsUs's false.
 * Initializing the class registers one instance with DistribucionesFactory.
 */
package net.selvevio.android.pos.settings;

public final class SettingsUsProduccion extends SettingsUs {

	public static final String nombre = "US.PRO";
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

	public static final String hostIp = "203.0.113.50";
	public static final int hostPort = 5001;

	public static final String emailRegistroTo = "soporte@operador-us.example";
	public static final String emailRegistroCc = emailRegistroTo;

	static {
		// Runs once per class loader, when the class is first initialized. Reading nombre alone
		// does not trigger it, because nombre is a compile-time constant.
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsUsProduccion());
	}

	@Override
	public SettingsDistribucion creaSettings() {
		return new SettingsUsProduccion();
	}
	
	@Override
	public String getNombre() {
		return nombre;
	}
	
	@Override
	public Distribucion getDistribucion() {
		return SettingsUsProduccion.distribucion;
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
		return "https://www.registro-us.example/android/registro";
	}

	@Override
	public TipoRegistroTerminal getTipoRegistroTerminal() {
		return TipoRegistroTerminal.ONLINE;
	}

}
