/*
 * Shared Robolectric helpers for the screen tests. Each helper opens an activity through its real
 * intent, runs the main looper or polls for results from background threads, reads views and the
 * latest alert dialog, and drives the product menu. An operation is meant to run in this order:
 * rejilla waits for a page's grid, barraOperaciones long-presses an item, formularioAbierto builds
 * the form the menu started, rellena types into it, and procesa confirms and waits on resultado.
 * Started intents are taken from the activity shadows, so each call of siguiente or
 * formularioAbierto uses up the next queued intent.
 */
package net.selvevio.android.pos.des2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.selvevio.android.pos.PruebaTpv;
import net.selvevio.android.pos.uicontrol.FormularioOperacionView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests that go through the app's screens: each opens from the intent the app sends
 * it, as the manifest declares it, and the product menu and its operation forms are worked as a
 * clerk works them.
 */
public abstract class PruebaPantallas extends PruebaTpv {

    /**
     * Opens the screen from the intent. While no language is stored, Login and the registration
     * screens settle on one and restart themselves once with it, as they are written to do.
     */
    protected static <T extends Activity> T abre(Class<T> clase, Intent intent) {
        // Fails early, naming the class, when no manifest entry matches the intent, so a test
        // cannot build a screen the app could never reach.
        assertNotNull("not in the manifest: " + clase.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        // Peeks rather than takes the next started intent, so when no restart happened it stays
        // queued for the caller's own siguiente.
        Intent reinicio = shadowOf(activity).peekNextStartedActivity();
        // A finished activity that started its own class counts as the one restart, and only then
        // is a second instance built from that intent, which siguiente consumes. Any other started
        // screen is left queued for the caller.
        if (activity.isFinishing() && reinicio != null
                && clase.getName().equals(reinicio.getComponent().getClassName())) {
            activity = Robolectric.buildActivity(clase, siguiente(activity, clase)).setup().get();
        }
        return activity;
    }

    /** The screen the activity started as it finished. */
    protected static Intent siguiente(Activity activity, Class<? extends Activity> esperada) {
        // Takes the intent rather than peeking, so a second call sees the intent started after
        // this one, or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started by " + activity.getClass().getSimpleName(), intent);
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        // Matching the intent is not enough: the activity must also be finishing, because the new
        // screen replaces it.
        assertTrue(activity.isFinishing());
        return intent;
    }

    /** The launcher's intent, which opens the login. */
    protected LoginUsuarioActivity lanzaLogin() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent must resolve to the login, so the test follows the same
        // entry point the launcher uses.
        assertEquals(LoginUsuarioActivity.class.getName(), lanzador.getComponent().getClassName());
        return abre(LoginUsuarioActivity.class, lanzador);
    }

