/*
 * Keeps the terminal's SQLite store: versioned menu data (fixed and variable parameters, formats
 * and their parameters, menu lines, operations per line and their parameters), logos,
 * transactions, named counters and key-value settings. Settings are mirrored into the static
 * Settings holder: each setter writes the row and then the holder, grabarSettings copies the
 * holder into the table, and leerSettings copies the table back into the holder. open() must run
 * before any other call, because it obtains the database handle that every query uses. A menu
 * version is written through the insert methods and older versions are removed with
 * deleteVersionesMenuAnteriores. Read methods then rebuild products, operations, formats and forms
 * from one version. A per-instance cache holds logo images by normalised id.
 */
package net.selvevio.android.pos.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.selvevio.android.pos.des2.OperacionPendienteSincronizacion;
import net.selvevio.android.pos.factory.FCTpvFactory;
import net.selvevio.android.pos.factory.FCTpvFormato;
import net.selvevio.android.pos.factory.FCTpvFormatoEnumeracion;
import net.selvevio.android.pos.factory.FCTpvFormulario;
import net.selvevio.android.pos.factory.FCTpvOperacion;
import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.factory.FCTpvProducto;
import net.selvevio.android.pos.model.ini.Formato;
import net.selvevio.android.pos.model.ini.LineaMenu;
import net.selvevio.android.pos.model.ini.Operacion;
import net.selvevio.android.pos.model.ini.ParametroOperacion;
import net.selvevio.android.pos.operacion.Constantes;
import net.selvevio.android.pos.settings.Settings;

/**
 * toUpperCase() is called without a Locale when normalising logo ids and folder descriptions, so
 * the default locale applies; this silences the lint warning about it.
 */
@SuppressLint("DefaultLocale")
public class FCTpvDbAdapter {

	private static final String TAG = "FCTpvDbAdapter";

	/**
	 * SQL keyword fragments carry their own surrounding spaces, so that plain concatenation such
	 * as "turno = ?  " + AND + "sincronizada = 1" yields valid SQL.
	 */
	private static final String COMMA_SEP = ",";
	private static final String WHERE = " WHERE ";
	private static final String FROM = " FROM ";
	private static final String ASC = " ASC ";
	private static final String DESC = " DESC ";
	private static final String UPDATE  = "UPDATE ";
	private static final String SET  = " SET ";
	private static final String AS  = " AS ";
	private static final String GROUP_BY = " GROUP BY ";
	private static final String ORDER_BY = " ORDER BY ";
	private static final String AND = " AND ";
	private static final String OR = " OR ";
	private static final String SELECT = " SELECT ";
	private static final String UNION = " UNION ";

	/**
	 * Used as the _id of the synthetic "back to parent" row in getMenuNivelOpsCursor, so that it
	 * can be told apart from the real menulineas rows merged after it.
	 */
	private static final int SUBMENU_KEY_ID = 99999999;

	/**
	 * Static, so the settings check in open() runs at most once per process, whichever adapter
	 * instance opens first.
	 */
	private static boolean revisarSettings = true; 
	/**
	 * Created lazily by open() and kept across reopenings; close() closes it, and with it the
	 * database.
	 */
	private FCTpvDbHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Keyed by the trimmed, upper-cased logo id, the same form insertLogo stores, so " abc " and
	 * "ABC" share one entry.
	 */
	private HashMap<String, byte[]> logosCache = new HashMap<String, byte[]>();

	/**
	 * Only keeps the context; db stays null until open() is called.
	 */
	public FCTpvDbAdapter(Context context) {
		this.context = context;
	}
	
    /**
     * Reuses the helper if one exists and fetches a writable handle on each call, so it can be
     * called again after close(), as getMenuNivelOpsCursor does when the handle is no longer open.
     */
    public synchronized FCTpvDbAdapter open() throws SQLException {
        if (dbHelper == null) {
        	dbHelper = new FCTpvDbHelper(context);
        }
        db = dbHelper.getWritableDatabase();
        // The flag is cleared only after the check returns, so a later open() skips it even if the
        // check bailed out early.
        if (revisarSettings) {
        	revisaSiEstanTodosLosSettings();
        	revisarSettings = false;
        }
        return this;
    }
    
	/**
	 * Inserts every default [id, value] pair listed in the contract through the helper, unless
	 * Settings reports that this was already done. updateSetting only updates existing rows, so
	 * these rows must exist before any setting is saved.
	 */
	private void revisaSiEstanTodosLosSettings() {
		try {
			if (!Settings.isSettingsRevisados()) {
				for (String[] setting: FCTpvDbContract.SettingsEntry.ID_SETTINGS_ARRAY) {
					dbHelper.insertSetting(db, setting[0], setting[1]);
					Settings.setSettingsRevisados();
				}
			}
		} catch (ExceptionInInitializerError ex) { 
			return;
		}
	}

    /**
     * Closing the helper also closes db; any query after this needs a new open().
     */
    public void close() {
        if (dbHelper != null) { 
        	dbHelper.close();
        }
    }
    
