/*
 * Keeps an inactivity timer and a shared "operation in progress" flag for the screens that extend
 * it, and carries product-menu navigation state between them through Intent extras. Every user
 * interaction restarts one delayed callback on a static Handler. When that callback fires, or when
 * the activity pauses with the screen off and no operation flagged, irALogin opens
 * LoginUsuarioActivity with the navigation state attached. onCreate restores that state from the
 * saved Bundle or the launching Intent, and onResume creates the callback the timer posts. Back
 * navigation returns to MenuProductosActivity with the same state.
 */
package net.selvevio.android.pos.des2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.selvevio.android.pos.settings.Settings;

@SuppressLint("Registered")
public class TimedActivity extends FragmentActivity {

	public static final String PAGINA_ACTUAL = "PAGINA_ACTUAL";
	public static final String SUBMENU_ACTUAL = "SUBMENU_ACTUAL";
	public static final String SUBMENU_ANTERIOR = "SUBMENU_ANTERIOR";
	public static final String STACK_ACTUAL = "STACK_ACTUAL";

	public static final String NIVEL_ORIGEN = "00000000";

	/**
	 * Product-menu navigation state; these defaults stay when neither the saved Bundle nor the
	 * Intent holds the matching key.
	 */
	protected int paginaActual = 0;
	protected String submenuActual = NIVEL_ORIGEN;
	protected String submenuAnterior = NIVEL_ORIGEN;
	protected String[] stackNavegacionActual = new String[0];

	private PowerManager pm;

	public final static int TIEMPO_MINIMO_MS = 300000;

	/**
	 * Shared by every instance, so stopDisconnectTimer cancels whatever any screen has posted, not
	 * only this activity's callback.
	 */
	private static MyHandler disconnectHandler = new MyHandler();
	private Runnable disconnectCallback;
	/**
	 * Static as well: an operation flagged in one screen stops every screen from locking in
	 * onPause until it is cleared or irALogin runs.
	 */
	private static AtomicBoolean hayOperacionEnProceso = new AtomicBoolean(false);
	
	protected void irALogin() {
		// Cleared before leaving so a stale flag cannot block the screen-off lock in the
		// activities opened afterwards.
		hayOperacionEnProceso.set(false);
		stopDisconnectTimer();
		Intent intent = new Intent();
		incluirExtrasEstadoNavegacionMenuProductos(intent);
		intent.setClass(this, LoginUsuarioActivity.class);
		startActivity(intent);
		// finish() after startActivity takes this screen off the back stack, so back from the
		// login screen does not return to it.
		finish();
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key press restarts the countdown from the full timeout.
		resetDisconnectTimer();
	}

	/**
	 * Stop before start, so after a reset exactly one disconnect callback is pending on the shared
	 * handler.
	 */
	public void resetDisconnectTimer() {
		stopDisconnectTimer();
		startDisconnectTimer();
	}

	public synchronized void startDisconnectTimer() {
		// The timeout comes from Settings and is used as milliseconds, as postDelayed expects.
		disconnectHandler.postDelayed(disconnectCallback, Settings.getDisconnectTimeout());
	}

	public static synchronized void stopDisconnectTimer() {
		disconnectHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the Intent, so a recreated activity keeps where the user was
		// rather than where it was launched.
		if (savedInstanceState != null) {
			extraeExtrasEstadoNavegacionMenuProductos(savedInstanceState);
		} else {
			extraeExtrasEstadoNavegacionMenuProductos(getIntent().getExtras());
		}
		
		// pm is only read by isPantallaApagada, during onPause.
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}

	protected void extraeExtrasEstadoNavegacionMenuProductos(final Bundle b) {
		if (b != null) {
			// Keys are read in this order; any exception stops reading, and fields already read
			// keep their new values while the rest keep their previous ones.
			try {
				extraeExtraPaginaActualMenuProductos(b);
				extraeExtraSubmenuActualMenuProductos(b);
				extraeExtraSubmenuAnteriorMenuProductos(b);
				extraeExtraStackNavegacionActualMenuProductos(b);
			} catch (final Exception e) {
				// Se ignora cualquier error del bundle
			}
		}
	}