    /** The product menu's intent as Login opens it, with the navigation extras. */
    protected Intent menuProductos() {
        Intent intent = new Intent(app, MenuProductosActivity.class);
        // These extras put the menu on its first page at the root level with an empty navigation
        // stack.
        intent.putExtra(TimedActivity.PAGINA_ACTUAL, 0);
        intent.putExtra(TimedActivity.SUBMENU_ACTUAL, TimedActivity.NIVEL_ORIGEN);
        intent.putExtra(TimedActivity.SUBMENU_ANTERIOR, TimedActivity.NIVEL_ORIGEN);
        intent.putExtra(TimedActivity.STACK_ACTUAL, new String[0]);
        return intent;
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; delayed posts stay queued until a
        // test advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work (loaders, AsyncTasks, host calls) runs on real threads: waits for its result. */
    protected static void espera(Callable<Boolean> condicion) throws Exception {
        // Polls up to 300 rounds, each with 20 ms of real sleep and 300 ms of looper time.
        // Background threads therefore get about 6 s of wall time, while delayed main-thread posts
        // can advance by up to 90 s.
        for (int i = 0; i < 300 && !condicion.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // The condition is checked once more after the loop, so a condition that became true in
        // the last round still passes.
        assertTrue("timed out", condicion.call());
    }

    protected static void assertVisibles(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // The resource entry name labels any failure; an id missing from the resources throws
            // here, before the null check.
            String nombre = activity.getResources().getResourceEntryName(id);
            assertNotNull(nombre, view);
            // isShown also requires every ancestor to be visible, so a view inside a gone
            // container fails.
            assertTrue(nombre + " not shown", view.isShown());
        }
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void escribe(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    protected static AlertDialog dialogo() {
        // Only the most recent alert is read, so an earlier one that is still showing cannot be
        // reached through this helper.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        return dialogo;
    }

    protected static String mensaje(AlertDialog dialogo) {
        return shadowOf(dialogo).getMessage().toString();
    }

    protected static String mensaje() {
        return mensaje(dialogo());
    }

    protected static void acepta() {
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so that whatever the click posted runs before the test continues.
        idle();
    }

    protected static ProductosThumbnailFragment pagina(MenuProductosActivity menu, int pagina) {
        menu.viewPager.setCurrentItem(pagina);
        // Moves the pager first, then takes that position's fragment from the adapter; the cast
        // expects every page to be a ProductosThumbnailFragment.
        return (ProductosThumbnailFragment) menu.sectionsPagerAdapter.getFragment(pagina);
    }

    /** The grid of a page once its loader has delivered. */
    protected static GridView rejilla(MenuProductosActivity menu, int pagina) throws Exception {
        final GridView grid = (GridView) pagina(menu, pagina).getView().findViewById(android.R.id.list);
        // Waits until the page's loader has filled the grid; a page with no products times out
        // here.
        espera(() -> grid.getCount() > 0);
        return grid;
    }

    protected static void toca(GridView grid, int posicion) {
        // getChildAt counts only laid-out children, so posicion must be an item currently on
        // screen.
        grid.performItemClick(grid.getChildAt(posicion), posicion, 0);
        // Advances the clock 300 ms so that work the click delayed also runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Long-press on a product: the action bar with the operations it offers. */
    protected static Menu barraOperaciones(MenuProductosActivity menu, int pagina, int posicion) throws Exception {
        GridView grid = rejilla(menu, pagina);
        // Calls the long-click listener directly. It must return true, meaning the press was
        // consumed, before the page's actionMode menu is read.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(posicion), posicion, 0));
        return pagina(menu, pagina).actionMode.getMenu();
    }

    protected static FormularioProductoActivity formularioAbierto(Activity desde) {
        // Consumes the next intent the screen started, so that intent must be the form and not
        // some other screen.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(FormularioProductoActivity.class.getName(), intent.getComponent().getClassName());
        FormularioProductoActivity formulario = Robolectric.buildActivity(FormularioProductoActivity.class, intent)
                .setup().get();
        // Lets the form's delayed setup posts run before the test reads its controls.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return formulario;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T control(View raiz, Class<T> clase) {
        // Depth-first search: the root is checked first, then each child subtree in order. The
        // first match wins, and the result is null when nothing matches.
        if (clase.isInstance(raiz)) {
            return (T) raiz;
        }
        // The loop condition also tests for ViewGroup, so a leaf view runs no iterations.
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            T encontrado = control(((ViewGroup) raiz).getChildAt(i), clase);
            if (encontrado != null) {
                return encontrado;
            }
        }
        return null;
    }

    protected static FormularioOperacionView preguntas(Activity formulario) {
        return control(formulario.findViewById(R.id.questionholder), FormularioOperacionView.class);
    }

    /** Types each value in the field of the same order, as a clerk does. */
    protected static void rellena(Activity formulario, String... valores) {
        for (int i = 0; i < valores.length; i++) {
            // valores[i] goes to the EditText found inside widget i, so values must be given in
            // the form's question order.
            control(preguntas(formulario).getWidgets().get(i), EditText.class).setText(valores[i]);
        }
    }

    /** Forward, "yes" to the confirmation, and the result once the host has answered. */
    protected static void procesa(Activity formulario, String confirmacion) throws Exception {
        formulario.findViewById(R.id.form_forward_button).performClick();
        // The expected message is the caller's field summary followed by the question string. For
        // a top-up of 10 this is "TELEFONO = 3001234567\nIMPORTE = 10\n" and then that string.
        assertEquals(confirmacion + formulario.getString(R.string._pregunta_solicitar_), mensaje());
        acepta();
        resultado(formulario);
    }

    protected static void resultado(final Activity formulario) throws Exception {
        // Polls until the result panel shows, then advances three seconds for posts scheduled
        // after the host's answer.
        espera(() -> formulario.findViewById(R.id.rl_operacion_resultado).isShown());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
