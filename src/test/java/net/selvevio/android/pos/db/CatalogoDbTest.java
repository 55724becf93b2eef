/*
 * Exercises FCTpvDbAdapter directly, without screens. One test writes a catalogue version
 * (variables, formats and one menu line with a sale operation) and reads it back as a form; one
 * checks which of two transactions with the same stan an update and a delete reach; one
 * round-trips a setting through the database. Each test opens its own adapter on the install reset
 * by PruebaTpv and closes it at the end.
 */
package net.selvevio.android.pos.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.selvevio.android.pos.PruebaTpv;
import net.selvevio.android.pos.factory.FCTpvFormatoEnumeracion;
import net.selvevio.android.pos.factory.FCTpvFormatoImporte;
import net.selvevio.android.pos.factory.FCTpvFormulario;
import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.model.ini.Formato;
import net.selvevio.android.pos.model.ini.LineaMenu;
import net.selvevio.android.pos.model.ini.Operacion;
import net.selvevio.android.pos.model.ini.ParametroOperacion;
import net.selvevio.android.pos.settings.Settings;

import org.junit.Test;

/** The app's database: a downloaded catalogue read back as a product form, the transactions and the settings. */
public class CatalogoDbTest extends PruebaTpv {

    /**
     * Parameters keep the varargs order; with no varargs the list is empty, as for F01.
     */
    private static Formato formato(String codigo, String tipo, String... parametros) {
        Formato formato = new Formato();
        formato.setCodigo(codigo);
        formato.setTipo(tipo);
        formato.setParametros(Arrays.asList(parametros));
        return formato;
    }

    private static ParametroOperacion parametro(String literal, String formato) {
        ParametroOperacion parametro = new ParametroOperacion();
        parametro.setLiteral(literal);
        parametro.setFormato(formato);
        return parametro;
    }

    @Test
    public void formularioDeVentaSeConstruyeDesdeElCatalogoGuardado() {
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        // Every insert and the read below use this number, which keeps the catalogue apart from
        // any other version in the database.
        long version = db.getNuevoNumVersionMenu();

        // Keys map to display text and the form returns the text, so VEN comes back as Vender and
        // L02 as Compañía.
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("L01", "Importe");
        variables.put("L02", "Compañía");
        variables.put("VEN", "Vender");
        db.insertParametrosVariablesMap(version, variables);
        // F01 of type 03 has no parameters and is read back as FCTpvFormatoImporte; F02 of type 06
        // lists label and value pairs and becomes FCTpvFormatoEnumeracion.
        db.insertFormatosList(version, Arrays.asList(formato("F01", "03"),
                formato("F02", "06", "Norte", "01", "Sur", "02")));

        Operacion venta = new Operacion();
        venta.setCodigoOper("V");
        venta.setTicket("T01");
        venta.setLiteral("VEN");
        // L02 is listed before L01, and the asserts expect that order kept rather than sorted by
        // literal.
        venta.setParametros(Arrays.asList(parametro("L02", "F02"), parametro("L01", "F01")));
        LineaMenu producto = new LineaMenu();
        producto.setMlnivel("01010000");
        producto.setDescripcion("Recarga ");
        producto.setLineaFinal(true);
        producto.setProcod("00000101");
        producto.setLogo("L01");
        producto.setFlags("110000".getBytes());
        producto.setMinimo("100");
        producto.setMaximo("5000");
        producto.setIncremento("100");
        producto.setOperaciones(Collections.singletonList(venta));
        // The sale is reachable only through this menu line, so the read below finds it by the
        // line's level.
        db.insertLineasMenu(version, Collections.singletonList(producto));

        // Looked up by the version, the line's mlnivel and the operation's codigoOper, the same
        // values used when inserting.
        FCTpvFormulario formulario = db.getTpvFormularioMenu(version, "01010000", "V");

        // The form joins data from all three inserts: the product code from the line, the literal
        // resolved through the variables and the ticket from the operation.
        assertEquals("00000101", formulario.getProducto().getCodigoProducto());
        assertEquals("Vender", formulario.getOperacion().getLiteral());
        assertEquals("T01", formulario.getOperacion().getTique());
        FCTpvParametro[] parametros = formulario.getParametros();
        assertEquals(2, parametros.length);
        assertEquals("Compañía", parametros[0].getLiteral());
        assertTrue(parametros[0].getFormato() instanceof FCTpvFormatoEnumeracion);
        // The first item's right side is 01, the second string given to F02, so values sit at the
        // odd positions of the parameter list.
        assertEquals("01", ((FCTpvFormatoEnumeracion) parametros[0].getFormato())
                .getItemsEnumeracion().get(0).getRight());
        assertEquals("Importe", parametros[1].getLiteral());
        assertTrue(parametros[1].getFormato() instanceof FCTpvFormatoImporte);
        // Only the amount field, last on the form, is asserted to have isAjustarDoneEnKeyboard
        // set.
        assertTrue(parametros[1].isAjustarDoneEnKeyboard());
        db.close();
    }

    @Test
    public void stanRepetidoTrasDarLaVueltaNoTocaLaTransaccionAnterior() {
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        // First sale under stan 7, then its answer with amount 1000.
        db.insertTransaccion(new Date(), "V", "RCMOV001", "RECARGA", 7, 1, true);
        db.updateTransaccion(7, "USD", 1000, 0, "L1", "R1", "3001", "RECARGA", 1000);
        // the counter came back to 7: the new sale is answered, or denied, under the same stan
        db.insertTransaccion(new Date(), "V", "RCMOV001", "RECARGA", 7, 1, true);
        db.updateTransaccion(7, "USD", 2000, 0, "L2", "R2", "3002", "RECARGA", 2000);
        // The asserts require update and delete with stan 7 to reach only the newer row: one row
        // is left, carrying the first sale's 1000 rather than 2000.
        db.deleteTransaccion(7);
        Cursor transacciones = db.getTransacciones(1);
        assertTrue(transacciones.moveToFirst());
        assertEquals(1000, transacciones.getLong(transacciones.getColumnIndexOrThrow("importe")));
        assertEquals(1, transacciones.getCount());
        db.close();
    }

    @Test
    public void tiempoDeConexionGuardadoSeLeeAlVolverAEmpezar() {
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        // Read first so Settings and the database agree; then 42 is saved, 15 is set only in
        // memory, and the second read must bring 42 back from the database.
        db.leerSettings();
        Settings.setConnTimeout(42);
        db.grabarSettings();
        Settings.setConnTimeout(15);
        db.leerSettings();
        assertEquals(42, Settings.getConnTimeout());
        db.close();
    }
}
