/*
 * Drives the product menu screen of a clerk's session through Robolectric and checks what each
 * operation leaves on screen, in the ticket, in the shift's stored operations and in Settings.
 * Each test starts from the same menu, which the @Before method builds on an initialised terminal.
 * The grid and database helpers turn the menu grid and the shift's rows into '|'-joined strings so
 * that one assertEquals checks both order and content. Tests that change shared state, such as the
 * FCPos singleton's initialising flag or the default Locale, put it back in a finally block so
 * that later tests start clean.
 */
package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.factory.FCTpvFactory;
import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.operacion.FCPos;
import net.selvevio.android.pos.settings.Settings;
import net.selvevio.android.pos.uicontrol.ControlEntradaTexto;
import net.selvevio.android.pos.uicontrol.ControlNumeroDecimal;
import net.selvevio.android.pos.uicontrol.ControlNumeroEntero;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The product menu of a logged-in clerk, the operation forms it opens and what follows them,
 * through the app's own screens against the host and web stand-ins.
 */
public class ProductosTest extends PruebaPantallas {

    /**
     * Number typed into the first field of the mobile top-up form, then expected verbatim in the
     * confirmation text, the ticket and the stored client reference.
     */
    private static final String TELEFONO = "3001234567";

    /**
     * Kept beside the activity so that tests can drive its lifecycle (recreate, pause/resume,
     * destroy) after setup.
     */
    private ActivityController<MenuProductosActivity> control;
    private MenuProductosActivity menu;

    /** The product menu as Login opens it on an initialised terminal. */
    @Before
    public void sesion() throws Exception {
        // Must run before the activity is built, because the menu reads its categories and
        // products from the terminal's stored catalogue when it is created.
        terminalInicializado();
        control = Robolectric.buildActivity(MenuProductosActivity.class, menuProductos()).setup();
        menu = control.get();
    }

