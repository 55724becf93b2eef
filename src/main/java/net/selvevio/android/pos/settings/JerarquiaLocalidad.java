/*
 * One locality entry, linked to the level above by its parent code.
 */
package net.selvevio.android.pos.settings;

public interface JerarquiaLocalidad {
	
	public int getPadre();

	public int getCodigo();
	
	public String getDescripcion();
	
	public String toString();
	
}
