/*
 * Drives the terminal's host operations through one shared FCProtocoloPOS and keeps the tables the
 * host returns: fixed parameters, variable parameters, formats and menu lines. After most
 * exchanges it reads the next MTI and processing code from the Sesion singleton. It then either
 * runs that download step itself, recursing through the step methods, or hands the step to an
 * OperacionListener. iniciarConSettingsMainHost or iniciarConSettingsAlternateHost pass the
 * connection settings to Sesion and set the exception listener, which every catch block calls.
 * Progress messages go to an optional callback.
 */
package net.selvevio.android.pos.operacion;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.des2.ActualizaProgresoCallback;
import net.selvevio.android.pos.exc.ProtocoloException;
import net.selvevio.android.pos.exc.RespuestaErroneaException;
import net.selvevio.android.pos.model.ini.Formato;
import net.selvevio.android.pos.model.ini.LineaMenu;
import net.selvevio.android.pos.model.ini.Operacion;
import net.selvevio.android.pos.model.ini.ParametroOperacion;
import net.selvevio.android.pos.settings.Settings;

import org.jpos.iso.ISOUtil;

public final class FCPos {

	public static final String TAG = "FCPos";
	/**
	 * Created lazily by getInstancia and never reset, so all callers share the same tables and
	 * listeners.
	 */
	private static FCPos instancia = null;

	/**
	 * Flag que nos indica si se está ejecutando el proceso de inicialización.
	 */
	private AtomicBoolean isInicializando = new AtomicBoolean(false);

	/**
	 * Single protocol object used by every operation; the tables below are assigned from its
	 * return values.
	 */
	private final FCProtocoloPOS protocolo = 
			new FCProtocoloPOS();

	/**
	 * Receives every exception caught here and is called without a null check, so it must be set
	 * through setExcListener or iniciar before any operation that can fail.
	 */
	private ExceptionListenerIface excListener;

	/**
	 * Optional; actualizaProgreso skips reporting while it is null.
	 */
	private ActualizaProgresoCallback progresoCallback;

	/**
	 * Mapa de parámetros recibidos en iniciacion
	 */
	private Map<String, String> parametrosFijos;

	/**
	 * Mapa de parámetros recibidos en parámetros variables
	 */
	private Map<String, String> parametrosVariables;

	/**
	 * Filled by formatos(); null until that step has run.
	 */
	private List<Formato> formatos;

	/**
	 * Filled by menus(); null until that step has run, and replaced on each later run.
	 */
	private List<LineaMenu> lineasMenu;

	/**
	 * The getters hand out the stored references themselves, so callers see the latest table and
	 * any change they make is made to it.
	 */
	public Map<String, String> getParametrosFijos() {
		return this.parametrosFijos;
	}

	public Map<String, String> getParametrosVariables() {
		return this.parametrosVariables;
	}

	public List<Formato> getFormatos() {
		return this.formatos;
	}

	public List<LineaMenu> getLineasMenu() {
		return this.lineasMenu;
	}

	private FCPos() {
	}

	public boolean isInicializando() {
		return isInicializando.get();
	}

	public void setIsInicializando(boolean inicializando) {
		this.isInicializando.set(inicializando);
	}

	public final void setExcListener(ExceptionListenerIface excListener) {
		this.excListener = excListener;
	}

	/**
	 * Patron singleton
	 * @return instancia
	 */
	public static FCPos getInstancia() {
		// No locking: the check and the assignment are not atomic across threads.
		if(instancia == null) {
			instancia = new FCPos();
		}
		return instancia;
	}

	/**
	 * Requests the fixed parameters and then runs, within this same call, whatever download steps
	 * the session names next. After the first pass intentos becomes 1 and the loop needs intentos
	 * < 1, so the body runs exactly once whether or not Sesion reports the initialization
	 * complete.
	 */
	public void inicializar() {
		int intentos = 0;
		do {
			try {
				parametrosFijos = protocolo.inicializacion(Settings.getVersionSoftware(), Settings.getSim());
				// Comprobamos si hay siguiente operacion
				siguienteOperacion();
			} catch(RespuestaErroneaException exc) {
				// A host-side error response stops initialization at once, without evaluating the
				// loop condition.
				excListener.catchRespuestaErronea(exc);
				return; // go out
			} catch (Exception exc) {
				// Any other failure, including one thrown by a chained step, is reported, and the
				// loop condition is then evaluated.
				excListener.catchException(exc);
			} 

			intentos++;
		} while(!Sesion.getInstancia().isInicializacionCompleta() && intentos < 1);
	}

