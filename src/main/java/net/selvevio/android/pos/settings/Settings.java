/*
 * Holds the terminal's configuration and session state in static fields, together with helpers
 * that display amounts stored as whole minor units. At startup,
 * setSettingsPorDefectoDistribucionVersionApk must run first. It registers every distribution
 * settings class, resolves the one matching the APK version through DistribucionesFactory, and
 * copies that class's host, port, registration emails, city list, registration type and URL into
 * these fields. It ends by calling trustAllCertificates. The sync pair setOperacionNoSincronizada
 * and setOperacionSincronizada keeps a pending operation and the sincronizado flag changing
 * together.
 */
package net.selvevio.android.pos.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.selvevio.android.pos.des2.NullHostNameVerifier;
import net.selvevio.android.pos.des2.OperacionPendienteSincronizacion;
import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.operacion.FCUtils;

public enum Settings {
	/**
	 * The single constant carries no state: every field is static, so all callers share one copy
	 * per process through static methods.
	 */
	INSTANCIA;

	private static long versionMenu=0;
	private static String serialTPV;
	private static int turno=0;
	private static int stan=0;
	private static boolean inicializado=false;
	private static boolean sincronizado=true;
	private static OperacionPendienteSincronizacion operacionPendienteSincronizacion = null;
	/**
	 * codTPV and usuario keep these defaults until their setters run, and getInfoTpvBarraAccion
	 * shows codTPV exactly as stored.
	 */
	private static String codTPV="99999999";
	private static String pais="CO";
	private static int connTimeout=15;
	private static int respTimeout=60;
	private static int idClave=1;
	private static String mainServerIP="203.0.113.10";
	private static int mainServerPort=10301;
	private static String altServerIP="203.0.113.10";
	private static int altServerPort=10301;
	private static String ipek=null;
	private static String index=null;
	private static String usuario="    ";
	private static String pin;
	private static int campoEntradaFontsize=14;
	
	/**
	 * Only the first character of simboloDecimal and simboloMiles is used by
	 * formatoNumeroConMilesYDecimales; an empty value makes charAt(0) throw, and the calling
	 * formatter then returns "".
	 */
	private static String simboloDecimal=",";
	private static String simboloMiles=".";
	private static String simboloMoneda="€";
	private static boolean posicionDivisaDelante=false;
	
	private static int reintentos=3;
	private static int year=3;
	/**
	 * Number of minor-unit digits: amounts are held as whole numbers, divided by 10^decimales for
	 * display and multiplied back in monedaToInt.
	 */
	private static int decimales=2;
	private static String idioma="";
	private static Date fechaInicioTurno = new Date();
	private static long saldo=0;
	/**
	 * Built once at class load from the initial idioma and pais; setIdioma and setPais do not
	 * rebuild it, so getLocale keeps returning that first value.
	 */
	private static Locale locale=new Locale(idioma,pais);
	private static String versionApk;
	private static String emailRegistroTo;
	private static String emailRegistroCc;
	/**
	 * These distribution-derived fields stay null until
	 * setSettingsPorDefectoDistribucionVersionApk has run.
	 */
	private static SettingsDistribucion.TipoRegistroTerminal tipoRegistroTerminal;
	private static SettingsDistribucion settingsDistribucion;
	private static Distribucion distribucion;
	private static boolean settingsRevisados=false;
	private static Ciudades ciudades;
	private static String sim;
	private static String claveUsuario;
	private static int versionCode;
	private static long disconnectTimeout=3000000;
	private static String urlRegistroOnline;


	public static final long getVersionMenu() {
		return versionMenu;
	}

	public static final void setVersionMenu(long versionMenu) {
		Settings.versionMenu = versionMenu;
	}

	public static final  int getTurno() {
		return turno;
	}

	public static final void setTurno(int turno) {
		Settings.turno = turno;
	}

	public static final  int getStan() {
		return stan;
	}

	public static final void setStan(int stan) {
		Settings.stan = stan;
	}

	public static final  boolean isInicializado() {
		return inicializado;
	}

	public static final void setInicializado(boolean inicializado) {
		Settings.inicializado = inicializado;
	}

	public static final  boolean isSincronizado() {
		return sincronizado;
	}

	private static void setSincronizado(boolean isSincronizado) {
		Settings.sincronizado = isSincronizado;
	}

	/**
	 * Pairs the stored pending operation with sincronizado set to false; setOperacionSincronizada
	 * undoes both.
	 */
	public static final void setOperacionNoSincronizada(OperacionPendienteSincronizacion operacionPendiente) {
		setOperacionPendienteSincronizacion(operacionPendiente);
		setSincronizado(false);
	}

