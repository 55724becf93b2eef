/*
 * Screen tests of registering a fresh install. The launcher opens the login, which sends an
 * unregistered install to the splash. After 4 s the splash opens the registration form that the
 * versionName prefix selects. Background AsyncTasks run on a PausedExecutorService installed
 * before each test, so the POST runs only when a test calls runAll, and the progress dialog can be
 * checked in the meantime. Tests fill the form and answer its dialogs, then check what
 * standIn.registros holds under the install's serial. Further tests cover the order in which
 * missing fields are named, a repeated serial, a broken settings table, splash rotation and Back,
 * the help dialogs and the language spinner.
 */
package net.selvevio.android.pos.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.des2.ClaveUsuarioActivity;
import net.selvevio.android.pos.des2.HelpDialog;
import net.selvevio.android.pos.des2.Installation;
import net.selvevio.android.pos.des2.LoginUsuarioActivity;
import net.selvevio.android.pos.des2.PruebaPantallas;
import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.des2.SplashScreenActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Registration of a new install from the launcher against the web stand-in, the help of the
 * screens and the change of language.
 */
public class RegistroTest extends PruebaPantallas {

    /**
     * Titles the USA form shows for its three location levels, in screen order.
     */
    private static final String[] USA = {"STATE", "CITY", "ZIP CODE"};

    private static final String[] COLOMBIA = {"REGION", "DEPARTAMENTO", "CIUDAD"};

    /** Where the registration POST (an AsyncTask) waits until the test lets it run. */
    private PausedExecutorService segundoPlano;

    @Before
    public void tareasEnSegundoPlano() {
        segundoPlano = new PausedExecutorService();
        // Every AsyncTask now queues here, so hasQueuedTasks and runAll reveal whether anything
        // was sent.
        ShadowPausedAsyncTask.overrideExecutor(segundoPlano);
    }

