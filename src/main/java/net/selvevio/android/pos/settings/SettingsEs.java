package net.selvevio.android.pos.settings;

import net.selvevio.android.pos.des2.R;

/**
 * Base for the ES environments: supplies the ES help and contact raw resources, a new CiudadesEs
 * on each call, and a false isTrustAllCerticates default for subclasses.
 */
abstract class SettingsEs extends SettingsDistribucion {

    private static final int RECURSO_AYUDA = R.raw.faq_es;
    private static final int RECURSO_CONTACTO = R.raw.contacto_es;

    @Override public int getRecursoAyuda() { return RECURSO_AYUDA; }
    @Override public int getRecursoContacto() { return RECURSO_CONTACTO; }
    @Override public Ciudades getListaCiudades() { return new CiudadesEs(); }
    @Override public boolean isTrustAllCerticates() { return false; }

}