	/**
	 * Synchronized on the Settings class; clears the pending operation first and only then sets
	 * the flag back to true.
	 */
	public static final synchronized void setOperacionSincronizada() {
		borraOperacionPendienteSincronizar();
		setSincronizado(true);
	}

	
	private static void borraOperacionPendienteSincronizar() {
		setOperacionPendienteSincronizacion(null);
	}

	public static final String getCodTPV() {
		return codTPV;
	}

	public static final void setCodTPV(String codTPV) {
		Settings.codTPV = codTPV;
	}

	public static final String getSerialTPV() {
		return serialTPV;
	}
	
	public static final void setSerialTPV(String serialTPV) {
		Settings.serialTPV = serialTPV;
	}

	public static final String getPais() {
		return pais;
	}

	public static final void setPais(String pais) {
		Settings.pais = pais;
	}

	public static final int getConnTimeout() {
		return connTimeout;
	}

	public static final void setConnTimeout(int connTimeout) {
		Settings.connTimeout = connTimeout;
	}

	public static final int getRespTimeout() {
		return respTimeout;
	}

	public static final void setRespTimeout(int respTimeout) {
		Settings.respTimeout = respTimeout;
	}

	public static final int getIdClave() {
		return idClave;
	}

	public static final void setIdClave(int idClave) {
		Settings.idClave = idClave;
	}

	public static final String getMainServerIP() {
		return mainServerIP;
	}

	public static final void setMainServerIP(String mainServerIP) {
		Settings.mainServerIP = mainServerIP;
	}

	public static final int getMainServerPort() {
		return mainServerPort;
	}

	public static final void setMainServerPort(int mainServerPort) {
		Settings.mainServerPort = mainServerPort;
	}

	public static final String getAltServerIP() {
		return altServerIP;
	}

	public static final void setAltServerIP(String altServerIP) {
		Settings.altServerIP = altServerIP;
	}

	public static final int getAltServerPort() {
		return altServerPort;
	}

	public static final void setAltServerPort(int altServerPort) {
		Settings.altServerPort = altServerPort;
	}

	public static final String getIpek() {
		return ipek;
	}

	public static final void setIpek(String ipek) {
		Settings.ipek = ipek;
	}

	public static final String getIndex() {
		return index;
	}

	public static final void setIndex(String index) {
		Settings.index = index;
	}

	public static final String getUsuario() {
		return usuario;
	}

	public static final void setUsuario(String usuario) {
		Settings.usuario = usuario;
	}
	
	public static final String getPin() {
		return pin;
	}

	public static final void setPin(String pin) {
		Settings.pin = pin;
	}

	public static final int getCampoEntradaFontsize() {
		return campoEntradaFontsize;
	}

	public static final String getSimboloDecimal() {
		return simboloDecimal;
	}

	public static final void setSimboloDecimal(String simboloDecimal) {
		Settings.simboloDecimal = simboloDecimal;
	}

	public static final String getSimboloMiles() {
		return simboloMiles;
	}

	public static final void setSimboloMiles(String simboloMiles) {
		Settings.simboloMiles = simboloMiles;
	}

	public static final String getSimboloMoneda() {
		return simboloMoneda;
	}

	public static final void setSimboloMoneda(String simboloMoneda) {
		Settings.simboloMoneda = simboloMoneda;
	}

	public static final boolean isPosicionDivisaDelante() {
		return posicionDivisaDelante;
	}

	public static final void setPosicionDivisaDelante(boolean posicionDivisaDelante) {
		Settings.posicionDivisaDelante = posicionDivisaDelante;
	}

	public static final int getReintentos() {
		return reintentos;
	}

	public static final void setReintentos(int reintentos) {
		Settings.reintentos = reintentos;
	}

	public static final int getYear() {
		return year;
	}

	public static final void setYear(int year) {
		Settings.year = year;
	}

	public static final void setCampoEntradaFontsize(int campoEntradaFontsize) {
		Settings.campoEntradaFontsize = campoEntradaFontsize;
	}

	public static final int getDecimales() {
		return decimales;
	}

	public static final void setDecimales(int decimales) {
		Settings.decimales = decimales;
	}

	public static final String getIdioma() {
		return idioma;
	}

	public static final void setIdioma(String idioma) {
		Settings.idioma = idioma;
	}
	
	public static final long getSaldo() {
		return saldo;
	}

