/*
 * Distribution settings for nombre "AR.DES", pointing at a private-network host. Loading the class
 * registers an instance with DistribucionesFactory under the Distribucion found for nombre.
 * Settings copies the host, port, emails, URL and ONLINE registration type from the getters below.
 */
package net.selvevio.android.pos.settings;

public final class SettingsArDesarrollo extends SettingsAr {
	public static final String nombre = "AR.DES";
	/**
	 * Must stay above the static block, since static initializers run in order and the block
	 * registers under this value.
	 */
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);
	public static final String hostIp = "192.168.0.149";
	public static final int hostPort = 10301;
	public static final String emailRegistroTo = "dev1@ar.example";
	public static final String emailRegistroCc = "dev1@ar.example";
	private String urlRegistroTerminal = "https://192.168.0.149:8443/android/registro";
	private SettingsDistribucion.TipoRegistroTerminal tipoRegistroTerminal = SettingsDistribucion.TipoRegistroTerminal.ONLINE;

	static{
		DistribucionesFactory.instance();
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsArDesarrollo());
	}
	@Override
	public SettingsDistribucion creaSettings(){
		return new SettingsArDesarrollo();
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
	 * Returning true here instead of the inherited false makes Settings.trustAllCertificates
	 * replace the HTTPS defaults for this distribution.
	 */
	@Override
	public boolean isTrustAllCerticates() {
		return true;
	}
}
