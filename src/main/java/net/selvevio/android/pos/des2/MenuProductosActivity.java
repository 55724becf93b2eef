/*
 * Shows the terminal's product menu as swipeable pages, one per top-level category row read from
 * the database, and drives terminal initialization. On each resume it reads settings and, in
 * priority order, sends the user to login, starts initialization, offers to sync a pending
 * operation, or resumes the progress display. Only when none of these applies does it build the
 * pager. Initialization runs in OperacionHostIntentService: progress broadcasts update a
 * non-cancelable dialog and re-arm a five-minute watchdog and a five-second completion poll, and
 * the final broadcast clears the PIN and shows the result. Per-page stacks of submenu codes drive
 * Back navigation and are carried in intents and instance state.
 */
package net.selvevio.android.pos.des2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TimePicker;

import java.util.Stack;
import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.operacion.Constantes;
import net.selvevio.android.pos.operacion.FCPos;
import net.selvevio.android.pos.operacion.Sesion;
import net.selvevio.android.pos.settings.Settings;

public class MenuProductosActivity extends TimedActivity implements ProductosThumbnailFragment.OnMenuProductosItemSelectedListener {

/**
 * Instance-state keys for the initialization progress, written by onSaveInstanceState only while
 * isInicializando is true.
 */
private static final String INICIALIZANDO = "INICIALIZANDO";
private static final String MENSAJE_INICIALIZACION = "MENSAJE_INI";
private static final String PORCENTAJE_INICIALIZACION = "PORCENTAJE_INI";
/**
 * Static, so one handler is shared by every instance of this activity. resetWatchDog and
 * stopWatchDog post and remove this instance's watchDogCallback on it. Its handleMessage ignores
 * messages, so the handler serves only for delayed Runnables.
 */
private static Handler watchDogHandler = new MyHandler() {
	@Override
	public void handleMessage(Message msg) {
	}
};
/**
 * Runs compruebaFinInicializacionCallback five seconds after each reset during initialization. It
 * is also static and serves only for posted Runnables.
 */
private static Handler comprobadorFinInicializacionHandler = new MyHandler() {
	@Override
	public void handleMessage(Message msg) {
	}
};

private FCTpvDbAdapter db;  
boolean isSaldoConsultado=false;
/**
 * Each receiver field holds a value only between registration in onResume and unregistration. The
 * null checks in the desregistra methods rely on these fields being cleared after unregistering.
 */
private HostBroadcastReceiver hostReceiver;
private TimePickerDialog.OnTimeSetListener timePickerCallback;
/**
 * Holds the last builder used for either the no-internet dialog or the initialization result
 * dialog.
 */
private AlertDialog.Builder dialogoConecteAInternet;
private ProgressDialog dialogoOperacionEnProgreso;
private HostBroadcastReceiverUpdate hostReceiverUpdate;
ViewPager viewPager;
SectionsPagerAdapter sectionsPagerAdapter;
/**
 * One stack per pager page holding the submenu codes the user descended through, with the parent
 * to return to on Back at the top. It is rebuilt empty on every resume that builds the pager.
 */
Stack<String>[] stackSubmenus = null;

/**
 * True from the start, or resumed display, of initialization until the final ACTION_RESP
 * broadcast. Progress updates that arrive while it is false send the user to login.
 */
private boolean isInicializando = false;

/**
 * Fires only when no progress broadcast has re-armed the watchdog for five minutes. It then ends
 * the busy state and returns to login.
 */
private Runnable watchDogCallback =  new Runnable(){
	@Override
	public void run() {
		unsetOperacionEnProgreso();
		irALogin();
	}
};

/**
 * Polls FCPos five seconds after each reset. Once FCPos reports that initialization has finished,
 * it closes the busy state, stops the watchdog and shows the success message with the terminal
 * code. Otherwise it reposts itself. Initialization can therefore end without the final
 * ACTION_RESP broadcast.
 */
private Runnable compruebaFinInicializacionCallback = new Runnable() {
	
	@Override
	public void run() {
		if(!estaInicializando())
		{
			unsetOperacionEnProgreso();
			stopWatchDog();
			muestraDialogoResultadoInicializacion(Constantes.ACTION_INICIALIZACION_OK, getString(R.string.carga_de_productos_satisfactoria_tpv)+Settings.getCodTPV());
		}
		else
			resetComprobadorFinInicializacion();
	}
	
};

/**
 * Progress percentage, kept between 0 and 100, and the last status text. These let a recreated
 * activity redisplay the progress dialog where it left off.
 */
private double ultimoProgreso = 0;
private String ultimoMensajeEnProceso = "";

public final FCTpvDbAdapter getDb() {
	return db;
}

/**
 * Returns true as soon as any network reports CONNECTED, not only the active one. When none does,
 * it shows the no-internet dialog as a side effect, so callers simply skip their work on false.
 */
public boolean isConnectingToInternet() {
	ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	if (connectivity != null) {
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
	}

	muestraDialogoConecteInternet();
	return false;
}

/**
 * Unlike isConnectingToInternet, this checks only the active network and shows no dialog.
 */
public boolean isOnline() {
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must be requested before setContentView, which is why it comes before the try block. It
	// enables the spinner that setProgressBarIndeterminateVisibility toggles.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	// Any failure while opening the database or restoring state is shown in an error dialog whose
	// only button exits through salir.
	try {
		abreBaseDeDatos();
		seleccionaIdiomaPorDefecto();
		extraeSavedInstance(savedInstanceState);
		setContentView(R.layout.activity_menu_productos);
	} catch (SQLException e) {
		muestraDialogoOcurrioUnError(getString(R.string.error_de_conexion_con_base_de_datos)+e.getLocalizedMessage());
	} catch (NullPointerException e){
		muestraDialogoOcurrioUnError(getString(R.string.error_recuperando_estado)+e.getLocalizedMessage());
	} catch (Exception e){
		muestraDialogoOcurrioUnError(getString(R.string.error_iniciando_menu_productos)+e.getLocalizedMessage());
	}
}

private void abreBaseDeDatos() {
	db = new FCTpvDbAdapter(this);
	db.open();
}

/**
 * A null bundle means a fresh start, which keeps progress at 0 and the message empty.
 */
private void extraeSavedInstance(Bundle savedInstanceState) {
	if(savedInstanceState != null){
		extraePorcetajeInicializacion(savedInstanceState);
		extraeMensajeInicializacion(savedInstanceState);
	}
}

private void extraeMensajeInicializacion(Bundle savedInstanceState) {
	if(savedInstanceState.containsKey(MENSAJE_INICIALIZACION)){
		ultimoMensajeEnProceso = savedInstanceState.getString(MENSAJE_INICIALIZACION);
		// A key saved with a null value reads back as null, so it is normalised to empty text.
		if(ultimoMensajeEnProceso==null)
			ultimoMensajeEnProceso = "";
	}
}

private void extraePorcetajeInicializacion(Bundle savedInstanceState) {
	if(savedInstanceState.containsKey(PORCENTAJE_INICIALIZACION)){
		// Clamped to 0..100 to match the progress dialog's max of 100: a stored 120 becomes 100
		// and -5 becomes 0.
		ultimoProgreso = savedInstanceState.getDouble(PORCENTAJE_INICIALIZACION,0);
		if(ultimoProgreso<0)
			ultimoProgreso=0;
		if(ultimoProgreso > 100)
			ultimoProgreso=100;
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_productos, menu);
	return true;
}

@Override
protected void onResume() {
	super.onResume();
	try {
		// Receivers are registered first so broadcasts from a running initialization are caught
		// even when the method returns early below.
		registraHostBroadcastReceivers();
		//Lee los settings antes de utilizarlos, por ejemplo en seleccionaIdiomaPorDefecto();
		db.leerSettings();
		seleccionaIdiomaPorDefecto();
		ajustaSerialYSim();
		
		// When the terminal state calls for login, initialization or sync, the menu is not built
		// at all.
		if(cancelarMenuProductosPorEstadoActualDelTerminal()) return;
	} catch (Exception e) {
		muestraDialogoOcurrioUnError(getString(R.string.error_de_conexion_iniciando_formulario)+e.getLocalizedMessage());
		return;
	}
	// Reached only when no pending action applies. Any leftover busy state is cleared and the
	// pager is rebuilt from scratch, because onPause closes the adapter's cursor and detaches the
	// adapter.
	unsetOperacionEnProgreso();
	cancelaNotificacionesPendientes();
	
	sectionsPagerAdapter =
			new SectionsPagerAdapter(db, getSupportFragmentManager());
	viewPager = (ViewPager) findViewById(R.id.pager);
	viewPager.setAdapter(sectionsPagerAdapter);
	viewPager.setOnPageChangeListener(new OnViewPagerPageChangeListener(viewPager, sectionsPagerAdapter));
	
	// The stacks are sized from the adapter's page count, so they must be created after the
	// adapter. The stack carried in stackNavegacionActual is then pushed onto the current page's
	// stack.
	iniciaStackNavegacionSubmenus();
	copiaStackAnteriorPagina(stackNavegacionActual);

	// Page 0 is the pager's default, so only pages 1 to count-1 need setting; an out-of-range page
	// is ignored.
	if(isPaginaActualDentroDePaginasDisponibles())
		viewPager.setCurrentItem(paginaActual);

	showSaldo();
}

/**
 * Checks run in priority order and the first match wins. A missing PIN goes to login before
 * anything else, then initialization, then sync of a pending operation, then resuming an
 * initialization FCPos is still running. True means the caller must not build the menu.
 */
private boolean cancelarMenuProductosPorEstadoActualDelTerminal() {
	if(fataPinSesion()){
		pideLogin();
		return true;
	}
	
	if(hayQueInicializarTerminal()){
		inicializa(db);
		return true;
	}
	
	if(hayQueSincronizarUltimaOperacion()){
		sincronizaUltimaOperacion();
		return true;
	}
	
	if(estaInicializando()){
		continuaMostrandoProgresoInicializacion();
		return true;
	}
	
	return false;
}

private boolean estaInicializando() {
	return FCPos.getInstancia().isInicializando();
}

private void ajustaSerialYSim() {
	Settings.setSerialTPV(Installation.serial(this));
	Settings.setSim(Installation.sim(this));
}

private boolean fataPinSesion() {
	// A valid session PIN has exactly six characters. The empty PIN set after initialization fails
	// this check, which forces a new login.
	return Settings.getPin()==null||Settings.getPin().length()!=6;
}

private boolean hayQueSincronizarUltimaOperacion() {
	return !Settings.isSincronizado();
}

private boolean hayQueInicializarTerminal() {
	// Initialization is needed when settings say the terminal is not initialized or when the
	// installation's PIN is not signed.
	return !Settings.isInicializado() || !Installation.isPinSigned(this);
}

/**
 * Used when FCPos is still initializing at resume. It restores the busy flag and both timers, then
 * reshows the dialog with the saved message and percentage.
 */
private void continuaMostrandoProgresoInicializacion() {
	isInicializando=true;
	setOperacionEnProgreso();
	resetWatchDog();
	resetComprobadorFinInicializacion();
	mostrarDialogoOperacionEnProceso(true);
}

private boolean isPaginaActualDentroDePaginasDisponibles() {
	return paginaActual>0&&paginaActual<sectionsPagerAdapter.getCount();
}

/**
 * Pushes in array order. Because getStackNavegacionActual exports bottom-to-top, this rebuilds the
 * same stack with the same top. It must run after iniciaStackNavegacionSubmenus, and paginaActual
 * must index an existing page.
 */
private void copiaStackAnteriorPagina(String[] stackAnteriorPagina) {
	if(stackAnteriorPagina!=null)
		for(int i=0;i<stackAnteriorPagina.length;i++)
			stackSubmenus[paginaActual].push(stackAnteriorPagina[i]);
	else
		//no se recupera stackNavegacion;
		return;
}

private void iniciaStackNavegacionSubmenus() {
	// Unchecked generic array creation; each page gets its own empty stack.
	stackSubmenus = new Stack[sectionsPagerAdapter.getCount()];
	for(int i=0;i<sectionsPagerAdapter.getCount();i++) 
		stackSubmenus[i] = new Stack<String>();
}

private void cancelaNotificacionesPendientes() {
	FCMessageNotification.cancel(this);
}

/**
 * The update receiver carries incremental progress; the ACTION_RESP receiver carries the final
 * result.
 */
private void registraHostBroadcastReceivers() {
	registraHostBroadcastReceiver();
	registraHostBroadcastReceiverUpdate();
}

private void registraHostBroadcastReceiverUpdate() {
	IntentFilter filterUpdate = new IntentFilter(Constantes.ACTION_RESP_UPDATE);
	filterUpdate.addCategory(Intent.CATEGORY_DEFAULT);
	hostReceiverUpdate = new HostBroadcastReceiverUpdate();
	registerReceiver(hostReceiverUpdate, filterUpdate);
}

private void registraHostBroadcastReceiver() {
	IntentFilter filter = new IntentFilter(Constantes.ACTION_RESP);
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	hostReceiver = new HostBroadcastReceiver();
	registerReceiver(hostReceiver, filter);
}

private void desregistraHostBroadcastReceivers() {
	desregistraHostBroadcastReceiver();
	desregistraHostBroadcastReceiverUpdate();
}

private void desregistraHostBroadcastReceiverUpdate() {
	if(hostReceiverUpdate != null)
	{
		unregisterReceiver(hostReceiverUpdate);
		hostReceiverUpdate=null;
	}
}

private void desregistraHostBroadcastReceiver() {
	if(hostReceiver != null)
	{
		unregisterReceiver(hostReceiver);
		hostReceiver = null;
	}
}

/**
 * Stops both timers so neither can fire after this activity finishes, and passes the navigation
 * extras to the login screen. NO_HISTORY keeps the login screen off the back stack.
 */
private void pideLogin() {
	stopComprobadorFinInicializacion();
	stopWatchDog();
	desregistraHostBroadcastReceiver();
	Intent intent= new Intent();
	incluirExtrasEstadoNavegacionMenuProductos(intent);
	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	intent.setClass(this, LoginUsuarioActivity.class);
	startActivity(intent);
	finish();
}

@Override
protected void onPause() {
	super.onPause();
	desregistraHostBroadcastReceivers();
	// The page is remembered before the pager is torn down. onResume creates a new adapter and
	// looks the pager up again, so both are closed and cleared here.
	if (viewPager!=null)
		paginaActual = viewPager.getCurrentItem();
	else
		paginaActual = 0;
	
	if(sectionsPagerAdapter!=null)
	{
		sectionsPagerAdapter.close();
		sectionsPagerAdapter=null;
	}

	if(viewPager!=null)
	{
		viewPager.setAdapter(null);
		viewPager=null;
	}
}

@Override
protected void onDestroy() {
	// The timer handlers are static but hold this activity's callbacks, so both are stopped before
	// the activity goes away.
	stopComprobadorFinInicializacion();
	stopWatchDog();
	if(db!=null)
	{
		db.close();
		db = null;
	}
	
	if(dialogoOperacionEnProgreso != null)
		if (dialogoOperacionEnProgreso.isShowing())
			dialogoOperacionEnProgreso.dismiss();
	
	if(dialogoConecteAInternet != null)
		dialogoConecteAInternet = null;
	
	super.onDestroy();
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// After onPause the pager is gone, so the page remembered there is saved instead.
	if(viewPager!=null)
		outState.putInt(PAGINA_ACTUAL, viewPager.getCurrentItem());
	else
		outState.putInt(PAGINA_ACTUAL, paginaActual);
	
	// guarda el submenú y la pila de navegación en que está el usuario
	if(submenuActualNoEsPadre()){
		outState.putString(SUBMENU_ACTUAL, submenuActual);
		outState.putStringArray(STACK_ACTUAL, getStackNavegacionActual());
		outState.putString(SUBMENU_ANTERIOR, submenuAnterior);
	}
	else{
		// At the top level, NIVEL_ORIGEN and an empty stack are saved so nothing stale is
		// restored.
		outState.putString(SUBMENU_ACTUAL, NIVEL_ORIGEN);
		outState.putString(SUBMENU_ANTERIOR, NIVEL_ORIGEN);
		outState.putStringArray(STACK_ACTUAL, new String[0]);
	}
	
	// Progress is saved only during initialization, so the restored activity can redisplay the
	// dialog at the same point.
	if(isInicializando){
		outState.putBoolean(INICIALIZANDO, true);
		outState.putString(MENSAJE_INICIALIZACION, ultimoMensajeEnProceso);
		outState.putDouble(PORCENTAJE_INICIALIZACION, ultimoProgreso);
	}	
}

/**
 * Exports the current page's stack bottom-to-top, since Stack keeps Vector order, after refreshing
 * paginaActual from the pager if there is one. Any failure, such as the stacks not yet existing,
 * yields an empty array.
 */
private String[] getStackNavegacionActual() {
	String[] stackNavegacion;
	try{
		if(viewPager!=null)
			paginaActual = viewPager.getCurrentItem();
		Object[] stackArray = stackSubmenus[paginaActual].toArray();
		stackNavegacion = new String[stackArray.length];
		for(int i=0; i<stackArray.length; i++)
			stackNavegacion[i] = (String) stackArray[i];
	} catch (Exception e)
	{
		stackNavegacion = new String[0];
	}
	
	return stackNavegacion;
}

private boolean submenuActualNoEsPadre() {
	// True only for a real submenu: neither empty nor NIVEL_ORIGEN, compared case-insensitively.
	return !submenuActual.isEmpty() && !submenuActual.equalsIgnoreCase(NIVEL_ORIGEN);
}

private void inicializa(FCTpvDbAdapter db) {
	db.leerSettings();
	Settings.setSerialTPV(Installation.serial(this));
	// Without a connection nothing starts, because isConnectingToInternet has already shown its
	// dialog. Otherwise the pager is detached so no product pages are used during the load.
	// Progress resets to 0, the dialog appears, OperacionHostIntentService is asked for
	// ACTION_INICIALIZAR, and the watchdog and completion poll are armed.
	if (isConnectingToInternet()) {
		isInicializando=true;
		setOperacionEnProgreso();
		if (viewPager!=null) 
		{
			viewPager.setEnabled(false);
			viewPager.setAdapter(null);
		}
		ultimoMensajeEnProceso = "";
		ultimoProgreso = 0;
		mostrarDialogoOperacionEnProceso(true);
		Intent hostIntent = new Intent(this, OperacionHostIntentService.class);
		hostIntent.putExtra(Constantes.PARAM_IN_MSG, Constantes.ACTION_INICIALIZAR);
		startService(hostIntent);
		resetWatchDog();
		resetComprobadorFinInicializacion();
	}
}

/**
 * Removing before posting keeps at most one pending watchdog. Each call moves the deadline to five
 * minutes from now, so a steady flow of progress broadcasts keeps it from firing.
 */
public void resetWatchDog() {
	if(watchDogHandler!=null)
	{
		watchDogHandler.removeCallbacks(watchDogCallback);
		watchDogHandler.postDelayed(watchDogCallback, TimeUnit.MINUTES.toMillis(5));
	}
}

public void stopWatchDog(){
	if(watchDogHandler!=null)
	{
		if(watchDogCallback!=null)
			watchDogHandler.removeCallbacks(watchDogCallback);
	}
}

/**
 * Same remove-then-post pattern with a five-second delay. The callback reposts itself until FCPos
 * stops initializing.
 */
public void resetComprobadorFinInicializacion() {
	if(comprobadorFinInicializacionHandler!=null)
	{
		comprobadorFinInicializacionHandler.removeCallbacks(compruebaFinInicializacionCallback);
		comprobadorFinInicializacionHandler.postDelayed(compruebaFinInicializacionCallback, 5*1000);
	}
}

public void stopComprobadorFinInicializacion(){
	if(comprobadorFinInicializacionHandler!=null)
	{
		if(compruebaFinInicializacionCallback!=null)
			comprobadorFinInicializacionHandler.removeCallbacks(compruebaFinInicializacionCallback);
	}
}

private void sincronizaUltimaOperacion() {
	if(isConnectingToInternet()){
		// Session fields are filled before the dialog, so the sync form launched by Yes finds
		// them.
		copiaASesionOperacionPendiente();
		informaYConsultaSincronizacion();
	}
}

@Override
protected void salir() {
	unsetOperacionEnProgreso();			
	desregistraHostBroadcastReceiver();
	stopComprobadorFinInicializacion();
	stopWatchDog();
	irALogin();
}

/**
 * Records the current page and navigation stack before starting the form, so the form's extras
 * describe where the user was.
 */
private void lanzaActividadFormularioProducto(String accion, String nivelMenu, String operacion){
	if (viewPager!=null)
		paginaActual = viewPager.getCurrentItem();
	else
		paginaActual = 0;
	Intent formularioProducto = new Intent(this,
			FormularioProductoActivity.class); 
	incluyeArgumentosFormularioProducto(formularioProducto, accion, nivelMenu, operacion);
	// The snapshot is taken before the extras are added, so they carry the current stack.
	stackNavegacionActual = getStackNavegacionActual();
	incluirExtrasEstadoNavegacionMenuProductos(formularioProducto);
	startActivity(formularioProducto);
}

private void incluyeArgumentosFormularioProducto(Intent intent,
		String accion, String nivelMenu, String operacion) {
	intent.putExtra(FormularioProductoFragment.ARG_ITEM_ACCION_ID, accion);
	intent.putExtra(FormularioProductoFragment.ARG_ITEM_NIVEL_MENU, nivelMenu);
	intent.putExtra(FormularioProductoFragment.ARG_ITEM_OPERACION, operacion);
}

/**
 * Flags the session as pending sync and copies the code, trace (stan) and operation of the pending
 * operation from Settings.
 */
private void copiaASesionOperacionPendiente() {
	Sesion.getInstancia().setPendienteSincronizacion(true);
	Sesion.getInstancia().setProcod_sin(Settings.getOperacionPendienteSincronizacion().getProcod());
	Sesion.getInstancia().setTrace_sin(Settings.getOperacionPendienteSincronizacion().getStan());
	Sesion.getInstancia().setOper_sin(Settings.getOperacionPendienteSincronizacion().getOperacion());
}

/**
 * Yes launches the form with ACTION_SINCRONIZAR and No leaves to login. If the dialog cannot be
 * built, the user is sent to login.
 */
private void informaYConsultaSincronizacion() {
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
		builder 
		.setMessage(getString(R.string.no_se_obtuvo_respuesta_de_la_ultima_operacion))
		.setTitle(getString(R.string.recuperar_operacion));
		
		builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	// sincroniza
				lanzaActividadFormularioProducto(Constantes.ACTION_SINCRONIZAR, null, null);
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	 // User cancelled the dialog
				salir();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	} catch (Exception e)
	{
		pideLogin();
	}
}