	/**
	 * Unlike inicializar, this and the other download steps let exceptions propagate. A failure
	 * during chaining therefore reaches the catch in whichever public method started the chain.
	 */
	public void ipek() throws Exception {
		protocolo.ipek();
		// Comprobamos si hay siguiente operacion
		siguienteOperacion();
	}

	public void paramVariables() throws Exception {
		parametrosVariables = protocolo.parametrosVariables();
		// Comprobamos si hay siguiente operacion
		siguienteOperacion();
	}

	public void formatos() throws Exception {
		formatos = protocolo.formatos();
		// Comprobamos si hay siguiente operacion
		siguienteOperacion();
	}

	public void menus() throws Exception {
		lineasMenu = protocolo.menus();

		// Builds one fixed-width text row per menu line. Each row has the level and the
		// description cut or padded to 20 characters. Final lines also get the product code, logo,
		// flags, three numeric limits, and the operations with their parameters.
		if(!lineasMenu.isEmpty()) {
			for(LineaMenu lineaMenu : lineasMenu) {
				StringBuilder sb = new StringBuilder();
				sb.append(lineaMenu.getMlnivel());
				sb.append(" ");
				// fillRight truncates or pads with spaces; for example, "Recarga" becomes
				// "Recarga" plus 13 spaces, and a 25-character description keeps its first 20.
				sb.append(FCUtils.fillRight(lineaMenu.getDescripcion(), ' ', 20));
				sb.append(" ");
				if(lineaMenu.isLineaFinal()) {
					sb.append(lineaMenu.getProcod());
					sb.append(" ");
					sb.append(lineaMenu.getLogo());
					sb.append(" ");
					sb.append(new String(lineaMenu.getFlags()));
					sb.append(" ");
					// fillLeft right-aligns to 8 characters; a longer value keeps its last 8, so
					// "123456789" becomes "23456789".
					sb.append(FCUtils.fillLeft(lineaMenu.getMinimo(), ' ', 8));
					sb.append(" ");
					sb.append(FCUtils.fillLeft(lineaMenu.getMaximo(), ' ', 8));
					sb.append(" ");
					sb.append(FCUtils.fillLeft(lineaMenu.getIncremento(), ' ', 8));
					sb.append("  {");
					for(Operacion operacion : lineaMenu.getOperaciones()) {
						sb.append(" [");
						sb.append(operacion.getCodigoOper());
						sb.append(" ");
						sb.append(operacion.getLiteral());
						sb.append(" ");
						sb.append(operacion.getTicket());
						sb.append(" ");
						sb.append(" (");
						for(ParametroOperacion param : operacion.getParametros()) {
							sb.append(param.getLiteral());
							sb.append(" ");
							sb.append(param.getFormato());
							sb.append(", ");	
						}
						sb.append(")");
						sb.append("] ");
					}
					sb.append("} ");
				}
			}
		}

		// Comprobamos si hay siguiente operacion
		siguienteOperacion();
	}

