/*
 * Enumerates every platform and environment pair, and maps version strings onto them. Each
 * constant stores its code as plataforma + "." + entorno; for example, CH_PRO becomes "CL.PRO".
 * Both lookups scan values() ignoring case and throw RuntimeException when nothing matches.
 */
package net.selvevio.android.pos.settings;

public enum Distribucion {
	
	AR_DES("AR", "DES"), AR_CAL("AR", "CAL"), AR_PRO("AR","PRO"),
	CH_DES("CL", "DES"), CH_CAL("CL", "CAL"), CH_PRO("CL","PRO"), 
	CO_DES("CO", "DES"), CO_CAL("CO", "CAL"), CO_PRO("CO","PRO"),
	EC_DES("EC", "DES"), EC_CAL("EC", "CAL"), EC_PRO("EC","PRO"), 
	ES_DES("ES", "DES"), ES_CAL("ES", "CAL"), ES_PRO("ES","PRO"), 
	PE_DES("PE", "DES"), PE_CAL("PE", "CAL"), PE_PRO("PE","PRO"),
	US_DES("US", "DES"), US_CAL("US", "CAL"), US_PRO("US","PRO");
	
	final String plataforma;
	final String entorno;
	final String distribucion;
	private static final String DOT = ".";

	private Distribucion(String plataforma, String entorno) {
		
		this.plataforma = plataforma;
		this.entorno = entorno;
		this.distribucion = plataforma + DOT + entorno;
		
	}
	
	public static Distribucion getDistribucion(String plataforma, String entorno) {
		
		for (Distribucion item : Distribucion.values()) {
			
			if (item.getPlataforma().equalsIgnoreCase(plataforma)
					&& item.getEntorno().equalsIgnoreCase(entorno)) {
				
				return item;
			}
			
		}
		
		throw new RuntimeException("Distribución no reconocida. Plataforma " + plataforma + " Entorno " + entorno);
		
	}

	public static Distribucion getDistribucionVersionApk(String versionApk) {
		
		// Every code is six characters long, so only the version's first six are compared.
		// "co.cal-2" gives "co.cal" and matches CO_CAL, while a version under six characters
		// throws StringIndexOutOfBoundsException.
		String distribucionApk = versionApk.substring(0, 6);
	
		for (Distribucion item : Distribucion.values()) {
			
			if (item.getDistribucion().equalsIgnoreCase(distribucionApk)) {
				
				return item;
			}
			
		}
		
		throw new RuntimeException("Distribución no reconocida. Version Apk " + versionApk);
		
	}

	public String getPlataforma() {

		return plataforma;

	}

	public String getEntorno() {

		return entorno;

	}

	public String getDistribucion() {

		return distribucion;

	}
	
	@Override
	public String toString() {
		
		return this.distribucion;
		
	}	
	
}
