/*
 * Lazily created, process-wide singleton holding one host session: iniciar loads connection data,
 * keys and the database adapter; nextTrace then advances the message counter; getEnc picks a
 * cipher from whichever key is present at the time of the call. The synchronisation,
 * next-operation and inicializacionCompleta fields are only kept and read through plain accessors,
 * and iniciar leaves them as they are.
 */
package net.selvevio.android.pos.operacion;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.encriptacion.AbstractEncriptacion;
import net.selvevio.android.pos.encriptacion.EncriptacionDUKPTSpectra;
import net.selvevio.android.pos.encriptacion.EncriptacionTripleDES;
import net.selvevio.android.pos.settings.Settings;

import org.jpos.iso.ISOUtil;

/**
 * Estado de la conexión con el host, compartido por el servicio y los formularios: host, tiempos,
 * datos del terminal, traza, operación pendiente de sincronizar, siguiente operación pedida por el
 * host (campo 63) y claves de cifrado.
 */
public class Sesion {

	/**
	 * Clave inicial de los terminales, con la que se cifra hasta recibir la clave de sesión (F09) o
	 * la IPEK.
	 */
	private static final String CLAVE_INICIAL = "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF";

	/**
	 * Created on the first getInstancia call and never replaced, so its state carries over from
	 * one operation to the next.
	 */
	private static Sesion instancia;

	private String host;
	private int port;
	private int connectionTimeout;
	private int responseTimeout;
	private String tpvcod;
	private String serie;
	private int idClave;
	private String clave;
	private FCTpvDbAdapter db;
	private String trace;

	private boolean pendienteSincronizacion;
	private String trace_sin;
	private String procod_sin;
	private String oper_sin;

	private String mtiNext;
	private String processcodeNext;
	private String procodNext;
	private boolean inicializacionCompleta;

	private byte[] claveEnc;
	private byte[] ipek;
	private String index;

	/**
	 * Synchronized so two threads calling it at once still get the same instance.
	 */
	public static synchronized Sesion getInstancia() {
		if (instancia == null) {
			instancia = new Sesion();
		}
		return instancia;
	}

	/**
	 * Keeps the operation pending synchronisation: the product menu sets it before the sync form
	 * starts the session.
	 */
	public void iniciar(String host, int port, int connectionTimeout, int responseTimeout, String tpvcod, String serie, int idClave, byte[] claveEncPos, byte[] ipek, String index, String clave, FCTpvDbAdapter db) {
		// Overwrites every connection and key field in one call, including claveEnc, ipek and
		// index; the trace, the pending-sync fields, the next-operation fields and
		// inicializacionCompleta are not touched here.
		this.host = host;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.responseTimeout = responseTimeout;
		this.tpvcod = tpvcod;
		this.serie = serie;
		this.idClave = idClave;
		this.claveEnc = claveEncPos;
		this.ipek = ipek;
		this.index = index;
		this.clave = clave;
		this.db = db;
	}

	/**
	 * Advances the STAN in the database and Settings, and returns it with 6 digits.
	 */
	public String nextTrace() {
		// Needs iniciar first, because db is only set there. The counter is incremented before it
		// is read, so the trace is the new value, padded with '0' to six characters: 42 becomes
		// 000042.
		db.incrementaStan();
		trace = FCUtils.fillLeft(Settings.getStan(), '0', 6);
		return trace;
	}

	/**
	 * Last value produced by nextTrace; null before its first call.
	 */
	public String getTrace() {
		return trace;
	}

	/**
	 * Cipher of the current message: the session key while there is one, else the DUKPT key of
	 * the IPEK for the current trace, else the initial key.
	 */
	public AbstractEncriptacion getEnc() throws Exception {
		// The session key wins whenever it is set, even if an IPEK is also present;
		// setClaveEnc(null) lets the branches below apply again.
		if (claveEnc != null) {
			return new EncriptacionTripleDES(claveEnc);
		}
		// The IPEK is used only when it is 24 bytes long and index is non-empty; a 16-byte IPEK or
		// a null index falls through to the initial key. The DUKPT cipher is built with the trace
		// as nextTrace last left it.
		if (ipek != null && ipek.length == 24 && index != null && index.length() > 0) {
			return new EncriptacionDUKPTSpectra(tpvcod, trace, ipek, index);
		}
		// Fallback when neither key applies; the hex constant is parsed afresh on each call.
		return new EncriptacionTripleDES(ISOUtil.hex2byte(CLAVE_INICIAL));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public String getTpvcod() {
		return tpvcod;
	}

	/**
	 * Changes the terminal code after iniciar; the next DUKPT cipher from getEnc is built with the
	 * new value.
	 */
	public void setTpvcod(String tpvcod) {
		this.tpvcod = tpvcod;
	}

	public String getSerie() {
		return serie;
	}

	public int getIdClave() {
		return idClave;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public boolean isPendienteSincronizacion() {
		return pendienteSincronizacion;
	}

	/**
	 * Set independently of trace_sin, procod_sin and oper_sin; clearing the flag leaves those
	 * three values in place.
	 */
	public void setPendienteSincronizacion(boolean pendienteSincronizacion) {
		this.pendienteSincronizacion = pendienteSincronizacion;
	}

	public String getTrace_sin() {
		return trace_sin;
	}

	public void setTrace_sin(String trace_sin) {
		this.trace_sin = trace_sin;
	}

	public String getProcod_sin() {
		return procod_sin;
	}

	public void setProcod_sin(String procod_sin) {
		this.procod_sin = procod_sin;
	}

	public String getOper_sin() {
		return oper_sin;
	}

	public void setOper_sin(String oper_sin) {
		this.oper_sin = oper_sin;
	}

	public String getMtiNext() {
		return mtiNext;
	}

	/**
	 * The three next-operation fields are stored separately; each setter changes only its own
	 * field.
	 */
	public void setMtiNext(String mtiNext) {
		this.mtiNext = mtiNext;
	}

	public String getProcesscodeNext() {
		return processcodeNext;
	}

	public void setProcesscodeNext(String processcodeNext) {
		this.processcodeNext = processcodeNext;
	}

	public String getProcodNext() {
		return procodNext;
	}

	public void setProcodNext(String procodNext) {
		this.procodNext = procodNext;
	}

	public boolean isInicializacionCompleta() {
		return inicializacionCompleta;
	}

	public void setInicializacionCompleta(boolean inicializacionCompleta) {
		this.inicializacionCompleta = inicializacionCompleta;
	}

	/**
	 * Any non-null array makes the next getEnc use triple DES with it; there is no getter for this
	 * key.
	 */
	public void setClaveEnc(byte[] claveEnc) {
		this.claveEnc = claveEnc;
	}

	public byte[] getIpek() {
		return ipek;
	}

	/**
	 * Takes effect in getEnc only while claveEnc is null and only if the array has 24 bytes.
	 */
	public void setIpek(byte[] ipek) {
		this.ipek = ipek;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
}