/**
 * Yes starts a new initialization, with the title-bar spinner shown first. No does nothing.
 */
private void informaYConsultaInicializacion() {
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
		builder 
		.setMessage(getString(R.string.quieres_actualizar_el_menu_de_productos))
		.setTitle(getString(R.string.actualizar_productos));
		
		builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	// actualización de productos
				MenuProductosActivity.this.setProgressBarIndeterminateVisibility(true);
				try {
					inicializa(db);
				} catch (Exception e) {
				}
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	 // User cancelled the dialog
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	} catch (Exception e)
	{
		pideLogin();
	}
}

private void informaYConsultaSaldo() {
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
		builder 
		.setMessage(getString(R.string.quieres_consultar_tu_saldo_de_recargas))
		.setTitle(getString(R.string.consultar_saldo));
		
		builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	// consulta de saldo
				lanzaActividadFormularioProducto(Constantes.ACTION_CONSULTAR_SALDO, null, null);
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	 // User cancelled the dialog
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	} catch (Exception e)
	{
		pideLogin();
	}
}

/**
 * Asks only when a network is connected; otherwise the no-internet dialog appears instead.
 */
private void consultaSaldo(FCTpvDbAdapter db) {
	if(isConnectingToInternet()){
		informaYConsultaSaldo();
	}
}