	private void extraeExtraStackNavegacionActualMenuProductos(final Bundle b) {
		if (b.containsKey(STACK_ACTUAL)) {
			stackNavegacionActual = b.getStringArray(STACK_ACTUAL);
		}
	}

	private void extraeExtraSubmenuActualMenuProductos(final Bundle b) {
		if (b.containsKey(SUBMENU_ACTUAL)) {
			submenuActual = b.getString(SUBMENU_ACTUAL);
		}
	}

	private void extraeExtraSubmenuAnteriorMenuProductos(final Bundle b) {
		if (b.containsKey(SUBMENU_ANTERIOR)) {
			submenuAnterior = b.getString(SUBMENU_ANTERIOR);
		}
	}

	private void extraeExtraPaginaActualMenuProductos(final Bundle b) {
		if (b.containsKey(PAGINA_ACTUAL)) {
			// The 0 default only applies if the key maps to a non-int value, since presence was
			// already checked.
			paginaActual = b.getInt(PAGINA_ACTUAL, 0);
		}
	}

	protected void navigateUpActividadMenuProductos() {
		final Intent intent = makeIntentMenuProductos();
		NavUtils.navigateUpTo(this, intent);
	}

	protected Intent makeIntentMenuProductos() {
		final Intent intent = new Intent(this, MenuProductosActivity.class);
		incluirExtrasEstadoNavegacionMenuProductos(intent);
		return intent;
	}

	/**
	 * All four keys are always written, defaults included, so the receiving screen's extraction
	 * overwrites every one of its fields.
	 */
	protected void incluirExtrasEstadoNavegacionMenuProductos(final Intent intent) {
		intent.putExtra(PAGINA_ACTUAL, paginaActual);
		intent.putExtra(SUBMENU_ACTUAL, submenuActual);
		intent.putExtra(SUBMENU_ANTERIOR, submenuAnterior);
		intent.putExtra(STACK_ACTUAL, stackNavegacionActual);
	}

	/** Carga el idioma configurado como idioma por defecto
	 */
	protected void seleccionaIdiomaPorDefecto()
	{
		String languageToLoad  = Settings.getIdioma();
		Locale locale = new Locale(languageToLoad); 
		// Both the JVM default locale and the base context's resources are switched, so string
		// lookups after this call use the configured language.
		Locale.setDefault(locale);
		Configuration config  = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void onBackPressed() {
		salir();
	}

	/**
	 * Subclasses override this to change where back goes; by default it returns to the product
	 * menu with the current state.
	 */
	protected void salir() {
		navigateUpActividadMenuProductos();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// disconnect after timeout:
		disconnectCallback = new Runnable() {
			@Override
			public void run() {
				irALogin();
			}
		};

		// The callback is rebuilt on each resume so it calls irALogin on the current instance, and
		// the countdown restarts from zero.
		resetDisconnectTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// if screen is off lock only if no operation is in progress
		if (isPantallaApagada() && !hayOperacionEnProceso.get()) {
			// With the screen off the session ends at once unless setOperacionEnProgreso was
			// called; otherwise the timer is stopped so nothing fires while paused.
			irALogin();
		} else {
			stopDisconnectTimer();
		}
	}

	private boolean isPantallaApagada() {
		return !pm.isScreenOn();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes only this instance's callback, leaving other screens' posted callbacks in place.
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	/**
	 * Call before work that must survive the screen turning off, and pair it with
	 * unsetOperacionEnProgreso, since all screens share the flag.
	 */
	protected void setOperacionEnProgreso() {
		hayOperacionEnProceso.set(true);
	}

	protected void unsetOperacionEnProgreso() {
		hayOperacionEnProceso.set(false);
	}

	// Handler vacío para el temporizador de desconexión
	private static class MyHandler extends Handler {
		/**
		 * Only posted Runnables are used, so messages need no handling.
		 */
		@Override
		public void handleMessage(Message msg) {
		}
	}

	/**
	 * Both help dialogs take their content resource from Settings; only the title differs.
	 */
	protected void muestraInformacionFaqs() {
		HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
		helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
		helpDialog.show();
	}

	protected void muestraInformacionContacto() {
		HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
		helpDialog.setTitle(getString(R.string.contactanos));
		helpDialog.show();
	}
}
