/*
 * Protocol tests that call the FCPos singleton directly, with no screens, against the host that
 * standIn serves. Each test loads settings from the database plus the install's serial and SIM.
 * Most then run inicializa to download parameters, formats, menus and the key before operating.
 * Results reach the test through two listeners: replies and balances are appended to respuestas,
 * and failures to errores. Balances come back as twelve-digit strings, so each test traces the
 * host's arithmetic on them.
 */
package net.selvevio.android.pos.operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.selvevio.android.pos.PruebaTpv;
import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.des2.Installation;
import net.selvevio.android.pos.exc.ProtocoloException;
import net.selvevio.android.pos.exc.RespuestaErroneaException;
import net.selvevio.android.pos.model.ini.Formato;
import net.selvevio.android.pos.model.ini.LineaMenu;
import net.selvevio.android.pos.settings.Settings;

import org.jpos.iso.ISOUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The host operations through FCPos, FCProtocoloPOS, Sesion and the ciphers, against the stand-in. */
public class FCPosTest extends PruebaTpv {

    private FCTpvDbAdapter db;
    /**
     * FCPos and Sesion are singletons whose state carries across tests, so each test sets them up
     * again through iniciarConSettingsMainHost.
     */
    private final FCPos pos = FCPos.getInstancia();
    /**
     * Both the rejected-answer callback and the general-exception callback add to this list, so a
     * test tells them apart by exception type.
     */
    private final List<Exception> errores = new ArrayList<Exception>();
    private final List<Object> respuestas = new ArrayList<Object>();

    private final ExceptionListenerIface listenerErrores = new ExceptionListenerIface() {
        public void catchRespuestaErronea(RespuestaErroneaException e) {
            errores.add(e);
        }

        public void catchException(Exception e) {
            errores.add(e);
        }
    };

    /**
     * Only transaction replies and balances are recorded; the next-operation and echo callbacks do
     * nothing.
     */
    private final OperacionListener listener = new OperacionListener() {
        public void solicitarSiguienteOperacion() {}
        public void solicitarSiguienteOperacionVenta() {}
        public void solicitarSiguienteOperacionInicializacion() {}
        public void solicitarSiguienteOperacionIpek() {}
        public void solicitarSiguienteOperacionMenus() {}
        public void solicitarSiguienteOperacionConsulta() {}
        public void solicitarSiguienteOperacionParamVariables() {}
        public void solicitarSiguienteOperacionFormatos() {}
        public void procesarRespuestaEcho(boolean correcto) {}

        public void procesarRespuestaTransaccion(RespuestaTransaccion respuesta) {
            respuestas.add(respuesta);
        }

        public void procesarRespuestaSaldo(String saldo) {
            respuestas.add(saldo);
        }
    };

    @Before
    public void terminal() throws Exception {
        db = new FCTpvDbAdapter(app).open();
        db.leerSettings();
        // Serial and SIM come from Installation, so the host sees this install's identity.
        Settings.setSerialTPV(Installation.serial(app));
        Settings.setSim(Installation.sim(app));
    }

    @After
    public void cierra() {
        db.close();
    }

    /** The download the service runs, and what it keeps of it for the next operations. */
    private void inicializa() throws Exception {
        // inicializar needs the main host connection and the PIN already set on pos.
        pos.iniciarConSettingsMainHost(listenerErrores, db);
        pos.setPin(PIN);
        pos.inicializar();
        // Comparing against an empty list puts any collected errors into the failure message.
        assertEquals(new ArrayList<Exception>(), errores);
        // Copies what the download returned into Settings: the terminal code from fixed parameter
        // F01, the IPEK as hex, the key index and the PIN. It then reconnects with these settings,
        // which the operations that follow rely on.
        Settings.setCodTPV(pos.getParametrosFijos().get("F01"));
        Settings.setIpek(ISOUtil.hexString(Sesion.getInstancia().getIpek()));
        Settings.setIndex(Sesion.getInstancia().getIndex());
        Settings.setPin(PIN);
        pos.iniciarConSettingsMainHost(listenerErrores, db);
    }

    private RespuestaTransaccion ultimaRespuesta() {
        // The cast expects the last entry to be a transaction reply; after a balance query the
        // last entry would be a String.
        return (RespuestaTransaccion) respuestas.get(respuestas.size() - 1);
    }

    private String saldo() {
        // The balance arrives through procesarRespuestaSaldo before consultaSaldo returns, so the
        // last entry is this query's answer.
        pos.consultaSaldo(listener);
        return (String) respuestas.get(respuestas.size() - 1);
    }

    @Test
    public void inicializacionDescargaParametrosFormatosYMenus() throws Exception {
        inicializa();

        assertTrue(Sesion.getInstancia().isInicializacionCompleta());
        // Fixed parameters F43, F44 and F32 must point back at the local host and the web port
        // that standIn listens on.
        assertEquals("127.0.0.1", pos.getParametrosFijos().get("F43"));
        assertEquals(String.valueOf(standIn.puertoHost), pos.getParametrosFijos().get("F44"));
        assertEquals("https://127.0.0.1:" + standIn.puertoWeb, pos.getParametrosFijos().get("F32"));
        assertTrue(pos.getParametrosVariables().get("T01").contains("\u001b[C01]"));
        List<String> formatos = new ArrayList<String>();
        for (Formato formato : pos.getFormatos()) {
            formatos.add(formato.getCodigo() + formato.getTipo());
        }
        // Each key is the format code plus its type, so the code TEL with type 01 gives TEL01.
        assertTrue(formatos.containsAll(java.util.Arrays.asList("TEL01", "IMP03", "PAI06", "CLV11")));
        LineaMenu recarga = null;
        for (LineaMenu linea : pos.getLineasMenu()) {
            if ("RCMOV001".equals(linea.getProcod())) {
                recarga = linea;
            }
        }
        // The top-up menu line must exist; if it is missing, the test fails on null here.
        assertEquals("01010000", recarga.getMlnivel());
        assertEquals(3, recarga.getOperaciones().size());
        assertEquals("IMP", recarga.getOperaciones().get(0).getParametros().get(1).getFormato());
        // 48 hex characters are the 24 bytes of the IPEK.
        assertEquals(48, ISOUtil.hexString(Sesion.getInstancia().getIpek()).length());
    }

