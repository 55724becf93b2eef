/*
 * Screen tests on a logged-in terminal that make real top-up operations through the product menu
 * and then check what they leave behind: the journal rows, the shift-close report, its mail intent
 * and the deletion of the shift's operations. They also set the idle timeout with the menu's time
 * picker and read it back from the database. Stepping the looper clock shows screens returning to
 * the login, and Exit and Back are checked to lead there too. Each test starts from sesion, so the
 * menu opens without going through the login. Later screens open through abreDelMenu, so the
 * menu's lifecycle follows the platform's order.
 */
package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The shift's journal and close, the idle timeout and leaving, on a logged-in terminal. */
public class TurnoTest extends PruebaPantallas {

    /**
     * Customer reference typed into the top-up form; the journal, report, mail and clipboard
     * checks expect this same text.
     */
    private static final String TELEFONO = "3001234567";

    /** Logged in on an initialised terminal, as the login leaves the session. */
    private void sesion() throws Exception {
        terminalInicializado();
        Settings.setPin(PIN);
    }

    private ActivityController<MenuProductosActivity> menu() {
        // setup drives create, start and resume, so the menu is showing and its idle timer runs as
        // it would on a device.
        return Robolectric.buildActivity(MenuProductosActivity.class, menuProductos()).setup();
    }

    /**
     * A sale or refund of the mobile top-up through its form, opened from the product's long-press
     * bar, accepted by the host; gives its ticket.
     */
    private static String recargaMovil(MenuProductosActivity menu, int operacion, String importe) throws Exception {
        // The first product on the first page is taken as the top-up; operacion is the action id,
        // either R.id.venta or R.id.devolucion.
        barraOperaciones(menu, 0, 0).performIdentifierAction(operacion, 0);
        FormularioProductoActivity formulario = formularioAbierto(menu);
        rellena(formulario, TELEFONO, importe);
        procesa(formulario, "TELEFONO = " + TELEFONO + "\nIMPORTE = " + importe + "\n");
        // Code 00 ahead of the accepted text is the host's approval; any other code fails here
        // before the ticket is read.
        assertEquals("00 - " + formulario.getString(R.string.operacion_aceptada),
                texto(formulario, R.id.resultado_operacion_text));
        return texto(formulario, R.id.tique_operacion_text);
    }

    /** A reference the host answered, as the ticket prints it after its label. */
    private static String referencia(String tique, String etiqueta) {
        // The label is matched literally and the rest of its line up to the newline is captured.
        // The first occurrence in the ticket wins.
        Matcher referencia = Pattern.compile(Pattern.quote(etiqueta) + "(.*)\n").matcher(tique);
        assertTrue(tique, referencia.find());
        return referencia.group(1);
    }

    /**
     * Opens the screen of a menu item as the product menu starts it, the menu staying beneath: as
     * the platform does, the menu pauses, the new screen comes up, and the menu stops after it.
     */
    private static <T extends Activity> ActivityController<T> abreDelMenu(ActivityController<MenuProductosActivity> menu,
            int item, Class<T> clase) {
        // clickMenuItem returns false when the menu does not handle the item, so a missing item
        // fails here.
        assertTrue(shadowOf(menu.get()).clickMenuItem(item));
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        // Pause, then build the new screen, then stop the menu.
        // pantallaAbiertaDelMenuVuelveAlLoginSinInteraccion depends on this order, because it
        // checks that the new screen's timer outlives the menu's stop.
        menu.pause();
        ActivityController<T> pantalla = Robolectric.buildActivity(clase, intent).setup();
        menu.stop();
        return pantalla;
    }

