/*
 * Builds a fresh Mac on each call, keyed with the UTF-8 bytes of key and run over the UTF-8 bytes
 * of data; the 20-byte SHA-1 result comes back as 28 Base64 characters on one line, since NO_WRAP
 * adds no line breaks. Any failure, such as a null argument or an unavailable algorithm, is
 * rethrown as SignatureException with the cause's message, and the cause itself is not attached.
 */
package net.selvevio.android.pos.registro;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Signature of the data sent to the registration and ticket server: the RFC 2104 HMAC (SHA-1) of
 * the text with the key, Base64 encoded.
 */
public class FirmaRegistro {

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	public static String calculaRFC2104HMAC(String data, String key)
			throws SignatureException {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new SignatureException("Error calculando HMAC: " + e.getMessage());
		}
	}
}
