/*
 * Distribution settings for nombre "AR.CAL". Its static block registers an instance with
 * DistribucionesFactory under the Distribucion looked up from nombre. Settings then reads the
 * host, port, registration emails, URL and ONLINE registration type through the overridden
 * getters.
 */
package net.selvevio.android.pos.settings;

public final class SettingsArCalidad extends SettingsAr {
	public static final String nombre = "AR.CAL";
	/**
	 * Static initializers run in textual order, so distribucion is resolved before the static
	 * block below registers under it.
	 */
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);
	public static final String hostIp = "203.0.113.20";
	public static final int hostPort = 10301;
	public static final String emailRegistroTo = "ops@ar.example";
	public static final String emailRegistroCc = "dev1@ar.example;dev2@ar.example";
	private String urlRegistroTerminal = "https://203.0.113.20:8443/android/registro";
	private SettingsDistribucion.TipoRegistroTerminal tipoRegistroTerminal = SettingsDistribucion.TipoRegistroTerminal.ONLINE;	
	
	static{
		DistribucionesFactory.instance();
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsArCalidad());
	}
	@Override
	public SettingsDistribucion creaSettings(){
		return new SettingsArCalidad();
	}
	@Override
	public String getNombre(){
		return nombre;
	}
	@Override
	public Distribucion getDistribucion(){
		return distribucion;
	}
	
	@Override
	public String getHostIp(){
		return hostIp;
	}
	
	@Override
	public int getHostPort(){
		return hostPort;
	}
	
	@Override
	public String getRegistroEmailAddressTo(){
		return emailRegistroTo;
	}
	@Override
	public String getRegistroEmailAddressCc(){
		return emailRegistroCc;
	}

	@Override
	public String getUrlRegistro() {
		return urlRegistroTerminal;
	}

	@Override
	public SettingsDistribucion.TipoRegistroTerminal getTipoRegistroTerminal() {
		return tipoRegistroTerminal;
	}	

	/**
	 * Overrides the false inherited from SettingsAr, so Settings.trustAllCertificates installs its
	 * trust handlers for this distribution.
	 */
	@Override
	public boolean isTrustAllCerticates() {
		return true;
	}
}