	public static final void setSaldo(long saldo) {
		Settings.saldo = saldo;
	}

	public static Date getFechaInicioTurno() {
		return fechaInicioTurno;
	}



	public static void setFechaInicioTurno(Date fechaInicioTurno) {
		Settings.fechaInicioTurno = fechaInicioTurno;
	}
	public static final Locale getLocale() {
		return locale;
	}
	
	public static final OperacionPendienteSincronizacion getOperacionPendienteSincronizacion() {
		return operacionPendienteSincronizacion;
	}

	public static final void setOperacionPendienteSincronizacion(
			OperacionPendienteSincronizacion operacionPendienteSincronizacion) {
		Settings.operacionPendienteSincronizacion = operacionPendienteSincronizacion;
	}
	
	/**
	 * Reads the pending operation directly, so it throws NullPointerException when none is stored,
	 * for example right after setOperacionSincronizada.
	 */
	public static final  String getProcodPendienteSincronizacion(){
		return operacionPendienteSincronizacion.getProcod();
	}
	public static final  String getStanPendienteSincronizacion(){
		return operacionPendienteSincronizacion.getStan();
	}	
	
	/**
	 * Treats numero as minor units: with decimales 2 and the default symbols, 123456 becomes
	 * 1234.56 and is rendered as "1.234,56" with no currency symbol; any exception yields "".
	 */
	public static String formatoNumero(long numero){
		String valorFormateado ="";
		try{
			Double valorBruto = (double)numero;
			Double valorDecimalesAjustados = ajustaDecimales(valorBruto);
			valorFormateado= formatoNumeroConMilesYDecimales(valorDecimalesAjustados, decimales);
		}catch(Exception ex){
		}
		return valorFormateado;		
	}	

	/**
	 * Same path as formatoNumero plus the currency symbol: 123456 gives "1.234,56 €" with the
	 * default symbols and posicionDivisaDelante false.
	 */
	public static String formatoMoneda(long numero){
		return formatoMoneda(String.valueOf(numero));
		
	}

	/**
	 * texto must parse as a double holding minor units; null or unparseable text is caught and the
	 * result is "".
	 */
	public static String formatoMoneda(String texto){
		String valorFormateado ="";
		try{
			Double valorBruto = Double.parseDouble(texto);
			Double valorDecimalesAjustados =ajustaDecimales(valorBruto);
			String valorConSimbolosMilesYDecimales = formatoNumeroConMilesYDecimales(valorDecimalesAjustados, decimales);
			valorFormateado = anexaSimboloDivisa(valorConSimbolosMilesYDecimales);
			
		}catch(Exception ex){
		}
		return valorFormateado;		
	}	

	/**
	 * Runs exactly the same steps as formatoMoneda(String), so its result also carries the
	 * currency symbol.
	 */
	public static String formatoDecimal(String texto){
		String valorFormateado ="";
		try{
			Double valorBruto = Double.parseDouble(texto);
			Double valorDecimalesAjustados =ajustaDecimales(valorBruto);
			String valorConSimbolosMilesYDecimales = formatoNumeroConMilesYDecimales(valorDecimalesAjustados, decimales);
			valorFormateado = anexaSimboloDivisa(valorConSimbolosMilesYDecimales);
			
		}catch(Exception ex){
		}
		return valorFormateado;
		
	}

	/**
	 * Divides by 10^decimales, e.g. 1250 with decimales 2 gives 12.5.
	 */
	private static Double ajustaDecimales(Double valor){
		return valor/Math.pow(10, decimales);
	}
	
	/**
	 * Joins symbol and number with one space: "€ 12,50" when posicionDivisaDelante is true, "12,50
	 * €" otherwise.
	 */
	private static String anexaSimboloDivisa(String valorText) {
		if(isPosicionDivisaDelante()){
			valorText =  getSimboloMoneda() + " "+valorText;
		}else{
			valorText = valorText+" "+getSimboloMoneda();		
		}
		return valorText;
	}	
	
	/**
	 * Pattern is a grouped integer part plus decimales zeros: decimales 2 gives
	 * "###,###,###,##0.00", so two fraction digits always show, and decimales 0 drops the
	 * fraction. Locale.US symbols are only a base; the separators come from simboloDecimal and
	 * simboloMiles.
	 */
	private static String formatoNumeroConMilesYDecimales(Double valor, int decimales) throws Exception{
		String format = "###,###,###,##0";
		if (decimales > 0){
			// new char[decimales] holds decimales NUL characters; replacing each with "0" yields
			// the run of zeros for the pattern.
			String decimalesFormato = new String(new char[decimales]).replace("\0", "0");
			format = format + "."+decimalesFormato;
		}
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator(getSimboloDecimal().charAt(0));
		otherSymbols.setGroupingSeparator(getSimboloMiles().charAt(0));
		DecimalFormat df = new DecimalFormat(format,otherSymbols);
		String valorText = df.format(valor);
		return valorText;

	}
	
