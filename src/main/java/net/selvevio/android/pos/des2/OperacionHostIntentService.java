package net.selvevio.android.pos.des2;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.exc.RespuestaErroneaException;
import net.selvevio.android.pos.operacion.Constantes;
import net.selvevio.android.pos.operacion.ExceptionListenerIface;
import net.selvevio.android.pos.operacion.FCPos;
import net.selvevio.android.pos.operacion.Sesion;
import net.selvevio.android.pos.settings.Settings;

import org.jpos.iso.ISOUtil;

/**
 * Runs the product-menu load against the host on the IntentService worker thread. It reports
 * progress through a notification and HOSTUPDATED broadcasts, and the final outcome through a
 * HOSTRECEIVED broadcast. It is also the error and progress callback that connHost uses.
 */
public class OperacionHostIntentService extends IntentService implements ExceptionListenerIface, ActualizaProgresoCallback{
 	private Context context;
	private String respuesta; 
	private FCPos connHost = FCPos.getInstancia();
	private String mensajeResultado = "";
    
    NotificationManager notifyManager;
    NotificationCompat.Builder builder;

	/** 
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public OperacionHostIntentService() {
	    super("OperacionHostIntentService");
	}
	
	/**
	 * Accumulated progress percentage, capped at 100 and reset to 0 at the start of every load.
	 */
	private double ultimoProgreso = 0;
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    String msg = intent.getStringExtra(Constantes.PARAM_IN_MSG);
	    // Only the INICIALIZAR request is acted on; any other value of the extra is ignored.
	    synchronized (this) {
	    	context = getApplicationContext();
		    if (Constantes.ACTION_INICIALIZAR.equals(msg)) {
				inicializar(context);
		    }
	    }
	}

	/**
	 * The order matters: store the new menu version, load settings from it, fetch images, save
	 * keys, then drop older versions. On any failure the new version is deleted and settings are
	 * reloaded from versionActual.
	 */
	private void inicializar(Context context) {
		connHost.setIsInicializando(true);

		//variables
		long nuevaVersionMenu = 0;
		String nombreUltimoArchivoDescargado = "";
		ultimoProgreso = 0;
		// version vigente antes de la carga, para poder restaurarla si falla
		long versionActual = Settings.getVersionMenu();

			// Creates a notification manager instance
		notifyManager = (NotificationManager) 
			      getSystemService(Context.NOTIFICATION_SERVICE);

			// Notification title
		builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(getString(R.string.actualizar_productos))
		    // Set the text displayed in the notification
		    .setContentText(getString(R.string.actualizando_productos))
			// Set the small icon to use in the notification layouts 
			.setSmallIcon(R.drawable.ic_stat_fcmessage);

		// notifyManager and builder must exist before this first progress call, because
		// actualizaProgreso uses both.
		actualizaProgreso(getString(R.string.actualizar_productos), 0 );
		
		FCTpvDbAdapter db = null;

		try {
			// Null means no callback has recorded an error yet. catchException and
			// catchRespuestaErronea set it, and the catch block below keeps their text instead of
			// overwriting it.
			mensajeResultado = null;
	        
    		db = new FCTpvDbAdapter(getApplicationContext());
			db.open();
			
			connHost.iniciarConSettingsMainHost(this,db);
			
			// At most two attempts: the main host first, then the alternate host set after a
			// failed pass. An IOException from the connectivity probe leaves the loop at once,
			// without trying the alternate host.
			for (int i=0;i<2;i++) {
					actualizaProgreso("UPDATE "+i, 0 );
			        connHost.setActualizarProgresoCallback(this);
					connHost.setPin(Settings.getPin());
					conectaConServidorRegistro();
					connHost.inicializar();
					if (Sesion.getInstancia().isInicializacionCompleta()) {
						break;
					} else {
						connHost.iniciarConSettingsAlternateHost(this,db);
					}
			}				
			// The session's completion flag is the only success test for the download.
			if (!Sesion.getInstancia().isInicializacionCompleta()) {
				throw new Exception(context.getString(R.string.menu_de_productos_erroneo));
			}
			// --- guarda nueva version: inserta lineas de menu,... / borra cache y version anterior
			actualizaProgreso("SAVING DATA...", 0 );
			// Stays 0 if the load fails before this point, which tells the rollback there is no
			// new version to delete.
			nuevaVersionMenu = insertaNuevaVersionMenuEnDb(db);
	        	
			almacenaNuevoIpekEIndex();
	
			//settings 
			actualizaProgreso("LOADING NEW SETTINGS...", 0 );
			db.parametrosFijosToSettings(nuevaVersionMenu);
		
			// Base address for the image downloads, read from fixed parameter "F32" of the new
			// version.
			String direccionServer = db.getParametroFijo(nuevaVersionMenu, "F32");

			actualizaProgreso("VALIDATING CERTIFICATES...", 0 );
			// --- Descarga archivos imagen --- 
						
			// create lista de archivos 
			actualizaProgreso("CREATING IMAGE LIST...", 0 );
			ImageFile[] todasLasImagenes = recuperaListaImagenes(nuevaVersionMenu, db);
			
			// download imagenes
			actualizaProgreso("DOWNLOADING IMAGES...", 0 );
			descargaYGuardaImagenesEnParalelo(db, direccionServer, todasLasImagenes);

	        // borra imagenes no usadas (ocupadas por logos obsoletos,...)
			db.borraCacheLogos();

	        // guarda nuevo pin y clave usuario
			actualizaProgreso("SETTING KEYS...", 0 );
	        // The key signature and encrypted PIN are saved only after every earlier step
	        // succeeded.
	        Installation.setFirmaClaveUsuario(context, Settings.getClaveUsuario());
	        Installation.guardaPinCifrado(context, Settings.getPin(), Settings.getClaveUsuario());

			actualizaProgreso("CLEARING...", 0 );
	    	// Older versions are dropped only after every earlier step succeeded, so that a
	    	// failure leaves the previous version for the rollback to restore.
	    	db.deleteVersionesMenuAnteriores(nuevaVersionMenu);

	        // respuesta de la operacion: intent evento HOST
	        mensajeResultado = context.getString(R.string.carga_de_productos_satisfactoria_tpv) + Settings.getCodTPV() + context.getString(R.string.actualizado);
			// Set last, so any exception before this leaves HOSTEXCEPTION.
			respuesta = Constantes.ACTION_INICIALIZACION_OK;
		} catch (Exception e) {
			respuesta = Constantes.ACTION_EXCEPCION;
			if (mensajeResultado==null) { //no se ha grabado excepcion critica
				mensajeResultado = 
						context.getString(R.string.la_carga_de_productos_no_se_completo) + 
						" [" + nombreUltimoArchivoDescargado + ":" + ultimoProgreso + "] " + 
						e.getLocalizedMessage();
			}
			// Rollback runs only if the adapter was created. Rollback errors are appended to the
			// message, not thrown.
			if (db != null) {
				try {
					actualizaProgreso("RESTORING PREVIOUS VERSION...", 0 );
					borraCacheDescargaYRecuperaVersionAnterior(nuevaVersionMenu,versionActual, db);
				} catch (Exception ex) {
					mensajeResultado += "\nERROR RESTORING PREVIOUS VERSION: " + ex.getLocalizedMessage();
				}
			}
		} finally {
			if (db != null) {
				// Close errors are ignored so the flag reset and stopForeground still run.
				try {db.close();}catch(Exception e){};
			}
			
		    connHost.setIsInicializando(false);
		    stopForeground(true);
		}

		// Reached on both success and failure; errors while notifying or broadcasting are
		// swallowed.
		try {
			creaNotificacionFinDescargaProductos(context.getString(R.string.carga_de_productos),mensajeResultado);
			Intent localIntent = new Intent();
			broadcastResultadoInicializacion(localIntent);
		} catch (Exception e) {}
	}

	/**
	 * Connectivity probe: a GET to the registration URL whose status code is ignored; only an
	 * IOException matters. Connect timeout is 15 s, read timeout 10 s.
	 */
	private void conectaConServidorRegistro() throws IOException {
		HttpURLConnection connection = null;
		try {
			actualizaProgreso("CHECKING INTERNET CONNECTION...", 0 );
			URL url = new URL(Settings.getUrlRegistroOnline());
		    connection = (HttpURLConnection)url.openConnection();
		    connection.setConnectTimeout(15*1000);
		    connection.setReadTimeout(10*1000);
		    connection.setRequestMethod("GET"); 
			connection.getResponseCode(); //para detectar exception
		} finally {
			try {
				if (connection != null) connection.disconnect();
			} catch (Exception e) {}
		}
	}

	private void almacenaNuevoIpekEIndex() {
		// The IPEK bytes are stored as a hex string.
		Settings.setIpek(ISOUtil.hexString(Sesion.getInstancia().getIpek()));
		Settings.setIndex(Sesion.getInstancia().getIndex());
	}

	/**
	 * Allocates a new version number and stores fixed and variable params, formats and menu lines
	 * under it.
	 */
	private long insertaNuevaVersionMenuEnDb(FCTpvDbAdapter db) {
		long nuevaVersionMenu;
		nuevaVersionMenu = db.getNuevoNumVersionMenu();
			
		//inserta Params 
		actualizaProgreso("UPDATING FIXED PARAMS...", 0 );
		db.insertParametrosFijosMap(nuevaVersionMenu,connHost.getParametrosFijos());
		actualizaProgreso("UPDATING VARIABLE PARAMS...", 0 );
		db.insertParametrosVariablesMap(nuevaVersionMenu,connHost.getParametrosVariables());
			
		//inserta formatos
		actualizaProgreso("UPDATING FORMATS...", 0 );
		db.insertFormatosList(nuevaVersionMenu,connHost.getFormatos());
		        
		//inserta lineas menu
		actualizaProgreso("UPDATING PRODUCTS MENU...", 0 );
		db.insertLineasMenu(nuevaVersionMenu,connHost.getLineasMenu());
		        	
		return nuevaVersionMenu;
	}

	private void borraCacheDescargaYRecuperaVersionAnterior(long nuevaVersionMenu, long anteriorVersionMenu, FCTpvDbAdapter db) {
		// A value of 0 means the load failed before a version was inserted.
		if (nuevaVersionMenu>0) { // se ha descargado una nueva version 
			actualizaProgreso("RESTORING VERSION...", 0 );
			db.deleteVersionMenu(nuevaVersionMenu);
		}
		// Settings are restored only when the terminal was already initialized, i.e. on a
		// re-download.
		if (Settings.isInicializado()) {// nueva descarga, estaba instancia inicializada 
			actualizaProgreso("RESTORING SETTINGS...", 0 );
			db.parametrosFijosToSettings(anteriorVersionMenu); // reinserta la configuracion anterior
		}

	}

	private void broadcastResultadoInicializacion(Intent localIntent) {
		// actualiza fin inicializacion
		// Puts the status into the Intent
		localIntent.setAction(Constantes.ACTION_RESP);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Constantes.ACTION_RESP, respuesta);
		localIntent.putExtra(Constantes.PARAM_OUT_MSG, mensajeResultado);
		// Broadcasts the Intent
		sendBroadcast(localIntent);
	}

	/**
	 * Both callbacks leave a non-null message, which inicializar keeps on failure and overwrites
	 * on success.
	 */
	@Override
	public void catchException(Exception exc) {
		respuesta = Constantes.ACTION_EXCEPCION;
		mensajeResultado = getString(R.string.la_carga_de_productos_no_se_completo);
		mensajeResultado += getString(R.string.excepcion) + exc.getMessage();
	}
	@Override
	public void catchRespuestaErronea(RespuestaErroneaException exc) {
		respuesta = Constantes.ACTION_EXCEPCION;
		mensajeResultado = getString(R.string.la_carga_de_productos_no_se_completo);
		mensajeResultado += exc.getMessage() + "\n";
		mensajeResultado += getString(R.string.error_) + exc.getError() + "- " + exc.getRespuesta().getError();
	}

	private void creaNotificacionFinDescargaProductos(String titulo, String texto) {
		FCMessageNotification.notify(LoginUsuarioActivity.class, context, titulo, texto, Settings.getStan());
	}


	private void descargaYGuardaImagenesEnParalelo(FCTpvDbAdapter db, String direccionServer, ImageFile[] todasLasImagenes) throws UnsupportedEncodingException, MalformedURLException, InterruptedException {
		// para lanzar hilos
		actualizaProgreso("CREATING DOWNLOADER EXECUTOR...", 0 );
        // Up to 8 images download at once.
        ExecutorService executor = Executors.newFixedThreadPool(8);
        LogosDownloader logosDownloader = new LogosDownloader(executor,context);
        List<ImageInfo> imagenes;
    	actualizaProgreso("CREATING IMG INFO LIST...", 0 );
        imagenes = ImageInfo.createImageInfoList(direccionServer, todasLasImagenes);
        
        logosDownloader.setActualizarProgresoCallback(this);
    	actualizaProgreso("DOWNLOADING IMG INFO LIST...", 0 );
        logosDownloader.dowloadImageList(imagenes);        
	}

	/**
	 * Builds one entry per product name, then per folder name, holding the MD5 and length of the
	 * stored logo. getLogoById must return a non-null array.
	 */
	private ImageFile[] recuperaListaImagenes(long nuevaVersionMenu, FCTpvDbAdapter db) {
		actualizaProgreso("CREATING PRODUCT LIST...", 0 );
		String[] productos = db.getProductosFinales(nuevaVersionMenu);
		actualizaProgreso("CREATING CATEGORIES LIST...", 0 );
		String[] carpetas = db.getCarpetas(nuevaVersionMenu);
		actualizaProgreso("MERGING IMAGE LISTS...", 0 );
		String[] todasLasImagenes = concat(productos,carpetas);
		byte[] image;
		ImageFile files[] = new ImageFile[todasLasImagenes.length];
		int c = 0; 
		actualizaProgreso("CALCULATING CHECKSUMS...", 0 );
		for (String nombreFichero : todasLasImagenes) {
			image = db.getLogoById(nombreFichero,false);
			String checkSum = calculaMd5Imagen(image);
			files[c++] = new ImageFile(nombreFichero, checkSum, image.length);
		}
		return files;
	}

	/**
	 * Returns "" for an empty image or when MD5 is unavailable. Otherwise it returns 32 lowercase
	 * hex digits.
	 */
	private String calculaMd5Imagen(byte[] image) {
		String md5 = "";
		if (image.length == 0) {
			md5 = "";
		} else {
			try {
				MessageDigest m = MessageDigest.getInstance("MD5");
		        m.update(image, 0, image.length);
		        md5 = new BigInteger(1, m.digest()).toString(16);
	            // BigInteger drops leading zeros: a digest starting 0x0f gives 31 digits, padded
	            // back to "0f…".
	            while (md5.length() < 32) {
	                md5 = "0" + md5;
	            }
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}    
		}
		return md5;
	}
	
	/**
	 * Returns a's elements, then b's. Either may be empty but not null.
	 */
	public static String[] concat(String[] a, String[] b) {
	   int aLen = a.length;
	   int bLen = b.length;
	   String[] c= new String[aLen+bLen];
	   System.arraycopy(a, 0, c, 0, aLen);
	   System.arraycopy(b, 0, c, aLen, bLen);
	   return c;
	}

	@Override
	public void actualizaProgreso(String mensaje, double progreso) {
		try {
	        ultimoProgreso += progreso;
	    	if (ultimoProgreso > 100) {
	    		ultimoProgreso = 100;
	    	}
	    	broadcastProgreso(mensaje, progreso);
	    	   // Sets the progress indicator to a max value, the current completion percentage and "determinate" state    
	        builder.setProgress(100, (int) ultimoProgreso, false);
	    	builder.setContentText(getText(R.string.actualizando_productos) + ": " + mensaje);
	        // Issues the notification 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				notifyManager.notify(FCMessageNotification.NOTIFICATION_TAG, 0, builder.build());
			} else {
				notifyManager.notify(FCMessageNotification.NOTIFICATION_TAG.hashCode(), builder.build());
		    }
		} catch (Exception e) {
		}
	}

	private void broadcastProgreso(String mensaje, double progreso) {
		// Puts the progress into the Intent
		Intent localIntent = new Intent();
		localIntent.setAction(Constantes.ACTION_RESP_UPDATE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Constantes.PARAM_OUT_UPDATE_PROGRESS, progreso);
        localIntent.putExtra(Constantes.PARAM_OUT_UPDATE_MESSAGE, mensaje);
		
		// Broadcasts the Intent
		sendBroadcast(localIntent);
	}
	
}