    /** The journal's loaders run on a background executor; lets them and their 200 ms posts finish. */
    private static void esperaLoaders(final DiarioExpandableActivity diario) throws Exception {
        // Finishes when the first operation row has been bound or the empty-journal notice shows,
        // so it works for both a day with operations and an empty journal.
        espera(() -> diario.findViewById(R.id.productoDiario) != null
                || diario.findViewById(R.id.infoDiario).isShown());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Overload of texto that searches one list row instead of the whole activity.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void diarioMuestraLaVentaYLaDevolucionDelTurno() throws Exception {
        sesion();
        ActivityController<MenuProductosActivity> menu = menu();
        // A sale of 10, then a refund of 5; their tickets supply the references the rows must
        // show.
        String venta = recargaMovil(menu.get(), R.id.venta, "10");
        String devolucion = recargaMovil(menu.get(), R.id.devolucion, "5");

        ActivityController<DiarioExpandableActivity> pantalla = abreDelMenu(menu, R.id.diario, DiarioExpandableActivity.class);
        DiarioExpandableActivity diario = pantalla.get();
        esperaLoaders(diario);
        assertEquals(diario.getString(R.string.diario), diario.getActionBar().getTitle());
        ExpandableListView lista = (ExpandableListView) diario.findViewById(R.id.diarioExpandableListView);
        // Both operations were made today, so there is a single day group, and it opens already
        // expanded.
        assertEquals(1, lista.getExpandableListAdapter().getGroupCount());
        assertTrue(lista.isGroupExpanded(0));
        String hoy = Settings.formatoFechaTextoLargo(new Date()).toString();
        assertEquals(hoy, texto(lista.getChildAt(0), R.id.lblListHeader));
        assertEquals(View.GONE, diario.findViewById(R.id.infoDiario).getVisibility());

        // the day, then its operations newest first
        assertEquals(3, lista.getChildCount());
        View filaDevolucion = lista.getChildAt(1);
        View filaVenta = lista.getChildAt(2);
        assertEquals("RECARGA MOVIL", texto(filaVenta, R.id.productoDiario));
        assertEquals(hoy, texto(filaVenta, R.id.fechaDiario));
        assertFalse(texto(filaVenta, R.id.horaDiario).isEmpty());
        assertEquals("3001234567", texto(filaVenta, R.id.refCliente));
        assertEquals(referencia(venta, "REF. LOCAL: "), texto(filaVenta, R.id.referenciaLocal));
        assertEquals(referencia(venta, "REF. OPERADOR: "), texto(filaVenta, R.id.refOperador));
        // Amounts show two decimals. A refund is shown negative, so 5 reads "$ -5.00", and both
        // its amount and its product name are drawn red.
        assertEquals("$ 10.00", texto(filaVenta, R.id.importeDiario));
        assertEquals("RECARGA MOVIL", texto(filaDevolucion, R.id.productoDiario));
        assertEquals(referencia(devolucion, "REF. LOCAL: "), texto(filaDevolucion, R.id.referenciaLocal));
        assertEquals("$ -5.00", texto(filaDevolucion, R.id.importeDiario));
        assertEquals(Color.RED, ((TextView) filaDevolucion.findViewById(R.id.importeDiario)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) filaDevolucion.findViewById(R.id.productoDiario)).getCurrentTextColor());

        // a tap on a reference copies it
        ClipboardManager portapapeles = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        filaVenta.findViewById(R.id.refCliente).performClick();
        assertEquals("3001234567", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is the copied_to_clipboard string with the copied text appended directly after
        // it.
        assertEquals(diario.getString(R.string.copied_to_clipboard) + "3001234567", ShadowToast.getTextOfLatestToast());
        filaDevolucion.findViewById(R.id.referenciaLocal).performClick();
        assertEquals(referencia(devolucion, "REF. LOCAL: "),
                portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying a reference must not close the journal.
        assertFalse(diario.isFinishing());

        // left and come back to, the day opened again loads its operations anew
        pantalla.pause().stop().restart().resume();
        lista.collapseGroup(0);
        idle();
        lista.expandGroup(0);
        // Polls because the rows reload in the background; a count of 3 means the header and both
        // operations came back.
        espera(() -> lista.getChildCount() == 3);
    }

    @Test
    public void cierreTurnoInformaEnviaPorCorreoYCierraElTurno() throws Exception {
        sesion();
        ActivityController<MenuProductosActivity> menu = menu();
        recargaMovil(menu.get(), R.id.venta, "10");
        recargaMovil(menu.get(), R.id.devolucion, "5");
        CierreTurnoActivity cierre = abreDelMenu(menu, R.id.cierre_turno, CierreTurnoActivity.class).get();
        idle();
        assertEquals(cierre.getString(R.string.cierre_turno), cierre.getActionBar().getTitle());
        String informe = ((TextView) cierre.findViewById(R.id.tique_cierre)).getText().toString();
        // The report opens with the terminal code, shift 1 and a count of 2 operations. Each
        // operation line names its product code and the customer reference.
        assertTrue(informe, informe.startsWith("TPV: " + Settings.getCodTPV() + " TURNO: 1\n# TRX: 2\n"));
        assertTrue(informe, informe.contains(" VTA: $ 10.00\nRECARGA MOVIL REF:3001234567\nPRODUCTO: RCMOV001 RF:"));
        assertTrue(informe, informe.contains(" DEV: $ 5.00\nRECARGA MOVIL REF:3001234567\nPRODUCTO: RCMOV001 RF:"));
        assertTrue(informe, informe.contains("TOTAL VTA PROD: RCMOV001-RECARGA MOVIL\nTOTAL:$ 10.00\n"));
        assertTrue(informe, informe.contains("TOTAL DEV PROD: RCMOV001-RECARGA MOVIL\nTOTAL:$ 5.00\n"));
        assertTrue(informe, informe.contains("TOTAL VENTAS: $ 10.00\nTOTAL DEVOLUCIONES: $ 5.00\n"));
        // The net close is sales minus refunds: 10.00 − 5.00 = 5.00. It is followed by one sale
        // and one refund counted.
        assertTrue(informe, informe.contains("TOTAL CIERRE DE TURNO: $ 5.00\n===\nVENTAS: 1\nDEVOLUCIONES: 1\n"));

        // sent as an e-mail to the address typed
        cierre.findViewById(R.id.enviar_cierre_button).performClick();
        // The address prompt is an alert whose view is the EditText itself.
        AlertDialog direccion = dialogo();
        ((EditText) shadowOf(direccion).getView()).setText("caja@example.com");
        acepta();
        // The mail goes through a chooser that wraps a SENDTO mailto intent. The address is the
        // scheme-specific part, and the body is the report text unchanged.
        Intent selector = shadowOf(cierre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto", correo.getData().getScheme());
        assertEquals("caja@example.com", correo.getData().getSchemeSpecificPart());
        // The subject carries the shift number in brackets; the rest of the subject is not
        // checked.
        assertTrue(correo.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SELVEVIO: CIERRE DE TURNO [1] "));
        assertEquals(informe, correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // the close: the shift's operations deleted, the next shift, and the session over
        cierre.findViewById(R.id.cierre_total_button).performClick();
        acepta();
        // The toast counts the two operations of shift 1 as deleted.
        assertEquals("Eliminadas 2 transacciones del turno 1", ShadowToast.getTextOfLatestToast());
        assertTrue(cierre.isFinishing());
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        assertEquals(0, db.getTransaccionesContables(1).getCount());
        // Zeroing the shift in memory before leerSettings proves that the 2 checked below was read
        // from the database.
        Settings.setTurno(0);
        db.leerSettings();
        db.close();
        assertEquals(2, Settings.getTurno());
        // When the menu is brought back after the close, it finishes and opens the login, because
        // the session is over.
        menu.restart().resume();
        siguiente(menu.get(), LoginUsuarioActivity.class);

        // Opened directly with a plain intent, the journal must show its empty notice and no day
        // groups.
        DiarioExpandableActivity diario = Robolectric
                .buildActivity(DiarioExpandableActivity.class, new Intent(app, DiarioExpandableActivity.class))
                .setup().get();
        esperaLoaders(diario);
        assertTrue(diario.findViewById(R.id.infoDiario).isShown());
        assertEquals(0, ((ExpandableListView) diario.findViewById(R.id.diarioExpandableListView))
                .getExpandableListAdapter().getGroupCount());
    }

    /**
     * Picks hours and minutes on the time picker that the idle_timeout item opens, accepts it, and
     * idles so the choice is saved.
     */
    private static void eligeInactividad(MenuProductosActivity menu, int horas, int minutos) {
        assertTrue(shadowOf(menu).clickMenuItem(R.id.idle_timeout));
        TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateTime(horas, minutos);
        dialogo.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The timeout as the next start reads it back. */
    private long inactividadGuardada() {
        // Clearing the value first means the returned timeout can only have come from the
        // database.
        Settings.setDisconnectTimeout(0);
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        db.leerSettings();
        db.close();
        return Settings.getDisconnectTimeout();
    }

    @Test
    public void inactividadElegidaEnElMenuVuelveAlLogin() throws Exception {
        sesion();
        ActivityController<MenuProductosActivity> menu = menu();
        eligeInactividad(menu.get(), 1, 30);
        // 1 h 30 min = (60 + 30) × 60 000 = 5 400 000 ms.
        assertEquals(5400000L, inactividadGuardada());
        // 5 minutes at least
        eligeInactividad(menu.get(), 0, 2);
        // 2 min would be 120 000 ms; the stored value is raised to the 5-minute floor of 300 000
        // ms.
        assertEquals(300000L, inactividadGuardada());

        DiarioExpandableActivity diario = abreDelMenu(menu, R.id.diario, DiarioExpandableActivity.class).get();
        esperaLoaders(diario);
        // Four idle minutes, then an interaction, then four more. That is eight minutes in all but
        // only four since the interaction, under the five-minute timeout, so the journal stays
        // open.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        diario.onUserInteraction();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertFalse(diario.isFinishing());
        assertNull(shadowOf(diario).getNextStartedActivity());
        // One more minute makes five since the interaction, so the journal finishes and opens the
        // login.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        siguiente(diario, LoginUsuarioActivity.class);
    }

    /** A screen opened from the menu keeps its own idle timer when the menu stops after it. */
    @Test
    public void pantallaAbiertaDelMenuVuelveAlLoginSinInteraccion() throws Exception {
        sesion();
        DiarioExpandableActivity diario = abreDelMenu(menu(), R.id.diario, DiarioExpandableActivity.class).get();
        esperaLoaders(diario);
        // Advances exactly the stored timeout with no interaction. The journal itself, not the
        // stopped menu beneath it, must finish to the login.
        ShadowLooper.idleMainLooper(Settings.getDisconnectTimeout(), TimeUnit.MILLISECONDS);
        siguiente(diario, LoginUsuarioActivity.class);
    }

    @Test
    public void salirYAtrasEnLaPrimeraPaginaVuelvenAlLogin() throws Exception {
        sesion();
        MenuProductosActivity menu = menu().get();
        // Exit asks for confirmation first; the login opens only after the dialog is accepted.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.salir_aplicacion));
        acepta();
        siguiente(menu, LoginUsuarioActivity.class);

        menu = menu().get();
        // Back on the first page also asks first, so the menu must still be open until the dialog
        // is accepted.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        acepta();
        siguiente(menu, LoginUsuarioActivity.class);
    }
}
