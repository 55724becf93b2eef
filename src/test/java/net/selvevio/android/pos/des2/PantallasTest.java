package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.PruebaTpv;
import net.selvevio.android.pos.registro.RegistroActivityPais;
import net.selvevio.android.pos.registro.RegistroActivityPaisUsa;
import net.selvevio.android.pos.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each screen of the manifest opens from the intent the app sends it and shows its views. */
public class PantallasTest extends PruebaTpv {

    private static final String CLAVE = "1234";

    private String versionName() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    }

    /**
     * Opens the screen from the intent. While no language is stored, Login and the registration
     * screens settle on one and restart themselves once with it, as they are written to do.
     */
    private static <T extends Activity> T abre(Class<T> clase, Intent intent) {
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

    /** Launcher on an unregistered install: splash, and after its delay the registration screen. */
    private Intent registroDesdeElLanzador(Class<? extends Activity> registro) {
        Intent intentSplash = siguiente(lanzaLogin(), SplashScreenActivity.class);
        SplashScreenActivity splash = abre(SplashScreenActivity.class, intentSplash);
        TextView titulo = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), titulo.getText().toString());
        assertTrue(titulo.isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return siguiente(splash, registro);
    }

    private void assertFormularioRegistro(Activity activity, String version, String... niveles) {
        assertVisibles(activity, R.id.EditTextNombre, R.id.EditTextApellido1, R.id.checkbox_soycliente,
                R.id.EditTextCodigoCliente, R.id.EditTextDireccion, R.id.EditTextBarrio, R.id.EditTextCelular,
                R.id.EditTextTelefonoFijo, R.id.EditTextEmail, R.id.EditTextComentarios,
                R.id.ButtonRegistroRegistrar, R.id.ButtonRegistroCancelar, R.id.idiomas_spinner,
                R.id.SpinnerLocalidadNivel1, R.id.SpinnerLocalidadNivel2, R.id.SpinnerLocalidadNivel3);
        int[] titulos = {R.id.TextViewLocalidadNivel1, R.id.TextViewLocalidadNivel2,
                R.id.TextViewLocalidadNivel3};
        for (int i = 0; i < niveles.length; i++) {
            assertEquals(niveles[i], ((TextView) activity.findViewById(titulos[i])).getText().toString());
        }
        assertOcultos(activity, R.id.SpinnerLocalidadNivel4, R.id.TextViewLocalidadNivel4);
        View vista = activity.findViewById(R.id.SpinnerLocalidadNivel1);
        int entradas = vista instanceof AdapterView
                ? ((AdapterView<?>) vista).getAdapter().getCount()
                : ((AutoCompleteTextView) vista).getAdapter().getCount();
        assertEquals(Settings.getCiudades().getLocalidadesNivel(activity, 0).length, entradas);
        assertTrue(entradas > 1);
        assertEquals(version, activity.getActionBar().getSubtitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registroUsaDesdeElLanzador() throws Exception {
        Intent intent = registroDesdeElLanzador(RegistroActivityPaisUsa.class);
        Activity registro = abre(RegistroActivityPaisUsa.class, intent);
        assertFormularioRegistro(registro, "US.DES-2.18.1", "STATE", "CITY", "ZIP CODE");
    }

    @Test
    public void registroPaisDesdeElLanzador() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName =
                "CO.DES-2.18.1";
        Intent intent = registroDesdeElLanzador(RegistroActivityPais.class);
        Activity registro = abre(RegistroActivityPais.class, intent);
        assertFormularioRegistro(registro, "CO.DES-2.18.1", "REGION", "DEPARTAMENTO", "CIUDAD");
        assertVisibles(registro, R.id.EditTextApellido2, R.id.radioGroupTiposDocumentos, R.id.EditTextDocumento);
        // sending reads the checked document type, so the layout checks one
        assertTrue(((RadioGroup) registro.findViewById(R.id.radioGroupTiposDocumentos))
                .getCheckedRadioButtonId() != View.NO_ID);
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
