/*
 * Holds an operation name, a procod and a stan, set once by the constructor and read back
 * unchanged through getters.
 */
package net.selvevio.android.pos.des2;

public class OperacionPendienteSincronizacion {
	
	/**
	 * All three fields are final and the constructor accepts nulls unchecked.
	 */
	private final String operacion;
	private final String procod;
	private final String stan;


	public OperacionPendienteSincronizacion(String operacion, String procod,
			String stan) {
		super();
		this.operacion = operacion;
		this.procod = procod;
		this.stan = stan;
	}


	public String getOperacion() {
		return operacion;
	}


	public String getProcod() {
		return procod;
	}


	public String getStan() {
		return stan;
	}
	
	

}