/**
 * Shows the terminal info from Settings as the action bar subtitle.
 */
private void showSaldo(){
	ActionBar actionBar = getActionBar();
	actionBar.setSubtitle(Settings.getInfoTpvBarraAccion(this));
}

/**
 * On any page but the first, Back moves up one submenu by popping that page's stack. With nothing
 * to pop, it clears the stack and jumps to page 0. On page 0 it asks whether to leave.
 */
@Override
public void onBackPressed() {
	if (viewPager.getCurrentItem() != 0)
	{
		
	    String submenuPadre = null;
		Stack<String> stackPaginaActual=null;
		try{
			stackPaginaActual = stackSubmenus[viewPager.getCurrentItem()];
			if(!stackPaginaActual.isEmpty())
				submenuPadre = stackPaginaActual.pop();
		} catch (Exception e){
			
		}
	    	
		// An empty or missing parent means the page is already at its top level.
		if (submenuPadre != null && !submenuPadre.isEmpty()) {
			ProductosThumbnailFragment fragment = (ProductosThumbnailFragment) sectionsPagerAdapter.getFragment(viewPager.getCurrentItem());
			fragment.cambiaSubmenu(submenuPadre, "");
		}
		else
		{
			stackPaginaActual.removeAllElements();
			irAPrimerMenu();
		}
	}
	else
	{
		consultaSalirMenuProductos();
	}
	
}

