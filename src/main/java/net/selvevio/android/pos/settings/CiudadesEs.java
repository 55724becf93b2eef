/*
 * Spain's hierarchy of province and locality, with two levels. Slots 2 and 3 of RECURSOS hold -1
 * and are never read, because levels must stay below the count taken from the names array.
 */
package net.selvevio.android.pos.settings;

import net.selvevio.android.pos.des2.R;

public class CiudadesEs extends Ciudades {
	
	private static final String PAIS = "ESPA\u00d1A";
	
    private static final String[] NOMBRES_NIVELES = {"PROVINCIA", "LOCALIDAD"};

    private static final int NUMERO_NIVELES = NOMBRES_NIVELES.length;
	
	private static int[] RECURSOS = new int[] { R.raw.es_localidades_1, R.raw.es_localidades_2, -1, -1 };
	
	/**
	 * Static, so every instance shares the parsed levels once loaded.
	 */
	private static JerarquiaLocalidad[][] cacheLocalidades = new JerarquiaLocalidad[NUMERO_NIVELES][];



	@Override
	public String[] getNombresNiveles() {

        return NOMBRES_NIVELES;

    }
	
	@Override
	public int getNumeroNiveles() {
		
		return NUMERO_NIVELES;
		
	}

	
	@Override
	public int getIdRecurso(int nivel) {
		
		return RECURSOS[nivel];
		
	}

	
	@Override
	public JerarquiaLocalidad[][] getCache() {
		
		return cacheLocalidades;
		
	}
	
	
	@Override
	public String getPais() {
		
		return PAIS;
		
	}

}
