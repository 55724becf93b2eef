/*
 * Ecuador's hierarchy of region, province, canton and parroquia. It is the only country here using
 * all four resource slots, one raw resource per level, with the count taken from the names array.
 */
package net.selvevio.android.pos.settings;

import net.selvevio.android.pos.des2.R;

public class CiudadesEc extends Ciudades {
	
	private static final String PAIS = "ECUADOR";

    private static final String[] NOMBRES_NIVELES = {"REGION", "PROVINCIA", "CANTON", "PARROQUIA"};

    private static final int NUMERO_NIVELES = NOMBRES_NIVELES.length;
	
	private static int[] RECURSOS = new int[] { R.raw.ec_localidades_1, R.raw.ec_localidades_2, R.raw.ec_localidades_3, R.raw.ec_localidades_4 };
	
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