private void irAPrimerMenu() {
	viewPager.setCurrentItem(0, true);
}

private void consultaSalirMenuProductos() {
	new AlertDialog.Builder(this).setTitle(getString(R.string.salir_del_tpv))
	.setMessage(getString(R.string.quieres_abandonar_la_aplicacion)
	).setNegativeButton(R.string.no, null)
	.setPositiveButton(R.string.si,
	new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			salir();
		}
	}).create().show();
}

/**
 * Every error path offers only an exit button, which runs salir and returns to login.
 */
private void muestraDialogoOcurrioUnError(String message){
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
	alertDialog.setTitle(getString(R.string.ocurrio_un_error))
	.setMessage(message)
	.setIcon(android.R.drawable.ic_dialog_alert)
	.setPositiveButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			salir();
		}
	}).show();
}

private void muestraDialogoSalirDelTpv(){
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
	alertDialog.setTitle(getString(R.string.salir))
	.setMessage(R.string.salir_del_tpv)
	.setIcon(android.R.drawable.ic_dialog_info)
	.setPositiveButton(R.string.si,
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			salir();
		}
	})
	.setNegativeButton(R.string.no,
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}

	}).show();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean itemProcesado=true;
	
	int itemId = item.getItemId();
	// The snapshot comes first so any screen launched below carries the current stack.
	stackNavegacionActual = getStackNavegacionActual();
	if (itemId == R.id.salir_aplicacion) {
		muestraDialogoSalirDelTpv();
	}
	else if (itemId == R.id.diario) {
		irADiarioOperaciones();
	}
	else if (itemId == R.id.cierre_turno) {
		irACierreDeTurno();
	}
	else if (itemId == android.R.id.home){
		// The home button exits to login rather than navigating up.
		salir();
	}
	else if (itemId == R.id.saldo) {
		try{
			db.leerSettings();
			consultaSaldo(db);
		} catch (Exception e)
		{

		}
	} else if (itemId == R.id.inicializa) {
		informaYConsultaInicializacion();
	} else if (itemId == R.id.idle_timeout) {
		muestraDialogoSeleccionTimeout();
	} else if (itemId == R.id.action_contacto) {
		HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
		helpDialog.setTitle(getString(R.string.contactanos));
		helpDialog.show();
	} else if (itemId == R.id.action_faq) {
		HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
		helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
		helpDialog.show();
	} else {
		itemProcesado = super.onOptionsItemSelected(item); 
	}
	
	return itemProcesado;
}