    /**
     * Launcher on an unregistered install of that versionName: login sends it to the splash, which
     * shows for 4 s and then opens the country's registration form.
     */
    private <T extends Activity> T registroDesdeElLanzador(String versionName, Class<T> registro,
            String... niveles) {
        // Sets the versionName the app reads. In these tests the US prefix leads to
        // RegistroActivityPaisUsa and the CO prefix to RegistroActivityPais.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName =
                versionName;
        Activity splash = abre(SplashScreenActivity.class,
                siguiente(lanzaLogin(), SplashScreenActivity.class));
        // The splash title is the first child of the first child of the content view.
        TextView titulo = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), titulo.getText().toString());
        assertTrue(titulo.isShown());
        // At 3.9 s nothing has started yet; 100 ms more reaches 4 s, and only then is the form
        // started.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        T activity = abre(registro, siguiente(splash, registro));
        // The version name is shown as the action bar subtitle.
        assertEquals(versionName, activity.getActionBar().getSubtitle());
        int[] titulos = {R.id.TextViewLocalidadNivel1, R.id.TextViewLocalidadNivel2, R.id.TextViewLocalidadNivel3};
        for (int i = 0; i < titulos.length; i++) {
            assertEquals(niveles[i], texto(activity, titulos[i]));
        }
        // Only three location levels are used, so the fourth spinner stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.SpinnerLocalidadNivel4).getVisibility());
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static void rellenaObligatorios(Activity activity) {
        // Name, first surname, address, mobile and e-mail: the fields both country forms require.
        escribe(activity, R.id.EditTextNombre, "Ana");
        escribe(activity, R.id.EditTextApellido1, "Pérez");
        escribe(activity, R.id.EditTextDireccion, "Calle 1 # 2-3");
        escribe(activity, R.id.EditTextCelular, "3001234567");
        escribe(activity, R.id.EditTextEmail, "ana@example.com");
    }

    private static int posicion(Adapter adapter, String texto) {
        // Compares item texts; the first match wins, and no match throws with the text that was
        // not offered.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(texto)) {
                return i;
            }
        }
        throw new AssertionError(texto + " not offered");
    }

    /** Picks an entry of a spinner as a tap does. */
    private static void elige(Activity activity, int id, String texto) {
        AdapterView<?> spinner = activity.findViewById(id);
        // Idles after setSelection so the selection listener runs and fills the next level.
        spinner.setSelection(posicion(spinner.getAdapter(), texto));
        idle();
        assertEquals(texto, spinner.getSelectedItem().toString());
    }

    /** Picks an entry from the drop-down of a location auto-complete field. */
    private static void eligeSugerencia(Activity activity, int id, String texto) {
        AutoCompleteTextView campo = activity.findViewById(id);
        // Shows the drop-down, highlights the match, then completes it as a tap would. Idling
        // between steps lets each step's posts run.
        campo.showDropDown();
        idle();
        campo.setListSelection(posicion(campo.getAdapter(), texto));
        idle();
        campo.performCompletion();
        idle();
        assertEquals(texto, campo.getText().toString());
    }

    private static String[] textos(Adapter adapter) {
        String[] textos = new String[adapter.getCount()];
        for (int i = 0; i < textos.length; i++) {
            textos[i] = adapter.getItem(i).toString();
        }
        return textos;
    }

    private static void pulsa(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Register, "Sí" on the preview, and the POST runs on its background thread while the progress
     * dialog shows; gives the dialog with the answer.
     */
    private AlertDialog registra(Activity activity) {
        pulsa(activity, R.id.ButtonRegistroRegistrar);
        AlertDialog vistaPrevia = dialogo();
        assertEquals(activity.getString(R.string.alert_mandar_mail_registro), shadowOf(vistaPrevia).getTitle());
        // The preview must list the typed name under key 02.
        String nombre = "02: " + texto(activity, R.id.EditTextNombre) + "\n";
        assertTrue(mensaje(vistaPrevia), mensaje(vistaPrevia).contains(nombre));
        vistaPrevia.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progreso = ShadowDialog.getLatestDialog();
        assertTrue(progreso instanceof ProgressDialog && progreso.isShowing());
        // Exactly one task must be queued, the POST. The progress dialog was checked above, while
        // the request was still waiting.
        assertEquals(1, segundoPlano.runAll());
        idle();
        // After the task's result is posted, the progress dialog is dismissed and the answer
        // dialog is the latest one.
        assertFalse(progreso.isShowing());
        return dialogo();
    }

    /** The thanks dialog's "Salir" opens the login, which now finds the install registered. */
    private void graciasYLogin(Activity registro, AlertDialog respuesta) {
        assertEquals(registro.getString(R.string.gracias_por_registrar_su_terminal), mensaje(respuesta));
        respuesta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent login = siguiente(registro, LoginUsuarioActivity.class);
        // The login, opened again, now sends the registered install to ClaveUsuarioActivity
        // instead of the splash.
        siguiente(Robolectric.buildActivity(LoginUsuarioActivity.class, login).setup().get(),
                ClaveUsuarioActivity.class);
    }

    private JSONObject registrado() throws Exception {
        String serie = Installation.serial(app);
        // Bodies are kept under each serial; if the serial is missing, the failure lists the
        // serials that are held.
        assertTrue(standIn.registros.keySet() + " lacks " + serie, standIn.registros.containsKey(serie));
        return new JSONObject(standIn.registros.get(serie));
    }

    @Test
    public void registroUsaDesdeElLanzadorHastaElLogin() throws Exception {
        Activity registro = registroDesdeElLanzador("US.DES-2.18.1", RegistroActivityPaisUsa.class, USA);
        rellenaObligatorios(registro);
        eligeSugerencia(registro, R.id.SpinnerLocalidadNivel1, "California");
        // The empty first entry is the unselected choice; California's cities follow it.
        assertEquals("[, Los Angeles, Sacramento, San Francisco]", Arrays.toString(
                textos(((AutoCompleteTextView) registro.findViewById(R.id.SpinnerLocalidadNivel2)).getAdapter())));
        eligeSugerencia(registro, R.id.SpinnerLocalidadNivel2, "Los Angeles");
        eligeSugerencia(registro, R.id.SpinnerLocalidadNivel3, "90012");

        graciasYLogin(registro, registra(registro));
        JSONObject json = registrado();
        assertEquals("Ana", json.getString("nombre"));
        assertEquals("Pérez", json.getString("apellido1"));
        assertEquals("California", json.getString("localidad1"));
        assertEquals("Los Angeles", json.getString("localidad2"));
        assertEquals("90012", json.getString("localidad3"));
        assertEquals("ana@example.com", json.getString("email"));
        // app_installation must end with a bar and the install id; what comes before the bar is
        // not checked.
        assertTrue(json.getString("app_installation"), json.getString("app_installation")
                .endsWith("|" + Installation.id(app)));
    }

    @Test
    public void registroPaisDesdeElLanzadorHastaElLogin() throws Exception {
        Activity registro = registroDesdeElLanzador("CO.DES-2.18.1", RegistroActivityPais.class, COLOMBIA);
        rellenaObligatorios(registro);
        // The Colombian form also requires a document number.
        escribe(registro, R.id.EditTextDocumento, "52123456");
        elige(registro, R.id.SpinnerLocalidadNivel1, "Andina");
        elige(registro, R.id.SpinnerLocalidadNivel2, "Antioquia");
        assertEquals("[, Envigado, Medellín]", Arrays.toString(
                textos(((AdapterView<?>) registro.findViewById(R.id.SpinnerLocalidadNivel3)).getAdapter())));
        elige(registro, R.id.SpinnerLocalidadNivel3, "Medellín");

        graciasYLogin(registro, registra(registro));
        JSONObject json = registrado();
        assertEquals("52123456", json.getString("docid"));
        assertEquals("Andina", json.getString("localidad1"));
        // Each level also sends its code, and the unused fourth level is sent as an empty string.
        assertEquals("1", json.getString("codlocalidad1"));
        assertEquals("Antioquia", json.getString("localidad2"));
        assertEquals("5", json.getString("codlocalidad2"));
        assertEquals("Medellín", json.getString("localidad3"));
        assertEquals("5001", json.getString("codlocalidad3"));
        assertEquals("", json.getString("localidad4"));
    }

    /** Each missing required field, in screen order, is named, and nothing goes to the server. */
    @Test
    public void formularioIncompletoNombraElCampoYNoEnviaNada() throws Exception {
        Activity registro = registroDesdeElLanzador("CO.DES-2.18.1", RegistroActivityPais.class, COLOMBIA);
        // Fields are made valid one at a time, so each Register press names the next problem:
        // name, document, client code once soycliente is checked, a malformed e-mail, then the
        // emptied mobile.
        String[] faltan = new String[5];
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        faltan[0] = mensaje(dialogo());
        rellenaObligatorios(registro);
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        faltan[1] = mensaje(dialogo());
        escribe(registro, R.id.EditTextDocumento, "52123456");
        ((CheckBox) registro.findViewById(R.id.checkbox_soycliente)).setChecked(true);
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        faltan[2] = mensaje(dialogo());
        ((CheckBox) registro.findViewById(R.id.checkbox_soycliente)).setChecked(false);
        // An address without a domain suffix counts as a missing e-mail.
        escribe(registro, R.id.EditTextEmail, "ana@example");
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        faltan[3] = mensaje(dialogo());
        escribe(registro, R.id.EditTextEmail, "ana@example.com");
        escribe(registro, R.id.EditTextCelular, "");
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        AlertDialog dialogo = dialogo();
        faltan[4] = mensaje(dialogo);
        assertEquals(registro.getString(R.string.formulario_incompleto), shadowOf(dialogo).getTitle());
        // The neutral button closes the alert and puts focus on the field it named.
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(registro.findViewById(R.id.EditTextCelular).isFocused());

        String prefijo = registro.getString(R.string.revisa_el_formulario_faltan_campos_obligatorios_) + " ";
        int[] campos = {R.string.registro_etiqueta_nombre, R.string.registro_etiqueta_documento,
                R.string.registro_etiqueta_codigo_cliente, R.string.registro_etiqueta_email,
                R.string.registro_etiqueta_celular};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(prefijo + registro.getString(campos[i]), faltan[i]);
        }
        // No POST was queued and no record is held for this serial.
        assertFalse(segundoPlano.hasQueuedTasks());
        assertFalse(standIn.registros.containsKey(Installation.serial(app)));
    }

    /** The same serial sent a second time is refused by the server, and the screen says why. */
    @Test
    public void mismaSerieDosVecesMuestraElError409() throws Exception {
        Activity registro = registroDesdeElLanzador("US.DES-2.18.1", RegistroActivityPaisUsa.class, USA);
        rellenaObligatorios(registro);
        AlertDialog gracias = registra(registro);
        assertEquals(registro.getString(R.string.gracias_por_registrar_su_terminal), mensaje(gracias));
        String primero = standIn.registros.get(Installation.serial(app));
        // Cancelling the thanks dialog leaves the form open for a second attempt.
        gracias.cancel();
        idle();

        escribe(registro, R.id.EditTextNombre, "Ana María");
        AlertDialog error = registra(registro);
        assertEquals(registro.getString(R.string.registro_error_409_numero_serie_ya_existe) + "\n"
                + registro.getString(R.string.quieres_intentar_otra_vez), mensaje(error));
        // The stored body is still the first one, so the changed name was never saved.
        assertEquals(primero, standIn.registros.get(Installation.serial(app)));
        // After the 409 error the form stays put and starts no other screen.
        assertNull(shadowOf(registro).getNextStartedActivity());
    }

    /** Settings that cannot be written while the serial is made: the alert stays and nothing is sent. */
    @Test
    public void serieQueNoSeGuardaDetieneElRegistro() throws Exception {
        Activity registro = registroDesdeElLanzador("US.DES-2.18.1", RegistroActivityPaisUsa.class, USA);
        rellenaObligatorios(registro);
        // Dropping the settings table makes saving the serial fail.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("tpvfullcarga.db").getPath(), null, 0);
        db.execSQL("DROP TABLE settings");
        db.close();
        pulsa(registro, R.id.ButtonRegistroRegistrar);
        assertEquals(registro.getString(R.string.ocurrio_un_error_en_el_registro), mensaje());
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        // Two dialogs are showing: the error message on top, and just beneath it the alert that
        // stays open.
        AlertDialog alerta = (AlertDialog) dialogos.get(dialogos.size() - 2);
        assertTrue(alerta.isShowing());
        assertEquals(registro.getString(R.string.ha_ocurrido_un_problema_con_el_registro_de_su_terminal_), mensaje(alerta));
        assertFalse(segundoPlano.hasQueuedTasks());
    }

    /** Turned during the splash, the registration opens once; left with Back, not at all. */
    @Test
    public void splashGiradoOAbandonadoAbreElRegistroUnaVezONinguna() {
        Intent intent = siguiente(lanzaLogin(), SplashScreenActivity.class);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent)
                .setup().recreate();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        siguiente(splash.get(), RegistroActivityPaisUsa.class);
        // The app-wide queue holds nothing more, so the rotation did not start the registration a
        // second time.
        assertNull(shadowOf(app).getNextStartedActivity());

        splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        // Back and destroy happen before 4 s; advancing past the delay then starts nothing.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String ayuda(Activity activity, int item) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so an item can be
        // selected without an action bar.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo instanceof HelpDialog && dialogo.isShowing());
        TextView texto = dialogo.findViewById(R.id.helpView);
        assertTrue(texto.isShown());
        return texto.getText().toString();
    }

    @Test
    public void contactoYPreguntasMuestranElTextoDelPais() throws Exception {
        Activity registro = registroDesdeElLanzador("CO.DES-2.18.1", RegistroActivityPais.class, COLOMBIA);
        String contacto = ayuda(registro, R.id.action_contacto);
        assertTrue(contacto, contacto.startsWith("Atención al cliente (Colombia)"));
        assertTrue(contacto, contacto.contains("soporte-co@example.com"));
        String faq = ayuda(registro, R.id.action_faq);
        assertTrue(faq, faq.startsWith("Preguntas frecuentes (Colombia)"));

        // Creating the serial and storing the encrypted PIN make the install registered, so the
        // launcher now stops at the login.
        Installation.serial(app);
        Installation.guardaPinCifrado(app, PIN, CLAVE);
        Activity login = lanzaLogin();
        // The login shows the same country help text as the registration form.
        assertEquals(contacto, ayuda(login, R.id.action_contacto));
        assertEquals(faq, ayuda(login, R.id.action_faq));
    }

    /** The language spinner of the registration form and of the login restarts each in the one picked. */
    @Test
    public void otroIdiomaReiniciaLaPantallaEnEl() throws Exception {
        Activity registro = registroDesdeElLanzador("US.DES-2.18.1", RegistroActivityPaisUsa.class, USA);
        assertEquals("Register", texto(registro, R.id.ButtonRegistroRegistrar));
        // Picking es restarts the form in Spanish; the restart intent must target the same class.
        elige(registro, R.id.idiomas_spinner, "es");
        registro = Robolectric.buildActivity(RegistroActivityPaisUsa.class,
                siguiente(registro, RegistroActivityPaisUsa.class)).setup().get();
        assertFalse(registro.isFinishing());
        assertEquals("Registrar", texto(registro, R.id.ButtonRegistroRegistrar));
        // The spinner shows the language that is now stored.
        assertEquals("es", ((AdapterView<?>) registro.findViewById(R.id.idiomas_spinner)).getSelectedItem());

        Installation.serial(app);
        Installation.guardaPinCifrado(app, PIN, CLAVE);
        Activity login = lanzaLogin();
        assertEquals("Entrar", texto(login, R.id.sign_in_button));
        // The login works the same way: picking en restarts it, and the new instance keeps the
        // choice.
        elige(login, R.id.idiomas_spinner, "en");
        login = Robolectric.buildActivity(LoginUsuarioActivity.class,
                siguiente(login, LoginUsuarioActivity.class)).setup().get();
        assertFalse(login.isFinishing());
        assertEquals("Sign in", texto(login, R.id.sign_in_button));
        assertEquals("en", ((AdapterView<?>) login.findViewById(R.id.idiomas_spinner)).getSelectedItem());
    }
}