	/**
	 * Goes the other way from the formatters: "12.5" with decimales 2 becomes 1250 (intValue
	 * truncates toward zero), then is formatted as "12,50 €". Unlike the other formatters, an
	 * unparseable string throws NumberFormatException here.
	 */
	public static String monedaToInt(String numeroDecimal) {
		Double valor = Double.parseDouble(numeroDecimal);
		Integer valorInt = (Double.valueOf(valor*Math.pow(10, decimales))).intValue();
		return (formatoMoneda(String.valueOf(valorInt)));
	}	
	/**
	 * These date helpers use the JVM default locale through DateFormat, not the locale field.
	 */
	public static CharSequence formatoFechaTextoLargo(Date dtFecha) {
		DateFormat formato = DateFormat.getDateInstance(DateFormat.LONG);
		return formato.format(dtFecha); 
	}

	public static CharSequence formatoHoraCorta(Date dtFecha) {
		DateFormat formato=SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
		return formato.format(dtFecha); 
	}
	
	public static CharSequence formatoFechaTextoCorta(Date dtFecha) {
		DateFormat formato = DateFormat.getDateInstance(DateFormat.SHORT);
		return formato.format(dtFecha); 
	}
	
	/**
	 * Formats saldo as minor units with the currency symbol through formatoMoneda(long).
	 */
	public static CharSequence getSaldoMoneda(final Context context) {
		return Settings.formatoMoneda(Settings.getSaldo());
	}	

	/**
	 * Appends codTPV straight after the R.string.tpv text with no separator added.
	 */
	public static CharSequence getInfoTpvBarraAccion(final Context context) {
		return context.getString(R.string.tpv)+ Settings.getCodTPV();
	}

	/**
	 * Must run before anything that reads settingsDistribucion (getRecursoAyuda,
	 * getRecursoContacto, isTrustAllCerticates, trustAllCertificates), which otherwise throw
	 * NullPointerException. Registration comes first so the factory lookup in the second step can
	 * find the classes.
	 */
	public static void setSettingsPorDefectoDistribucionVersionApk(final String versionApk, final int versionCode) {
		registraSettingsDistribucionesExistentes();
		recuperaValoresPorDefectoDistribucion(versionApk, versionCode);
	}

	// Instantiating each class runs its static block, which registers it with DistribucionesFactory
	private static void registraSettingsDistribucionesExistentes() {
		// A distribution class missing from this array is registered only if something else loads
		// it first.
		SettingsDistribucion[] settings = new SettingsDistribucion[]{new SettingsArCalidad(),new SettingsArDesarrollo(),new SettingsArProduccion(),
																	 new SettingsClCalidad(),new SettingsClDesarrollo(),new SettingsClProduccion(),
																	 new SettingsCoDesarrollo(),new SettingsCoCalidad(),new SettingsCoProduccion(),
																	 new SettingsEcCalidad(),new SettingsEcDesarrollo(),new SettingsEcProduccion(),
																	 new SettingsEsDesarrollo(),new SettingsEsCalidad(),new SettingsEsProduccion(),
																	 new SettingsPeCalidad(),new SettingsPeDesarrollo(),new SettingsPeProduccion(),
																	 new SettingsUsDesarrollo(),new SettingsUsCalidad(),new SettingsUsProduccion()};
	}

	private static void recuperaValoresPorDefectoDistribucion(final String versionApk, final int versionCode) {
		Settings.versionApk = versionApk;
		Settings.versionCode = versionCode;
		// Resolved before anything else because every following line reads from it; it also sets
		// the distribucion field as a side effect.
		settingsDistribucion = obtenerSettingsDistribucion(versionApk);
		// pos.host, pos.port and pos.registro, when set, point the terminal at another host
		final String hostIp = System.getProperty("pos.host", settingsDistribucion.getHostIp());
		// Integer.getInteger falls back to the distribution port when the property is absent or
		// not a valid integer.
		final int hostPort = Integer.getInteger("pos.port", settingsDistribucion.getHostPort());
		setMainServerIP(hostIp);
		setMainServerPort(hostPort);
		// The alternate server receives the same host and port as the main one, so both point at
		// one endpoint.
		setAltServerIP(hostIp);
		setAltServerPort(hostPort);
		setMainServerPort(hostPort);
		emailRegistroTo = settingsDistribucion.getRegistroEmailAddressTo();
		emailRegistroCc = settingsDistribucion.getRegistroEmailAddressCc();
		ciudades = settingsDistribucion.getListaCiudades();
		tipoRegistroTerminal = settingsDistribucion.getTipoRegistroTerminal();
		urlRegistroOnline = System.getProperty("pos.registro", settingsDistribucion.getUrlRegistro());
		// Runs last, after settingsDistribucion is set, because it reads the trust flag from it.
		trustAllCertificates();
	}

