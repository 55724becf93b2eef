package net.selvevio.android.pos;

import android.app.Application;

import net.selvevio.android.pos.des2.Installation;
import net.selvevio.android.pos.settings.Settings;
import net.selvevio.android.pos.standin.StandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the host and web stand-ins run once per JVM, and the terminal points at them
 * through pos.host, pos.port and pos.registro before any setting is read. Each test starts as a
 * new install of the manifest's distribution.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaTpv {

    protected static final String PIN = "135790";

    protected static final StandIn standIn = arrancaStandIn();

    protected Application app;

    private static StandIn arrancaStandIn() {
        try {
            StandIn standIn = StandIn.arrancar();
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
        Settings.setIdioma("");
        Settings.setPin("");
        Settings.setSettingsPorDefectoDistribucionVersionApk(
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, 1);
    }
}
