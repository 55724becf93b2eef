/*
 * Holds the fixed values for the ES.PRO distribution: server host and port, registration email
 * addresses, a fixed registration URL and online terminal registration. Initializing the class
 * registers one instance with DistribucionesFactory. Values not overridden here are inherited from
 * SettingsEs.
 */
package net.selvevio.android.pos.settings;

public final class SettingsEsProduccion extends SettingsEs {

	public static final String nombre = "ES.PRO";
	/**
	 * Static fields initialize in textual order, so distribucion is already set when the static
	 * block below passes it to the factory.
	 */
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);

	public static final String hostIp = "203.0.113.10";
	public static final int hostPort = 4003;

	public static final String emailRegistroTo = "soporte@operador-es.example";
	public static final String emailRegistroCc = emailRegistroTo;

	static {
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsEsProduccion());
	}

	@Override
	public SettingsDistribucion creaSettings() {
		return new SettingsEsProduccion();
	}

	@Override
	public String getNombre() {
		return nombre;
	}
	
	@Override
	public Distribucion getDistribucion() {
		return SettingsEsProduccion.distribucion;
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
		return "https://www.registro-es.example/android/registro";
	}

	@Override
	public TipoRegistroTerminal getTipoRegistroTerminal() {
		return TipoRegistroTerminal.ONLINE;
	}
}