private void irACierreDeTurno() {
	Intent cierreTurno = new Intent(this,
			CierreTurnoActivity.class);
	incluirExtrasEstadoNavegacionMenuProductos(cierreTurno);
	startActivity(cierreTurno);
}

private void irADiarioOperaciones() {
	Intent diarioIntent = new Intent(this, DiarioExpandableActivity.class);
	incluirExtrasEstadoNavegacionMenuProductos(diarioIntent);
	startActivity(diarioIntent);
}

private void muestraDialogoSeleccionTimeout() {
	//Diálogo para ajustar los minutos en espera
	//De inactividad
	timePickerCallback = new TimePickerDialog.OnTimeSetListener(){
		@Override
		public void onTimeSet(TimePicker timeDialog, int hourOfDay, int minute) {
			// Converts the picked time to milliseconds: 1:30 gives (3600+1800)*1000 = 5,400,000.
			// Values below TIEMPO_MINIMO_MS are raised to it, and the picker is reset to 00:05
			// before saving.
			long milliseconds = (hourOfDay * 60 * 60 + minute * 60) * 1000;
			
			//control de tiempo mínimo
			if(milliseconds<TIEMPO_MINIMO_MS){
				milliseconds = TIEMPO_MINIMO_MS;
				timeDialog.setCurrentHour(0);
				timeDialog.setCurrentMinute(5);
			}
			db.setDisconnectTimeout(milliseconds);
		}
	};
	
	// Splits the stored timeout back into picker fields. For 5,400,000 ms that is 90 minutes, so
	// minutes are 90 % 60 = 30 and hours are 90 / 60 = 1. Timeouts of a day or more wrap modulo 24
	// hours.
	int minutos = (int) (Settings.getDisconnectTimeout()/1000/60)%60;
	int horas = (int) (Settings.getDisconnectTimeout()/1000/60/60)%24;
	TimePickerDialog timeDialog = new TimePickerDialog(
			this,R.style.DialogosSelvevio,timePickerCallback, 
			horas, minutos, true);

	timeDialog.setTitle(R.string.tiempo_inactividad);
	timeDialog.setIcon(R.drawable.stopwatch);
	timeDialog.setMessage(getString(R.string.ajusta_el_tiempo_en_espera_de_tu_terminal)+"\nHH:"+horas+"  mm: "+minutos);
	timeDialog.show();
}

