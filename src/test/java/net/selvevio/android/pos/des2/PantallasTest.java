package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.PruebaTpv;
import net.selvevio.android.pos.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each screen of the manifest opens from the intent the app sends it and shows its views (the
 * registration screens, reached from the launcher, in registro.RegistroTest).
 */
public class PantallasTest extends PruebaTpv {

    private static final String CLAVE = "1234";

    private String versionName() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }

    /**
     * Opens the screen from the intent. While no language is stored, Login and the registration
     * screens settle on one and restart themselves once with it, as they are written to do.
     */
    static <T extends Activity> T abre(Class<T> clase, Intent intent) {
        assertNotNull("not in the manifest: " + clase.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        Intent reinicio = shadowOf(activity).peekNextStartedActivity();
        if (activity.isFinishing() && reinicio != null
                && clase.getName().equals(reinicio.getComponent().getClassName())) {
            shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(clase, reinicio).setup().get();
        }
        return activity;
    }

    private LoginUsuarioActivity lanzaLogin() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginUsuarioActivity.class.getName(), lanzador.getComponent().getClassName());
        return abre(LoginUsuarioActivity.class, lanzador);
    }

    private static Intent siguiente(Activity activity, Class<? extends Activity> esperada) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started by " + activity.getClass().getSimpleName(), intent);
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    private static void assertVisibles(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            String nombre = activity.getResources().getResourceEntryName(id);
            assertNotNull(nombre, view);
            assertTrue(nombre + " not shown", view.isShown());
        }
    }

    private static void assertOcultos(Activity activity, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void loginConClaveCreadaMuestraSuFormulario() throws Exception {
        Installation.serial(app);
        Installation.guardaPinCifrado(app, PIN, CLAVE);
        LoginUsuarioActivity login = lanzaLogin();
        assertVisibles(login, R.id.login_form, R.id.password, R.id.sign_in_button, R.id.idiomas_spinner);
        assertOcultos(login, R.id.login_status);
        assertEquals(versionName(), login.getActionBar().getSubtitle());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginSinClaveCreadaAbreClaveUsuario() {
        Installation.serial(app);
        Intent intent = siguiente(lanzaLogin(), ClaveUsuarioActivity.class);
        ClaveUsuarioActivity clave = abre(ClaveUsuarioActivity.class, intent);
        assertVisibles(clave, R.id.infoClaveBesbloqueo, R.id.claveDesbloqueo, R.id.infoClaveUsuario,
                R.id.claveUsuario, R.id.claveUsuarioRepeticion, R.id.aceptar_button);
        assertFalse(clave.isFinishing());
    }

    /** As MenuProductosActivity opens its menu items, with the navigation extras. */
    private Intent desdeMenuProductos(Class<? extends Activity> clase) {
        Intent intent = new Intent(app, clase);
        intent.putExtra(TimedActivity.PAGINA_ACTUAL, 0);
        intent.putExtra(TimedActivity.SUBMENU_ACTUAL, TimedActivity.NIVEL_ORIGEN);
        intent.putExtra(TimedActivity.SUBMENU_ANTERIOR, TimedActivity.NIVEL_ORIGEN);
        intent.putExtra(TimedActivity.STACK_ACTUAL, new String[0]);
        return intent;
    }

    @Test
    public void menuProductosSinPinDeSesionVuelveAlLogin() {
        Installation.serial(app);
        Installation.guardaPinCifrado(app, PIN, CLAVE);
        lanzaLogin();
        Activity menu = abre(MenuProductosActivity.class, desdeMenuProductos(MenuProductosActivity.class));
        Intent login = siguiente(menu, LoginUsuarioActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }
}
