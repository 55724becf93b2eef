/*
 * Walks the app's real activities under Robolectric as a user would: helpers type into fields,
 * click, take the intent a screen started and open the next one from it. The initialisation
 * service the menu starts is taken from the started-service queue and run synchronously with
 * ejecutaServicio; idle() then lets the menu react and show its result dialog. Each test checks
 * both the screens and what was stored: the signed PIN and key in Installation, the catalogue
 * version in Settings and the database, the logos and the result notification.
 */
package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user key, the terminal initialisation and the login through the app's screens: the key
 * screen opens the product menu, the menu starts the initialisation service (run here as the
 * platform runs a started service) against the stand-ins, and its result leads to the login. A
 * product menu opened with no session PIN goes back to the login.
 */
public class ClaveInicializacionLoginTest extends PruebaPantallas {

    /**
     * A valid four-digit key different from CLAVE, used to show that the old key stops working
     * once a new one is made.
     */
    private static final String OTRA_CLAVE = "1357";

    /** The stand-in catalogue's products and folders, each with its logo on the web stand-in. */
    private static final String[] LOGOS = {"RCMOV001", "RCINT001", "PSLUZ001", "PSAGU001", "TJREG020",
            "RECARGAS", "INTERNACIONAL", "SERVICIOS", "TARJETAS"};

    @Before
    public void sinIntentosFallidos() throws Exception {
        // the failed-login counter is static and outlives each test
        Field intentos = LoginUsuarioActivity.class.getDeclaredField("intentos");
        // setAccessible lets the test write the field whatever its access; null is the target
        // object because the field is static.
        intentos.setAccessible(true);
        intentos.setInt(null, 0);
    }

    /**
     * The error set with setError on that field, or null when none shows; tests compare it with
     * getString to check the exact message.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Types the unlock PIN and the key twice on the key screen and accepts. */
    private static void creaClave(ClaveUsuarioActivity clave, String pin, String nueva, String repeticion) {
        // Each call overwrites all three fields, so a test can retry on the same screen; the click
        // runs the validation at once, with no waiting needed.
        escribe(clave, R.id.claveDesbloqueo, pin);
        escribe(clave, R.id.claveUsuario, nueva);
        escribe(clave, R.id.claveUsuarioRepeticion, repeticion);
        clave.findViewById(R.id.aceptar_button).performClick();
    }

    /** The product menu opened by the key screen starts the initialisation with its progress shown. */
    private ActivityController<MenuProductosActivity> menuQueInicializa(Intent intent) {
        // setup() takes the menu through create, start and resume, which is where it starts the
        // service and shows its progress.
        ActivityController<MenuProductosActivity> controlador =
                Robolectric.buildActivity(MenuProductosActivity.class, intent).setup();
        MenuProductosActivity menu = controlador.get();
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        // Not cancelable, so the user cannot dismiss the progress while the terminal initialises.
        assertFalse(shadowOf(progreso).isCancelable());
        // No pager yet: the grid is not built while initialisation runs.
        assertNull(menu.viewPager);
        return controlador;
    }

    /**
     * Runs the service the menu started; the menu receives its broadcasts and shows the result
     * dialog. The clock stays still, so the menu's 5-s poll does not fire before the result.
     */
    private AlertDialog resultadoInicializacion(ActivityController<MenuProductosActivity> menu) throws Exception {
        // getNextStartedService also removes the intent from the queue, so each call handles
        // exactly one start.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(OperacionHostIntentService.class.getName(), servicio.getComponent().getClassName());
        // Kept before running the service, because the result dialog becomes the latest dialog
        // afterwards.
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Runs the whole initialisation on the test thread against the StandIn host; idle() then
        // runs what it posted to the menu's main looper.
        ejecutaServicio(servicio);
        idle();
        assertFalse(progreso.isShowing());
        AlertDialog resultado = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(resultado.isShowing());
        // Not cancelable: the only way on is its button.
        assertFalse(shadowOf(resultado).isCancelable());
        assertEquals(menu.get().getString(R.string.carga_de_productos), shadowOf(resultado).getTitle().toString());
        return resultado;
    }