	/**
	 * Stores the resolved Distribucion in the static field that getDistribucion returns, then asks
	 * the factory for its settings.
	 */
	private static SettingsDistribucion obtenerSettingsDistribucion(final String versionApk) {
		distribucion = DistribucionesFactory.createDistribucion(versionApk);
		return DistribucionesFactory.createSettingsDistribucion(distribucion);
	}

	public static final Distribucion getDistribucion() {
		return distribucion;
	}

	public static final String getVersionApk() {
		return versionApk;
	}
	
	public static final SettingsDistribucion getSettingsDistribucion() {
		return settingsDistribucion;
	}

	public static final String getEmailRegistroTo() {
		return emailRegistroTo;
	}

	public static final String getEmailRegistroCc() {
		return emailRegistroCc;
	}

	public static final Ciudades getCiudades() {
		return ciudades;
	}

	public static boolean isSettingsRevisados() {
		return settingsRevisados;
	}

	/**
	 * One-way flag: nothing here sets it back to false.
	 */
	public static void setSettingsRevisados() {
		settingsRevisados = true;
	}
	
	public static final SettingsDistribucion.TipoRegistroTerminal getTipoRegistroTerminal() {
		return tipoRegistroTerminal;
	}

	public static final void setTipoRegistroTerminal(
			SettingsDistribucion.TipoRegistroTerminal tipoRegistroTerminal) {
		Settings.tipoRegistroTerminal = tipoRegistroTerminal;
	}

	public static final String getUrlRegistroOnline() {
		return urlRegistroOnline;
	}

	public static final void setUrlRegistroOnline(String urlRegistroOnline) {
		Settings.urlRegistroOnline = urlRegistroOnline;
	}
	
	/**
	 * When the active distribution's flag is true, replaces the process-wide defaults used by
	 * every HttpsURLConnection created afterwards. It installs a trust manager whose checks return
	 * without throwing, so any certificate chain passes, and a NullHostNameVerifier. When the flag
	 * is false, nothing changes.
	 */
	@SuppressLint("TrulyRandom")
	public static void trustAllCertificates() {
		if (settingsDistribucion.isTrustAllCerticates()) {
			final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
				}
			} };

			// If the SSLContext cannot be created or initialised, the default socket factory stays
			// as it was, but the hostname verifier below is still installed.
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc
						.getSocketFactory());
			} catch (GeneralSecurityException e) {
			}

			HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());
		}

	}


	public static String getSim() {
		return sim;
	}

	public static void setSim(String sim) {
		Settings.sim = sim;
	}
	
	public static String getClaveUsuario() {
		return claveUsuario;
	}

	public static void setClaveUsuario(String claveUsuario) {
		Settings.claveUsuario = claveUsuario;
	}
	
	public static int getRecursoAyuda(){
		return settingsDistribucion.getRecursoAyuda();
	}
	public static int getRecursoContacto(){
		return settingsDistribucion.getRecursoContacto();
	}

	public static long getDisconnectTimeout() {
		return disconnectTimeout;
	}

	public static void setDisconnectTimeout(long disconnectTimeout) {
		Settings.disconnectTimeout = disconnectTimeout;
	}

	public static boolean isTrustAllCerticates() {
		return settingsDistribucion.isTrustAllCerticates();
	}

	/**
	 * Keeps only the last three digits of versionCode above 999: 1234 gives 234 and 2000 gives 0,
	 * while values up to 999 pass through. The result goes to FCUtils.fillLeft with '0' and width
	 * 3 and is appended to a fixed prefix.
	 */
	public static String getVersionSoftware(){
		int versionMinor=(getVersionCode() > 999)?getVersionCode()%1000:getVersionCode();
		return "2.18_A" + FCUtils.fillLeft(versionMinor, '0', 3);
		
	}

	private static int getVersionCode() {
		return versionCode;
	}

}
