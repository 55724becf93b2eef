/*
 * Shared encrypt and decrypt helpers for block-cipher subclasses, which must set key and cipher
 * before any call. Strings become bytes as ISO-8859-1, one byte per character, and are
 * right-padded with NUL characters to a multiple of 8, the block length the subclasses' no-padding
 * transformations require.
 */
package net.selvevio.android.pos.encriptacion;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractEncriptacion {

    private static final String BLANK = "";
    private static final char PAD = '\0';
    private static final String ENCODING = "ISO-8859-1";

    protected SecretKeySpec key = null;
    protected Cipher cipher = null;
    protected byte[] keyBytes = new byte[24];

    public byte[] getKey() {
	return keyBytes;
    }

    public byte[] cryptBytes(String myMessage) throws Exception {
	cipher.init(Cipher.ENCRYPT_MODE, key);
	// Example: "ABC" gets five NULs to reach 8 characters, then 8 bytes; an empty string gets no
	// padding and encrypts to nothing.
	return cipher.doFinal(stringToByte(createStringPadding(myMessage)));
    }

    public byte[] decryptBytes(byte[] encryptionBytes) throws Exception {
	cipher.init(Cipher.DECRYPT_MODE, key);

	return cipher.doFinal(encryptionBytes);
    }

    public String decryptString(byte[] encryptionBytes) throws Exception {

	cipher.init(Cipher.DECRYPT_MODE, key);

	// The NUL padding stays in the result; removeStringPadding strips it, along with any NUL
	// inside the message itself.
	return byteToString(cipher.doFinal(encryptionBytes));
    }

    public static byte[] stringToByte(String cadena) throws UnsupportedEncodingException {
	return cadena.getBytes(ENCODING);
    }

    public static String byteToString(byte[] bytes) throws UnsupportedEncodingException {
	return new String(bytes, 0, bytes.length, ENCODING);
    }

    public String createStringPadding(String cadena) {
	String sPAD = String.valueOf(PAD);
	while (cadena.length() % 8 != 0) {
	    cadena += sPAD;

	}
	return cadena;
    }

    public static String removeStringPadding(String cadena) {
	String sPAD = String.valueOf(PAD);
	return cadena.replace(sPAD, BLANK);
    }
}