private void mostrarDialogoOperacionEnProceso(boolean mostrar) {
	if(mostrar)
		muestraDialogoProgresoNoCancelable();
	else
		ocultaDialogoProgresoNoCancelable();
}

/**
 * Orientation ignores the sensor while the dialog is up, and ocultaDialogoProgresoNoCancelable
 * restores it. The dialog is reused across calls and immediately shows the saved percentage and
 * message.
 */
private void muestraDialogoProgresoNoCancelable() {
	setProgressBarIndeterminateVisibility(true);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	if( dialogoOperacionEnProgreso == null)
		dialogoOperacionEnProgreso = new ProgressDialog(this);
	dialogoOperacionEnProgreso.setMessage(getString(R.string.actualizando_productos));
	dialogoOperacionEnProgreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	dialogoOperacionEnProgreso.setIndeterminate(false);
	dialogoOperacionEnProgreso.setMax(100);
	dialogoOperacionEnProgreso.setCancelable(false);
	dialogoOperacionEnProgreso.setIcon(R.drawable.selvevio_60);
	dialogoOperacionEnProgreso.show();
	actualizaProgresoAbsoluto(ultimoMensajeEnProceso);
}

/**
 * Adds the increment and caps the result at 100: at 95, an increment of 10 gives 100, not 105.
 */
public void actualizaProgresoIncrementando(String mensaje, double incremento) {
	ultimoProgreso += incremento;
	if(ultimoProgreso >= 100)
		ultimoProgreso = 100;
	actualizaProgresoAbsoluto(mensaje);
}

