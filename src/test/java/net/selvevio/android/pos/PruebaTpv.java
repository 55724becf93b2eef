/*
 * Robolectric base of the tests. Loading the class starts StandIn through a static field
 * initialiser and points the pos system properties at it; before each test, instalacionNueva
 * removes Installation's registration and resets language, PIN and the defaults for the app's
 * version name. Subclasses call terminalInicializado to reach an initialised terminal, which runs
 * the initialisation intent through ejecutaServicio on the test's own thread.
 */
package net.selvevio.android.pos;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Method;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.des2.Installation;
import net.selvevio.android.pos.des2.OperacionHostIntentService;
import net.selvevio.android.pos.settings.Settings;
import net.selvevio.android.pos.standin.StandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the host and web stand-ins run once per JVM, and the terminal points at them
 * through pos.host, pos.port and pos.registro before any setting is read. Each test starts as a
 * new install of the manifest's distribution.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaTpv {

    /**
     * Six characters, the PIN length ClaveUsuarioActivity requires.
     */
    protected static final String PIN = "135790";

    /**
     * Four digits, the key form ClaveUsuarioActivity accepts.
     */
    protected static final String CLAVE = "2468";

    /**
     * If starting fails, the IllegalStateException thrown from this static initialiser stops the
     * class from loading, so every test in every subclass errors instead of running with no
     * server.
     */
    protected static final StandIn standIn = arrancaStandIn();

    protected Application app;

    private static StandIn arrancaStandIn() {
        try {
            StandIn standIn = StandIn.arrancar();
            // Set only after arrancar returns, so pos.port holds the port the started host
            // actually uses.
            System.setProperty("pos.host", "127.0.0.1");
            System.setProperty("pos.port", String.valueOf(standIn.puertoHost));
            System.setProperty("pos.registro", standIn.urlRegistro());
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void instalacionNueva() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installation caches id and serial in static fields, which outlive each test's files.
        Installation.eliminaRegistro(app);
        // Language and PIN are reset so nothing from an earlier test's session carries over.
        Settings.setIdioma("");
        Settings.setPin("");
        // The defaults are reapplied for the version name from the app's package info, so each
        // test starts from the same settings.
        Settings.setSettingsPorDefectoDistribucionVersionApk(
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, 1);
    }

    /**
     * Runs the initialisation service the way the product menu starts it, as the platform would
     * run the started service (onHandleIntent on its worker thread).
     */
    protected void ejecutaServicio(Intent intent) throws Exception {
        // create() runs onCreate but never onHandleIntent; that method is then called by
        // reflection, as it is not public, so the whole service runs synchronously on the test
        // thread and any exception it throws arrives wrapped in InvocationTargetException.
        OperacionHostIntentService servicio = Robolectric
                .buildIntentService(OperacionHostIntentService.class, intent).create().get();
        Method onHandleIntent = OperacionHostIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(servicio, intent);
    }

    /**
     * A registered terminal whose user created CLAVE with PIN and downloaded the catalogue: after
     * this, CLAVE logs in.
     */
    protected void terminalInicializado() throws Exception {
        // Settings are read from the database first, so the serial, SIM, PIN and key set next are
        // not overwritten by the stored values.
        FCTpvDbAdapter db = new FCTpvDbAdapter(app).open();
        db.leerSettings();
        db.close();
        Settings.setSerialTPV(Installation.serial(app));
        Settings.setSim(Installation.sim(app));
        Settings.setPin(PIN);
        Settings.setClaveUsuario(CLAVE);
        // Same extra and action that ClaveInicializacionLoginTest finds on the service the product
        // menu starts.
        ejecutaServicio(new Intent(app, OperacionHostIntentService.class).putExtra(
                "net.selvevio.android.pos.des2.OperacionHostIntentService.IN",
                "net.selvevio.android.pos.des2.INICIALIZAR"));
        // A signed PIN is the only success check: a service run that ends without error but
        // without signing still fails here.
        if (!Installation.isPinSigned(app)) {
            throw new IllegalStateException("the terminal did not initialise");
        }
    }
}
