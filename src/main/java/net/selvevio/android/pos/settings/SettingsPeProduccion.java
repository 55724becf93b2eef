/*
 * Fixed values for the PE.PRO distribution: host, port, registration emails, a fixed registration
 * URL and online terminal registration. Trust-all certificates stays at SettingsPe's false because
 * this class does not override it. Initializing the class registers one instance with
 * DistribucionesFactory.
 */
package net.selvevio.android.pos.settings;

public final class SettingsPeProduccion extends SettingsPe {

	public static final String nombre = "PE.PRO";
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

	/**
	 * hostPort is not part of getUrlRegistro's URL, which names its own host.
	 */
	public static final String hostIp = "203.0.113.30";
	public static final int hostPort = 4003;

	public static final String emailRegistroTo = "soporte@operador-pe.example";
	public static final String emailRegistroCc = emailRegistroTo;

	static {
		DistribucionesFactory.instance();
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsPeProduccion());
	}

	@Override
	public SettingsDistribucion creaSettings() {
		// Each call builds a new instance, separate from the one registered during class
		// initialization.
		return new SettingsPeProduccion();
	}
	
	@Override
	public String getNombre() {
		return nombre;
	}
	
	@Override
	public Distribucion getDistribucion() {
		return SettingsPeProduccion.distribucion;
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
		return "https://www.registro-pe.example/android/registro";
	}

	@Override
	public TipoRegistroTerminal getTipoRegistroTerminal() {
		return TipoRegistroTerminal.ONLINE;
	}

}
