/*
 * Keeps the table of valid distribution codes and a static registry mapping each Distribucion to a
 * SettingsDistribucion, and picks the registration activity class for a version. A settings object
 * must be registered before createSettingsDistribucion asks for it. The instance method and the
 * static method both write the same map. Versions resolve through Distribucion from their first
 * six characters.
 */
package net.selvevio.android.pos.settings;

import java.util.HashMap;
import java.util.Map;

import net.selvevio.android.pos.registro.RegistroActivity;
import net.selvevio.android.pos.registro.RegistroActivityPais;
import net.selvevio.android.pos.registro.RegistroActivityPaisUsa;

public class DistribucionesFactory {
	
	public static final String AR = "AR";
	public static final String CL = "CL";
	public static final String CO = "CO";
	public static final String EC = "EC";
	public static final String ES = "ES";
	public static final String PE = "PE";
	public static final String US = "US";
	public static final String DES = "DES";
	public static final String CAL = "CAL";
	public static final String PRO = "PRO";	
	
	private static final DistribucionesFactory instance = new DistribucionesFactory();	
	
	public static final String[] PLATAFORMAS = {
		AR
		, CL
		, CO
		, EC
		, ES
		, PE
		, US
	};
	public static final String[] ENTORNOS = {
		DES
		, CAL
		, PRO
	};
	/**
	 * Sized 7 platforms times 3 environments, 21 entries. The block below fills it platform by
	 * platform: AR.DES, AR.CAL, AR.PRO, CL.DES and so on, matching the enum codes.
	 */
	public final static String[] DISTRIBUCIONES = new String[PLATAFORMAS.length * ENTORNOS.length];
	
	static {
	
		int i = 0;
		
		for (String plataforma : PLATAFORMAS) {
			
			for (String entorno : ENTORNOS) {
				
				DISTRIBUCIONES[i++] = plataforma + "." + entorno;
				
			}
			
		}
		
	}
	
	private DistribucionesFactory() {}
	
	public static DistribucionesFactory instance() {
		
		return instance;
		
	}
	
	private static Map<Distribucion,SettingsDistribucion> registrosDistribuciones;
	
	static {
		
		registrosDistribuciones = new HashMap<Distribucion, SettingsDistribucion>();
		
	}
	
	public void registrarSettingsDistribucion(String versionApk, SettingsDistribucion settingsDistribucion) {
		
		Distribucion versionDistribucion = createDistribucion(versionApk);
		// A later registration for the same distribution replaces the earlier one.
		registrosDistribuciones.put(versionDistribucion, settingsDistribucion);
		
	}
	
	public static final Distribucion createDistribucion(String versionApk) {
		
		return Distribucion.getDistribucionVersionApk(versionApk);
		
	}
	
	public static final Distribucion createDistribucion(String plataforma, String entorno) {
		
		return Distribucion.getDistribucion(plataforma, entorno);
		
	}
	
	
	
	public static final SettingsDistribucion createSettingsDistribucion(String versionApk) {
		
		Distribucion distribucion = createDistribucion(versionApk);
		
		return createSettingsDistribucion(distribucion);
		
	}
	
	
	
	public static final SettingsDistribucion createSettingsDistribucion(Distribucion distribucionApk) {

        // Builds a new settings object from the registered one via creaSettings. For an
        // unregistered distribution, get returns null and this call throws NullPointerException.
        return registrosDistribuciones.get(distribucionApk).creaSettings();

    }

	
	
	public static final void registraSettingsDistribucion(Distribucion distribucion, SettingsDistribucion settingsDistribucion) {
		
		registrosDistribuciones.put(distribucion, settingsDistribucion);
		
	}
	
	public static final String getDistribucionFromVersionApk(String versionApk) {
		
		return versionApk.substring(0, 6);
		
	}
	
	
	
	public static final boolean isNombreDistribucionValido(String distribucion) {
		
		boolean valido = false;
		
		for (String aux : DISTRIBUCIONES) {
			
			if (aux.equalsIgnoreCase(distribucion)) {
				
				valido = true;
				
				break;
				
			}
			
		}
		
		return valido;
		
	}

	public static Class<? extends RegistroActivity> createRegistroActivity(String versionApk) {
		
		// The prefix is checked against DISTRIBUCIONES first, so an unsupported version fails with
		// this message. "US.PRO..." passes and returns the USA activity; any other supported
		// platform gets the generic one.
		if (!isNombreDistribucionValido(getDistribucionFromVersionApk(versionApk))) {
			
			throw new RuntimeException("La versión de APK " + versionApk + " no está soportada");
			
		}
		
		Distribucion distribucion = createDistribucion(versionApk);
		
		return distribucion.getPlataforma().equalsIgnoreCase(DistribucionesFactory.US) 
				? RegistroActivityPaisUsa.class : RegistroActivityPais.class;
		
	}
	
}
