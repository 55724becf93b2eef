/*
 * Loads and caches each country's administrative divisions from raw text resources, and answers
 * parent-to-child lookups between levels. Subclasses supply the level count, the level names, a
 * resource id per level and a cache array indexed by level. getLocalidadesNivel fills that cache
 * lazily through readResourceFileIntoLocalidades. The child lookups filter the next level's cached
 * array by parent code. Each array returned is sorted by description and carries an added blank
 * entry with parent and code -1.
 */
package net.selvevio.android.pos.settings;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Ciudades {
	
	public Ciudades() {}

	/**
	 * Level indexes run from 0 to 3, the four resource slots each country subclass declares.
	 */
	public static final int IDX_NIVEL_1 = 0;
	public static final int IDX_NIVEL_2 = 1;
	public static final int IDX_NIVEL_3 = 2;
	public static final int IDX_NIVEL_4 = 3;
	
	public abstract int getNumeroNiveles();

	public abstract int getIdRecurso(int nivel);

	public abstract JerarquiaLocalidad[][] getCache();
	
	public abstract String getPais();

	public abstract String[] getNombresNiveles();



    public final String getNombreNivel(int nivel) {

        return nivel < getNumeroNiveles() ? getNombresNiveles()[nivel] : null;

    }
	
	
	
	/**
	 * Returns null for levels at or past getNumeroNiveles. Otherwise it parses the level's
	 * resource on the first call and serves the cached array afterwards.
	 */
	public JerarquiaLocalidad[] getLocalidadesNivel(final Context context, final int nivel){

        JerarquiaLocalidad[] localidadesNivel = null;
		
		if (nivel < getNumeroNiveles()) {
			
			if (getCache()[nivel] == null) {
			
				getCache()[nivel] = readResourceFileIntoLocalidades(context, getIdRecurso(nivel));
			
			}	    		
			
			localidadesNivel = getCache()[nivel];

        }
		
		return localidadesNivel;

    }

	
	

	public JerarquiaLocalidad[] getLocalidadesHijasByCodigo(Context context, int codigoPadre, int indiceNivelPadre) {

		JerarquiaLocalidad[] arrayLocalidadesHijas;

		try {

			arrayLocalidadesHijas = getArrayLocalidadesHijas(context, codigoPadre, indiceNivelPadre + 1);

		} catch (IOException e) {

			arrayLocalidadesHijas = new JerarquiaLocalidad[0];

		}

		return arrayLocalidadesHijas;

    }



	public final JerarquiaLocalidad[] getLocalidadesHijasByIndex(final Context context, final int indicePadre, final int indiceNivelPadre){
		
		JerarquiaLocalidad[] arrayLocalidadesHijas;
		
		// Positions count the blank entry at index 0. So 0 picks the sentinel with code -1 and
		// gives an empty array, as do positions outside the level.
		if (indicePadre >= 0 && indicePadre < getLocalidadesNivel(context, indiceNivelPadre).length) {
			
			try {
				
				JerarquiaLocalidad localidadPadre = getLocalidadesNivel(context, indiceNivelPadre)[indicePadre];
				
				arrayLocalidadesHijas = getArrayLocalidadesHijas(context, localidadPadre.getCodigo(), indiceNivelPadre+1);
				
			} catch (IOException e) {
				
				arrayLocalidadesHijas = new JerarquiaLocalidad[0];
				
			}
			
		} else {
			
			arrayLocalidadesHijas = new JerarquiaLocalidad[0];
			
		}		
		
		return arrayLocalidadesHijas;
		
	}

	

    private JerarquiaLocalidad[] getArrayLocalidadesHijas(final Context context, final int codigoPadre, final int indiceNivelHijos) throws IOException{
		
		JerarquiaLocalidad[] localidadesSiguienteNivel;
		
		if (codigoPadre != -1) {

            localidadesSiguienteNivel = getLocalidadesNivel(context, indiceNivelHijos);

		} else {
			
			return new JerarquiaLocalidad[0];
			
		}
		
		List<JerarquiaLocalidad> listaHijos = new ArrayList<JerarquiaLocalidad>();
		
		for (int i = 0; i < localidadesSiguienteNivel.length; i++) {
			
			if (localidadesSiguienteNivel[i].getPadre() == codigoPadre) {
				
				listaHijos.add(localidadesSiguienteNivel[i]);
				
			}
			
		}
		
		// The child list also gets a blank sentinel. Sorting puts it first because an empty
		// description compares below any other; for example, children B, A come back as blank, A,
		// B.
		listaHijos.add(new NivelLocalidad(-1, -1, ""));
		
		Collections.sort(listaHijos, NivelLocalidad.getComparator());
		
		return listaHijos.toArray(new JerarquiaLocalidad[listaHijos.size()]);
		
	}

	

	/**
	 * Genera los registros JerarquiaLocalidad desde un resource raw.
	 */
	protected static JerarquiaLocalidad[] readResourceFileIntoLocalidades(final Context context, final int idResourceRaw) {
		
		InputStream is = null;
		BufferedReader bufferedReader = null;
		
		List<JerarquiaLocalidad> localidades = new ArrayList<JerarquiaLocalidad>();
		
		try {
			
			is = context.getResources().openRawResource(idResourceRaw);

            bufferedReader = new BufferedReader(new InputStreamReader(is));

            ArrayList<String> archivoLineas = new ArrayList<String>();

            String linea;

            while ((linea = bufferedReader.readLine()) != null) {

                archivoLineas.add(linea);
				
			}


			
			for (String archivoLinea : archivoLineas) {
				
				// Lines are parent|code|description, split on an escaped pipe because split takes
				// a regex; "5|12|NORTE" gives parent 5 and code 12. A bad number or fewer than
				// three fields throws, which ends parsing but keeps the earlier rows.
				String[] lineaSeparada = archivoLinea.split("\\|");
				
				NivelLocalidad nivelLocalidad = new NivelLocalidad(lineaSeparada[0],lineaSeparada[1], lineaSeparada[2]);
				
				localidades.add(nivelLocalidad);
				
			}
			
		} catch (Exception e) {
			
		} finally {
			
			try {
				
				if (bufferedReader != null) {
					
					bufferedReader.close();
					
				}				
				
			} catch (Exception e) { }

			try {
				
				if (is != null) {
					
					is.close();
					
				}
				
			} catch (Exception e) { }
			
		}
		
		localidades.add(new NivelLocalidad(-1, -1, ""));
		
		Collections.sort(localidades, NivelLocalidad.getComparator());
		
		return localidades.toArray(new JerarquiaLocalidad[localidades.size()]);
		
	}

}
