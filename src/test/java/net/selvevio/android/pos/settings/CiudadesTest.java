/*
 * Checks, under the Robolectric setup that PruebaTpv provides, that each of seven country
 * distributions gives a locality hierarchy whose levels match their raw resource files. For each
 * country, the test first switches Settings to that distribution and only then asks for its
 * Ciudades, so every later call reads that country's configuration. Each level's array is compared
 * with a plain line count of its resource. Every level after the first is then checked against the
 * level before it by summing the child lists of its parents.
 */
package net.selvevio.android.pos.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.selvevio.android.pos.PruebaTpv;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The raw locality files of every distribution's country load with their parent links intact. */
public class CiudadesTest extends PruebaTpv {

    /**
     * Counts the lines of a raw resource read as UTF-8; a last line without a newline still
     * counts, and an empty file gives 0.
     */
    private static int lineas(Context context, int idRecurso) throws Exception {
        BufferedReader lector = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(idRecurso), "UTF-8"));
        int lineas = 0;
        while (lector.readLine() != null) {
            lineas++;
        }
        lector.close();
        return lineas;
    }

    @Test
    public void cadaNivelCargaYCadaLocalidadTienePadreEnElNivelAnterior() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[][] paises = {{"AR", "ARGENTINA"}, {"CL", "CHILE"}, {"CO", "COLOMBIA"}, {"EC", "ECUADOR"},
                {"ES", "ESPA\u00d1A"}, {"PE", "PERU"}, {"US", "USA"}};
        for (String[] pais : paises) {
            Settings.setSettingsPorDefectoDistribucionVersionApk(pais[0] + ".DES-2.18.1", 1);
            Ciudades ciudades = Settings.getCiudades();
            assertEquals(pais[1], ciudades.getPais());
            // The country code is the failure message, and requiring two levels guarantees the
            // parent check below runs at least once.
            assertTrue(pais[0], ciudades.getNumeroNiveles() >= 2);
            for (int nivel = 0; nivel < ciudades.getNumeroNiveles(); nivel++) {
                String donde = pais[0] + " " + ciudades.getNombreNivel(nivel);
                JerarquiaLocalidad[] localidades = ciudades.getLocalidadesNivel(context, nivel);
                // every line read, plus the blank entry the spinners start with
                assertEquals(donde, lineas(context, ciudades.getIdRecurso(nivel)) + 1, localidades.length);
                // Level 0 has no level above it, so it only gets the size check.
                if (nivel == 0) {
                    continue;
                }
                // the children of every parent, each list with its blank entry, cover the level exactly
                int hijas = 0;
                for (JerarquiaLocalidad padre : ciudades.getLocalidadesNivel(context, nivel - 1)) {
                    // Parents coded -1 are skipped; each other parent adds its child list minus
                    // one entry.
                    if (padre.getCodigo() != -1) {
                        hijas += ciudades.getLocalidadesHijasByCodigo(context, padre.getCodigo(), nivel - 1).length - 1;
                    }
                }
                // For example, 5 lines give 6 entries, and parents with 3 and 4 entries must add
                // 2+3=5; an orphan lowers the sum, and a child listed twice raises it.
                assertEquals(donde + ": entries without a parent, or parents twice", localidades.length - 1, hijas);
            }
        }
    }
}