    /**
     * Returns the new row id, or -1 when SQLite rejects the insert, which the *Map bulk loaders
     * below test with retorno < 0.
     */
    public long insertParametroFijo (long version, String clave, String valor) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("clave", clave);
    	values.put("valor", valor);
    	return db.insert("parfijos", "null", values);    
    }
    
    public long insertParametroVariable (long version, String clave, String valor) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("clave", clave);
    	values.put("valor", valor);
    	return db.insert("parvariables", "null", values);        
    }

    /**
     * Stores only the format's header row; its ordered values go to parametrosformato through
     * insertParametroFormato under the same version and codigo.
     */
    public long insertFormato (long version, String codigo, String tipo) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("codigo", codigo);
    	values.put("tipo", tipo);
    	return db.insert("formatos", "null", values);
    }

    public long insertParametroFormato (long version, String codigo, int orden, String valor) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("codigo", codigo);
    	values.put("orden", orden);
    	values.put("valor", valor);
    	return db.insert("parametrosformato", "null", values);
    }
    
    /**
     * mlNivelId is the level code that all the LIKE queries below match by position, for example
     * "01020000"; lineaFinal is 1 for a product line and 0 for a folder.
     */
    public long insertMenuLinea (long version, String mlNivelId, int lineaFinal, String procod, String descripcion, 
    		String flags, long minimo, long maximo, long incremento, String logoId) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("mlnivel", mlNivelId);
    	values.put("lineafinal", lineaFinal);
    	values.put("procod", procod);
    	values.put("descripcion", descripcion);
    	values.put("flags", flags);
    	values.put("minimo", minimo);
    	values.put("maximo", maximo);
    	values.put("incremento", incremento);
    	values.put("logoid", logoId);
    	return db.insert("menulineas", "null", values);
    }

    public long insertOperacionMenuLinea (long version, String mlNivelId, String codigoOperacion, String literal, String ticket) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("mlnivel", mlNivelId);
    	values.put("codigooper", codigoOperacion);
    	values.put("literal", literal);
    	values.put("ticket", ticket);
    	return db.insert("operacionmenulinea", "null", values);    
    }

    public long insertParametroOperacion (long version, String mlNivelId, String codigoOperacion, int orden, String literal, String formato) {
    	ContentValues values = new ContentValues();
    	values.put("version", version);
    	values.put("mlnivel", mlNivelId);
    	values.put("codigooper", codigoOperacion);
    	values.put("orden", orden);
    	values.put("literal", literal);
    	values.put("formato", formato);
    	return db.insert("paroperacion", "null", values);    
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect. A plain insert is used here,
     * unlike the byte[] overload, which replaces an existing row on conflict.
     */
    public long insertLogo(String logoId, Bitmap imagen) {
        ContentValues values = new ContentValues();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.PNG, 100, os);
    	// Same normalisation as getLogoById, so that lookups by a raw id still hit this row.
    	values.put("logoid", logoId.trim().toUpperCase());
    	values.put("imagen", os.toByteArray());
        return db.insert("logos", "null", values);
    }

    public long insertLogo(String logoId, byte[] imagenBytes) {
        ContentValues values = new ContentValues();
    	values.put("logoid", logoId.trim().toUpperCase());
    	values.put("imagen", imagenBytes);
        // CONFLICT_REPLACE deletes any row that violates a uniqueness constraint and inserts this
        // one instead, so reloading a logo overwrites it rather than failing.
        return db.insertWithOnConflict("logos", "null", values, SQLiteDatabase.CONFLICT_REPLACE); 
    }

    /**
     * Returns 0 for a null or empty map, otherwise the row id of the last insert. It stops at the
     * first failure and returns -1, leaving the rows already inserted in place.
     */
    public long insertParametrosFijosMap (long version, Map<String, String> parametrosFijos){
    	long retorno = 0;
    	if (parametrosFijos != null) {
    		for (Map.Entry<String, String> parametro: parametrosFijos.entrySet()) {
    			retorno = insertParametroFijo (version, parametro.getKey(), parametro.getValue());
    			if (retorno < 0) {
    				break;
    			}
    		}
    	}
    	return retorno;
    }
    
    public long insertParametrosVariablesMap (long version, Map<String, String> parametrosVariables){
    	long retorno = 0;
    	if (parametrosVariables != null) {
    		for (Map.Entry<String, String> parametro: parametrosVariables.entrySet()) {
    			retorno = insertParametroVariable (version, parametro.getKey(), parametro.getValue());
    			if (retorno < 0) {
    				break;
    			}
    		}
    	}
    	return retorno;
    }

    /**
     * Expects a non-null list, since isEmpty() is called on it. For each format the header row is
     * written first, then its values with orden 1, 2, 3…; any -1 ends both loops and is returned.
     */
    public long insertFormatosList (long version, List<Formato> formatos){
    	long retorno = 0;
    	if (!formatos.isEmpty()) {
    		for (Formato formato: formatos) {
    			retorno = insertFormato (version, formato.getCodigo(), formato.getTipo());
    			if (retorno < 0) {
    				break;
    			}
    			if (!formato.getParametros().isEmpty()) {
	    			// Post-increment: the first value is stored with orden 1, which
	    			// getParametrosCodigoFormato later sorts on to rebuild the list in the same
	    			// order.
	    			int i = 1;
	    			for (String parametro: formato.getParametros()) {
	    				retorno = insertParametroFormato (version, formato.getCodigo(), i++, parametro);
	        			if (retorno < 0) {
	        				break;
	        			}
	    			}
	    			// Carries the inner failure out of the outer loop, so no further formats are
	    			// written after the first rejected value.
	    			if (retorno < 0) {
	    				break;
	    			}
    			}
    		}
    	}
    	return retorno;
    }

    /**
     * Writes product lines together with their operations and operation parameters, and folder
     * lines alone. A failed product or folder line stops the whole load with -1. A failed
     * operation or parameter ends only that line's operations, so the value returned reflects just
     * the last insert attempted.
     */
    public long insertLineasMenu (long version, List<LineaMenu> lineasMenu){
    	long retorno = 0;
    	if (!lineasMenu.isEmpty()) {
    		for (LineaMenu lineaMenu: lineasMenu) {
    			// Empty minimo, maximo or incremento strings become 0 before Long.parseLong, so ""
    			// gives 0 and "500" gives 500. A non-numeric value throws NumberFormatException
    			// out of this method.
    			if (lineaMenu.isLineaFinal()) {
	    			retorno = insertMenuLinea (
	    					version, 
	    					lineaMenu.getMlnivel(), 
	    					(lineaMenu.isLineaFinal() ? 1 : 0), 
		    				lineaMenu.getProcod(),
		    				lineaMenu.getDescripcion().trim(), 
		    				new String(lineaMenu.getFlags()), 
		    				Long.parseLong((lineaMenu.getMinimo().isEmpty() ? "0" : lineaMenu.getMinimo())), 
		    				Long.parseLong((lineaMenu.getMaximo().isEmpty() ? "0" : lineaMenu.getMaximo())), 
		    				Long.parseLong((lineaMenu.getIncremento().isEmpty() ? "0" : lineaMenu.getIncremento())),
	    					lineaMenu.getLogo() 
	    				);
	    			if (retorno < 0) {
	    				break;
	    			}
	    			// Un error en las operaciones no interrumpe el resto de lineas
	    			for (Operacion operacion: lineaMenu.getOperaciones()) {
	    				retorno = insertOperacionMenuLinea (
	    						version, 
	    						lineaMenu.getMlnivel(), 
	    						operacion.getCodigoOper(), 
	    						operacion.getLiteral(),
		    					operacion.getTicket());
	        			if (retorno < 0) {
	        				break;
	        			}
		    			// Parameter order restarts at 1 for each operation, so (mlnivel,
		    			// codigooper, orden) orders the parameters that getParametrosOperacion
		    			// reads back.
		    			int i = 1;
		    			for (ParametroOperacion parametro: operacion.getParametros()) {
		    				retorno = insertParametroOperacion (
		    						version, 
		    						lineaMenu.getMlnivel(),
		    						operacion.getCodigoOper(),
		    						i++, 
		    						parametro.getLiteral(), 
		    						parametro.getFormato()
		    				);
		        			if (retorno < 0) {
		        				break;
		        			}
		    			}
	        			if (retorno < 0) {
	        				break;
	        			}
	    			}
    			} 
    			else {
	    			// Folder lines get no procod, empty flags and zero limits, and use their
	    			// trimmed description as logo id. getCarpetas returns those descriptions
	    			// trimmed and upper-cased, which is the key form getLogoById looks up.
	    			retorno = insertMenuLinea (
	    					version, 
	    					lineaMenu.getMlnivel(), 
	    					0, 
	    					"",
	    					lineaMenu.getDescripcion().trim(), 
	    					"", 
	    					0, 
	    					0, 
	    					0,
	    					 lineaMenu.getDescripcion().trim() 
	    				);
	    			if (retorno < 0) {
	    				break;
	    			}
    			}
    		}
    	}
    	return retorno;
    }
    
    /**
     * fecha is stored as epoch milliseconds, which the DATE(fecha/1000, 'unixepoch', 'localtime')
     * expressions below depend on. A new row starts with sincronizada 0 until updateTransaccion
     * completes it.
     */
    public long insertTransaccion (Date fecha, String codigooper, String procod, String descripcion, int stan, int turno, boolean contabilizar) {
    	ContentValues values = new ContentValues();
    	values.put("fecha", fecha.getTime());
    	values.put("codigooper", codigooper);
    	values.put("procod", procod);
    	values.put("descmenu", descripcion);
    	values.put("stan", stan);
    	values.put("turno", turno);
    	// The boolean is read back by the queries below through contabilizar = 1.
    	values.put("contabilizar", contabilizar);
    	values.put("sincronizada", 0);
    	return db.insert("transacciones", "null", values); 
    }

    /**
     * Matches the row of that stan still waiting for its answer, so that a stan used again after
     * the STAN counter wraps back to 1 leaves the older, synchronised rows as they are.
     */
    public long updateTransaccion (int stan, String moneda, long importeorigen, long fee, String reflocal, String refremota, String refcliente, String desproducto, long importe) {
    	ContentValues values = new ContentValues();
    	values.put("moneda", moneda);
    	values.put("importeorigen", importeorigen);
    	values.put("fee", fee);
    	values.put("reflocal", reflocal);
    	values.put("refremota", refremota);
    	values.put("refcliente", refcliente);
    	values.put("descproducto", desproducto);
    	values.put("sincronizada", 1);
    	values.put("importe", importe);
    	String[] args = new String[]{String.valueOf(stan)};
    	return db.update("transacciones", values, "stan = ?" + AND + "sincronizada = 0" , args);
    }

	/**
	 * Removes only the row of that stan that is still unsynchronised, and returns the number of
	 * rows deleted (0 if none matched).
	 */
	public synchronized long deleteTransaccion(long stan) {
    	String[] args = new String[]{String.valueOf(stan)};
    	return db.delete("transacciones", "stan = ?" + AND + "sincronizada = 0" , args);
    }

	/**
	 * Deletes every row of the turno, whatever its sincronizada or contabilizar values.
	 */
	public synchronized long deleteTransaccionesContablesTurno(int turno) {
    	String[] args = new String[]{String.valueOf(turno)};
    	return db.delete("transacciones", "turno = ?" , args);
    }

    /**
     * Takes the next value of the VERSION_MENU counter; the int from getNuevoContador is widened
     * to long.
     */
    public long getNuevoNumVersionMenu() {
		long numVersion = getNuevoContador("VERSION_MENU");
		return numVersion;
    }

    private int getNuevoSTAN() {
		int stan = getNuevoContador("STAN");
		return stan;
    }

    private int getNuevoTurno() {
		int turno = getNuevoContador("TURNO");
		return turno;
    }

    // Incrementa el contador; al alcanzar su maximo vuelve a 1
    private synchronized int getNuevoContador(String idContador) {
		// Reads, writes, then reads again inside one synchronized call, so concurrent callers on
		// this instance cannot get the same value. Example with a maximum of 5: a current value of
		// 3 becomes 4, and a current value of 5 becomes 1.
		int numContadorActual = getContador(idContador);
		if (numContadorActual >= getMaxValueContador(idContador)) {
	    	ContentValues values = new ContentValues();
	    	values.put("contador", 1);
	    	db.update("contadores", values, "idcontador =  ? " , new String[]{idContador});
		} 
		else {
	    	// The increment is done in SQL with a bound idcontador, so it acts on the stored value
	    	// rather than on the copy read above.
	    	db.execSQL(UPDATE + "contadores" + SET + "contador = contador + 1 " + WHERE + "idcontador =  ? ", new String[]{idContador});
		}
		int nuevoContador = getContador(idContador);
		return nuevoContador;
    }

	/**
	 * Looks up the counter's maximum in the contract's [id, max] pairs. An id not listed gets
	 * Integer.MAX_VALUE, so in practice it only grows.
	 */
	private int getMaxValueContador(String idContador) {
		int max = Integer.MAX_VALUE;
		for (String[] contador: FCTpvDbContract.ContadoresEntry.ID_CONTADORES_ARRAY) {
			if (contador[0].equals(idContador)) {
				max = Integer.parseInt(contador[1]);
				break;
			}
		}
		return max;
	}
    
	/**
	 * Assumes the counter row exists: with no row, moveToFirst() returns false and reading the
	 * column throws.
	 */
	private int getContador(String idContador) {
    	Cursor cursor = db.query("contadores",
    			FCTpvDbContract.ContadoresEntry.KEY_ARRAY, 
    			"idcontador = ?",
    			new String[]{idContador}, 
    			null, 
    			null, 
    			"contador" + ASC);
		cursor.moveToFirst();
		int contador = cursor.getInt(cursor.getColumnIndexOrThrow("contador"));
		cursor.close();
		return contador;
	}

	/**
	 * Deletes every row whose version column differs from the one given; keyVersion names that
	 * column for the table.
	 */
	private synchronized long deleteVersionesAnterioresTabla(long version, String tabla, String keyVersion) {
    	String selectionClause = keyVersion + " <> ? ";
    	String[] selectionArgs = new String[]{String.valueOf(version)};
    	long registros = db.delete(tabla, selectionClause, selectionArgs);
    	return registros;
	}

	private synchronized long deleteVersionTabla(long version, String tabla, String keyVersion) {
    	String selectionClause = keyVersion + " = ? ";
    	String[] selectionArgs = new String[]{String.valueOf(version)};
    	long registros = db.delete(tabla, selectionClause, selectionArgs);
    	return registros;
	}

	/**
	 * Runs over each versioned menu table named in the contract. The result is the delete count of
	 * the last table only, not a total.
	 */
	public synchronized long deleteVersionesMenuAnteriores(long version) {
    	long retorno = 0;
    	for (String[] tabla: FCTpvDbContract.TABLAS_MENU_VERSIONADAS) {
    		retorno = deleteVersionesAnterioresTabla(version, tabla[0], tabla[1]);
    	}
    	return retorno;
    }

	/**
	 * Removes one version from every versioned menu table, for example a partly loaded version; as
	 * above, only the last table's count is returned.
	 */
	public synchronized long deleteVersionMenu(long version) {
    	long retorno = 0;
    	for (String[] tabla: FCTpvDbContract.TABLAS_MENU_VERSIONADAS) {
    		retorno = deleteVersionTabla(version, tabla[0], tabla[1]);
    	}
    	return retorno;
    }
	
	/**
	 * Updates only; a missing key is not inserted and the call returns 0 rows affected. Every
	 * overload funnels into this one, storing the value as text.
	 */
	private long updateSetting (String idSetting, String nuevoValor) {
		ContentValues values = new ContentValues();
		values.put("clave", idSetting);
		values.put("valor", nuevoValor);
		long retorno = db.update("settings", values, "clave = ? " , new String[]{idSetting});
    	return retorno;   
	}

	/**
	 * Stores "true" or "false", the form that Boolean.parseBoolean in leerSettings reads back.
	 */
	private long updateSetting (String idSetting, boolean valorBooleano) {
		return updateSetting(idSetting, String.valueOf(valorBooleano));
	}

	private long updateSetting (String idSetting, long valorLong) {
		return updateSetting(idSetting, String.valueOf(valorLong));
	}

	private long updateSetting (String idSetting, int valorInt) {
		return updateSetting(idSetting, String.valueOf(valorInt));
	}

	/**
	 * Stores epoch milliseconds as text; leerSettings rebuilds the Date from them with
	 * Long.parseLong.
	 */
	private long updateSetting (String idSetting, Date valorDate) {
		return updateSetting(idSetting, String.valueOf(valorDate.getTime()));
	}

	/**
	 * Throws if the key has no row, because the cursor is empty when the column is read.
	 */
	private String getSetting (String id) {
	   	Cursor cursor = db.query("settings",
	    	FCTpvDbContract.SettingsEntry.KEY_ARRAY, 
	    	"clave = ?",
	    	new String[]{id}, 
	    	null, 
	    	null, 
	    	"clave" + ASC);
    	cursor.moveToFirst();
		String valor = cursor.getString(cursor.getColumnIndexOrThrow("valor"));
		cursor.close();
		return valor;
	}
	
	/**
	 * Loads all settings rows into a map, then copies them into Settings field by field. Any
	 * missing or unparsable value, for example a null passed to Integer.parseInt, throws and is
	 * swallowed by the catch below. Fields listed after the failing key then keep their previous
	 * values in Settings.
	 */
	public void leerSettings () {
		Cursor settingsCursor = null;
		try {
		   	settingsCursor = db.query("settings",
			    	FCTpvDbContract.SettingsEntry.KEY_ARRAY, 
			    	null,
			    	null, 
			    	null, 
			    	null, 
			    	"clave" + ASC);
		   	Map<String, String> settingsStringMap = new HashMap<String, String>();
	    	while (settingsCursor.moveToNext()) {
	    		String clave = settingsCursor.getString(settingsCursor.getColumnIndexOrThrow("clave"));
	    		String valor = settingsCursor.getString(settingsCursor.getColumnIndexOrThrow("valor"));
	    		settingsStringMap.put(clave, valor);
	    	}
			Settings.setIdioma(settingsStringMap.get("IDIOMA"));
			Settings.setSerialTPV(settingsStringMap.get("SERIAL_TPV"));
			Settings.setPais(settingsStringMap.get("PAIS"));
			Settings.setInicializado(Boolean.parseBoolean(settingsStringMap.get("INICIALIZADO")));
			Settings.setCodTPV(settingsStringMap.get("CODIGO_TPV"));
			Settings.setIdClave(Integer.parseInt(settingsStringMap.get("ID_CLAVE")));
			Settings.setIpek(settingsStringMap.get("IPEK"));
			Settings.setVersionMenu(Long.parseLong(settingsStringMap.get("VERSION_MENU")));
			Settings.setRespTimeout(Integer.parseInt(settingsStringMap.get("RESPONSE_TIMEOUT")));
			Settings.setConnTimeout(Integer.parseInt(settingsStringMap.get("CONNECT_TIMEOUT")));
			Settings.setMainServerIP(settingsStringMap.get("MAIN_SERVER_IP"));
			Settings.setMainServerPort(Integer.parseInt(settingsStringMap.get("MAIN_SERVER_PORT")));
			Settings.setAltServerIP(settingsStringMap.get("ALT_SERVER_IP"));
			Settings.setAltServerPort(Integer.parseInt(settingsStringMap.get("ALT_SERVER_PORT")));
			// The SYN_* values are only read when SINCRONIZADO is false; otherwise the pending
			// operation is cleared in Settings.
			boolean sincronizado = Boolean.parseBoolean(settingsStringMap.get("SINCRONIZADO"));
			if (sincronizado) {
				Settings.setOperacionSincronizada();
			} else {
				String synOperacion = settingsStringMap.get("SYN_OPERACION");
				String synProcod = settingsStringMap.get("SYN_PROCOD");
				String synStan = settingsStringMap.get("SYN_STAN");
				OperacionPendienteSincronizacion operacionPendiente = new OperacionPendienteSincronizacion(synOperacion, synProcod, synStan);
				Settings.setOperacionNoSincronizada(operacionPendiente);
			}
			Settings.setStan(Integer.parseInt(settingsStringMap.get("STAN")));
			Settings.setUsuario(settingsStringMap.get("USUARIO"));
			Settings.setTurno(Integer.parseInt(settingsStringMap.get("TURNO")));
			Settings.setCampoEntradaFontsize(Integer.parseInt(settingsStringMap.get("CAMPO_ENTRADA_FONTSIZE")));
			Settings.setSimboloDecimal(settingsStringMap.get("SIMBOLO_DECIMAL"));
			Settings.setSimboloMiles(settingsStringMap.get("SIMBOLO_MILES"));
			Settings.setSimboloMoneda(settingsStringMap.get("SIMBOLO_MONEDA"));
			Settings.setPosicionDivisaDelante(Boolean.parseBoolean(settingsStringMap.get("POSICION_DIVISA_DELANTE")));
			Settings.setReintentos(Integer.parseInt(settingsStringMap.get("REINTENTOS")));
			Settings.setYear(Integer.parseInt(settingsStringMap.get("YEAR")));
			Settings.setDecimales(Integer.parseInt(settingsStringMap.get("DECIMALES")));
			Settings.setIndex(settingsStringMap.get("INDEX"));
			
			Settings.setSaldo(Long.parseLong(settingsStringMap.get("SALDO")));
			// FECHA_INICIO_TURNO holds epoch milliseconds as written by updateSetting(String,
			// Date).
			Settings.setFechaInicioTurno(new Date(Long.parseLong(settingsStringMap.get("FECHA_INICIO_TURNO"))));

			Settings.setDisconnectTimeout(Long.parseLong(settingsStringMap.get("DISCONNECT_TIMEOUT")));

		} catch (Exception ex) {
			// Ignore
		} finally {
			if (settingsCursor != null) {
				settingsCursor.close();
			}
		}
	}

	/**
	 * Writes the whole Settings holder back to the table, one update per key. Booleans are spelled
	 * "true"/"false" so that leerSettings parses them back.
	 */
	public synchronized void grabarSettings() {
		updateSetting("SERIAL_TPV", Settings.getSerialTPV());
		updateSetting("PAIS", Settings.getPais());
		updateSetting("INICIALIZADO", Settings.isInicializado() ? "true" : "false");
		updateSetting("CODIGO_TPV", Settings.getCodTPV());
		updateSetting("ID_CLAVE", Settings.getIdClave());
		updateSetting("IPEK", Settings.getIpek());
		updateSetting("VERSION_MENU", Settings.getVersionMenu());
		updateSetting("RESPONSE_TIMEOUT", Settings.getRespTimeout());
		updateSetting("CONNECT_TIMEOUT", Settings.getConnTimeout());
		updateSetting("MAIN_SERVER_IP", Settings.getMainServerIP());
		updateSetting("MAIN_SERVER_PORT", Settings.getMainServerPort());
		updateSetting("ALT_SERVER_IP", Settings.getAltServerIP());
		updateSetting("ALT_SERVER_PORT", Settings.getAltServerPort());
		updateSetting("SINCRONIZADO", Settings.isSincronizado() ? "true" : "false");
		updateSetting("STAN", Settings.getStan());
		updateSetting("USUARIO", Settings.getUsuario());
		updateSetting("TURNO", Settings.getTurno());
		updateSetting("CAMPO_ENTRADA_FONTSIZE", Settings.getCampoEntradaFontsize());
		updateSetting("SIMBOLO_DECIMAL", Settings.getSimboloDecimal());
		updateSetting("SIMBOLO_MILES", Settings.getSimboloMiles());
		updateSetting("SIMBOLO_MONEDA", Settings.getSimboloMoneda());
		updateSetting("POSICION_DIVISA_DELANTE", Settings.isPosicionDivisaDelante() ? "true" : "false");
		updateSetting("REINTENTOS", Settings.getReintentos());
		updateSetting("YEAR", Settings.getYear());
		updateSetting("DECIMALES", Settings.getDecimales());
		updateSetting("INDEX", Settings.getIndex());

		updateSetting("SALDO", Settings.getSaldo());
		updateSetting("IDIOMA", Settings.getIdioma());
		
		updateSetting("FECHA_INICIO_TURNO", Settings.getFechaInicioTurno());

		// With no pending operation the SYN_* keys are blanked, matching what setSincronizado
		// writes.
		if (Settings.getOperacionPendienteSincronizacion() != null) {
			updateSetting("SYN_OPERACION", Settings.getOperacionPendienteSincronizacion().getOperacion());
			updateSetting("SYN_PROCOD", Settings.getOperacionPendienteSincronizacion().getProcod());
			updateSetting("SYN_STAN", Settings.getOperacionPendienteSincronizacion().getStan());
		} else {
			updateSetting("SYN_OPERACION", "");
			updateSetting("SYN_PROCOD", "");
			updateSetting("SYN_STAN", "");
		}


		updateSetting("DISCONNECT_TIMEOUT", Settings.getDisconnectTimeout());
	}

	/**
	 * Returns the level code of the first product line with that procod. It throws when there is
	 * no such line, because the cursor is empty.
	 */
	public String getMenuNivelProducto (long versionId, String codigoProducto) {
    	Cursor cursor = db.query("menulineas",
    			FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
    			"version = ?  " +
    			AND + "procod = ?  " + 
    			AND + "lineafinal = 1",
    			new String[]{String.valueOf(versionId), codigoProducto}, 
    			null, 
    			null, 
    			"version" + ASC +
    			COMMA_SEP + "mlnivel" + ASC);
		// With several matching lines, the lowest mlnivel wins because of the ASC ordering.
		cursor.moveToFirst();
		String valor = cursor.getString(cursor.getColumnIndexOrThrow("mlnivel"));
		cursor.close();
		return valor;
	}
	
	public String getParametroFijo (long versionId, String idParametro) {
		Cursor cursor = db.query("parfijos",
	    		FCTpvDbContract.ParametrosFijosEntry.KEY_ARRAY, 
	    		"version = ?  " +
	    				AND + "clave = ?", 
	    		new String[]{String.valueOf(versionId), idParametro}, 
	    		null, 
	    		null, 
	    		"version" + ASC  +
	    		COMMA_SEP + "clave" + ASC);
	    cursor.moveToFirst();
		String valor = cursor.getString(cursor.getColumnIndexOrThrow("valor"));
		cursor.close();
		return valor;
	}

	/**
	 * Same lookup as getParametroFijo, but against the vwparametros view; a missing key throws.
	 */
	public String getParametroTique (long versionId, String idParametro) {
		Cursor cursor = db.query("vwparametros",
	    		FCTpvDbContract.VistaParametrosEntry.KEY_ARRAY, 
	    		"version = ?  " +
	    				AND + "clave = ?", 
	    		new String[]{String.valueOf(versionId), idParametro}, 
	    		null, 
	    		null, 
	    		"version" + ASC  +
	    		COMMA_SEP + "clave" + ASC);
	    cursor.moveToFirst();
		String valor = cursor.getString(cursor.getColumnIndexOrThrow("valor"));
		cursor.close();
		return valor;
	}

	/**
	 * Unlike getParametroFijo, a missing key does not throw: the failed read is logged and "" is
	 * returned.
	 */
	public String getParametroVariable (long versionId, String idParametro) {
		String valor;
		Cursor cursor = db.query("parvariables",
	    		FCTpvDbContract.ParametrosVariablesEntry.KEY_ARRAY, 
	    		"version = ?  " +
	    				AND + "clave = ?", 
	    		new String[]{String.valueOf(versionId), idParametro}, 
	    		null, 
	    		null, 
	    		"version" + ASC  +
	    		COMMA_SEP + "clave" + ASC);
	    cursor.moveToFirst();
		try {
			valor = cursor.getString(cursor.getColumnIndexOrThrow("valor"));
		} catch (Exception e) {
			Log.e(TAG, "Excepcion Recuperado valor parametro variable : " + idParametro, e);
			valor = "";
		}
		cursor.close();
		return valor;
	}
	
	/**
	 * Returns the trimmed description of the line at that level. It throws if the level does not
	 * exist in the version.
	 */
	public String getDescripcionMenu (long versionId, String nivelMenu) {
    	Cursor cursor = db.query("menulineas",
    			FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
    			"version = ?  " +
    			AND + "mlnivel = ?",
    			new String[]{String.valueOf(versionId), nivelMenu}, 
    			null, 
    			null, 
    			"version" + ASC  +
    			COMMA_SEP + "mlnivel" + ASC);
    	cursor.moveToFirst();
    	String valor = cursor.getString(cursor.getColumnIndexOrThrow("descripcion")).trim();
    	cursor.close();
    	return valor.trim();
	}
	
	/**
	 * operacionmenulinea.literal holds a key, not text: getOperacionProducto resolves it through
	 * the variable parameters. A missing row falls back to the key "OPERAR".
	 */
	public String getLiteralOperacion (long versionId, String mlNivel, String copOperacion) {
    	Cursor cursor = db.query("operacionmenulinea",
    			FCTpvDbContract.OperacionMenuLineaEntry.KEY_ARRAY, 
    			"version = ?  " +
    			AND + "mlnivel = ?" +
    			AND + "codigooper = ?",
    			new String[]{String.valueOf(versionId), mlNivel, copOperacion}, 
    			null, 
    			null, 
    			"version" + ASC  +
    			COMMA_SEP + "mlnivel" + ASC +
    			COMMA_SEP + "codigooper" + ASC);
    	cursor.moveToFirst();
    	String literalOperacion;
    	try {
    		literalOperacion = cursor.getString(cursor.getColumnIndexOrThrow("literal"));
		} catch (Exception e) {
			Log.e(TAG, "Excepcion Recuperando Literal Operacion : " + mlNivel + " codigo : " + copOperacion, e);
			literalOperacion = "OPERAR";
		}
    	cursor.close();
    	return literalOperacion;
	}

	/**
	 * Returns the ticket column of the operation row, or "" when no row matches.
	 */
	public String getTiqueOperacion (long versionId, String mlNivel, String copOperacion) {
    	Cursor cursor = db.query("operacionmenulinea",
    			FCTpvDbContract.OperacionMenuLineaEntry.KEY_ARRAY, 
    			"version = ?  " +
    			AND + "mlnivel = ?" +
    			AND + "codigooper = ?",
    			new String[]{String.valueOf(versionId), mlNivel, copOperacion}, 
    			null, 
    			null, 
    			"version" + ASC  +
    			COMMA_SEP + "mlnivel" + ASC +
    			COMMA_SEP + "codigooper" + ASC);
    	cursor.moveToFirst();
    	String valor;
    	try {
    		valor = cursor.getString(cursor.getColumnIndexOrThrow("ticket"));
		} catch (Exception e) {
			Log.e(TAG, "Excepcion Recuperando Tique Operacion : " + mlNivel + " codigo : " + copOperacion, e);
			valor = "";
		}
		cursor.close();
		return valor;
	}

	/**
	 * Each row overwrites the same keys, so the map holds the last matching product line. It is
	 * empty when none match. Numeric columns come back as their text form through getString.
	 */
	public Map<String, String> getMenuProductoMap(long versionId, String mlNivel) {
    	Cursor cursor = null;
    	Map<String, String> menuProducto = new HashMap<String, String>();
    	try {
    		cursor = db.query("menulineas",
					FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
					"version = ?  " +
						AND + "mlnivel = ?" +
						AND + "lineafinal = 1",
				 	new String[]{String.valueOf(versionId), mlNivel}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "mlnivel" + ASC);
			while (cursor.moveToNext()) {
				menuProducto.put("descripcion", cursor.getString(cursor.getColumnIndexOrThrow("descripcion")).trim());
				menuProducto.put("flags", cursor.getString(cursor.getColumnIndexOrThrow("flags")));
				menuProducto.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				menuProducto.put("incremento", cursor.getString(cursor.getColumnIndexOrThrow("incremento")));
				menuProducto.put("lineafinal", cursor.getString(cursor.getColumnIndexOrThrow("lineafinal")));
				menuProducto.put("logoid", cursor.getString(cursor.getColumnIndexOrThrow("logoid")));
				menuProducto.put("maximo", cursor.getString(cursor.getColumnIndexOrThrow("maximo")));
				menuProducto.put("minimo", cursor.getString(cursor.getColumnIndexOrThrow("minimo")));
				menuProducto.put("mlnivel", cursor.getString(cursor.getColumnIndexOrThrow("mlnivel")));
				menuProducto.put("procod", cursor.getString(cursor.getColumnIndexOrThrow("procod")));
				menuProducto.put("version", cursor.getString(cursor.getColumnIndexOrThrow("version")));
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return menuProducto;
	}

	/**
	 * Same layout as getMenuProductoMap, restricted to folder lines (lineafinal = 0).
	 */
	public Map<String, String> getMenuCarpetaMap(long versionId, String mlNivel) {
    	Cursor cursor = null;
    	Map<String, String> menuCarpeta = new HashMap<String, String>();
    	try {
    		cursor = db.query("menulineas",
					FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
					"version = ?  " +
						AND + "mlnivel = ?" +
						AND + "lineafinal = 0",
				 	new String[]{String.valueOf(versionId), mlNivel}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "mlnivel" + ASC);
			while (cursor.moveToNext()) {
				menuCarpeta.put("descripcion", cursor.getString(cursor.getColumnIndexOrThrow("descripcion")).trim());
				menuCarpeta.put("flags", cursor.getString(cursor.getColumnIndexOrThrow("flags")));
				menuCarpeta.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				menuCarpeta.put("incremento", cursor.getString(cursor.getColumnIndexOrThrow("incremento")));
				menuCarpeta.put("lineafinal", cursor.getString(cursor.getColumnIndexOrThrow("lineafinal")));
				menuCarpeta.put("logoid", cursor.getString(cursor.getColumnIndexOrThrow("logoid")));
				menuCarpeta.put("maximo", cursor.getString(cursor.getColumnIndexOrThrow("maximo")));
				menuCarpeta.put("minimo", cursor.getString(cursor.getColumnIndexOrThrow("minimo")));
				menuCarpeta.put("mlnivel", cursor.getString(cursor.getColumnIndexOrThrow("mlnivel")));
				menuCarpeta.put("procod", cursor.getString(cursor.getColumnIndexOrThrow("procod")));
				menuCarpeta.put("version", cursor.getString(cursor.getColumnIndexOrThrow("version")));
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return menuCarpeta;
	}

	/**
	 * Like getMenuProductoMap, but keyed on procod. With several lines selling the same product,
	 * the one with the highest mlnivel is kept, since rows are ordered by mlnivel and later rows
	 * overwrite earlier ones.
	 */
	public Map<String, String> getProductoMap(long versionId, String procod) {
    	Cursor cursor = null;
    	Map<String, String> menuProducto = new HashMap<String, String>();
    	try {
    		cursor = db.query("menulineas",
					FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
					"version = ?  " +
						AND + "procod = ?" +
						AND + "lineafinal = 1",
				 	new String[]{String.valueOf(versionId), procod}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "mlnivel" + ASC);
			while (cursor.moveToNext()) {
				menuProducto.put("descripcion", cursor.getString(cursor.getColumnIndexOrThrow("descripcion")).trim());
				menuProducto.put("flags", cursor.getString(cursor.getColumnIndexOrThrow("flags")));
				menuProducto.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				menuProducto.put("incremento", cursor.getString(cursor.getColumnIndexOrThrow("incremento")));
				menuProducto.put("lineafinal", cursor.getString(cursor.getColumnIndexOrThrow("lineafinal")));
				menuProducto.put("logoid", cursor.getString(cursor.getColumnIndexOrThrow("logoid")));
				menuProducto.put("maximo", cursor.getString(cursor.getColumnIndexOrThrow("maximo")));
				menuProducto.put("minimo", cursor.getString(cursor.getColumnIndexOrThrow("minimo")));
				menuProducto.put("mlnivel", cursor.getString(cursor.getColumnIndexOrThrow("mlnivel")));
				menuProducto.put("procod", cursor.getString(cursor.getColumnIndexOrThrow("procod")));
				menuProducto.put("version", cursor.getString(cursor.getColumnIndexOrThrow("version")));
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return menuProducto;
	}
	
	/**
	 * Builds a LIKE pattern for the direct children of a level in the 8-digit,
	 * two-digits-per-level code. "01000000" gives "01__0000", "01020000" gives "0102__00" and
	 * "00000000" gives "__000000". Any level not ending in "00" leaves the pattern empty. The
	 * level itself is excluded with mlnivel <> ?, and only folders are returned.
	 */
	public Cursor getCategoriasMenu (long versionId, String mlNivelId) {
		String mlNivelMatch="" ;
		// Longer zero suffixes are tested first, since a code ending in "00000000" also ends in
		// "000000", "0000" and "00".
		if (mlNivelId.endsWith("00000000")) {
			mlNivelMatch = "__000000";
		} else if (mlNivelId.endsWith("000000")) {
			mlNivelMatch = mlNivelId.substring(0,2).concat("__0000");
		} else if (mlNivelId.endsWith("0000")) {
			mlNivelMatch = mlNivelId.substring(0,4).concat("__00");
		} else if (mlNivelId.endsWith("00")) {
			mlNivelMatch = mlNivelId.substring(0,6).concat("__");
		}
		Cursor cursor;
	    	cursor = db.query(
		    	 	"menulineas", 
		    	 	FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
		    			"version = ?  " + 
		    			AND + "(mlnivel LIKE ?)" + 
		    			AND + "mlnivel <> ?" +
		    			AND + " ( lineafinal = 0  )",
	    	 	new String[]{String.valueOf(versionId), mlNivelMatch, mlNivelId}, 
	    	 	null, 
	    	 	null, 
	    	 	"version" + ASC  +
				COMMA_SEP + "mlnivel" + ASC);
	    	 
	    	 return cursor;
	}
	
	/**
	 * Returns the children of a level, both products and folders, from the vwmenulineasops view.
	 * Below the top levels a synthetic first row points back to the parent. Any exception in
	 * building it makes the method return null.
	 */
	public Cursor getMenuNivelOpsCursor (long versionId, String mlNivelId) {
		Cursor cursor;
		// Reopens the database if it was closed, while holding the adapter's lock so two threads
		// do not both call open().
		synchronized(this) {
			if (!db.isOpen()) {
				open();
			}
		}
		try {
			String mlNivelMatch="" ;
			String mlNivelPadre = "";
			// Uses the same child pattern as getCategoriasMenu, and also derives the parent.
			// "01020300" gives pattern "010203__" and parent "01020000", "01020000" gives parent
			// "01000000", and "01000000" or "00000000" give Constantes.MENU_ROOT.
			if (mlNivelId.endsWith("00000000")) {
				mlNivelMatch = "__000000";
				mlNivelPadre = Constantes.MENU_ROOT;
			} else if (mlNivelId.endsWith("000000")) {
				mlNivelMatch = mlNivelId.substring(0,2).concat("__0000");
				mlNivelPadre = Constantes.MENU_ROOT;
			} else if (mlNivelId.endsWith("0000")) {
				mlNivelMatch = mlNivelId.substring(0,4).concat("__00");
				mlNivelPadre = mlNivelId.substring(0,2).concat("000000");
			} else if (mlNivelId.endsWith("00")) {
				mlNivelMatch = mlNivelId.substring(0,6).concat("__");
				mlNivelPadre = mlNivelId.substring(0,4).concat("0000");
			}
		    	// flags LIKE '%' matches any non-null flags, so product lines are listed only if
		    	// flags is set, while folders are listed whatever their flags.
		    	cursor = db.query(
			    	 	"vwmenulineasops", 
			    	 	FCTpvDbContract.VistaMenuLineasOperacionesEntry.KEY_ARRAY, 
			    			"version = ?  " + 
			    			AND + "(mlnivel LIKE ?)" + 
			    			AND + "mlnivel <> ?" +
			    			AND + "( (flags LIKE '%' " + AND + "lineafinal = 1  ) " + 
		    					 OR + " ( lineafinal = 0  ))",
		    	 	new String[]{String.valueOf(versionId), mlNivelMatch, mlNivelId}, 
		    	 	null, 
		    	 	null, 
		    	 	"version" + ASC +
					COMMA_SEP + "mlnivel" + ASC );
		    	
		    	// Any level other than the root is wrapped in a MergeCursor, even when no back row
		    	// is added, so the result type depends on the level.
		    	if (!mlNivelId.equals(Constantes.MENU_ROOT)) {
		    		MatrixCursor matrixCursor= new MatrixCursor(FCTpvDbContract.VistaMenuLineasOperacionesEntry.KEY_ARRAY);
		    		// Fila para volver al nivel padre
		    		if (!mlNivelPadre.equals(Constantes.MENU_ROOT)) {
		    			String nivelPadreTitle = getDescripcionMenu(versionId, mlNivelPadre);
		    			// Values follow the column order of the view's KEY_ARRAY: the
		    			// SUBMENU_KEY_ID marker, the version, the parent level, then the parent's
		    			// description, with the remaining columns zeroed or null.
		    			Object[]columnValues = new Object[]{
		    				SUBMENU_KEY_ID,
		    				versionId,
		    				mlNivelPadre,
		    				0, 
		    				null, 
		    				nivelPadreTitle,
		    				null, 
		    				0, 
		    				0, 
		    				0, 
		    				0, 
		    				0
		    			};
		    			matrixCursor.addRow(columnValues);
		    		}
		    		// The MatrixCursor comes first, so the back row is shown before the children.
		    		Cursor[] cursors = new Cursor[2];
		    		cursors[0] = matrixCursor;
		    		cursors[1] = cursor;
		    		cursor = new MergeCursor(cursors);
		    	}
			} catch (Exception ie) {
				cursor = null;
			} 
		return cursor;
	}
	
	/**
	 * All transactions of a turno, newest first, whether synchronised or not.
	 */
	public Cursor getTransacciones (int turno) {
		Cursor cursor = db.query("transacciones",
		    	 	FCTpvDbContract.TransaccionesEntry.KEY_ARRAY, 
		    	 	"turno = ?  ", 
		    	 	new String[]{String.valueOf(turno)}, 
		    	 	null, 
		    	 	null, 
		    	 	"turno" + DESC  +
		    	 	COMMA_SEP + "fecha" + DESC);
		return cursor;
	}

	public Cursor getTransaccionesSincronizadas (int turno) {
		Cursor cursor = db.query("transacciones",
		    	 	FCTpvDbContract.TransaccionesEntry.KEY_ARRAY, 
		    	 	"turno = ?  " + AND + "sincronizada = 1", 
		    	 	new String[]{String.valueOf(turno)}, 
		    	 	null, 
		    	 	null, 
		    	 	"turno" + DESC  +
		    	 	COMMA_SEP + "fecha" + DESC);
		return cursor;
	}

    
	/**
	 * Only rows that were both completed by updateTransaccion (sincronizada = 1) and flagged
	 * contabilizar at insert time.
	 */
	public Cursor getTransaccionesContables (int turno) {
		Cursor cursor = db.query("transacciones",
		    	 	FCTpvDbContract.TransaccionesEntry.KEY_ARRAY, 
		    	 	"turno = ?  " + AND + 
		    	 		"sincronizada = 1" +  AND +
		    	 		"contabilizar = 1", 
		    	 	new String[]{String.valueOf(turno)}, 
		    	 	null, 
		    	 	null, 
		    	 	"turno" + DESC  +
		    	 	COMMA_SEP + "fecha" + DESC);
		return cursor;
	}

	/**
	 * One row per (procod, descproducto, codigooper) with total = SUM(importe) and cuenta =
	 * COUNT(*), over the same synchronised and accountable rows as getTransaccionesContables.
	 */
	public Cursor getTransaccionesGroupByProductoOperacion (int turno) {
		Cursor cursor = db.query(
				"transacciones", 
				new String[]{ 
		 				"procod",
		 				"descproducto",
		 				"codigooper",
		                "SUM ( importe) total",
		                "COUNT ( * ) cuenta"
		     	}, 
		     	"turno = ?  " + AND + 
	    	 		"sincronizada = 1" +  AND +
	    	 		"contabilizar = 1",  		    	 	
		     	new String[]{String.valueOf(turno)}, 
		     	"procod" + COMMA_SEP +
		     		"descproducto" + COMMA_SEP +
		     		"codigooper", 
		     	null, 
		     	"turno" + DESC + COMMA_SEP + "fecha" + DESC
		 );
		return cursor;
	}

	public Cursor getDiasTransaccionesTurno(int turno) {
		// Groups by local calendar day: fecha is divided by 1000 to get seconds for 'unixepoch'
		// and then shifted by 'localtime'. MAX(_id) gives each day row an _id column. dia comes
		// out as "YYYY-MM-DD", the form getTransaccionesDiaTurno compares against.
		Cursor cursor = db.query(
				"transacciones", 
				new String[]{ 
		                "MAX( _id ) " + AS + "_id",
		                "turno" + AS + "turno",
		                "DATE( fecha/ 1000, 'unixepoch', 'localtime') " + AS + "dia",
		                "SUM ( importe) " + AS + "total", 
		                "COUNT ( importe) " + AS + "cuenta",
		     	}, 
		     	"turno = ?  " + AND + 
	    	 		"sincronizada = 1" +  AND +
	    	 		"contabilizar = 1",  		    	 	
		     	new String[]{String.valueOf(turno)}, 
		     	"turno" + COMMA_SEP +
		     		"dia",
		     	null, 
		     	"turno" + DESC + COMMA_SEP +
		     		"dia" + DESC
		);
		return cursor;
	}
	

	/**
	 * dia must be in SQLite's DATE() format, "YYYY-MM-DD", as produced by
	 * getDiasTransaccionesTurno, for the equality to match.
	 */
	public Cursor getTransaccionesDiaTurno(int turno, String dia) {
		Cursor cursor = db.query(
				"transacciones", 
				FCTpvDbContract.TransaccionesEntry.KEY_ARRAY, 
		    	"turno = ?  " + AND + 
		    		"sincronizada = 1" +
		    		AND + "contabilizar = 1" +
		    		AND + "DATE( fecha/ 1000, 'unixepoch', 'localtime') = ? ",
		    	new String[]{String.valueOf(turno), String.valueOf(dia)}, 
		    	null, 
		    	null, 
		    	"turno" + DESC  +
		    	COMMA_SEP + "fecha" + DESC
		  );
		
		return cursor;
	}
	
	
	/**
	 * Same grouping as getTransaccionesGroupByProductoOperacion, run as raw SQL. It differs in two
	 * ways: COUNT(importe) skips rows whose importe is NULL, and rows are ordered by procod and
	 * codigooper.
	 */
	public Cursor getTransaccionesGroupByProductoOperacion2 (int turno) {
		String sql = " SELECT " + "procod" + COMMA_SEP +
	 		"descproducto" + COMMA_SEP +
	 		"codigooper" + COMMA_SEP +
	        "SUM ( importe) total" + 
         	COMMA_SEP + "COUNT ( importe) cuenta" + 
			FROM + "transacciones" + ( 
				WHERE + "turno = ?  " + AND + 
		    	 		"sincronizada = 1" +  AND +
		    	 		"contabilizar = 1" 
			) + (
				GROUP_BY + 
					"procod" + COMMA_SEP + 
					"descproducto" + COMMA_SEP +
					"codigooper" 				
			) + (
				ORDER_BY + 
					"procod" + COMMA_SEP + 
					"codigooper" 			
			);

		String[] selectionArgs = { String.valueOf(turno) };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		return cursor;
	}

	/**
	 * Maps each operation code of a level to its display text. The literal column is used as a
	 * parvariables key, so an unresolved key gives "", and a repeated codigooper keeps the last
	 * text.
	 */
	public Map<String, String> getOperacionesMenuNivel (long versionId, String mlNivelId) {
		Cursor cursor = null;
		Map<String, String> operaciones = new HashMap<String, String>();
    	try {
	    	 cursor = db.query("operacionmenulinea",
	    	 		FCTpvDbContract.OperacionMenuLineaEntry.KEY_ARRAY, 
	    	 		"version = ?  " +
	    	 		AND +  "mlnivel = ?", 
	    	 		new String[]{String.valueOf(versionId), mlNivelId}, 
	    	 		null, 
	    	 		null, 
	    	 		"version" + ASC  +
	    	 		COMMA_SEP + "mlnivel" + ASC);
			while (cursor.moveToNext()) {
				String literal = cursor.getString(cursor.getColumnIndexOrThrow("literal"));
				String literalTexto = getParametroVariable(versionId, literal);
				String operacion = cursor.getString(cursor.getColumnIndexOrThrow("codigooper"));
				operaciones.put(operacion, literalTexto);
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
		return operaciones;
	}
	
	/**
	 * Copies connection, currency and formatting values from the fixed parameters of a version
	 * into Settings, marks the terminal initialised and synchronised, then saves. Every key must
	 * exist in the version, since getParametroFijo throws on a missing one.
	 */
	public synchronized void parametrosFijosToSettings (long versionId) {
		Settings.setCodTPV(getParametroFijo(versionId, "F01"));
		Settings.setMainServerIP(getParametroFijo(versionId, "F43"));
		Settings.setMainServerPort(getParametroFijoEntero(versionId, "F44"));
		Settings.setAltServerIP(getParametroFijo(versionId, "F45"));
		Settings.setAltServerPort(getParametroFijoEntero(versionId, "F46"));
		Settings.setIdClave(3);
		Settings.setInicializado(true);
		Settings.setOperacionSincronizada();
		
		Settings.setSimboloDecimal(getParametroFijo(versionId, "F11"));
		Settings.setSimboloMiles(getParametroFijo(versionId, "F12"));
		Settings.setSimboloMoneda(getParametroFijo(versionId, "F10"));
		
		// Only the exact string "1" puts the currency symbol in front; any other value sets false.
		Settings.setPosicionDivisaDelante(getParametroFijo(versionId, "F17").equals("1"));

		Settings.setReintentos(getParametroFijoEntero(versionId, "F18"));
		
		Settings.setConnTimeout(getParametroFijoEntero(versionId, "F07"));

		Settings.setYear(getParametroFijoEntero(versionId, "F19"));

		// Parsed directly, unlike the values read through getParametroFijoEntero, so an empty F14
		// throws NumberFormatException instead of giving 0.
		Settings.setDecimales(Integer.parseInt(getParametroFijo(versionId, "F14")));

		Settings.setVersionMenu(versionId);
		
		// Saving and then reloading makes Settings hold exactly what the table can parse back,
		// including values this method did not set.
		grabarSettings();
		leerSettings();
	}
	
	/**
	 * Maps an empty value to 0: "" gives 0 and "8080" gives 8080. A missing key still throws, and
	 * the parameter is queried twice.
	 */
	private int getParametroFijoEntero(long versionId, String idParametro) {
		return getParametroFijo(versionId, idParametro).isEmpty() ? 
				0 :
				Integer.parseInt(getParametroFijo(versionId, idParametro));
	}
	
	/**
	 * Builds the product from the product line at a menu level; an unknown level yields an empty
	 * map.
	 */
	public FCTpvProducto getProductoMenu(long versionId, String nivelProducto) {
		Map<String, String> productoMenu = getMenuProductoMap(versionId, nivelProducto);
		FCTpvProducto producto = new FCTpvProducto(productoMenu);
		return producto;
	}

	public FCTpvProducto getProducto(long versionId, String procod) {
		Map<String, String> productoMenu = getProductoMap(versionId, procod);
		FCTpvProducto producto = new FCTpvProducto(productoMenu);
		return producto;
	}

	/**
	 * Values come back sorted by orden, so index 0 holds the value inserted with orden 1. An
	 * unknown codigo gives an empty Vector.
	 */
	private Vector<String> getParametrosCodigoFormato(long versionId, String codigoFormato) {
    	Cursor cursor = null;
    	Vector<String> parametrosVersion = new Vector<String>(0);
    	try {
    		cursor = db.query("parametrosformato",
					FCTpvDbContract.ParametrosFormatoEntry.KEY_ARRAY, 
					"version = ?  " +
						AND +  "codigo = ?",
				 	new String[]{String.valueOf(versionId), codigoFormato}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "codigo" + ASC +
					COMMA_SEP + "orden" + ASC);
			parametrosVersion = new Vector<String>(cursor.getCount());
			while (cursor.moveToNext()) {
				parametrosVersion.add(cursor.getString(cursor.getColumnIndexOrThrow("valor")));
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return parametrosVersion;
	}
	
	/**
	 * Reads the format's tipo (it throws if the codigo is absent), loads the ordered values and
	 * lets FCTpvFactory build the matching FCTpvFormato. extras is passed through unchanged.
	 */
	public FCTpvFormato getFormato(long versionId, String codigo, Vector<Long>extras) {
    	Cursor cursor = db.query("formatos",
    			FCTpvDbContract.FormatosEntry.KEY_ARRAY,
				"version = ?  " +
					AND +  "codigo = ?",
			 	new String[]{String.valueOf(versionId), codigo},
			 	null,
			 	null,
			 	"version" + ASC  +
				COMMA_SEP + "codigo" + ASC );
    	cursor.moveToFirst();
		String tipo = cursor.getString(cursor.getColumnIndexOrThrow("tipo"));
		cursor.close();
		Vector<String>parametrosFormato = getParametrosCodigoFormato(versionId, codigo);
		FCTpvFormato formato = FCTpvFactory.createFCTpvFormato(tipo, parametrosFormato, extras);
		return formato;
	}

	/**
	 * Builds one FCTpvParametro per paroperacion row in orden order. Its label comes from
	 * resolving the literal key through the variable parameters, and its formato is built through
	 * getFormato with the shared extras.
	 */
	public Vector<FCTpvParametro> getParametrosOperacion(long versionId, String nivelProducto, String copOperation, Vector<Long>extras) {
		Cursor cursor = null;
    	Vector<FCTpvParametro> parametrosOperacion = new Vector<FCTpvParametro>(0);
    	try {
    		cursor = db.query("paroperacion",
    				FCTpvDbContract.ParametrosOperacionEntry.KEY_ARRAY,
    				"version = ?  " +
    					AND +  "mlnivel = ?" +
    					AND +  "codigooper = ?",
					 	new String[]{String.valueOf(versionId), nivelProducto, copOperation},
					 	null,
					 	null,
					 	"version" + ASC  +
						COMMA_SEP + "mlnivel" + ASC +
						COMMA_SEP + "codigooper" + ASC +
						COMMA_SEP + "orden" + ASC );
			int numeroParametros = cursor.getCount();
			parametrosOperacion = new Vector<FCTpvParametro>(numeroParametros);
			int i = 0;
			while (cursor.moveToNext()) {
				i++;
				String literal = cursor.getString(cursor.getColumnIndexOrThrow("literal"));
				String literalTexto = getParametroVariable(versionId, literal);
				String tipoFormato = cursor.getString(cursor.getColumnIndexOrThrow("formato"));
				Integer index = cursor.getInt(cursor.getColumnIndexOrThrow("orden"));
				FCTpvFormato formato = getFormato(versionId, tipoFormato, extras);
				// numeroParametros == i marks only the final parameter: with 3 rows, i reaches 3
				// on the third row alone.
				FCTpvParametro parametro = new FCTpvParametro(literalTexto, null, formato, index, numeroParametros == i);
				parametrosOperacion.add(parametro);
			}
			// Each parameter directly followed by an enumeration format gets
			// setAjustarDoneEnKeyboard(true). For [text, enumeration, text], only the first is
			// flagged; a leading enumeration flags nothing.
			FCTpvParametro parametroAnterior = null;
			for (FCTpvParametro parametro: parametrosOperacion) {
				if ((parametro.getFormato() instanceof FCTpvFormatoEnumeracion)&&(parametroAnterior != null)) {
					parametroAnterior.setAjustarDoneEnKeyboard(true);
				}
				parametroAnterior = parametro;
			}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return parametrosOperacion;
	}

	public FCTpvOperacion getOperacionProducto(FCTpvProducto producto, String copOperacion) {
		// Order matters: minimo, maximo, incremento are passed as extras down to
		// FCTpvFactory.createFCTpvFormato for every parameter's format.
		Vector<Long> validacionesExtra = new Vector<Long>(3);
		validacionesExtra.add(Long.valueOf(producto.getMinimo()));
		validacionesExtra.add(Long.valueOf(producto.getMaximo()));
		validacionesExtra.add(Long.valueOf(producto.getIncremento()));
		
		// Version and level are taken from the product object, not from a caller's versionId.
		String literalRaiz = getLiteralOperacion(producto.getVersionMenu(), producto.getNivelMenu(), copOperacion);
		String tiqueRaiz = getTiqueOperacion(producto.getVersionMenu(), producto.getNivelMenu(), copOperacion);
		
		// Second step of the literal lookup: the key from operacionmenulinea (or the fallback
		// "OPERAR") is resolved to text, and "" results if parvariables lacks it.
		String literal = getParametroVariable(producto.getVersionMenu(), literalRaiz);
		
		Vector<FCTpvParametro> parametrosOperacion = getParametrosOperacion(producto.getVersionMenu(), producto.getNivelMenu(), copOperacion, validacionesExtra);
		FCTpvOperacion operacion = new FCTpvOperacion(copOperacion, literal, parametrosOperacion, tiqueRaiz);
		return operacion;
	}

	/**
	 * Looks up the product by menu level; getTpvFormularioProducto below does the same by procod.
	 */
	public FCTpvFormulario getTpvFormularioMenu(long versionId, String nivelProducto, String copOperacion) {
		FCTpvProducto producto = getProductoMenu(versionId, nivelProducto);
		FCTpvOperacion operacion = getOperacionProducto(producto, copOperacion);
		FCTpvFormulario formulario = new FCTpvFormulario(producto, operacion);
		return formulario;
	}
	
	public FCTpvFormulario getTpvFormularioProducto(long versionId, String procod, String copOperacion) {
		FCTpvProducto producto = getProducto(versionId, procod);
		FCTpvOperacion operacion = getOperacionProducto(producto, copOperacion);
		FCTpvFormulario formulario = new FCTpvFormulario(producto, operacion);
		return formulario;
	}

	/**
	 * Blanks the pending-operation keys in the table and clears the pending operation in Settings,
	 * matching what grabarSettings writes when none is set.
	 */
	public synchronized void setSincronizado() {
		updateSetting("SINCRONIZADO", true);
		updateSetting("SYN_OPERACION", "");
		updateSetting("SYN_PROCOD", "");
		updateSetting("SYN_STAN", "");
		Settings.setOperacionSincronizada();
	}

	/**
	 * Persists the pending operation's fields so that leerSettings can rebuild it after a restart
	 * while SINCRONIZADO is false.
	 */
	public synchronized void setNoSincronizado (OperacionPendienteSincronizacion operacionPendiente) {
		updateSetting("SINCRONIZADO", false);
		updateSetting("SYN_OPERACION", operacionPendiente.getOperacion());
		updateSetting("SYN_PROCOD", operacionPendiente.getProcod());
		updateSetting("SYN_STAN", operacionPendiente.getStan());
		Settings.setOperacionNoSincronizada(operacionPendiente);
	}

	public synchronized void setSaldo(long nuevoSaldo) {
		updateSetting("SALDO", nuevoSaldo);
		Settings.setSaldo(nuevoSaldo);
	}
	
	/**
	 * Values below 300000 are ignored, without an error, leaving both the table and Settings
	 * unchanged.
	 */
	public synchronized void setDisconnectTimeout(long disconnectTimeout) {
		if (disconnectTimeout >= 300000L) {
			updateSetting("DISCONNECT_TIMEOUT", disconnectTimeout);
			Settings.setDisconnectTimeout(disconnectTimeout);
		}
	}
	
	public synchronized void setInicializado(boolean inicializado) {
		updateSetting("INICIALIZADO", inicializado);
		Settings.setInicializado(inicializado);
	}

	/**
	 * Private: the STAN only changes through incrementaStan, which takes it from the STAN counter.
	 */
	private synchronized void setStan(int nuevoSTAN) {
		updateSetting("STAN", nuevoSTAN);
		Settings.setStan(nuevoSTAN);
	}
	
	public synchronized void setVersionMenu(int version) {
		updateSetting("VERSION_MENU", version);
		Settings.setVersionMenu(version);
	}

	public synchronized void setIdioma(String language) {
		updateSetting("IDIOMA", language);
		Settings.setIdioma(language);
	}
	
	/**
	 * Starting a turno also stamps FECHA_INICIO_TURNO with the current time, both in the table and
	 * in Settings.
	 */
	private synchronized void setTurno(int turno) {
		updateSetting("TURNO", turno);
		Date dtInicio = new Date();
		updateSetting("FECHA_INICIO_TURNO", dtInicio);
		Settings.setFechaInicioTurno(dtInicio);
		Settings.setTurno(turno);
	}

	/**
	 * Returns the procod of every product line in the version, in mlnivel order, as an array sized
	 * from the cursor count.
	 */
	public synchronized String[] getProductosFinales (long version) {
		String [] productos;
		Cursor cursor = null;
		try {
	    	cursor = db.query("menulineas",
					FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
					"version = ?  " +
						AND +  "lineafinal = 1",
				 	new String[]{String.valueOf(version)}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "mlnivel" + ASC);
			productos = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				productos[i++] = cursor.getString(cursor.getColumnIndexOrThrow("procod"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return productos;
	}

	/**
	 * Descriptions are trimmed and upper-cased, the same form insertLogo and getLogoById use for
	 * ids, and folder lines were stored with their description as logo id.
	 */
	public synchronized String[] getCarpetas (long version) {
		String [] descripcions;
		Cursor cursor = null;
		try {
	    	cursor = db.query("menulineas",
					FCTpvDbContract.MenuLineasEntry.KEY_ARRAY, 
					"version = ?  " +
						AND +  "lineafinal = 0",
				 	new String[]{String.valueOf(version)}, 
				 	null, 
				 	null, 
				 	"version" + ASC  +
					COMMA_SEP + "mlnivel" + ASC );
			descripcions = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				descripcions[i++] = cursor.getString(cursor.getColumnIndexOrThrow("descripcion")).trim().toUpperCase();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return descripcions;
	}
	
	/**
	 * Returns the cached bytes if present, otherwise reads the logos row. An unknown id or a NULL
	 * blob gives an empty array rather than null. With ponerEnCache, that empty result is cached
	 * too, so a logo inserted later is not seen until borraCacheLogos runs.
	 */
	public byte[] getLogoById(String logoIdRaw, boolean ponerEnCache) {
		String logoId = logoIdRaw.trim().toUpperCase();
		byte[] imagen;
		if (logosCache.containsKey(logoId)) {
			imagen = logosCache.get(logoId);
		} else {
	    	imagen = new byte[0];
	    	Cursor cursor = null;
	    	try {
		    	cursor = db.query("logos",
		    			FCTpvDbContract.LogosEntry.KEY_ARRAY, 
		    			"logoid = ?  ",
		    			new String[]{logoId}, 
		    			null, 
		    			null, 
		    			"logoid" + ASC);
		    	// Only the first matching row is read.
		    	if (cursor.moveToNext()) {
		    		imagen = cursor.getBlob(cursor.getColumnIndexOrThrow("imagen"));
		    	}
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		} 
	    	}
	    	if (imagen == null) {
	    		imagen = new byte[0];
	    	}
	    	if (ponerEnCache) {
	    		logosCache.put(logoId, imagen);
	    	}
		}
		return imagen;
	}

	/**
	 * Must be called after logos change, since getLogoById never rereads a cached id.
	 */
	public void borraCacheLogos() {
		logosCache.clear();
	}

	/**
	 * Advances the STAN counter (wrapping at its configured maximum), then stores the new value in
	 * settings and in Settings.
	 */
	public synchronized void incrementaStan() {
		setStan(getNuevoSTAN());
	}

	/**
	 * Advances the TURNO counter and starts the new turno with the current time through setTurno.
	 */
	public synchronized void incrementaTurno() {
		setTurno(getNuevoTurno());
	}

	/**
	 * Removes every stored logo; logosCache is left as is, so cached images remain until
	 * borraCacheLogos is called.
	 */
	public void deleteImagenes() {
		db.delete("logos", null, null);
	}

}