	/**
	 * Chains with the listener-free siguienteOperacion, so any download step the host names next
	 * runs here rather than through the listener.
	 */
	public void consultaSaldo(OperacionListener listener) {
		try {
			String saldo = protocolo.consultaSaldo();
			listener.procesarRespuestaSaldo(saldo);
			// Comprobamos si hay siguiente operacion
			siguienteOperacion();
		} catch(RespuestaErroneaException exc) {
			excListener.catchRespuestaErronea(exc);
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * Echo never checks for a next operation.
	 */
	public void echo(OperacionListener listener) {
		try {
			boolean correcto = protocolo.echo();
			listener.procesarRespuestaEcho(correcto);
		} catch(RespuestaErroneaException exc) {
			excListener.catchRespuestaErronea(exc);
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * On success and on an error response, the pending-synchronization flag is cleared before the
	 * listener hears of the result. On any other exception the flag is left as it was, so a later
	 * synchronization can still see it set.
	 */
	public void venta(String producto, long milisFecha, String[] parametros, OperacionListener listener) {
		try {
			RespuestaTransaccion respuesta = protocolo.venta(producto, milisFecha, parametros);
			// Cleared before notifying, so the listener already sees no pending synchronization.
			Sesion.getInstancia().setPendienteSincronizacion(false);
			listener.procesarRespuestaTransaccion(respuesta);
			// Comprobamos si hay siguiente operacion
			siguienteOperacion(listener);
		} catch(RespuestaErroneaException exc) {
			// La respuesta es correcta pero contiene un error
			// Ej: error de PIN, operación no permitida, etc.
			Sesion.getInstancia().setPendienteSincronizacion(false);
			excListener.catchRespuestaErronea(exc);
			try {
				// The listener is still asked for the next step after an error response. Failures
				// from that request are swallowed, so only the original error reaches excListener.
				siguienteOperacion(listener);
			} catch (Exception ignore) {
				// ignoramos las posibles excepciones de este try
			}
		} catch(ProtocoloException exc) {
			excListener.catchException(exc);
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * Follows the same flag and chaining rules as venta.
	 */
	public void devolucion(String producto, long milisFecha, String[] parametros, OperacionListener listener) {
		try {
			RespuestaTransaccion respuesta = protocolo.devolucion(producto, milisFecha, parametros);
			Sesion.getInstancia().setPendienteSincronizacion(false);
			listener.procesarRespuestaTransaccion(respuesta);
			// Comprobamos si hay siguiente operacion
			siguienteOperacion(listener);
		} catch(RespuestaErroneaException exc) {
			// La respuesta es correcta pero contiene un error
			// Ej: error de PIN, operación no permitida, etc.
			Sesion.getInstancia().setPendienteSincronizacion(false);
			excListener.catchRespuestaErronea(exc);
			try {
				siguienteOperacion(listener);
			} catch (Exception ignore) {
				// ignoramos las posibles excepciones de este try
			} 
		} catch(ProtocoloException exc) {
			excListener.catchException(exc);
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * Unlike venta and devolucion, a query leaves the pending-synchronization flag untouched.
	 */
	public void consulta(String producto, long milisFecha, String[] parametros, OperacionListener listener) {
		try {
			RespuestaTransaccion respuesta = protocolo.consulta(producto, milisFecha, parametros);
			listener.procesarRespuestaTransaccion(respuesta);
			// Comprobamos si hay siguiente operacion
			siguienteOperacion(listener);
		} catch(RespuestaErroneaException exc) {
			// La respuesta es correcta pero contiene un error
			// Ej: error de PIN, operación no permitida, etc.
			excListener.catchRespuestaErronea(exc);
			try {
				siguienteOperacion(listener);
			} catch (Exception ignore) {
				// ignoramos las posibles excepciones de este try
			}
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * Ejecuta la sincronización automática sin pedir al listener
	 * las siguientes operaciones.
	 * @param listener
	 */
	public void sincronizacionAutomatica(OperacionListener listener) {
		// Reintentar la sincronización hasta tres veces mientras
		// siga pendiente
		int intentos = 0;
		// Tries up to three times while Sesion still reports a pending synchronization. A success
		// clears the flag, so the loop ends after that pass. Two failures followed by a success
		// use three passes, and three failures give up with the flag still set.
		do {
			try {
				RespuestaTransaccion respuesta = protocolo.sincronizar(System.currentTimeMillis());
				Sesion.getInstancia().setPendienteSincronizacion(false);
				// The listener gets the response, and then any named download step runs directly
				// through the listener-free siguienteOperacion.
				listener.procesarRespuestaTransaccion(respuesta);
				// Comprobamos si hay siguiente operacion
				siguienteOperacion();
			} catch(RespuestaErroneaException exc) {
				// La respuesta es correcta pero contiene un error
				// Ej: error de PIN, operación no permitida, etc.
				excListener.catchRespuestaErronea(exc);
				// Cortamos el bucle porque si hay error el POS no puede seguir.
				return;
			} catch (Exception exc) {
				// Connection or protocol failures are reported and retried. An exception thrown
				// while chaining after a success also lands here, but the flag is already clear,
				// so no retry follows.
				excListener.catchException(exc);
			}

			intentos++;
		} while(Sesion.getInstancia().isPendienteSincronizacion() && intentos < 3);
	}

	/**
	 * Makes a single attempt. After an error response, unlike venta, it does not ask the listener
	 * for a next operation.
	 */
	public void sincronizacion(OperacionListener listener) {
		try {
			RespuestaTransaccion respuesta = protocolo.sincronizar(System.currentTimeMillis());
			Sesion.getInstancia().setPendienteSincronizacion(false);
			listener.procesarRespuestaTransaccion(respuesta);
			// Comprobamos si hay siguiente operacion
			siguienteOperacion(listener);
		} catch(RespuestaErroneaException exc) {
			// La respuesta es correcta pero contiene un error
			// Ej: error de PIN, operación no permitida, etc.
			excListener.catchRespuestaErronea(exc);
		} catch(Exception exc) {
			excListener.catchException(exc);
		}
	}

	/**
	 * Dispatches only when the next MTI is the initialization MTI. Each branch calls a step method
	 * that itself calls back here, so a sequence of downloads runs recursively until Sesion names
	 * no further known step. Each step is bracketed by "-I" and "-F" progress messages with value
	 * 5, and an unknown MTI or processing code does nothing.
	 */
	private void siguienteOperacion() throws Exception {
		String mti = Sesion.getInstancia().getMtiNext();
		String processCode = Sesion.getInstancia().getProcesscodeNext();

		if(mti != null) {
			if(Constantes.MTI_INICIALIZACION.equals(mti)) {
				if(Constantes.PROCESSCODE_INICIALIZACION.equals(processCode)) {
					actualizaProgreso("Settings-I", 5);
					// inicializar reports its own exceptions, so a failure there does not
					// propagate to the caller of this method.
					this.inicializar();
					actualizaProgreso("Settings-F", 5);
				} else if(Constantes.PROCESSCODE_IPEK.equals(processCode)) {
					actualizaProgreso("Keys-I", 5);
					this.ipek();
					actualizaProgreso("Keys-F", 5);
				} else if(Constantes.PROCESSCODE_PARAMVARIABLES.equals(processCode)) {
					actualizaProgreso("Vars-I", 5);
					this.paramVariables();
					actualizaProgreso("Vars-F", 5);
				} else if(Constantes.PROCESSCODE_FORMATOS.equals(processCode)) {
					actualizaProgreso("Formats-I", 5);
					this.formatos();
					actualizaProgreso("Formats-F", 5);
				} else if(Constantes.PROCESSCODE_MENUS.equals(processCode)) {
					actualizaProgreso("Menus-I", 5);
					this.menus();
					actualizaProgreso("Menus-F", 5);
				} else if(Constantes.PROCESSCODE_TARJETAS.equals(processCode)) {
					// Es un tipo de operación para lecturas de
					// tarjeta que no se soporta en este POS
					throw new ProtocoloException(ErroresProtocolo.ERROR_PROCESSCODE_INVALIDO, "No se soportan productos con lectura de tarjeta");
				}
			}
		}
	}

	/**
	 * Uses the same dispatch, but each step is delegated to the listener instead of being run
	 * here. It also recognizes the query processing code and the sale MTI, and it has no
	 * card-reading branch, so that code is ignored here.
	 */
	private void siguienteOperacion(OperacionListener listener) throws Exception {
		String mti = Sesion.getInstancia().getMtiNext();
		String processCode = Sesion.getInstancia().getProcesscodeNext();

		if(mti != null) {
			if(Constantes.MTI_INICIALIZACION.equals(mti)) {
				if(Constantes.PROCESSCODE_INICIALIZACION.equals(processCode)) {
					actualizaProgreso("Settings-I", 5);
					listener.solicitarSiguienteOperacionInicializacion();
					actualizaProgreso("Settings-F", 5);
				} else if(Constantes.PROCESSCODE_IPEK.equals(processCode)) {
					actualizaProgreso("Keys-I", 5);
					listener.solicitarSiguienteOperacionIpek();
					actualizaProgreso("Keys-F", 5);
				} else if(Constantes.PROCESSCODE_PARAMVARIABLES.equals(processCode)) {
					actualizaProgreso("Vars-I", 5);
					listener.solicitarSiguienteOperacionParamVariables();
					actualizaProgreso("Vars-F", 5);
				} else if(Constantes.PROCESSCODE_FORMATOS.equals(processCode)) {
					actualizaProgreso("Formats-I", 5);
					listener.solicitarSiguienteOperacionFormatos();
					actualizaProgreso("Formats-F", 5);
				} else if(Constantes.PROCESSCODE_MENUS.equals(processCode)) {
					actualizaProgreso("Menus-I", 5);
					listener.solicitarSiguienteOperacionMenus();
					actualizaProgreso("Menus-F", 5);
				} else if(Constantes.PROCESSCODE_CONSULTA.equals(processCode)) {
					listener.solicitarSiguienteOperacionConsulta();
				}
			} else if(Constantes.MTI_VENTA.equals(mti)) {
				listener.solicitarSiguienteOperacionVenta();
			}
		}
	}

	/**
	 * The timeouts from settings are multiplied by 1000, so 30 becomes 30000. The IPEK string is
	 * decoded from hex by ISOUtil.hex2byte at two hex digits per byte, and no encrypted POS key is
	 * passed.
	 */
	public void iniciarConSettingsMainHost(final ExceptionListenerIface exceptionListenerIface, FCTpvDbAdapter db ) throws Exception {
		this.iniciar(
				Settings.getMainServerIP(), Settings.getMainServerPort(), 
				Settings.getConnTimeout() * 1000, Settings.getRespTimeout() * 1000, 
				Settings.getCodTPV(), Settings.getSerialTPV(), Settings.getIdClave(), 
				null, ISOUtil.hex2byte(Settings.getIpek()), Settings.getIndex(), Settings.getPin(), db, 
				exceptionListenerIface
				);
	}

	/**
	 * Identical to the main-host variant except for the alternate server address and port.
	 */
	public void iniciarConSettingsAlternateHost( final ExceptionListenerIface exceptionListenerIface, FCTpvDbAdapter db ) throws Exception {
		this.iniciar(
				Settings.getAltServerIP(), Settings.getAltServerPort(), 
				Settings.getConnTimeout() * 1000, Settings.getRespTimeout() * 1000, 
				Settings.getCodTPV(), Settings.getSerialTPV(), Settings.getIdClave(), 
				null, ISOUtil.hex2byte(Settings.getIpek()), Settings.getIndex(), Settings.getPin(), db, 
				exceptionListenerIface
				);
	}

	/**
	 * Hands the connection and key data to Sesion first, then stores the exception listener,
	 * replacing any listener set through setExcListener.
	 */
	private void iniciar(String host, int port, int connectionTimeout, int responseTimeout, String tpvcod, String serie, int idClave, byte[] claveEncPos, byte[] ipek, String index, String clave, FCTpvDbAdapter db, final ExceptionListenerIface excListener ) throws Exception {
		Sesion.getInstancia().iniciar(host, port, connectionTimeout, responseTimeout, tpvcod, serie, idClave, claveEncPos, ipek, index, clave, db);
		this.excListener = excListener;
	}

	/**
	 * The PIN is stored in Sesion as its clave, not in this object.
	 */
	public void setPin(String pin) {
		Sesion.getInstancia().setClave(pin); 
	}

	public void setActualizarProgresoCallback(ActualizaProgresoCallback progresoCallback) {
		this.progresoCallback = progresoCallback;
	}

	private void actualizaProgreso(String mensaje, int progreso ){
		if( this.progresoCallback != null )
			this.progresoCallback.actualizaProgreso(mensaje, progreso );
	}
}