private void actualizaProgresoAbsoluto(String mensaje) {
	ultimoMensajeEnProceso = mensaje;
	
	// If initialization is no longer marked active, the dialog is closed and the user goes to
	// login instead of seeing an update.
	if(!isInicializando){
		ocultaDialogoProgresoNoCancelable();
		pideLogin();
	}
	else
		if(dialogoOperacionEnProgreso != null && dialogoOperacionEnProgreso.isShowing() && isInicializando){
			dialogoOperacionEnProgreso.setProgress((int) ultimoProgreso);
			dialogoOperacionEnProgreso.setMessage(getString(R.string.actualizando_productos)+":\n"+mensaje);
		}
}

private void ocultaDialogoProgresoNoCancelable() {
	setProgressBarIndeterminateVisibility(false);
	if( dialogoOperacionEnProgreso != null && dialogoOperacionEnProgreso.isShowing()){
		dialogoOperacionEnProgreso.dismiss();
	}
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
}

@Override
public void onMenuProductosItemSelected(String producto, //nombre del producto
		String id, String nivelMenu, String operacion) {
	// Product taps launch the form only when a network is connected.
	if(isConnectingToInternet())
		lanzaActividadFormularioProducto(id, nivelMenu, operacion);
}

/**
 * The icon follows the action: info for success, alert for exception or error, none otherwise. The
 * dialog cannot be dismissed without Accept, which always leads to login. Failures while showing
 * it are ignored.
 */
public void muestraDialogoResultadoInicializacion(String accion, String mensaje){
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
		if(Constantes.ACTION_INICIALIZACION_OK.equals(accion)){
			builder.setIcon(android.R.drawable.ic_dialog_info);
		} else if (Constantes.ACTION_EXCEPCION.equals(accion)){
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		} else if (Constantes.ACTION_ERROR.equals(accion)){
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		dialogoConecteAInternet = builder
				.setMessage(mensaje)
				.setCancelable(false)
				.setTitle(R.string.carga_de_productos)
				.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pideLogin();
					}
				});
		builder.create();

		dialogoConecteAInternet.show();
	}catch (Exception e)
	{
	}
}

/**
 * Shown by isConnectingToInternet whenever no network is connected. Cancelling it with Back exits
 * through salir.
 */
public void muestraDialogoConecteInternet(){
	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MenuProductosActivity.this, R.style.DialogosSelvevio));
	dialogoConecteAInternet = builder
			.setMessage(R.string.no_hay_conexion_a_internet)
			.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//sin PIN firmado pide el login de nuevo; si no, recrea la actividad
					if(!Installation.isPinSigned(MenuProductosActivity.this)){
						pideLogin();
					} else {
						recreate();
					}
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
			
				@Override
				public void onCancel(DialogInterface dialog) {
					salir();
				}
			});
	builder.create();

	dialogoConecteAInternet.show();
}

/**
 * One page per top-level category row of the configured menu version. The cursor stays open for
 * the adapter's lifetime and is released by close(), which onPause calls.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	SparseArray<Fragment> referenceMap = new SparseArray<Fragment>();
	FCTpvDbAdapter db;
	String nivelActual;
	Cursor cursorActual;
	int categorias;
	public SectionsPagerAdapter(FCTpvDbAdapter db, FragmentManager fm) {
		super(fm);
		this.db = db;
		this.nivelActual = NIVEL_ORIGEN;
		// Queried once. getCount, getItem and getPageTitle all read this cursor, so its row order
		// sets the page order.
		this.cursorActual = db.getCategoriasMenu(Settings.getVersionMenu(),nivelActual);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		try{
			// Positions the shared cursor on this page's row before mlnivel is read.
			cursorActual.moveToPosition(position);
			
			// For the current page only, the submenu being shown moves into submenuAnterior. The
			// block below passes it to the new fragment as ARG_SUBMENU and resets submenuAnterior,
			// so a recreated fragment reopens the same submenu once.
			if (paginaActual==position) {
				// en la página actual guarda el submenú actual como anterior
				if (submenuActualNoEsPadre()) {
					submenuAnterior = submenuActual;
				}
			}

			String nivelMenuFragment = cursorActual.getString(cursorActual.getColumnIndex("mlnivel"));
	
			fragment = new ProductosThumbnailFragment();
			// Tracked so getFragment can reach the live fragment; destroyItem removes it again.
			referenceMap.put(position, fragment);
			Bundle args = new Bundle();
			args.putString(ProductosThumbnailFragment.ARG_NIVEL_PADRE, nivelMenuFragment);
			args.putInt(ProductosThumbnailFragment.ARG_PAGINA, position);
			if (paginaActual==position) {
				// recupera la ubicación del menú que tenía el usuario en la página actual
				if (submenuAnteriorNoEsPadre()) {
					args.putString(ProductosThumbnailFragment.ARG_SUBMENU, submenuAnterior);
					submenuActual = submenuAnterior;
					submenuAnterior = NIVEL_ORIGEN; // se resetea el valor anterior
												  // a "00000000"
				}
			}
			fragment.setArguments(args);
		}catch(Exception e){
			// Any cursor error yields a null fragment.
			fragment = null;
		}
		return fragment;
	}

	private boolean submenuAnteriorNoEsPadre() {
		return submenuAnterior != null && !submenuAnterior.isEmpty() && !submenuAnterior.equalsIgnoreCase(NIVEL_ORIGEN);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		return super.instantiateItem(container, position);
	}	
	
	/**
	 * Returns null for a page the pager has not instantiated yet or has already destroyed.
	 */
	public Fragment getFragment(int position)
	{
		return referenceMap.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		super.destroyItem(container, position, object);
		referenceMap.remove(position);
	}

	@Override
	public int getCount() 
	{
			// Zero pages when the category query returned no cursor.
			return cursorActual!=null?cursorActual.getCount():0;
	}

	@Override
	public CharSequence getPageTitle(int position) 
	{
		String descripcion = null;
		if(cursorActual != null)
		{
			cursorActual.moveToPosition(position);

			try
			{
				// Titles are upper-cased in the configured locale and trimmed. A missing column or
				// value leaves the title null.
				descripcion = cursorActual.getString(cursorActual.getColumnIndex("descripcion")).toUpperCase(Settings.getLocale()).trim();
			} catch (Exception e)
			{
			}
		}

		return descripcion;
	}

	protected void close() {
		if(cursorActual!=null)
			cursorActual.close();
	}
}

