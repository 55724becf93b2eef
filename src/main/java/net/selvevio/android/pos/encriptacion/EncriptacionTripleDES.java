/*
 * Sets up a DESede cipher in ECB mode without padding, from either two 8-byte halves or a ready
 * key array.
 */
package net.selvevio.android.pos.encriptacion;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncriptacionTripleDES extends AbstractEncriptacion {

    private static String algorithm = "DESede";
    private static String transformation = "DESede/ECB/NoPadding";

    public EncriptacionTripleDES(byte[] clave1, byte[] clave2) throws Exception {
	keyBytes = new byte[24];
	System.arraycopy(clave1, 0, keyBytes, 0, 8);
	System.arraycopy(clave2, 0, keyBytes, 8, 8);
	// Two-key form: the third 8-byte block repeats clave1, giving the layout K1, K2, K1.
	System.arraycopy(clave1, 0, keyBytes, 16, 8);

	key = new SecretKeySpec(keyBytes, algorithm);
	cipher = Cipher.getInstance(transformation);
    }

    public EncriptacionTripleDES(byte[] keyBytes) throws Exception {
	// The caller's array itself is kept, so later changes to it show through getKey.
	this.keyBytes = keyBytes;

	key = new SecretKeySpec(keyBytes, algorithm);
	cipher = Cipher.getInstance(transformation);
    }
}
