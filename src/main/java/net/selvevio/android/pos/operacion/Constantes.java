/*
 * Gathers fixed values shared across the app: the text encoding, protocol and software version
 * strings, a user agent, ISO 8583 message type and processing code pairs for each host operation,
 * and qualified string names for actions and keys. Every member is a static constant set once when
 * the class is loaded.
 */
package net.selvevio.android.pos.operacion;

import android.os.Build;

import java.util.Locale;

public final class Constantes {

	/**
	 * Private so the class serves only as a holder of constants and is never instantiated.
	 */
	private Constantes() {
	}
	
	public static final String ENCODING = "ISO-8859-1";
	
	public static final String VERSION_PROTOCOLO="10";
	public static final String VERSION_SOFTWARE_PREFIX="2.18_A";
	/**
	 * Built once at class load from the device's release, default locale, device name and build
	 * ID, so a later locale change does not show up here.
	 */
	public static final String USER_AGENT="Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + ";"
			+ Locale.getDefault().toString() + "; " + Build.DEVICE
			+ "/" + Build.ID + ")";
	/**
	 * Echo, initialization and query share message type 0800, so only the processing code tells
	 * them apart, e.g. 990000 for echo and 930100 for initialization.
	 */
	public static final String  MTI_ECHO="0800";
	public static final String  MTI_INICIALIZACION="0800";
	/**
	 * The initialization family uses 93xx00 codes, with 930100 to 930600 covering initialization,
	 * variable parameters, formats, menus, cards and IPEK.
	 */
	public static final String  PROCESSCODE_INICIALIZACION="930100";
	public static final String  PROCESSCODE_ECHO="990000";
	public static final String  PROCESSCODE_PARAMVARIABLES="930200";
	public static final String  PROCESSCODE_FORMATOS="930300";
	public static final String  PROCESSCODE_MENUS="930400";
	public static final String  PROCESSCODE_TARJETAS="930500";
	public static final String  PROCESSCODE_IPEK="930600";
	public static final String  MTI_CONSULTA="0800";
	public static final String  PROCESSCODE_CONSULTA="400200";
	public static final String  PROCESSCODE_CON_SALDO="400300";
	
	public static final String  MTI_SINC="0600";
	public static final String  PROCESSCODE_SINC="400100";
	
	/**
	 * Sale and refund both use message type 0200, so the processing code (000100 versus 220100) is
	 * what separates them.
	 */
	public static final String  MTI_VENTA="0200";
	public static final String  PROCESSCODE_VENTA="000100";
	
	public static final String  MTI_DEVOLUCION="0200";
	public static final String  PROCESSCODE_DEVOLUCION="220100";
	
	/**
	 * These keys, like EXTENDED_STATUS_LOG, spell out the same prefix as PACKAGE_BASE literally,
	 * so changing PACKAGE_BASE does not change them.
	 */
	public static final String PARAM_IN_MSG = "net.selvevio.android.pos.des2.OperacionHostIntentService.IN";
	public static final String PARAM_OUT_MSG = "net.selvevio.android.pos.des2.OperacionHostIntentService.OUT";
	public static final String PARAM_OUT_UPDATE = "net.selvevio.android.pos.des2.OperacionHostIntentService.UPDATE";

	public static final String PARAM_OUT_UPDATE_MESSAGE = "net.selvevio.android.pos.des2.OperacionHostIntentService.UPDATE_MESSAGE";
	public static final String PARAM_OUT_UPDATE_PROGRESS = "net.selvevio.android.pos.des2.OperacionHostIntentService.UPDATE_PROGRESS";

	/**
	 * The trailing dot makes each derived name a qualified string, e.g. ACTION_VENTA is
	 * "net.selvevio.android.pos.des2.VENTA".
	 */
	public static final String PACKAGE_BASE = "net.selvevio.android.pos.des2.";
	
	public static final String ACTION_INICIALIZAR = PACKAGE_BASE + "INICIALIZAR";
	public static final String ACTION_CONSULTA = PACKAGE_BASE + "CONSULTA";
	public static final String ACTION_CONSULTAR_SALDO = PACKAGE_BASE + "CONSULTAR_SALDO";
	public static final String ACTION_SINCRONIZAR = PACKAGE_BASE + "SINCRONIZAR";
	public static final String ACTION_VENTA = PACKAGE_BASE + "VENTA";
	public static final String ACTION_DEVOLUCION = PACKAGE_BASE + "DEVOLUCION";
	
	public static final String ACTION_RESP = PACKAGE_BASE + "HOSTRECEIVED";
	public static final String ACTION_ERROR = PACKAGE_BASE + "HOSTERROR";
	public static final String ACTION_EXCEPCION = PACKAGE_BASE + "HOSTEXCEPTION";
	public static final String ACTION_RESP_UPDATE = PACKAGE_BASE + "HOSTUPDATED";
	public static final String ACTION_INICIALIZACION_OK = PACKAGE_BASE + "INICIALIZACIONOK";
	public static final String ACTION_ERROR_INICIALIZACION = PACKAGE_BASE + "ERRORINICIALIZACION";

	public static final String BROADCAST_ACTION = PACKAGE_BASE + "BROADCAST";

	public static final String MENSAJE_VENDEDOR = PACKAGE_BASE + "MENSAJEVENDEDOR";
	public static final String REF_LOCAL = PACKAGE_BASE + "REF_LOCAL";
	public static final String RESULTADO_OPERACION = PACKAGE_BASE + "RESULTADOOPERACION";
	public static final String TIQUE_COMPLETO = PACKAGE_BASE + "TIQUECOMPLETO";
	public static final String DIRECCION_ENVIO_MAIL = PACKAGE_BASE + "DIRECCION_ENVIO_MAIL";
	public static final String MENSAJE_SALDO = PACKAGE_BASE + "MENSAJESALDO";
	public static final String ESTADO_FORMULARIO_PETICION = PACKAGE_BASE + "FORMULARIOPETICION";
	public static final String ESTADO_SALDO_CONSULTADO = PACKAGE_BASE + "SALDOCONSULTADO";
	
	public static final int DEFAULT_FONTSIZE = 14;
	/**
	 * Consecutive indices 0, 1 and 2 naming the remote reference, description and client reference
	 * positions within field 48 data.
	 */
	public static final int CAMPO_48_REF_REMOTA=0;
	public static final int CAMPO_48_DESCRIPCION=1;
	public static final int CAMPO_48_REF_CLIENTE =2;

	public static final String  EXTENDED_STATUS_LOG = "net.selvevio.android.pos.des2.LOG";
	
	public static final String EXTENDED_DATA_STATUS = "PACKAGE_BASESTATUS";
	public static final String MENU_ROOT = "00000000";
	
}
