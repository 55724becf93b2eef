/*
 * Builds a three-key DESede cipher whose 24-byte key comes from deriving each 8-byte third of ipek
 * separately with the same serial number. ipek must hold at least 24 bytes, and a null derived key
 * makes arraycopy throw, so the constructor fails.
 */
package net.selvevio.android.pos.encriptacion;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncriptacionDUKPTSpectra extends AbstractEncriptacion {

    private static final String algorithm = "DESede";
    private static final String transformation = "DESede/ECB/NoPadding";

    public EncriptacionDUKPTSpectra(String terminalId, String stan, byte[] ipek, String index) throws Exception {
	byte[] ipekIzq = new byte[8];
	byte[] ipekCentral = new byte[8];
	byte[] ipekDerecha = new byte[8];
	
	System.arraycopy(ipek, 0, ipekIzq, 0, 8);
	System.arraycopy(ipek, 8, ipekCentral, 0, 8);
	System.arraycopy(ipek, 16, ipekDerecha, 0, 8);
	
	cipher = Cipher.getInstance(transformation);
	// The same index, terminalId and stan are used for all three, so only the starting key
	// differs.
	byte[] clave1 = DUKPTSpectraPOS.getKey(index, terminalId, stan, ipekIzq);
	byte[] clave2 = DUKPTSpectraPOS.getKey(index, terminalId, stan, ipekCentral);
	byte[] clave3 = DUKPTSpectraPOS.getKey(index, terminalId, stan, ipekDerecha);
	keyBytes = new byte[24];
	System.arraycopy(clave1, 0, keyBytes, 0, 8);
	System.arraycopy(clave2, 0, keyBytes, 8, 8);
	System.arraycopy(clave3, 0, keyBytes, 16, 8);

	key = new SecretKeySpec(keyBytes, algorithm);
    }
}