    @Test
    public void ventaDevolucionConsultaYSaldoConLoQueCalculaElHost() throws Exception {
        inicializa();
        // The starting balance is 15000 as twelve digits.
        assertEquals("000000015000", saldo());

        pos.venta("RCMOV001", System.currentTimeMillis(), new String[] {"3001234567", "1000"}, listener);
        RespuestaTransaccion venta = ultimaRespuesta();
        assertEquals("00", venta.getError());
        // The amount 1000 comes back padded to twelve digits.
        assertEquals("000000001000", venta.getImporte());
        assertEquals("3001234567", venta.getRefCliente());
        assertFalse(Sesion.getInstancia().isPendienteSincronizacion());
        // 15000 − 1000 = 14000.
        assertEquals("000000014000", saldo());

        pos.devolucion("RCMOV001", System.currentTimeMillis(), new String[] {"3001234567", "500"}, listener);
        assertEquals("000000000500", ultimaRespuesta().getImporte());
        // A refund of 500 adds back: 14000 + 500 = 14500.
        assertEquals("000000014500", saldo());

        pos.consulta("RCMOV001", System.currentTimeMillis(), new String[] {"3001234567"}, listener);
        assertEquals(new ArrayList<Exception>(), errores);
        RespuestaTransaccion consulta = ultimaRespuesta();
        assertEquals("00", consulta.getError());
        // The query reply carries the customer reference as the first entry of field 60.
        assertEquals("3001234567", consulta.getCampo60().get(0));
        assertEquals(new ArrayList<Exception>(), errores);
    }

    @Test
    public void sincronizacionRecuperaLaVentaQueElHostRegistro() throws Exception {
        inicializa();
        // Makes the host drop the connection after recording the sale, so the terminal never
        // receives a reply.
        standIn.cortarTrasRegistrar = true;
        pos.venta("RCMOV001", System.currentTimeMillis(), new String[] {"3009876543", "2500"}, listener);
        // The lost reply surfaces as a ProtocoloException with code -5. The sale is left pending
        // sync, with its product and V for a sale remembered.
        assertEquals("-5", ((ProtocoloException) errores.remove(0)).getError());
        assertTrue(Sesion.getInstancia().isPendienteSincronizacion());
        assertEquals("RCMOV001", Sesion.getInstancia().getProcod_sin());
        assertEquals("V", Sesion.getInstancia().getOper_sin());

        // Reconnects before syncing, as a terminal would after a dropped connection.
        pos.iniciarConSettingsMainHost(listenerErrores, db);
        pos.sincronizacion(listener);
        RespuestaTransaccion recuperada = ultimaRespuesta();
        assertEquals("000000002500", recuperada.getImporte());
        assertEquals("3009876543", recuperada.getRefCliente());
        assertFalse(Sesion.getInstancia().isPendienteSincronizacion());
        // The recovered sale was charged only once: 15000 − 2500 = 12500.
        assertEquals("000000012500", saldo());
    }

    @Test
    public void ventaPorEncimaDelSaldoLlegaConElMensajeDelHost() throws Exception {
        inicializa();
        // 20000 is more than the 15000 balance.
        pos.venta("RCMOV001", System.currentTimeMillis(), new String[] {"3001234567", "20000"}, listener);
        RespuestaErroneaException rechazo = (RespuestaErroneaException) errores.get(0);
        // The exception carries code 02, the host's own reply carries 51, and the host's message
        // mentions SALDO.
        assertEquals("02", rechazo.getError());
        assertTrue(rechazo.getMessage(), rechazo.getMessage().toUpperCase().contains("SALDO"));
        assertEquals("51", rechazo.getRespuesta().getError());
        // The balance is unchanged at 15000.
        assertEquals("000000015000", saldo());
    }

    @Test
    public void ipekRechazadaLlegaComoRespuestaErronea() throws Exception {
        inicializa();
        // A PIN different from the one used to initialise; the IPEK request must throw, carrying
        // host reply code 55.
        pos.setPin("111111");
        try {
            pos.ipek();
            fail();
        } catch (RespuestaErroneaException e) {
            assertEquals("55", e.getRespuesta().getError());
        }
    }

    @Test
    public void hostInalcanzableDaErrorMenosUno() throws Exception {
        // Port 0 lets the system choose a free port. Closing the socket leaves a port nothing
        // listens on, so the connection is refused.
        ServerSocket libre = new ServerSocket(0);
        Settings.setMainServerPort(libre.getLocalPort());
        libre.close();
        pos.iniciarConSettingsMainHost(listenerErrores, db);
        pos.setPin(PIN);
        pos.venta("RCMOV001", System.currentTimeMillis(), new String[] {"3001234567", "1000"}, listener);
        // An unreachable host gives code -1, distinct from the -5 of a lost reply.
        assertEquals("-1", ((ProtocoloException) errores.get(0)).getError());
    }
}