/**
 * Handles progress updates from the initialization service. Each update re-arms the watchdog and
 * the completion poll. An empty message becomes the in-progress text, and a missing progress extra
 * adds 0. An update that arrives while this activity is not initializing sends the user to login.
 */
public class HostBroadcastReceiverUpdate extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!isInicializando)
		{
			pideLogin();
		} else {
			try {
				resetWatchDog();
				resetComprobadorFinInicializacion();

				String mensaje = intent.getStringExtra(Constantes.PARAM_OUT_UPDATE_MESSAGE);
				if (mensaje == null || mensaje.isEmpty())
					mensaje = getString(R.string.en_proceso);
				double incremento = intent.getDoubleExtra(Constantes.PARAM_OUT_UPDATE_PROGRESS, 0);
				actualizaProgresoIncrementando(mensaje, incremento);
			} catch (Exception e) {
			}
		}
		
	}

}

/**
 * Handles the final result: it ends the busy state and both timers, then shows the result dialog,
 * whose Accept leads to login. It also clears the session PIN, so the next resume demands login.
 */
public class HostBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		unsetOperacionEnProgreso();
		isInicializando=false;
		mostrarDialogoOperacionEnProceso(false);
		String accion = intent.getStringExtra(Constantes.ACTION_RESP);
		String text = intent.getStringExtra(Constantes.PARAM_OUT_MSG);
		stopWatchDog();
		stopComprobadorFinInicializacion();
		Settings.setPin("");
		muestraDialogoResultadoInicializacion(accion, text);
	}
}

/**
 * Keeps the submenu memory tied to the visible page and cancels any action mode of the visible
 * fragment when pages change.
 */
private class OnViewPagerPageChangeListener implements
		ViewPager.OnPageChangeListener {
	private final ViewPager viewPager;
	private final SectionsPagerAdapter sectionsPagerAdapter;

	public OnViewPagerPageChangeListener(ViewPager viewPager, SectionsPagerAdapter sectionsPagerAdapter) {
		super();
		this.viewPager = viewPager;
		this.sectionsPagerAdapter = sectionsPagerAdapter;
	}

	@Override
	public void onPageSelected(int i) {
		// Moving to another page forgets the remembered submenu, since it belonged to the previous
		// page.
		if(i != paginaActual){
			paginaActual = i;
			cancelaRecordatorioSubmenus();
		}
		
		cancelaActionMode(i);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
		cancelaActionMode(i);
	}

	/**
	 * Acts on the pager's current page. The cast requires page fragments to implement
	 * ActionModeCancelable.
	 */
	public void cancelaActionMode(int i) {
		int index = viewPager.getCurrentItem();
		ActionModeCancelable actionModeCancelable = (ActionModeCancelable) sectionsPagerAdapter.getFragment(index);
		if(actionModeCancelable != null )
			actionModeCancelable.cancelaActionMode();
	}

	public void cancelaRecordatorioSubmenus() {
		submenuActual = NIVEL_ORIGEN;
		submenuAnterior = NIVEL_ORIGEN;
	}
}

/**
 * A handler that ignores messages; it serves only for posted Runnables.
 */
private static class MyHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	}
};

/**
 * Records the tapped submenu and its parent, then updates the current page's stack by comparing
 * the codes as strings. A real submenu pushes its parent so Back can return to it. In the other
 * two cases the stack is cleared and both fields reset to NIVEL_ORIGEN. The local paginaActual
 * shadows the field.
 */
@Override
public void onSubcarpetaPulsada(String submenuPulsado, String submenuPadre) {
	int paginaActual = viewPager.getCurrentItem();
	submenuActual = submenuPulsado;
	submenuAnterior = submenuPadre;
	
	Stack<String> stack = stackSubmenus[paginaActual];
	// A tapped code that sorts before its parent counts as moving up: tapping "0200" from parent
	// "0210" gives a negative compareTo, so the stack is cleared.
	if(submenuActual.compareTo(submenuPadre)<0){ //Estás yendo a un submenú superior de donde estabas.
		stack.clear();
		submenuActual=NIVEL_ORIGEN;
		submenuAnterior=NIVEL_ORIGEN;
	} else if(submenuActualNoEsPadre() && stack != null) //Estás yendo a un nivel menor.
		stack.push(submenuPadre);
	else { //estás yendo al menú padre
		if(stackSubmenus != null)
			stack.clear();
		submenuActual=NIVEL_ORIGEN;
		submenuAnterior=NIVEL_ORIGEN;
	}
}

/**
 * Saves the current stack into stackNavegacionActual before the inherited login navigation.
 */
@Override
protected void irALogin(){
	stackNavegacionActual = getStackNavegacionActual();
	super.irALogin();
}
}
