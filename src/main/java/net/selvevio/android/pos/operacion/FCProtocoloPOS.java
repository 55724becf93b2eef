/*
 * Exchanges ISO 8583 messages between the terminal and its host over a plain TCP socket, using
 * jPOS ISOMsg and FCHostIsoPackager to pack and unpack them. Each public operation builds a frame
 * with generarTrama or generarTramaEnc, sends it with one of the two enviarOperacion methods,
 * unpacks the reply with obtenerMensajeRespuesta and checks the field 39 response code before
 * decoding field 60. Multi-frame downloads (initialization, variable parameters, formats, menus)
 * keep one connection open and keep requesting frames while the reply's processing code ends in
 * "1". All state shared across calls lives in the Sesion singleton: host and timeouts, trace
 * numbers, keys and encryptor, terminal code, pending-synchronization data and the next operation
 * announced in field 63. inicializacion stores the terminal code that every later frame except
 * echo puts in field 41.
 */
package net.selvevio.android.pos.operacion;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvevio.android.pos.exc.ProtocoloException;
import net.selvevio.android.pos.exc.RespuestaErroneaException;
import net.selvevio.android.pos.model.ini.Formato;
import net.selvevio.android.pos.model.ini.LineaMenu;
import net.selvevio.android.pos.model.ini.Operacion;
import net.selvevio.android.pos.model.ini.ParametroOperacion;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISOUtil;

@SuppressLint("SimpleDateFormat")
public class FCProtocoloPOS {

	public static final String TAG = "FCProtocoloPOS";

	/**
	 * One packager instance both packs outgoing messages and unpacks replies, so both directions
	 * share the same field definitions.
	 */
	protected final ISOPackager packager;
	/**
	 * Both formatters render the device time in the default time zone: 14:05:09 on 3 March gives
	 * "140509" for field 12 and "0303" for field 13.
	 */
	protected static final SimpleDateFormat DT_HORA = new SimpleDateFormat("HHmmss");
	protected static final SimpleDateFormat DT_FECHA = new SimpleDateFormat("MMdd");

	public FCProtocoloPOS() {
		packager = new FCHostIsoPackager();
	}
	
	/**
	 * Inicializar transaccion de venta
	 * 
	 * @param producto
	 *            El producto
	 * @param milisFecha
	 *            fecha y hora de dispositivo desde el cual de realizar la
	 *            transaccion en milisegundos
	 * @return un objeto {@link RespuestaTransaccion}
	 * @throws Exception
	 */
	public RespuestaTransaccion venta(String producto, long milisFecha,String[] parametros)
			throws Exception {

		// The product code must be exactly eight characters; any other length, as well as null, is
		// rejected before a frame is built or the session is touched.
		if (producto == null || producto.length() != 8)
			throw new IllegalArgumentException(
					"El producto no puede ser nulo");

		// Delegates to operar, which builds an encrypted frame, marks the sale as pending
		// synchronization and throws RespuestaErroneaException unless the host answers OK or
		// delay.
		return operar(Constantes.MTI_VENTA, Constantes.PROCESSCODE_VENTA, producto, milisFecha,parametros);
	}

	/**
	 * Inicializar transaccion de devolucion
	 * 
	 * @param producto
	 *            El producto
	 * @param milisFecha
	 *            fecha y hora de dispositivo desde el cual de realizar la
	 *            transaccion en milisegundos
	 * @return un objeto {@link RespuestaTransaccion}
	 * @throws Exception
	 */
	public RespuestaTransaccion devolucion(String producto, long milisFecha,String[] parametros)
			throws Exception {

		if (producto == null || producto.length() != 8)
			throw new IllegalArgumentException(
					"El producto no puede ser nulo");

		// Same path as venta but with the return MTI and processing code, so operar records the
		// operation letter "D" for a later sincronizar.
		return operar(Constantes.MTI_DEVOLUCION, Constantes.PROCESSCODE_DEVOLUCION, producto, milisFecha,parametros);
	}

	/**
	 * Inicializar transaccion de consulta
	 * 
	 * @param producto
	 *            El producto
	 * @param milisFecha
	 *            fecha y hora de dispositivo desde el cual de realizar la
	 *            transaccion en milisegundos
	 * @return un objeto {@link RespuestaTransaccion}
	 * @throws Exception
	 */
	public RespuestaTransaccion consulta(String producto, long milisFecha,String[] parametros)
			throws Exception {

		if (producto == null || producto.length() != 8)
			throw new IllegalArgumentException(
					"El producto no puede ser nulo");

		// A query uses the same encrypted frame layout, but operar records no pending
		// synchronization for it.
		return operar(Constantes.MTI_CONSULTA, Constantes.PROCESSCODE_CONSULTA, producto, milisFecha,parametros);
	}

	public boolean echo()
			throws Exception {

		boolean retorno = false;

		// An echo frame carries no field 60, and generarMensaje also leaves out fields 41 and 62
		// for the echo processing code, so only fields 3, 11, 12 and 13 are sent.
		byte[] trama = generarTrama(Constantes.MTI_ECHO, Constantes.PROCESSCODE_ECHO, System.currentTimeMillis(), null);
		byte[] respuesta = enviarOperacion(trama);

		// Unlike the other operations, an error code here yields false instead of an exception;
		// connection and timeout failures still throw ProtocoloException from enviarOperacion.
		String codError = obtenerMensajeRespuesta(respuesta).getString(39);

		if (ErroresProtocolo.ESTADO_OK.equals(codError)) {
			retorno = true;
		}
		else if (ErroresProtocolo.ESTADO_DEMORA.equals(codError)) {
			retorno = true;
		}

		return retorno;
	}

