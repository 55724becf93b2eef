/*
 * Distribution settings for nombre "AR.PRO". Loading the class registers an instance with
 * DistribucionesFactory under the Distribucion found for nombre. This class does not override
 * isTrustAllCerticates, so it keeps the false from SettingsAr and Settings.trustAllCertificates
 * leaves the HTTPS defaults untouched.
 */
package net.selvevio.android.pos.settings;

public final class SettingsArProduccion extends SettingsAr {
	public static final String nombre = "AR.PRO";
	/**
	 * Declared before the static block so it is already set when the block registers under it.
	 */
	public static final Distribucion distribucion = Distribucion.getDistribucionVersionApk(nombre);
	public static final String hostIp = "203.0.113.30";
	public static final int hostPort = 4003;
	public static final String emailRegistroTo = "ops@ar.example";
	public static final String emailRegistroCc = "ops@ar.example";

	private String urlRegistroTerminal = "https://registro.ar.example/android/registro";
	private SettingsDistribucion.TipoRegistroTerminal tipoRegistroTerminal = SettingsDistribucion.TipoRegistroTerminal.ONLINE;
	
	static{
		DistribucionesFactory.instance();
		DistribucionesFactory.registraSettingsDistribucion(distribucion, new SettingsArProduccion());
	}
	/**
	 * Returns a fresh instance on each call, separate from the one registered in the static block.
	 */
	@Override
	public SettingsDistribucion creaSettings(){
		return new SettingsArProduccion();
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
	


}
