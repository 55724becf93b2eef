/*
 * Placeholder with zero levels. getLocalidadesNivel returns null for any non-negative level and
 * never reaches the null cache.
 */
package net.selvevio.android.pos.settings;

public class CiudadesDummy extends Ciudades {

    @Override
    public String[] getNombresNiveles() {
        return new String[0];
    }

    @Override
	public int getIdRecurso(int nivel) {
		
		return -1;
		
	}

	
	@Override
	public int getNumeroNiveles() {
		
		return 0;
		
	}

	@Override
	public JerarquiaLocalidad[][] getCache() {
		
		return null;
		
	}
	
	@Override
	public String getPais() {
		
		return "PAIS DUMMY";
		
	}

}