	/**
	 * 
	 * @param milis
	 *            fecha y hora de dispositivo desde el cual de realizar la
	 *            transaccion en milisegundos
	 * @return un objeto {@link RespuestaTransaccion}
	 * @throws Exception
	 */
	public RespuestaTransaccion sincronizar(long milis)
			throws Exception {

		RespuestaTransaccion respuestaTrx = new RespuestaTransaccion();

		// The frame's field 60 repeats the trace, product code and operation letter that operar
		// stored in the session for the last sale or return.
		byte[] trama = generarTramaSincronizacion(milis);
		byte[] respuesta = enviarOperacion(trama);

		ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

		String codError = isoRespuesta.getString(39);

		// The delay code counts as success, as in operar; any other code is turned into a
		// RespuestaErronea carrying the reference from field 37 and the list read unencrypted from
		// field 60.
		if (!ErroresProtocolo.ESTADO_OK.equals(codError) && !ErroresProtocolo.ESTADO_DEMORA.equals(codError)) {
			RespuestaErronea respuestaErr = new RespuestaErronea();
			respuestaErr.setError(codError);
			if(isoRespuesta.hasField(37)){
				respuestaErr.setReflocal(isoRespuesta.getString(37).trim());
			}
			else{
				respuestaErr.setReflocal("");
			}
			respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
			throw new RespuestaErroneaException(respuestaErr);
		}

		respuestaTrx.setError(codError);

		// Campos de nivel superior
		if(isoRespuesta.hasField(37)){
			respuestaTrx.setReflocal(isoRespuesta.getString(37).trim());
		}
		else{
			respuestaTrx.setReflocal("");
		}
		
		if(isoRespuesta.hasField(4)){
			respuestaTrx.setImporte(isoRespuesta.getString(4));
		}
		else{
			respuestaTrx.setImporte("000000000000");
		}		
		
		if(isoRespuesta.hasField(6)){
			respuestaTrx.setImporteOrigen(isoRespuesta.getString(6));
		}
		else{
			respuestaTrx.setImporteOrigen("000000000000");
		}		
		
		if(isoRespuesta.hasField(30)){
			respuestaTrx.setFee(isoRespuesta.getString(30));
		}
		else{
			respuestaTrx.setFee("000000000000");
		}		

		if(isoRespuesta.hasField(51)){
			respuestaTrx.setMoneda(isoRespuesta.getString(51));
		}
		else{
			respuestaTrx.setMoneda("   ");
		}		
		

		// The decrypted field 60 list of a synchronization reply starts at position 9, so the
		// first nine bytes are skipped before the count byte is read.
		respuestaTrx.setCampo60(obtenerListaRespuestaSinc(isoRespuesta));

		respuestaTrx.setCampo48(obtenerListaCampo48(isoRespuesta));

		respuestaTrx.setIsoRespuesta(isoRespuesta);

		return respuestaTrx;
	}

	/**
	 * Downloads the fixed parameters over a multi-frame exchange and returns every code/value pair
	 * received, after storing the key from "F09" and the terminal code from "F01" in the session.
	 */
	public Map<String,String> inicializacion(final String version, String sim)
			throws Exception {
		
		final Map<String,String> map = new HashMap<String,String>();

		// Field 60 is the serial number, the version text and the key id followed by the SIM
		// string with a two-byte BCD length in front; it is sent unencrypted because generarTrama
		// is used.
		final String campo60 = Sesion.getInstancia().getSerie() + version + Sesion.getInstancia().getIdClave() + campoLLV(sim);

		byte[] trama = generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_INICIALIZACION, System.currentTimeMillis(), campo60);
		
		// Cleared before the exchange starts; only menus sets it back to true, once the host
		// announces no further operation.
		Sesion.getInstancia().setInicializacionCompleta(false);
		
