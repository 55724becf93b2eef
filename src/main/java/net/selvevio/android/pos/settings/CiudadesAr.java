/*
 * Argentina's hierarchy of province, partido and city, with one raw resource per level. The level
 * count comes from the names array, so the -1 in the fourth resource slot is never read.
 */
package net.selvevio.android.pos.settings;

import net.selvevio.android.pos.des2.R;

public class CiudadesAr extends Ciudades {
	
	private static final String PAIS = "ARGENTINA";

    private static final String[] NOMBRES_NIVELES = {"PROVINCIA", "PARTIDO", "CIUDAD"};

    private static final int NUMERO_NIVELES = NOMBRES_NIVELES.length;
	
	private static int[] RECURSOS = new int[] { R.raw.ar_localidades_1, R.raw.ar_localidades_2, R.raw.ar_localidades_3, -1 };
	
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
