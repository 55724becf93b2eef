/*
 * Holds one menu entry read from initialization data: its level, description, product code, logo,
 * a list of Operacion objects, and numeric limits kept as text. The accessors store and return the
 * references they are given, and getFlag reads one byte of flags as a small number.
 */
package net.selvevio.android.pos.model.ini;

import java.util.List;

public class LineaMenu {

	/**
	 * Each FLAG_ constant is an index into flags for getFlag, so flags needs at least six bytes
	 * before FLAG_TICKETOBLIGATORIO can be read.
	 */
	public static final int FLAG_VISIBLEMENU = 0;
	public static final int FLAG_VISIBLECIERRE = 1;
	public static final int FLAG_TARJETA = 2;
	public static final int FLAG_TARJETA_MANUAL = 3;
	public static final int FLAG_NEGATIVO = 4;
	public static final int FLAG_TICKETOBLIGATORIO = 5;
	
	private String mlnivel;
	private String descripcion;
	private boolean lineaFinal;
	private String procod;
	private String logo;
	private String minimo;
	private String maximo;
	private String incremento;
	private List<Operacion> operaciones;
	private byte[] flags;

	public String getMlnivel() {
		return mlnivel;
	}

	public void setMlnivel(String mlnivel) {
		this.mlnivel = mlnivel;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public boolean isLineaFinal() {
		return lineaFinal;
	}

	public void setLineaFinal(boolean lineaFinal) {
		this.lineaFinal = lineaFinal;
	}

	public String getProcod() {
		return procod;
	}

	public void setProcod(String procod) {
		this.procod = procod;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMinimo() {
		return minimo;
	}

	public void setMinimo(String minimo) {
		this.minimo = minimo;
	}

	public String getMaximo() {
		return maximo;
	}

	public void setMaximo(String maximo) {
		this.maximo = maximo;
	}

	public String getIncremento() {
		return incremento;
	}

	public void setIncremento(String incremento) {
		this.incremento = incremento;
	}

	public List<Operacion> getOperaciones() {
		return operaciones;
	}

	public void setOperaciones(List<Operacion> operaciones) {
		this.operaciones = operaciones;
	}

	public byte[] getFlags() {
		return flags;
	}

	public void setFlags(byte[] flags) {
		this.flags = flags;
	}
	
	/**
	 * Subtracting '0' turns an ASCII digit byte into its value, e.g. '1' (49) gives 1; a null
	 * flags array or an index past its end throws.
	 */
	public byte getFlag(int numeroFlag){
		return (byte)(flags[numeroFlag] -'0');
	}
}
