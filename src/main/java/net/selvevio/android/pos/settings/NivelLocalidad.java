/*
 * Immutable locality entry, built from ints or from the text fields of a resource line. It also
 * provides the case-insensitive description comparator that sorts every level array and child
 * list.
 */
package net.selvevio.android.pos.settings;

import android.annotation.SuppressLint;

import java.util.Comparator;

public class NivelLocalidad implements JerarquiaLocalidad {

	private final int padre;
	private final int codigo;
	private final String descripcion;

	@Override
	public final int getPadre() {

		return padre;

	}

	@Override
	public final int getCodigo() {

		return codigo;

	}

	@Override
	public final String getDescripcion() {

		return descripcion;

	}

	public NivelLocalidad(int padre, int codigo, String descripcion) {
		
		super();
		
		this.padre = padre;
		this.codigo = codigo;
		this.descripcion = descripcion;
		
	}
	
	public NivelLocalidad(String padre, String codigo, String descripcion) {
		
		// Integer.parseInt throws NumberFormatException on non-numeric text, which ends parsing in
		// the resource reader.
		this(Integer.parseInt(padre), Integer.parseInt(codigo), descripcion);
		
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		
		return this.descripcion;
		
	}
	
	private static class NivelComparator implements Comparator<JerarquiaLocalidad> {
		
		@Override
		public int compare(JerarquiaLocalidad l1, JerarquiaLocalidad l2) {
			
			// Descriptions are compared ignoring case, so the blank sentinel sorts ahead of all
			// named entries.
			return l1.getDescripcion().compareToIgnoreCase(l2.getDescripcion());
			
		}
		
	}
	
	public static Comparator<JerarquiaLocalidad> getComparator() {
		
		return new NivelComparator();
		
	}
	
}