    /**
     * Reads the trimmed descripcion column of each adapter row and ends every entry with '|'. An
     * empty grid gives "", and a two-item grid gives a string such as "A|B|".
     */
    private static String elementos(GridView grid) {
        StringBuilder elementos = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor fila = (Cursor) grid.getItemAtPosition(i);
            elementos.append(fila.getString(fila.getColumnIndex("descripcion")).trim()).append('|');
        }
        return elementos.toString();
    }

    private static ImageView imagen(GridView grid, int posicion) {
        // getChildAt indexes the laid-out child views rather than adapter positions, so the two
        // only match while the grid shows its first row at the top, as it does in these small
        // grids.
        return (ImageView) grid.getChildAt(posicion).findViewById(R.id.imagenProductoMenu);
    }

    /**
     * Touching item 0 of the first category opens the top-up form rather than a folder, so the
     * form is already open when this returns.
     */
    private FormularioProductoActivity recargaMovil() throws Exception {
        toca(rejilla(menu, 0), 0);
        return formularioAbierto(menu);
    }

    /** The shift's stored operations, newest first: operation, amount, client reference, synchronised. */
    private static String transacciones(Activity activity) {
        // A new adapter is opened on the test's own activity, so it reads the same rows the form
        // wrote. The cursor is closed before the database so that no open cursor outlives its
        // connection.
        FCTpvDbAdapter db = new FCTpvDbAdapter(activity).open();
        Cursor filas = db.getTransacciones(Settings.getTurno());
        StringBuilder texto = new StringBuilder();
        while (filas.moveToNext()) {
            texto.append(filas.getString(filas.getColumnIndex("codigooper"))).append(' ')
                    .append(filas.getString(filas.getColumnIndex("importe"))).append(' ')
                    .append(filas.getString(filas.getColumnIndex("refcliente"))).append(' ')
                    .append(filas.getInt(filas.getColumnIndex("sincronizada"))).append('|');
        }
        filas.close();
        db.close();
        return texto.toString();
    }

    @Test
    public void rejillaPorCategoriasConCarpetasLogosYOperaciones() throws Exception {
        // The first tab holds the top-ups, and its second item is a folder. The second tab is
        // titled SERVICIOS and holds the bill and the barcode sale used by later tests.
        assertEquals(3, menu.sectionsPagerAdapter.getCount());
        assertEquals("SERVICIOS", menu.sectionsPagerAdapter.getPageTitle(1));
        GridView grid = rejilla(menu, 0);
        assertEquals("RECARGA MOVIL|INTERNACIONAL|", elementos(grid));
        assertTrue(imagen(grid, 0).getDrawable() instanceof BitmapDrawable);
        TextView lineaInferior = (TextView) pagina(menu, 0).getView().findViewById(R.id.tituloMenuPadre);
        assertEquals("RECARGAS", lineaInferior.getText().toString());

        // Stores a logo with no bytes for the folder's product, so that it cannot be shown as a
        // bitmap and the grid falls back to the logo_no_definido resource asserted below.
        menu.getDb().insertLogo("RCINT001", new byte[0]);
        toca(grid, 1);
        // The folder's cursor is saved here so the test can later prove that leaving the folder
        // closes it rather than leaking it.
        Cursor carpeta = pagina(menu, 0).adapter.getCursor();
        assertEquals("RECARGAS|RECARGA INTERNACIONAL|", elementos(grid));
        assertEquals("INTERNACIONAL", lineaInferior.getText().toString());
        // Inside a folder, position 0 is the way back up. It carries the carpeta_arriba icon and
        // the parent's name, which is why touching it returns to the root list.
        assertEquals(R.drawable.carpeta_arriba, shadowOf(imagen(grid, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.logo_no_definido, shadowOf(imagen(grid, 1).getDrawable()).getCreatedFromResId());
        toca(grid, 0);
        assertTrue(carpeta.isClosed());
        assertEquals("RECARGA MOVIL|INTERNACIONAL|", elementos(grid));
        assertEquals("RECARGAS", lineaInferior.getText().toString());

        Menu operaciones = barraOperaciones(menu, 0, 0);
        assertTrue(operaciones.findItem(R.id.venta).isVisible());
        assertTrue(operaciones.findItem(R.id.devolucion).isVisible());
        assertTrue(operaciones.findItem(R.id.consulta).isVisible());
        // The action mode has to be closed before another item's bar is opened, so the next
        // barraOperaciones call starts a fresh one.
        pagina(menu, 0).cancelaActionMode();
        // a bill whose flag shows no attached products offers and opens only its query
        operaciones = barraOperaciones(menu, 1, 0);
        assertFalse(operaciones.findItem(R.id.venta).isVisible());
        assertFalse(operaciones.findItem(R.id.devolucion).isVisible());
        assertTrue(operaciones.findItem(R.id.consulta).isVisible());
        pagina(menu, 1).cancelaActionMode();
        toca(rejilla(menu, 1), 0);
        // A query-only item does not open the form directly. It starts an activity whose extras
        // name the CONSULTA operation and the item's menu level.
        Intent consulta = shadowOf(menu).getNextStartedActivity();
        assertEquals("net.selvevio.android.pos.des2.CONSULTA", consulta.getStringExtra("item_id"));
        assertEquals("02010000", consulta.getStringExtra("item_nivelmenu"));
    }

    /** The product download asked from the menu: its progress while the host service runs it. */
    private ProgressDialog descargaProductos() {
        assertTrue(shadowOf(menu).clickMenuItem(R.id.inicializa));
        acepta();
        return (ProgressDialog) dialogo();
    }

    @Test
    public void descargaEnCursoSigueTrasRecrearElMenu() throws Exception {
        descargaProductos();
        // as the host service marks it while it runs
        FCPos.getInstancia().setIsInicializando(true);
        try {
            MenuProductosActivity recreado = control.recreate().get();
            ProgressDialog progreso = (ProgressDialog) dialogo();
            // A progress broadcast sent after recreation has to reach the new menu's dialog. Here
            // 20.0 sent as a double shows as 20 on the ProgressDialog.
            app.sendBroadcast(new Intent("net.selvevio.android.pos.des2.HOSTUPDATED")
                    .putExtra("net.selvevio.android.pos.des2.OperacionHostIntentService.UPDATE_PROGRESS", 20.0));
            idle();
            assertEquals(20, progreso.getProgress());
            assertFalse(recreado.isFinishing());
        } finally {
            FCPos.getInstancia().setIsInicializando(false);
        }
    }

    @Test
    public void menuDestruidoDuranteLaDescargaNoAbreNadaDespues() throws Exception {
        ProgressDialog progreso = descargaProductos();
        // Destroying the menu while the download dialog is up must leave nothing that fires later.
        // Idling six minutes of main-looper time runs any pending timeouts, and neither a newer
        // dialog nor an activity may appear.
        control.pause().stop().destroy();
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertSame(progreso, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void ventaConSuTiqueYElSaldoQueSigue() throws Exception {
        FormularioProductoActivity venta = recargaMovil();
        assertEquals("VENDER", texto(venta, R.id.form_forward_button));
        // Field order follows the product's parameters: phone number as an integer control, amount
        // as a decimal control, matching the two values passed to rellena.
        assertTrue(preguntas(venta).getWidgets().get(0) instanceof ControlNumeroEntero);
        assertTrue(preguntas(venta).getWidgets().get(1) instanceof ControlNumeroDecimal);
        rellena(venta, TELEFONO, "10");
        // The second argument is the confirmation summary the form is expected to show, one "NAME
        // = value" line for each answer, before the operation is sent.
        procesa(venta, "TELEFONO = " + TELEFONO + "\nIMPORTE = 10\n");

        assertEquals("00 - " + venta.getString(R.string.operacion_aceptada), texto(venta, R.id.resultado_operacion_text));
        assertEquals("VENTA APROBADA", texto(venta, R.id.resultado_mensaje_vendedor));
        assertTrue(venta.findViewById(R.id.resultado_saldo_text).isShown());
        assertTrue(texto(venta, R.id.resultado_saldo_text).endsWith("$ 140.00"));
        String tique = texto(venta, R.id.tique_operacion_text);
        assertTrue(tique, tique.contains("TPV " + Settings.getCodTPV() + "\n"));
        assertTrue(tique, tique.contains("\nRECARGA MOVIL\nTELEFONO: " + TELEFONO + "\nIMPORTE: $ 10.00\n"));
        assertTrue(tique, tique.contains("SALDO: $ 140.00\n"));
        assertTrue(venta.findViewById(R.id.compartir_tique).isShown());
        // Amounts are stored in cents: the sale of 10 is kept as 1000, with operation V, the phone
        // as client reference and 1 because the host confirmed it.
        assertEquals("V 1000 " + TELEFONO + " 1|", transacciones(venta));
        assertTrue(Settings.isSincronizado());

        // The balance query from the options menu is asked for after the sale. Its result has to
        // agree with the balance on the sale ticket, and Settings keeps it in cents (140.00 as
        // 14000).
        shadowOf(menu).clickMenuItem(R.id.saldo);
        acepta();
        FormularioProductoActivity saldo = formularioAbierto(menu);
        resultado(saldo);
        assertEquals(saldo.getString(R.string.saldo_recibido), texto(saldo, R.id.resultado_operacion_text));
        assertTrue(texto(saldo, R.id.resultado_saldo_text).endsWith("$ 140.00"));
        assertEquals(14000, Settings.getSaldo());
    }

    @Test
    public void devolucionDesdeLaBarraDelProducto() throws Exception {
        FormularioProductoActivity venta = recargaMovil();
        rellena(venta, TELEFONO, "10");
        procesa(venta, "TELEFONO = " + TELEFONO + "\nIMPORTE = 10\n");

        // Opens the return from the same product's operation bar rather than from its form, which
        // is why the form's button reads DEVOLVER.
        barraOperaciones(menu, 0, 0).performIdentifierAction(R.id.devolucion, 0);
        FormularioProductoActivity devolucion = formularioAbierto(menu);
        assertEquals("DEVOLVER", texto(devolucion, R.id.form_forward_button));
        rellena(devolucion, TELEFONO, "5");
        procesa(devolucion, "TELEFONO = " + TELEFONO + "\nIMPORTE = 5\n");
        assertEquals("00 - " + devolucion.getString(R.string.operacion_aceptada),
                texto(devolucion, R.id.resultado_operacion_text));
        assertTrue(texto(devolucion, R.id.resultado_saldo_text).endsWith("$ 145.00"));
        assertTrue(texto(devolucion, R.id.tique_operacion_text).contains("DEVOLUCION RECARGA MOVIL\n"));
        // Newest first: the return of 5 (stored as 500) comes before the earlier sale of 10. It
        // raises the balance from 140.00 to 145.00.
        assertEquals("D 500 " + TELEFONO + " 1|V 1000 " + TELEFONO + " 1|", transacciones(devolucion));
        assertEquals(14500, Settings.getSaldo());
    }

    @Test
    public void consultaDeUnaFactura() throws Exception {
        toca(rejilla(menu, 1), 0);
        FormularioProductoActivity consulta = formularioAbierto(menu);
        assertEquals("CONSULTAR", texto(consulta, R.id.form_forward_button));
        rellena(consulta, "CTR-778899");
        procesa(consulta, "CONTRATO = CTR-778899\n");
        assertEquals(consulta.getString(R.string.consulta_realizada), texto(consulta, R.id.resultado_operacion_text));
        assertEquals("CONSULTA REALIZADA", texto(consulta, R.id.resultado_mensaje_vendedor));
        String tique = texto(consulta, R.id.tique_operacion_text);
        assertTrue(tique, tique.contains("PAGO LUZ\nREFERENCIA: CTR-778899\nOPERACIONES: 0\n"));
        assertFalse(consulta.findViewById(R.id.compartir_tique).isShown());
        // A query sends nothing to be settled, so it stores no operation and offers no ticket
        // sharing.
        assertEquals("", transacciones(consulta));
    }

    @Test
    public void ventaPorEncimaDelSaldoDenegadaConElTextoDelHost() throws Exception {
        toca(rejilla(menu, 1), 1);
        FormularioProductoActivity venta = formularioAbierto(menu);
        rellena(venta, "7701234567890", "200");
        procesa(venta, "CODIGO DE BARRAS = 7701234567890\nIMPORTE = 200\n");
        assertEquals("SALDO INSUFICIENTE", texto(venta, R.id.resultado_mensaje_vendedor));
        String tique = texto(venta, R.id.tique_operacion_text);
        assertTrue(tique, tique.contains("OPERACION DENEGADA"));
        // The denial reason and code both come from the host's reply and are printed on the
        // ticket. Since no sale took place, nothing is stored and the terminal stays synchronised.
        assertTrue(tique, tique.contains("MOTIVO: SALDO INSUFICIENTE\nCODIGO: 51\n"));
        assertFalse(venta.findViewById(R.id.compartir_tique).isShown());
        assertEquals("", transacciones(venta));
        assertTrue(Settings.isSincronizado());
    }

    @Test
    public void formularioSinUnCampoObligatorioNoSeEnvia() throws Exception {
        // The first touch opens the INTERNACIONAL folder. The second touches its position 1, the
        // RECARGA INTERNACIONAL form, because position 0 inside a folder leads back up.
        toca(rejilla(menu, 0), 1);
        toca(rejilla(menu, 0), 1);
        FormularioProductoActivity venta = formularioAbierto(menu);
        Spinner pais = control(preguntas(venta).getWidgets().get(0), Spinner.class);
        assertEquals("COLOMBIA", pais.getSelectedItem());
        // The country and the third field are set while the second field is left empty, so the
        // forward button must refuse with the complete-the-form message and keep the form shown.
        pais.setSelection(1);
        control(preguntas(venta).getWidgets().get(2), EditText.class).setText("20");
        venta.findViewById(R.id.form_forward_button).performClick();
        assertEquals(venta.getString(R.string.completa_el_formulario_para_continuar), mensaje());
        acepta();
        assertTrue(venta.findViewById(R.id.rl_formulario).isShown());
        assertEquals("", transacciones(venta));
        assertTrue(Settings.isSincronizado());
    }

    /** Controls and checks built straight from a parameter or format the catalogue could send. */
    @Test
    public void controlesSinLiteralConRespuestaGuardadaYRangosIncompletos() {
        // A parameter with no name, value or format still builds a control, and its answer is an
        // empty string rather than null.
        assertEquals("", new ControlEntradaTexto(menu, new FCTpvParametro(null, null, null, 0, false)).getRespuesta());
        Locale local = Locale.getDefault();
        // Under an Arabic default locale, number formatting can switch digits and the decimal
        // separator. The stored answer "12.5" has to come back unchanged, and the finally block
        // restores the previous locale.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals("12.5", new ControlNumeroDecimal(menu, new FCTpvParametro("IMPORTE", "12.5", null, 0, false))
                    .getRespuesta());
        } finally {
            Locale.setDefault(local);
        }
        // minimum and maximum with no increment; a minimum alone
        assertTrue(FCTpvFactory.createFCTpvFormato("02", new Vector<String>(List.of("10", "100")), null).isValorValido("25"));
        assertTrue(FCTpvFactory.createFCTpvFormato("02", new Vector<String>(List.of("10")), null).isValorValido("250"));
    }

    @Test
    public void tiqueEnviadoPorCorreo() throws Exception {
        final FormularioProductoActivity venta = recargaMovil();
        rellena(venta, TELEFONO, "10");
        procesa(venta, "TELEFONO = " + TELEFONO + "\nIMPORTE = 10\n");
        // The count of tickets already received is taken first, so the checks below can look at
        // the entry this share adds.
        int enviados = standIn.tiques.size();

        venta.findViewById(R.id.compartir_tique).performClick();
        // An address with no domain suffix is turned down with a message, and the count shows that
        // nothing was sent.
        control(dialogo().getWindow().getDecorView(), EditText.class).setText("cliente@example");
        acepta();
        assertEquals(venta.getString(R.string.revisa_la_direccion), mensaje());
        assertEquals(enviados, standIn.tiques.size());

        venta.findViewById(R.id.compartir_tique).performClick();
        EditText direccion = control(dialogo().getWindow().getDecorView(), EditText.class);
        // Reopening the share dialog keeps the address typed last time, so the clerk only corrects
        // it.
        assertEquals("cliente@example", direccion.getText().toString());
        direccion.setText("cliente@example.com");
        acepta();
        // Sending runs off the main thread, so the test polls until the confirmation alert names
        // the address instead of asserting straight away.
        espera(() -> mensaje(ShadowAlertDialog.getLatestAlertDialog())
                .equals(venta.getString(R.string.ticket_enviado_a_) + "cliente@example.com"));
        JSONObject enviado = new JSONObject(standIn.tiques.get(enviados));
        assertEquals("cliente@example.com", enviado.getString("emailAddress"));
        String tique = texto(venta, R.id.tique_operacion_text);
        // The sent JSON's local reference has to be the one printed on the on-screen ticket, which
        // ties the e-mail to this sale.
        assertTrue(tique.contains("REF. LOCAL: " + enviado.getString("refLocal") + "\n"));
        assertTrue(enviado.getString("tique").contains("IMPORTE: $ 10.00\n"));
    }

    @Test
    public void ventaSinRespuestaRecuperadaDesdeElMenu() throws Exception {
        // The host records the sale but its reply is lost. The form shows an error and the
        // terminal is left unsynchronised with a sale pending.
        standIn.cortarTrasRegistrar = true;
        FormularioProductoActivity venta = recargaMovil();
        rellena(venta, TELEFONO, "25");
        procesa(venta, "TELEFONO = " + TELEFONO + "\nIMPORTE = 25\n");
        assertEquals(venta.getString(R.string.error_en_operacion), texto(venta, R.id.resultado_operacion_text));
        assertFalse(Settings.isSincronizado());

        // Pausing and resuming the menu is what brings up the offer to recover the pending
        // operation.
        control.pause().resume();
        assertEquals(menu.getString(R.string.recuperar_operacion), shadowOf(dialogo()).getTitle());
        acepta();
        FormularioProductoActivity recuperada = formularioAbierto(menu);
        resultado(recuperada);
        assertEquals(recuperada.getString(R.string.respuesta_recuperada) + "\n00 - "
                + recuperada.getString(R.string.operacion_aceptada), texto(recuperada, R.id.resultado_operacion_text));
        String tique = texto(recuperada, R.id.tique_operacion_text);
        assertTrue(tique, tique.contains("TELEFONO: " + TELEFONO + "\nIMPORTE: $ 25.00\n"));
        // The recovered sale is stored once as 2500 cents and marked synchronised, and the balance
        // becomes 12500.
        assertEquals("V 2500 " + TELEFONO + " 1|", transacciones(recuperada));
        assertTrue(Settings.isSincronizado());
        assertEquals(12500, Settings.getSaldo());
    }

    @Test
    public void pasosPedidosPorElHost() throws Exception {
        // Set before the sale, so that the host's reply asks for a further step. The approved form
        // then labels its share button "continue" rather than offering the ticket.
        standIn.siguienteOperacion = "0200000100TJREG020";
        FormularioProductoActivity venta = recargaMovil();
        rellena(venta, TELEFONO, "10");
        procesa(venta, "TELEFONO = " + TELEFONO + "\nIMPORTE = 10\n");
        assertEquals(venta.getString(R.string.continuar), texto(venta, R.id.compartir_tique));
        venta.findViewById(R.id.compartir_tique).performClick();
        FormularioProductoActivity siguiente = formularioAbierto(venta);
        // Continuing finishes the first form as the next step's form opens, so Back cannot return
        // to the finished sale.
        assertTrue(venta.isFinishing());
        assertEquals("TJREG020 - TARJETA REGALO 20", texto(siguiente, R.id.titulo_producto));
        EditText clave = control(preguntas(siguiente).getWidgets().get(0), EditText.class);
        // The gift card's key is entered through a password field, so it is masked on screen.
        assertTrue(clave.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);

        // The reply to this step reports pending product updates. The terminal is marked not
        // initialised, and the next resume of the menu starts the host service with the
        // INICIALIZAR operation.
        standIn.siguienteOperacion = "0800930100";
        rellena(siguiente, "4321");
        procesa(siguiente, "CLAVE DE LA TARJETA = 4321\n");
        assertEquals(siguiente.getString(R.string.hay_actualizaciones_de_productos_pendientes), mensaje());
        assertFalse(Settings.isInicializado());
        control.pause().resume();
        Intent descarga = shadowOf(app).getNextStartedService();
        assertEquals("net.selvevio.android.pos.des2.INICIALIZAR",
                descarga.getStringExtra("net.selvevio.android.pos.des2.OperacionHostIntentService.IN"));
    }
}