    /**
     * Accept on the result dialog leads to the login; the menu then goes through the end of its
     * life as the platform takes a finished activity (its receivers go with it).
     */
    private Intent aceptar(AlertDialog resultado, ActivityController<MenuProductosActivity> menu) {
        // idle() runs the work the click posted, including starting the login.
        resultado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = siguiente(menu.get(), LoginUsuarioActivity.class);
        // NO_HISTORY keeps the login off the back stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        menu.pause().stop().destroy();
        return login;
    }

    /** Types the key on the login and waits for its check; the started activity, or null. */
    private static Intent entra(final LoginUsuarioActivity login, String clave) throws Exception {
        escribe(login, R.id.password, clave);
        login.findViewById(R.id.sign_in_button).performClick();
        // espera polls because the check finishes after the click returns; it stops once an
        // activity was started or an error shows. peek leaves the intent queued for
        // getNextStartedActivity, which gives null after a rejected key.
        espera(() -> shadowOf(login).peekNextStartedActivity() != null || error(login, R.id.password) != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private static void esperaGrid(final MenuProductosActivity menu) throws Exception {
        // A product description view exists only once the grid has rendered a cell; idle() then
        // settles the remaining layout.
        espera(() -> menu.findViewById(R.id.descripcionProducto) != null);
        idle();
    }

    /** A registered install from the launcher to the login after its first initialisation, through the screens. */
    private LoginUsuarioActivity loginTrasPrimeraInicializacion() throws Exception {
        // The serial is created before the launcher starts, so the install already has one when
        // the login first runs.
        Installation.serial(app);
        // With no key created yet, the login leads straight to the key screen.
        ClaveUsuarioActivity clave = abre(ClaveUsuarioActivity.class,
                siguiente(lanzaLogin(), ClaveUsuarioActivity.class));
        creaClave(clave, PIN, CLAVE, CLAVE);
        ActivityController<MenuProductosActivity> menu = menuQueInicializa(siguiente(clave, MenuProductosActivity.class));
        // Accepting the result opens the login, which is returned ready for keys.
        return abre(LoginUsuarioActivity.class, aceptar(resultadoInicializacion(menu), menu));
    }

    @Test
    public void primeraClaveInicializaElTerminalYEntraAlMenuDeProductos() throws Exception {
        Installation.serial(app);
        ClaveUsuarioActivity clave = abre(ClaveUsuarioActivity.class,
                siguiente(lanzaLogin(), ClaveUsuarioActivity.class));
        assertVisibles(clave, R.id.infoClaveBesbloqueo, R.id.claveDesbloqueo, R.id.infoClaveUsuario,
                R.id.claveUsuario, R.id.claveUsuarioRepeticion, R.id.aceptar_button);

        // Four failing attempts, each marking only its first bad field: an empty PIN, a
        // five-character PIN, a three-digit key and then a repetition that differs.
        creaClave(clave, "", CLAVE, CLAVE);
        assertEquals(clave.getString(R.string.error_field_required), error(clave, R.id.claveDesbloqueo));
        creaClave(clave, "13579", CLAVE, CLAVE);
        assertEquals(clave.getString(R.string.error_invalid_password), error(clave, R.id.claveDesbloqueo));
        creaClave(clave, PIN, "246", "246");
        // The PIN error from the earlier attempt is gone, since every attempt clears all errors
        // before checking.
        assertNull(error(clave, R.id.claveDesbloqueo));
        assertEquals(clave.getString(R.string.error_invalid_password), error(clave, R.id.claveUsuario));
        creaClave(clave, PIN, CLAVE, "2469");
        assertNull(error(clave, R.id.claveUsuario));
        assertEquals(clave.getString(R.string.clave_y_repeticion_no_coinciden),
                error(clave, R.id.claveUsuarioRepeticion));
        // None of the failed attempts started the menu or finished the key screen.
        assertNull(shadowOf(clave).getNextStartedActivity());
        assertFalse(clave.isFinishing());

        creaClave(clave, PIN, CLAVE, CLAVE);
        ActivityController<MenuProductosActivity> inicio = menuQueInicializa(siguiente(clave, MenuProductosActivity.class));
        MenuProductosActivity menu = inicio.get();
        // peek leaves the intent queued so resultadoInicializacion can take and run it.
        assertEquals("net.selvevio.android.pos.des2.INICIALIZAR", shadowOf(app).peekNextStartedService()
                .getStringExtra("net.selvevio.android.pos.des2.OperacionHostIntentService.IN"));
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        AlertDialog resultado = resultadoInicializacion(inicio);
        // The progress dialog advanced above zero before the result closed it.
        assertTrue(progreso.getProgress() > 0);

        // Expected text: the success string, the terminal code now in Settings and the updated
        // string.
        String mensaje = menu.getString(R.string.carga_de_productos_satisfactoria_tpv) + Settings.getCodTPV()
                + menu.getString(R.string.actualizado);
        assertEquals(mensaje, shadowOf(resultado).getMessage().toString());
        // The PIN is stored encrypted under the key: CLAVE checks as valid and recovers exactly
        // PIN.
        assertTrue(Installation.isPinSigned(app));
        assertTrue(Installation.isClaveValida(app, CLAVE));
        assertEquals(PIN, Installation.recuperaPin(app, CLAVE));
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        // Each product and folder logo in the database equals, byte for byte, the matching PNG
        // file on disk.
        for (String logo : LOGOS) {
            assertArrayEquals(logo, Files.readAllBytes(Path.of("stubs/host/logos", logo + ".png")),
                    db.getLogoById(logo, false));
        }
        db.close();
        // the result notification replaces the progress one and opens the login
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the tag FCMessageNotification uses and id 0.
        Notification notificacion = shadowOf(notificaciones).getNotification("FCMessage", 0);
        assertEquals(mensaje, notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginUsuarioActivity.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());

        LoginUsuarioActivity login = abre(LoginUsuarioActivity.class, aceptar(resultado, inicio));
        assertVisibles(login, R.id.login_form, R.id.password, R.id.sign_in_button, R.id.idiomas_spinner);
        // The status view is hidden while the form waits for the key.
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
        // The action bar subtitle shows the installed version name.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                login.getActionBar().getSubtitle());
        assertFalse(login.isFinishing());
        Intent intent = entra(login, CLAVE);
        assertEquals(MenuProductosActivity.class.getName(), intent.getComponent().getClassName());
        // A successful login puts the PIN back into Settings for the session; instalacionNueva had
        // cleared it.
        assertEquals(PIN, Settings.getPin());
        // A menu opened from the login builds the product grid instead of initialising again.
        menu = Robolectric.buildActivity(MenuProductosActivity.class, intent).setup().get();
        esperaGrid(menu);

        PagerAdapter paginas = menu.viewPager.getAdapter();
        // The three top-level folders become three pages.
        assertEquals(3, paginas.getCount());
        assertEquals("RECARGAS", paginas.getPageTitle(0));
        assertEquals("SERVICIOS", paginas.getPageTitle(1));
        assertEquals("TARJETAS", paginas.getPageTitle(2));
        // The grid of the first page, RECARGAS.
        GridView grid = (GridView) menu.sectionsPagerAdapter.getFragment(0).getView().findViewById(android.R.id.list);
        // products and folders show their downloaded logo, not the placeholder shapes
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            items.add(((TextView) item.findViewById(R.id.descripcionProducto)).getText().toString().trim());
            // A BitmapDrawable means a downloaded logo was decoded for the cell.
            assertTrue(((ImageView) item.findViewById(R.id.imagenProductoMenu)).getDrawable() instanceof BitmapDrawable);
        }
        // Descriptions are trimmed before comparing, so padding in the stored text does not
        // matter.
        assertEquals(List.of("RECARGA MOVIL", "INTERNACIONAL"), items);
        // By the time the menu is open, the result notification is gone.
        assertNull(shadowOf(notificaciones).getNotification("FCMessage", 0));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void claveErroneaDaErrorYLaQuintaPideUnaClaveNueva() throws Exception {
        LoginUsuarioActivity login = loginTrasPrimeraInicializacion();
        // A two-character key fails the format check and is not counted: only the five 9999
        // attempts count, so four leave the login open and the fifth sends the user to the key
        // screen.
        assertNull(entra(login, "12"));
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));
        for (int i = 1; i < 5; i++) {
            assertNull(entra(login, "9999"));
            assertEquals(login.getString(R.string.error_incorrect_password), error(login, R.id.password));
            // The field is emptied after each wrong key.
            assertEquals("", texto(login, R.id.password));
            assertFalse(login.isFinishing());
        }

        Intent intent = entra(login, "9999");
        assertEquals(ClaveUsuarioActivity.class.getName(), intent.getComponent().getClassName());
        // The key screen opens without history and the login finishes.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(login.isFinishing());
        // The fifth failure drops both the signed PIN and the created key, so the terminal must be
        // initialised again.
        assertFalse(Installation.isPinSigned(app));
        assertFalse(Installation.isClaveUsuarioCreada(app));

        // the new key initialises the terminal again and then opens the login, the old one no more
        ClaveUsuarioActivity clave = abre(ClaveUsuarioActivity.class, intent);
        // The same PIN with a new key goes through the whole initialisation again.
        creaClave(clave, PIN, OTRA_CLAVE, OTRA_CLAVE);
        ActivityController<MenuProductosActivity> menu = menuQueInicializa(siguiente(clave, MenuProductosActivity.class));
        login = abre(LoginUsuarioActivity.class, aceptar(resultadoInicializacion(menu), menu));
        assertNull(entra(login, CLAVE));
        assertEquals(login.getString(R.string.error_incorrect_password), error(login, R.id.password));
        assertEquals(MenuProductosActivity.class.getName(), entra(login, OTRA_CLAVE).getComponent().getClassName());
        // the user key's own signature is never written, so no key passes its check
        assertFalse(Installation.isClaveUsuarioValida(app, OTRA_CLAVE));
    }