		// Each reply is merged into the shared map, so a code repeated in a later frame overwrites
		// the earlier value.
		enviarOperacion(trama, new ProcesarRespuestaMultitrama() {
			
			private boolean continuar = false;
			
			@Override
			public void tratarRespuesta(byte[] respuesta) throws Exception {
				
				ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

				String codError = isoRespuesta.getString(39);
				
				if(!ErroresProtocolo.ESTADO_OK.equals(codError)){
					continuar = false;
					RespuestaErronea respuestaErr = new RespuestaErronea();
					respuestaErr.setError(codError);
					respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
					throw new RespuestaErroneaException(respuestaErr);
				}
				
				map.putAll(obtenerListaParametrosFijos(isoRespuesta));
				
				// A processing code ending in "1" means the host has more frames; the loop in
				// enviarOperacion then asks siguienteTrama for the next request on the same
				// socket.
				continuar = isoRespuesta.getString(3).endsWith("1");			
				
			}
			
			@Override
			public byte[] siguienteTrama() throws Exception{				
				// Returns a new request whatever the flag says, which is harmless because
				// enviarOperacion calls it only while isContinuar is true.
				return generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_INICIALIZACION, System.currentTimeMillis(), campo60);				
			}
			
			@Override
			public boolean isContinuar() {
				return continuar;
			}
		});
		
		// "F09" is checked first, so when it is missing the session key and terminal code both
		// stay unchanged.
		if(!map.containsKey("F09")){
			throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: malformed response");
		}
		
		// The value of "F09" is hex text; ISOUtil.hex2byte turns every two characters into one
		// byte before it is stored.
		Sesion.getInstancia().setClaveEnc(ISOUtil.hex2byte(map.get("F09")));
		
		if(!map.containsKey("F01")){
			throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: malformed response");
		}
		
		Sesion.getInstancia().setTpvcod(map.get("F01"));

		return map;
	}

	public void ipek()
			throws Exception {

		byte[] trama = generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_IPEK,
				System.currentTimeMillis(), null);

		byte[] respuesta = enviarOperacion(trama);

		ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

		String codError = isoRespuesta.getString(39);

		if (!ErroresProtocolo.ESTADO_OK.equals(codError)) {
			RespuestaErronea respuestaErr = new RespuestaErronea();
			respuestaErr.setError(codError);
			respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
			throw new RespuestaErroneaException(respuestaErr);
		}

		// The decrypted field 60 must hold at least 58 characters: characters 2 to 49 are 48 hex
		// digits giving a 24-byte key, and characters 52 to 57 are the six-character index; the
		// rest are skipped.
		String campo60 = Sesion.getInstancia().getEnc()
				.decryptString(isoRespuesta.getBytes(60));
		String ipek = campo60.substring(2, 50);
		String index = campo60.substring(52, 58);
		Sesion.getInstancia().setIndex(index);
		Sesion.getInstancia().setIpek(ISOUtil.hex2byte(ipek));
	}

	/**
	 * Same multi-frame loop as inicializacion, but field 60 is decrypted and the parameter count
	 * byte is read at position 2 instead of 0.
	 */
	public Map<String,String> parametrosVariables()
			throws Exception {

		final Map<String,String> map = new HashMap<String,String>();
		
		byte[] trama = generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_PARAMVARIABLES, System.currentTimeMillis(), null);
		
		enviarOperacion(trama, new ProcesarRespuestaMultitrama() {
			
			private boolean continuar = false;
			
			@Override
			public void tratarRespuesta(byte[] respuesta) throws Exception {
				
				ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

				String codError = isoRespuesta.getString(39);
				
				if(!ErroresProtocolo.ESTADO_OK.equals(codError)){
					continuar = false;
					RespuestaErronea respuestaErr = new RespuestaErronea();
					respuestaErr.setError(codError);
					respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
					throw new RespuestaErroneaException(respuestaErr);
				}
				
				map.putAll(obtenerListaParametrosVariables(isoRespuesta));
				
				continuar = isoRespuesta.getString(3).endsWith("1");			
				
			}
			
			@Override
			public byte[] siguienteTrama() throws Exception{
				// Builds a fresh frame with a new trace number only while the host asked to
				// continue; otherwise no frame is built.
				return continuar ? generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_PARAMVARIABLES, System.currentTimeMillis(), null) : null;				
			}
			
			@Override
			public boolean isContinuar() {
				return continuar;
			}
		});
		
		return map;
	}

	/**
	 * Collects the format definitions of every frame in arrival order; the host ends the series by
	 * sending a processing code that does not end in "1".
	 */
	public List<Formato> formatos() throws Exception {

		final List<Formato> lista = new ArrayList<Formato>();

		byte[] trama = generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_FORMATOS, System.currentTimeMillis(), null);
		
		enviarOperacion(trama, new ProcesarRespuestaMultitrama() {
			
			private boolean continuar = false;
			
			@Override
			public void tratarRespuesta(byte[] respuesta) throws Exception {
				
				ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

				String codError = isoRespuesta.getString(39);
				
				if(!ErroresProtocolo.ESTADO_OK.equals(codError)){
					continuar = false;
					RespuestaErronea respuestaErr = new RespuestaErronea();
					respuestaErr.setError(codError);
					respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
					throw new RespuestaErroneaException(respuestaErr);
				}
				
				lista.addAll(obtenerListaFormatos(isoRespuesta));
				
				continuar = isoRespuesta.getString(3).endsWith("1");			
				
			}
			
			@Override
			public byte[] siguienteTrama() throws Exception{
				return continuar ? generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_FORMATOS, System.currentTimeMillis(), null) : null;				
			}
			
			@Override
			public boolean isContinuar() {
				return continuar;
			}
		});
		
		return lista;
		
	}

	/**
	 * Collects the menu lines of every frame in arrival order; because obtenerMensajeRespuesta
	 * updates the next-operation data on each reply, the last frame decides whether initialization
	 * is marked complete.
	 */
	public List<LineaMenu> menus() throws Exception {

		final List<LineaMenu> lista = new ArrayList<LineaMenu>();

		byte[] trama = generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_MENUS, System.currentTimeMillis(), null);
		
		enviarOperacion(trama, new ProcesarRespuestaMultitrama() {
			
			private boolean continuar = false;
			
			@Override
			public void tratarRespuesta(byte[] respuesta) throws Exception {
				
				ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

				String codError = isoRespuesta.getString(39);
				
				if(!ErroresProtocolo.ESTADO_OK.equals(codError)){
					continuar = false;
					RespuestaErronea respuestaErr = new RespuestaErronea();
					respuestaErr.setError(codError);
					respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
					throw new RespuestaErroneaException(respuestaErr);
				}
				
				lista.addAll(obtenerListaLineasMenu(isoRespuesta));
				
				continuar = isoRespuesta.getString(3).endsWith("1");			
				
			}
			
			@Override
			public byte[] siguienteTrama() throws Exception{
				return continuar ? generarTrama(Constantes.MTI_INICIALIZACION, Constantes.PROCESSCODE_MENUS, System.currentTimeMillis(), null) : null;				
			}
			
			@Override
			public boolean isContinuar() {
				return continuar;
			}
		});
		
		// A null next MTI means the last reply carried no 13-byte field 63, so no further
		// operation is pending and the download sequence is treated as finished.
		if(Sesion.getInstancia().getMtiNext() == null){
			Sesion.getInstancia().setInicializacionCompleta(true);
		}
		
		return lista;
		
	}

	public String consultaSaldo()
			throws Exception {

		byte[] trama = generarTrama(Constantes.MTI_CONSULTA, Constantes.PROCESSCODE_CON_SALDO, System.currentTimeMillis(), null);
		byte[] respuesta = enviarOperacion(trama);

		ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

		String codError = isoRespuesta.getString(39);

		if(!ErroresProtocolo.ESTADO_OK.equals(codError)){
			RespuestaErronea respuestaErr = new RespuestaErronea();
			respuestaErr.setError(codError);
			respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
			throw new RespuestaErroneaException(respuestaErr);
		}

		// Returns field 4 as the packager unpacks it, with no default, so a reply without field 4
		// passes on whatever getString returns for a missing field.
		return (isoRespuesta.getString(4));
	}

	private RespuestaTransaccion operar(String mti, String processCode, String producto, long milisFecha,String[] parametros)
			throws Exception {

		// The frame is built first; its construction already records the sale or return in the
		// session and draws the trace number for field 11.
		byte[] trama = generarTramaOperTrx(mti, processCode, milisFecha, producto,parametros);
		
		// These session updates run after the frame has been built, so trace_sin takes getTrace()
		// as it stands after generarMensaje called nextTrace, replacing the value
		// generarTramaOperTrx stored. They also run before sending, so a failed send or an error
		// reply still leaves the operation recorded as pending for sincronizar.
		if(processCode.equals(Constantes.PROCESSCODE_VENTA)){
			Sesion.getInstancia().setPendienteSincronizacion(true);
			Sesion.getInstancia().setProcod_sin(producto);
			Sesion.getInstancia().setOper_sin("V");
			Sesion.getInstancia().setTrace_sin(Sesion.getInstancia().getTrace());
		}
		else if (processCode.equals(Constantes.PROCESSCODE_DEVOLUCION)){
			Sesion.getInstancia().setPendienteSincronizacion(true);
			Sesion.getInstancia().setProcod_sin(producto);
			Sesion.getInstancia().setOper_sin("D");
			Sesion.getInstancia().setTrace_sin(Sesion.getInstancia().getTrace());
		}

		byte[] respuesta = enviarOperacion(trama);

		ISOMsg isoRespuesta = obtenerMensajeRespuesta(respuesta);

		String codError = isoRespuesta.getString(39);

		// Both OK and delay are accepted; on any other code the exception also carries the whole
		// unpacked reply so callers can inspect the other fields.
		if (!ErroresProtocolo.ESTADO_OK.equals(codError) && !ErroresProtocolo.ESTADO_DEMORA.equals(codError)) {
			RespuestaErronea respuestaErr = new RespuestaErronea();
			respuestaErr.setError(codError);
			respuestaErr.setIsoRespuesta(isoRespuesta);
			if(isoRespuesta.hasField(37)){
				respuestaErr.setReflocal(isoRespuesta.getString(37).trim());
			}
			else{
				respuestaErr.setReflocal("");
			}
			respuestaErr.setCampo60(obtenerListaRespuestaErronea(isoRespuesta));
			throw new RespuestaErroneaException(respuestaErr);
		}

		RespuestaTransaccion respuestaTrx = new RespuestaTransaccion();
		respuestaTrx.setError(codError);
		respuestaTrx.setIsoRespuesta(isoRespuesta);

		if(isoRespuesta.hasField(37)){
			respuestaTrx.setReflocal(isoRespuesta.getString(37).trim());
		}
		else{
			respuestaTrx.setReflocal("");
		}
		
		if(isoRespuesta.hasField(4)){
			respuestaTrx.setImporte(isoRespuesta.getString(4));
		}
		else{
			respuestaTrx.setImporte("000000000000");
		}		
		
		if(isoRespuesta.hasField(6)){
			respuestaTrx.setImporteOrigen(isoRespuesta.getString(6));
		}
		else{
			respuestaTrx.setImporteOrigen("000000000000");
		}		
		
		if(isoRespuesta.hasField(30)){
			respuestaTrx.setFee(isoRespuesta.getString(30));
		}
		else{
			respuestaTrx.setFee("000000000000");
		}		

		if(isoRespuesta.hasField(51)){
			respuestaTrx.setMoneda(isoRespuesta.getString(51));
		}
		else{
			respuestaTrx.setMoneda("   ");
		}		
		
		// On success field 60 is decrypted and read from position 0; field 48 is read as
		// unencrypted text.
		respuestaTrx.setCampo60(obtenerListaRespuesta(isoRespuesta));

		respuestaTrx.setCampo48(obtenerListaCampo48(isoRespuesta));

		return respuestaTrx;

	}

	/**
	 * Opens a new connection for one request and one reply and always closes it before returning
	 * or throwing. The returned array keeps the two length bytes in front of the body, which
	 * obtenerMensajeRespuesta expects when it skips the header.
	 */
	private byte[] enviarOperacion(byte[] trama) throws Exception {

		Socket socket = null;
		BufferedInputStream entrada = null;
		BufferedOutputStream salida = null;
		boolean conectado = false;

		try {
			// Proxy.NO_PROXY makes the socket connect directly to the session host and port, using
			// the session's connection timeout.
			socket = new Socket(Proxy.NO_PROXY);
			socket.connect(new InetSocketAddress(Sesion.getInstancia().getHost(), Sesion.getInstancia().getPort()),  Sesion.getInstancia().getConnectionTimeout());

			// Set only after connect succeeds, so a later SocketTimeoutException is reported as a
			// response timeout and an earlier one as a connection timeout.
			conectado = true;

			socket.setSoTimeout(Sesion.getInstancia().getResponseTimeout());

			entrada = new BufferedInputStream(socket.getInputStream());
			salida = new BufferedOutputStream(socket.getOutputStream());

			salida.write(trama);
			salida.flush();

			byte[] cabeceraLen = new byte[2];
			// The header is read in a single call; if that call returns fewer than two bytes the
			// reply is treated as incomplete.
			int countLen = entrada.read(cabeceraLen);
			if (countLen != 2) {
				throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: bad response");
			}

			// The two header bytes are an unsigned big-endian length of everything after them; the
			// loop then reads until exactly that many bytes arrived, since one read may return
			// only part of them.
			int lenBuffer = hexToInt(cabeceraLen);
			byte[] buffer = new byte[lenBuffer];
			int totalLeidos = 0;
			int leer = lenBuffer;
			while (totalLeidos < lenBuffer) {
				int count = entrada.read(buffer, totalLeidos, leer);
				if (count < 0) {
					throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: bad response");
				}
				totalLeidos += count;
				leer = lenBuffer - totalLeidos;
			}

			byte[] byteTrama = new byte[totalLeidos + 2];
			System.arraycopy(cabeceraLen, 0, byteTrama, 0, cabeceraLen.length);
			System.arraycopy(buffer, 0, byteTrama, cabeceraLen.length,	totalLeidos);

			return byteTrama;
		}
		catch (ConnectException e) {
			throw new ProtocoloException(ErroresProtocolo.ERROR_CONEXION, "Connection Error: Check internet connection");
		}
		catch (SocketTimeoutException e) {
			if(conectado){
				throw new ProtocoloException(ErroresProtocolo.ERROR_TIMEOUT, "Response timeout error. " + e.getLocalizedMessage() );
			}
			else{
				throw new ProtocoloException(ErroresProtocolo.ERROR_CONNECT_TIMEOUT, "Connection timeout error. " + e.getLocalizedMessage() );
			}
		}
		catch (ProtocoloException e){
			throw e;
		}
		catch (Exception e){
			throw new ProtocoloException(ErroresProtocolo.ERROR_GENERAL, "Error sending transaction. " + e.getLocalizedMessage() );
		}
		finally {
			if (entrada != null)
				entrada.close();
			if (salida != null)
				salida.close();
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Keeps one connection for a whole series: after each reply the handler decodes it and, while
	 * isContinuar is true, supplies the next frame, which goes out on the same socket. An
	 * exception from the handler ends the series and is mapped like any other failure.
	 */
	private void enviarOperacion(byte[] trama, ProcesarRespuestaMultitrama tratamiento) throws Exception {

		Socket socket = null;
		BufferedInputStream entrada = null;
		BufferedOutputStream salida = null;
		boolean conectado = false;

		try {

			socket = new Socket(Proxy.NO_PROXY);
			socket.connect(new InetSocketAddress(Sesion.getInstancia().getHost(), Sesion.getInstancia().getPort()), Sesion.getInstancia().getConnectionTimeout());

			conectado = true;

			socket.setSoTimeout(Sesion.getInstancia().getResponseTimeout());

			entrada = new BufferedInputStream(socket.getInputStream());
			salida = new BufferedOutputStream(socket.getOutputStream());

			byte[] envio = trama;

			do {

				salida.write(envio);
				salida.flush();

				byte[] cabeceraLen = new byte[2];

				int countLen = entrada.read(cabeceraLen);
				if (countLen != 2) {
					throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: malformed response");
				}

				int lenBuffer = hexToInt(cabeceraLen);
				byte[] buffer = new byte[lenBuffer];
				int totalLeidos = 0;
				int leer = lenBuffer;
				while (totalLeidos < lenBuffer) {
					int count = entrada.read(buffer, totalLeidos, leer);
					if (count < 0) {
						throw new ProtocoloException(ErroresProtocolo.RESPUESTA_INCOMPLETA, "Transaction error: malformed response");
					}
					totalLeidos += count;
					leer = lenBuffer - totalLeidos;
				}

				byte[] byteTrama = new byte[totalLeidos + 2];
				System.arraycopy(cabeceraLen, 0, byteTrama, 0, cabeceraLen.length);
				System.arraycopy(buffer, 0, byteTrama, cabeceraLen.length,	totalLeidos);
				tratamiento.tratarRespuesta(byteTrama);
				// siguienteTrama is called only when the handler wants to continue, and the loop
				// condition is checked again afterwards, so a handler that stops gets no extra
				// request.
				if (tratamiento.isContinuar())
					envio = tratamiento.siguienteTrama();

			} while (tratamiento.isContinuar());
			
		}
		catch (ConnectException e) {
			throw new ProtocoloException(ErroresProtocolo.ERROR_CONEXION, "Connection Error: Check internet connection");
		}
		catch (SocketTimeoutException e) {
			
			if(conectado){
				throw new ProtocoloException(ErroresProtocolo.ERROR_TIMEOUT, "Response timeout error. " + e.getLocalizedMessage() );
			}
			else{
				throw new ProtocoloException(ErroresProtocolo.ERROR_CONNECT_TIMEOUT, "Connection timeout error. " + e.getLocalizedMessage() );
			}
			
		}
		catch (ProtocoloException e){
			throw e;
		}
		catch (Exception e){
			throw new ProtocoloException(ErroresProtocolo.ERROR_GENERAL, "Error sending transaction. " + e.getLocalizedMessage() );
		}
		finally {
			if (entrada != null)
				entrada.close();
			if (salida != null)
				salida.close();
			if (socket != null)
				socket.close();
		}
	}

	
	private byte[] generarTramaOperTrx(String mti, String processCode,
			long milis, String producto,String[] parametros) throws Exception {

		// Field 60 plaintext is the eight-character product, four spaces and, when parameters are
		// given, one character holding their count followed by each value with a two-byte BCD
		// length. Example: product "12345678" and {"ab"} give the twelve characters, a character
		// of value 1, the length bytes 00 02 and "ab".
		StringBuilder sb60 = new StringBuilder();
		
		sb60.append(producto);
		sb60.append("    ");

		if(parametros != null){		
			sb60.append((char) parametros.length);
			
			for (String param : parametros) {
				sb60.append(campoLLV(param));
			}
		}

		// Records the operation for synchronization before the message, and therefore its trace
		// number, is generated; operar overwrites these values after the frame is built.
		if(Constantes.PROCESSCODE_VENTA.equals(processCode)){
			Sesion.getInstancia().setTrace_sin(Sesion.getInstancia().getTrace());
			Sesion.getInstancia().setProcod_sin(producto);
			Sesion.getInstancia().setOper_sin("V");
			Sesion.getInstancia().setPendienteSincronizacion(true);
		}
		else if (Constantes.PROCESSCODE_DEVOLUCION.equals(processCode)){
			Sesion.getInstancia().setTrace_sin(Sesion.getInstancia().getTrace());
			Sesion.getInstancia().setProcod_sin(producto);
			Sesion.getInstancia().setOper_sin("D");
			Sesion.getInstancia().setPendienteSincronizacion(true);
		}
		

		return generarTramaEnc(mti, processCode, milis, sb60.toString());
	}

	private byte[] generarTramaSincronizacion(long milis) throws Exception {

		// The stored trace is packed as BCD and passed through FCUtils.fillLeft with char 0 and
		// width 3, then followed by the stored product code and the "V" or "D" letter; the whole
		// string is encrypted into field 60.
		return generarTramaEnc(Constantes.MTI_SINC, Constantes.PROCESSCODE_SINC, milis, FCUtils.fillLeft(str2bcd(Sesion.getInstancia().getTrace_sin()), (char) 0, 3)
				+ Sesion.getInstancia().getProcod_sin() + Sesion.getInstancia().getOper_sin());
	}

	/**
	 * Puts field 60 in as raw bytes of the given text, unencrypted; generarTramaEnc is the
	 * encrypted variant. Both return the packed message behind the 7-byte header from
	 * concatenarCabecera.
	 */
	private byte[] generarTrama(String mti, String processCode,
			long milis, String campo60) throws Exception {

		ISOMsg isoMsg = generarMensaje(mti, processCode, milis);

		if (campo60 != null) {
			isoMsg.set(60, campo60.getBytes(Constantes.ENCODING));
		}

		isoMsg.setPackager(packager);

		byte[] byteData = isoMsg.pack();

		return concatenarCabecera(byteData);
	}

	private byte[] generarTramaEnc(String mti, String processCode,
			long milis, String campo60) throws Exception {

		ISOMsg isoMsg = generarMensaje(mti, processCode, milis);

		if (campo60 != null) {
			// The session's encryptor turns the field 60 text into bytes, so the host needs the
			// same key to read it.
			isoMsg.set(60, Sesion.getInstancia().getEnc().cryptBytes(campo60));
		}

		isoMsg.setPackager(packager);

		byte[] byteData = isoMsg.pack();

		return concatenarCabecera(byteData);
	}

	private ISOMsg generarMensaje(String mti, String processCode, long milis)
			throws Exception {

		ISOMsg isoMsg = new ISOMsg();
		isoMsg.setMTI(mti);

		isoMsg.set(3, processCode);
		// Each generated message takes a trace number from Sesion.nextTrace(), so rebuilding a
		// frame, as the multi-frame loops do, uses a new one.
		isoMsg.set(11, Sesion.getInstancia().nextTrace());
		isoMsg.set(12, DT_HORA.format(milis));
		isoMsg.set(13, DT_FECHA.format(milis));

		if (!processCode.equals(Constantes.PROCESSCODE_ECHO)) {
			isoMsg.set(41, Sesion.getInstancia().getTpvcod());

			// Campo 62: version, clave cifrada y numero de serie
			byte[] bytes = new byte[21];
			byte[] bVersion = Constantes.VERSION_PROTOCOLO.getBytes();
			System.arraycopy(bVersion, 0, bytes, 0, 2);

			byte[] bPassword = Sesion.getInstancia().getEnc()
					.cryptBytes(Sesion.getInstancia().getClave());
			System.arraycopy(bPassword, 0, bytes, 2, bPassword.length);

			byte[] bSerie = Sesion.getInstancia().getSerie().getBytes();
			System.arraycopy(bSerie, 0, bytes, 10, bSerie.length);

			isoMsg.set(62, bytes);
		}

		return isoMsg;
	}

	private List<String> obtenerListaRespuesta(ISOMsg respuesta) throws Exception {
		// Picks the byte[] overload of leerListaCamposLLV, with the count byte at position 0 of
		// the decrypted data.
		return leerListaCamposLLV(Sesion.getInstancia().getEnc().decryptBytes(respuesta.getBytes(60)),0);
	}
	
	private List<String> obtenerListaRespuestaSinc(ISOMsg respuesta) throws Exception {
		return leerListaCamposLLV(Sesion.getInstancia().getEnc().decryptBytes(respuesta.getBytes(60)),9);
	}

	private List<String> obtenerListaRespuestaErronea(ISOMsg respuesta) throws Exception {
		// Error replies are read without decryption: field 60 is decoded as text with
		// Constantes.ENCODING and parsed by the String overload.
		return leerListaCamposLLV(new String(respuesta.getBytes(60), Constantes.ENCODING),0);
	}
	
	private List<String> obtenerListaCampo48(ISOMsg respuesta) throws Exception {
		return leerListaCamposLLV(new String(respuesta.getBytes(48), Constantes.ENCODING),0);
	}
	
	
	/**
	 * The fixed parameters arrive unencrypted, with their count byte at position 0 of field 60.
	 */
	private Map<String,String> obtenerListaParametrosFijos(ISOMsg respuesta){		
		byte[] res = respuesta.getBytes(60);
		return obtenerListaParametros(res, 0);
	}
	
	private Map<String,String> obtenerListaParametrosVariables(ISOMsg respuesta) throws Exception{		
		byte[] res = Sesion.getInstancia().getEnc().decryptBytes(respuesta.getBytes(60));
		return obtenerListaParametros(res, 2);
	}
	
	/**
	 * The layout is a count byte at posicionInicial, then for each entry a 3-byte code, a 2-byte
	 * BCD length and the value. Example: bytes 00 05 give length 5, so the next five bytes are the
	 * value and the following entry starts right after them.
	 */
	private Map<String,String> obtenerListaParametros(byte[] res, int posicionInicial){
		
		Map<String,String> map = new HashMap<String,String>();

		int campos = res[posicionInicial];
		
		int offset = posicionInicial + 1;

		int i,lenth;
		
		for(i = 0; i < campos; i++) {
			
			byte[] codigo = new byte[3];
			System.arraycopy(res, offset, codigo, 0, 3);
			offset = offset + 3;
			
			byte[] len = new byte[2];
			System.arraycopy(res, offset, len, 0, 2);		
			
			// bcd2str with four digits turns the two length bytes into text such as "0012", which
			// parseInt reads as 12.
			lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
			offset += 2;
			
			byte[] valor = new byte[lenth];
			System.arraycopy(res, offset, valor, 0, lenth);		
			offset += lenth;
			
			try {
				// The value is decoded with Constantes.ENCODING, falling back to the platform
				// charset if that encoding is unavailable.
				map.put(new String(codigo), new String(valor, Constantes.ENCODING));
			} catch (UnsupportedEncodingException e) {				
				map.put(new String(codigo),new String(valor));
			}

		}

		
		return map;		
		
	}
	
	/**
	 * Each decrypted format entry is a 3-byte code, a 2-byte type, a parameter count byte and that
	 * many values, each with a 2-byte BCD length in front.
	 */
	private List<Formato> obtenerListaFormatos(ISOMsg respuesta) throws Exception{		
		
		List<Formato> lista = new ArrayList<Formato>();

		byte[] res = Sesion.getInstancia().getEnc().decryptBytes(respuesta.getBytes(60));

		int campos = res[0];
		
		int offset = 1;

		int i,j,lenth;
		
		for(i = 0; i < campos; i++) {
			
			byte[] codigo = new byte[3];
			System.arraycopy(res, offset, codigo, 0, 3);
			offset = offset + 3;
			
			byte[] tipo = new byte[2];
			System.arraycopy(res, offset, tipo, 0, 2);
			offset += 2;
			
			ArrayList<String> parametros = new ArrayList<String>();
			
			int numparams = res[offset];
			offset++;
			
			for(j = 0; j < numparams; j++){
			
				byte[] len = new byte[2];
				System.arraycopy(res, offset, len, 0, 2);		
				
				lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
				offset += 2;
				
				byte[] valor = new byte[lenth];
				System.arraycopy(res, offset, valor, 0, lenth);		
				offset += lenth;				
				
				parametros.add(new String(valor));
				
			}
			
			Formato formato = new Formato();
			
			formato.setCodigo(new String(codigo));
			formato.setTipo(new String(tipo));
			formato.setParametros(parametros);
			
			lista.add(formato);

		}

		
		return lista;
		
	}
	
	
	/**
	 * Each decrypted menu line holds an 8-byte level, a BCD-length description and a flag byte;
	 * only when that byte equals 49 does a product block follow, and the offset moves only over
	 * the bytes that are actually present.
	 */
	private List<LineaMenu> obtenerListaLineasMenu(ISOMsg respuesta) throws Exception{
		
		List<LineaMenu> lista = new ArrayList<LineaMenu>();

		byte[] res = Sesion.getInstancia().getEnc().decryptBytes(respuesta.getBytes(60));
		

		int campos = res[0];
		
		int offset = 1;

		int i,lenth;
		
		for(i = 0; i < campos; i++) {
			
			byte[] mlnivel = new byte[8];
			System.arraycopy(res, offset, mlnivel, 0, 8);
			offset = offset + 8;
						
			byte[] len = new byte[2];
			System.arraycopy(res, offset, len, 0, 2);		
			
			lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
			offset += 2;
			
			byte[] descripcion = new byte[lenth];
			System.arraycopy(res, offset, descripcion, 0, lenth);		
			offset += lenth;

			byte lineaFinal = res[offset];
			offset++;

			LineaMenu lineaMenu = new LineaMenu();
			
			lineaMenu.setMlnivel(new String(mlnivel));
			lineaMenu.setDescripcion(new String(descripcion));
			lineaMenu.setLineaFinal(lineaFinal == 49);

			if(lineaFinal == 49){

				byte[] procod = new byte[8];
				System.arraycopy(res, offset, procod, 0, 8);
				offset = offset + 8;
							
				byte [] logocod = new byte[3];
				System.arraycopy(res, offset, logocod, 0, 3);
				
				// Moves past the 3-byte logo code and six more bytes that are not kept, so the
				// flags start nine bytes after the logo.
				offset = offset + 3 + 6;

				byte [] flags = new byte[6];
				System.arraycopy(res, offset, flags, 0, 6);
				offset = offset + 6;

				len = new byte[2];
				System.arraycopy(res, offset, len, 0, 2);						
				lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
				offset += 2;
				
				// Minimum, maximum and increment each come as a 2-byte BCD length followed by that
				// many bytes, in this order.
				byte [] minimo = new byte[lenth];
				System.arraycopy(res, offset, minimo, 0, lenth);
				offset = offset + lenth;

				len = new byte[2];
				System.arraycopy(res, offset, len, 0, 2);						
				lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
				offset += 2;
				
				byte [] maximo = new byte[lenth];
				System.arraycopy(res, offset, maximo, 0, lenth);
				offset = offset + lenth;

				len = new byte[2];
				System.arraycopy(res, offset, len, 0, 2);						
				lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
				offset += 2;
				
				byte [] incremento = new byte[lenth];
				System.arraycopy(res, offset, incremento, 0, lenth);
				offset = offset + lenth;
				
				int j,k;
				
				byte numOpera = res[offset];
				offset++;
				
				List<Operacion> operaciones = new ArrayList<Operacion>();
				
				for(j = 0; j < numOpera; j++){

					// Within each operation the ticket comes before the literal in the byte
					// stream, then a count of 6-byte parameters, each a 3-byte literal and a
					// 3-byte format.
					byte[] codigoOpera = new byte[1];
					codigoOpera[0] = res[offset];				
					offset++;
					
					byte[] ticket = new byte[3];
					System.arraycopy(res, offset, ticket, 0, 3);		
					offset += 3;
					
					byte[] literalOper = new byte[3];
					System.arraycopy(res, offset, literalOper, 0, 3);		
					offset += 3;			
					
					byte numParam = res[offset];
					offset++;
					
					List<ParametroOperacion> paramOper = new ArrayList<ParametroOperacion>();
					
					for(k = 0; k < numParam; k++){
						
						byte[] literalParam = new byte[3];
						System.arraycopy(res, offset, literalParam, 0, 3);		
						offset += 3;
						
						byte[] formatoParam = new byte[3];
						System.arraycopy(res, offset, formatoParam, 0, 3);		
						offset += 3;						
						
						ParametroOperacion parametro = new ParametroOperacion();
						parametro.setLiteral(new String(literalParam));
						parametro.setFormato(new String(formatoParam));
						paramOper.add(parametro);
					}
					
					Operacion operacion = new Operacion();
					operacion.setCodigoOper(new String(codigoOpera));
					operacion.setLiteral(new String(literalOper));
					operacion.setTicket(new String(ticket));
					operacion.setParametros(paramOper);
					
					operaciones.add(operacion);
				}
				
				lineaMenu.setProcod(new String(procod));
				lineaMenu.setLogo(new String(logocod));
				lineaMenu.setMinimo(new String(minimo));
				lineaMenu.setMaximo(new String(maximo));
				lineaMenu.setIncremento(new String(incremento));
				lineaMenu.setFlags(flags);
				lineaMenu.setOperaciones(operaciones);
				
			}
			
			lista.add(lineaMenu);

		}
		
		return lista;
	}

	private ISOMsg obtenerMensajeRespuesta(byte[] respuesta) throws Exception {

		ISOMsg isoRespuesta = new ISOMsg();
		isoRespuesta.setPackager(packager);
		
		// Skips the first seven bytes, the two length bytes and the five TPDU bytes that
		// concatenarCabecera writes, so unpacking starts at the MTI.
		byte[] data = new byte[respuesta.length + 7];
		
		System.arraycopy(respuesta, 7, data, 0, respuesta.length - 7);
		
		isoRespuesta.unpack(data);
		
		// Every parsed reply overwrites the session's next-operation data, clearing it when field
		// 63 is absent or not 13 bytes long.
		leerSiguienteOperacion(isoRespuesta);

		return isoRespuesta;
	}

	/**
	 * Prefixes the text with its length as two BCD bytes: length 5 packs to the single byte 05, so
	 * char 0 is added in front, giving 00 05; length 123 already packs to 01 23.
	 */
	private String campoLLV(String campo) throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		int len = campo.length();
		byte[] bytes = ISOUtil.str2bcd(String.valueOf(len), true);
		if (bytes.length == 1)
			sb.append((char) 0);
		sb.append(new String(bytes, Constantes.ENCODING));
		sb.append(campo);
		return sb.toString();
	}

	/**
	 * Output is two length bytes, five zero TPDU bytes and the packed message. The length covers
	 * the TPDU and the message but not itself: 300 message bytes give 305, written as 1 and 49.
	 */
	private byte[] concatenarCabecera(byte[] data) {

		byte[] byteTrama = new byte[data.length + 7];

		byte[] tpdu = { 0, 0, 0, 0, 0 };
		int total = tpdu.length + data.length;

		byte j = (byte) (total / 256);
		byte k = (byte) (total - j * 256);
		byteTrama[0] = j;
		byteTrama[1] = k;

		System.arraycopy(tpdu, 0, byteTrama, 2, tpdu.length);
		System.arraycopy(data, 0, byteTrama, 7, data.length);

		return byteTrama;

	}

	/**
	 * Reads the bytes as one unsigned big-endian number; masking with 0xff keeps negative bytes
	 * from changing the sum. Example: 01 31 gives 256 + 49 = 305.
	 */
	private int hexToInt(byte[] src) {

		int i = 0;

		for (int j = 0; j < src.length; j++) {
			i = i << 8;
			i = i + (src[j] & 0xff);
		}

		return i;

	}

	/**
	 * Same layout as the byte[] overload but over text: the character at offset is the count, then
	 * each value has two characters of BCD length. Example: count 2, then 00 03 "abc" and 00 02
	 * "xy", gives ["abc", "xy"].
	 */
	private List<String> leerListaCamposLLV(String src, int offset) throws Exception {

		int campos = src.charAt(offset);

		ArrayList<String> params = new ArrayList<String>(campos);

		int i = offset + 1;
		int len;
		String valor;
		for (int campo = 0; campo < campos; campo++) {
			// The two length characters are turned back into bytes with Constantes.ENCODING before
			// BCD decoding, so the result depends on that encoding mapping each character to one
			// byte.
			len = Integer.parseInt(ISOUtil.bcd2str(src.substring(i, i + 2)
					.getBytes(Constantes.ENCODING), 0, 4, true));
			valor = src.substring(i + 2, i + 2 + len);
			params.add(valor);
			i = i + 2 + len;
		}

		return params;

	}

	/**
	 * The first byte at inicial is the entry count; each entry is a 2-byte BCD length and that
	 * many bytes, decoded with the platform charset.
	 */
	private List<String> leerListaCamposLLV(byte[] res, int inicial) throws Exception {

		int offset = inicial;
		int i,lenth;

		int campos = res[offset];
		ArrayList<String> params = new ArrayList<String>(campos);
		
		offset++;

		for(i = 0; i < campos; i++) {
		
			byte[] len = new byte[2];
			System.arraycopy(res, offset, len, 0, 2);		
			lenth = Integer.parseInt(ISOUtil.bcd2str(len, 0, 4, true));
			offset += 2;
			
			byte[] valor = new byte[lenth];
			System.arraycopy(res, offset, valor, 0, lenth);		
			offset += lenth;

			params.add(new String(valor));
		
		}

		return params;

	}

	private String str2bcd(String str) throws Exception {
		// Packs decimal digits two per byte with left padding, so "123" becomes 01 23, then
		// decodes those bytes as text with Constantes.ENCODING.
		byte[] bytes = ISOUtil.str2bcd(str, true);
		return new String(bytes, Constantes.ENCODING);
	}

	private void leerSiguienteOperacion(ISOMsg isoRespuesta) throws Exception{
		
		byte[] res = null;
		
		if(isoRespuesta.hasField(63)){
			res = isoRespuesta.getBytes(63); 
		}
		
		// Only a field 63 of exactly 13 bytes is decoded; any other length, like an absent field,
		// clears all three next-operation values.
		if ((res == null) || (res.length != 13)){
			Sesion.getInstancia().setMtiNext(null);
			Sesion.getInstancia().setProcesscodeNext(null);
			Sesion.getInstancia().setProcodNext(null);
		}
		else{
			int offset = 0;

			byte[] mti_array = new byte[2];
			System.arraycopy(res, offset, mti_array, 0, 2);
			offset += 2;

			byte[] processcode_array = new byte[3];
			System.arraycopy(res, offset, processcode_array, 0, 3);
			offset += 3;

			
			byte[] procod = new byte[8];
			System.arraycopy(res, offset, procod, 0, 8);

			// The MTI comes from two BCD bytes read as four digits, and the processing code from
			// three BCD bytes read as six digits; the last eight bytes are the product code as
			// text.
			String mti = ISOUtil.bcd2str(mti_array, 0, 4, true);
			String processcode = ISOUtil.bcd2str(processcode_array, 0, 6, true);
			
			Sesion.getInstancia().setMtiNext(mti);
			Sesion.getInstancia().setProcesscodeNext(processcode);
			Sesion.getInstancia().setProcodNext(new String(procod));
		
		}
		
	}
	
}