    @Test
    public void menuProductosSinPinDeSesionVuelveAlLogin() {
        Installation.serial(app);
        // An encrypted PIN is stored, but no login has put a session PIN into Settings.
        Installation.guardaPinCifrado(app, PIN, CLAVE);
        lanzaLogin();
        // The menu opened this way sends the user straight to the login.
        Activity menu = abre(MenuProductosActivity.class, menuProductos());
        Intent login = siguiente(menu, LoginUsuarioActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    /** Login's "change key" item: confirmed, it drops the key and opens the key screen. */
    private Intent cambiaClave(LoginUsuarioActivity login) {
        // acepta() confirms the dialog the menu item opens.
        shadowOf(login).clickMenuItem(R.id.action_cambio_clave);
        acepta();
        return siguiente(login, ClaveUsuarioActivity.class);
    }

    @Test
    public void menuDelLoginMuestraElSerialYCambiaLaClave() throws Exception {
        LoginUsuarioActivity login = loginTrasPrimeraInicializacion();
        shadowOf(login).clickMenuItem(R.id.action_info_serial);
        Dialog serial = ShadowDialog.getLatestDialog();
        assertTrue(serial.isShowing());
        // The dialog's content holds one TextView as first child, with the label, the serial and a
        // trailing newline.
        TextView texto = (TextView) ((ViewGroup) serial.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(login.getString(R.string.serial_id_) + Installation.serial(app) + "\n", texto.getText().toString());
        serial.dismiss();

        shadowOf(login).clickMenuItem(R.id.action_cambio_clave);
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.cambio_clave), shadowOf(confirmacion).getTitle().toString());
        // Cancelling changes nothing: no activity starts, the key stays and the login stays open.
        confirmacion.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(Installation.isClaveUsuarioCreada(app));
        assertFalse(login.isFinishing());

        // Confirming drops the signed PIN and the key and opens the key screen without history.
        Intent clave = cambiaClave(login);
        assertTrue((clave.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertFalse(Installation.isPinSigned(app));
        assertFalse(Installation.isClaveUsuarioCreada(app));
    }

    @Test
    public void hostQueRechazaElPinDejaElCatalogoAnterior() throws Exception {
        LoginUsuarioActivity login = loginTrasPrimeraInicializacion();
        // Version and terminal code are saved to compare after the failed run.
        long version = Settings.getVersionMenu();
        String tpv = Settings.getCodTPV();
        ClaveUsuarioActivity clave = abre(ClaveUsuarioActivity.class, cambiaClave(login));
        // A PIN the host rejects, together with a new key.
        creaClave(clave, "111111", OTRA_CLAVE, OTRA_CLAVE);
        ActivityController<MenuProductosActivity> menu = menuQueInicializa(siguiente(clave, MenuProductosActivity.class));

        AlertDialog resultado = resultadoInicializacion(menu);
        String mensaje = shadowOf(resultado).getMessage().toString();
        // The host's reply text follows the failure string on its own line, and the message ends
        // with 55.
        assertTrue(mensaje, mensaje.startsWith(menu.get().getString(R.string.la_carga_de_productos_no_se_completo)
                + "PIN INCORRECTO\n"));
        assertTrue(mensaje, mensaje.endsWith("55"));
        // Checked in memory and again after leerSettings, so the stored version stayed too, not
        // just the value in Settings.
        assertEquals(version, Settings.getVersionMenu());
        assertEquals(tpv, Settings.getCodTPV());
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        db.leerSettings();
        assertEquals(version, Settings.getVersionMenu());
        // The old version still has its three top-level categories under the root level 00000000.
        assertEquals(3, db.getCategoriasMenu(version, "00000000").getCount());
        db.close();
        // Even though the catalogue stays, the PIN and key are dropped, so the user must create a
        // key again.
        assertFalse(Installation.isPinSigned(app));
        assertFalse(Installation.isClaveUsuarioCreada(app));

        // with no key stored, the login sends the user back to the key screen
        login = abre(LoginUsuarioActivity.class, aceptar(resultado, menu));
        siguiente(login, ClaveUsuarioActivity.class);
    }

    @Test
    public void fallaAlGuardarLaClaveDejaElCatalogoAnterior() throws Exception {
        ActivityController<MenuProductosActivity> controlador = Robolectric.buildActivity(
                MenuProductosActivity.class, entra(loginTrasPrimeraInicializacion(), CLAVE)).setup();
        esperaGrid(controlador.get());
        long version = Settings.getVersionMenu();
        // The first initialisation wrote SIGNATURE, so delete succeeds; a directory in its place
        // makes any later write to that path fail.
        File firma = new File(app.getFilesDir(), "SIGNATURE");
        assertTrue(firma.delete() && firma.mkdir());
        // Starts initialisation from the menu and confirms it.
        shadowOf(controlador.get()).clickMenuItem(R.id.inicializa);
        acepta();

        String mensaje = shadowOf(resultadoInicializacion(controlador)).getMessage().toString();
        // Only the start of the message is fixed; the text after it depends on the failure.
        assertTrue(mensaje, mensaje.startsWith(app.getString(R.string.la_carga_de_productos_no_se_completo)));
        // The failed run leaves the version and its three categories as they were.
        assertEquals(version, Settings.getVersionMenu());
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        assertEquals(3, db.getCategoriasMenu(version, "00000000").getCount());
        db.close();
    }

    @Test
    public void inicializaDelMenuDescargaUnaVersionNuevaDelCatalogo() throws Exception {
        ActivityController<MenuProductosActivity> controlador = Robolectric.buildActivity(
                MenuProductosActivity.class, entra(loginTrasPrimeraInicializacion(), CLAVE)).setup();
        MenuProductosActivity menu = controlador.get();
        esperaGrid(menu);
        long version = Settings.getVersionMenu();
        // Started from the menu item; the confirmation appears first.
        shadowOf(menu).clickMenuItem(R.id.inicializa);
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.actualizar_productos), shadowOf(confirmacion).getTitle().toString());
        confirmacion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming shows the progress and removes the pager's adapter while the service runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(menu.viewPager.getAdapter());

        AlertDialog resultado = resultadoInicializacion(controlador);
        assertEquals(menu.getString(R.string.carga_de_productos_satisfactoria_tpv) + Settings.getCodTPV()
                + menu.getString(R.string.actualizado), shadowOf(resultado).getMessage().toString());
        // A successful run raises the version number.
        assertTrue(Settings.getVersionMenu() > version);
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        // The old version's categories are deleted and the new version has the same three.
        assertEquals(0, db.getCategoriasMenu(version, "00000000").getCount());
        assertEquals(3, db.getCategoriasMenu(Settings.getVersionMenu(), "00000000").getCount());
        // the logos, unchanged on the web stand-in, are kept
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/host/logos/RCMOV001.png")), db.getLogoById("RCMOV001", false));
        db.close();

        LoginUsuarioActivity login = abre(LoginUsuarioActivity.class, aceptar(resultado, controlador));
        // Logging in again shows the new version's three pages.
        menu = Robolectric.buildActivity(MenuProductosActivity.class, entra(login, CLAVE)).setup().get();
        esperaGrid(menu);
        assertEquals(3, menu.viewPager.getAdapter().getCount());
        assertEquals("RECARGAS", menu.viewPager.getAdapter().getPageTitle(0));
    }
}
