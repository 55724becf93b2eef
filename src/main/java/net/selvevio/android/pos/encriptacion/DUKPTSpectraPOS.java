/*
 * Derives an 8-byte working key from an 8-byte initial key and a key serial number built from
 * three strings. getKey joins the strings, left-pads them with zeros to 20 hex digits and converts
 * them to 10 bytes. getCurrentEncryptingKey then walks the counter bits of that serial, applying a
 * DES-based one-way step for each set bit. Every helper catches its own exceptions and returns
 * null, so a failure anywhere shows up only as a null result.
 */
package net.selvevio.android.pos.encriptacion;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DUKPTSpectraPOS {

	private static final String desMode = "ECB";
	private static final String desPadding = "NoPadding";

	/**
	 * Calcula la clave de cifrado actual a partir de la ipek y del número de serie formado por index, terminalId y stan.
	 * 
	 * @param index
	 * @param terminalId
	 * @param stan
	 * @param ipek
	 * @return la clave calculada, o null si falla
	 */
	public static byte[] getKey(String index, String terminalId, String stan, byte[] ipek) {

		byte[] key = null;
		try {
			// Example: index "1", terminalId "23", stan "456" become "00000000000000123456", then
			// ten bytes ending 0x12 0x34 0x56.
			byte[] ksn = getKeySerialNumber(index, terminalId, stan);
			key = getCurrentEncryptingKey(ipek, ksn);
		} catch (Exception ex) {
		}
		return key;
	}

	private static byte[] getCurrentEncryptingKey(byte[] ipek, byte[] ksn) {
		byte[] dek = new byte[8];
		try {

			byte[] shiftingRegister = new byte[1];
			byte[] ksnTmpCopy = new byte[8];
			byte[] ksnCounterBitsTmpCopy = new byte[3];
			byte[] shiftingRegisterTemp = new byte[8];
			byte[] ksnCounterBits = new byte[3];

			// Only the first 8 bytes of ipek are used.
			System.arraycopy(ipek, 0, dek, 0, 8);
			// Takes the last 8 of the 10 serial bytes. The low 21 bits, which are 5 bits of byte 5
			// plus bytes 6 and 7, form the counter: they are copied aside, then cleared in the
			// register base.
			System.arraycopy(ksn, 2, ksnTmpCopy, 0, 8);
			System.arraycopy(ksnTmpCopy, 5, ksnCounterBits, 0, 3);
			ksnTmpCopy[5] &= (byte) 0XE0;
			ksnTmpCopy[6] &= (byte) 0;
			ksnTmpCopy[7] &= (byte) 0;
			System.arraycopy(ksnTmpCopy, 0, shiftingRegisterTemp, 0, 8);
			ksnCounterBits[0] &= 0X1F;
			ksnCounterBits[1] = (byte) (ksnCounterBits[1] & 0XFF);
			ksnCounterBits[2] = (byte) (ksnCounterBits[2] & 0XFF);
			ksnCounterBitsTmpCopy[0] |= (byte) (0 & 0XFF);
			ksnCounterBitsTmpCopy[1] |= (byte) (0 & 0XFF);
			ksnCounterBitsTmpCopy[2] |= (byte) (0 & 0XFF);
			byte bitON;
			boolean derivar = false;

			for (int i = 0; i < 3; i++) {
				// The mask starts at the top bit of each counter byte; masks of earlier bytes have
				// already shifted to 0, so the register gains only the current bit.
				ksnCounterBitsTmpCopy[i] |= 0X80;
				for (int j = 0; j < 8; j++) {
					bitON = (byte) (ksnCounterBitsTmpCopy[i] & ksnCounterBits[i] | 0);
					if (bitON != 0) {
						derivar = true;
					}
					if (derivar) {
						shiftingRegisterTemp[5] |= ksnCounterBitsTmpCopy[0];
						shiftingRegisterTemp[6] |= ksnCounterBitsTmpCopy[1];
						shiftingRegisterTemp[7] |= ksnCounterBitsTmpCopy[2];
						byte[] xor1 = xor(shiftingRegisterTemp, dek);
						// One step: the register is XORed with the key, DES-encrypted under that
						// key, and XORed with the key again; the register is never cleared, so it
						// also keeps the higher counter bits already handled.
						dek = xor(encryptDESData(xor1, formDESKey(dek)), dek);
					}
					derivar = false;
					shiftingRegister[0] |= (byte) 0X80;
					shiftingRegister[0] &= ksnCounterBitsTmpCopy[i];
					// Special case for the top bit: (byte)0x80 >>> 1 acts on a negative int and
					// gives 0xC0 after masking, so 0x40 is set directly; later shifts run 0x40,
					// 0x20 … 0x01, 0.
					if (shiftingRegister[0] != 0) {
						ksnCounterBitsTmpCopy[i] = 0x40;
					} else {
						ksnCounterBitsTmpCopy[i] = (byte) ((ksnCounterBitsTmpCopy[i] >>> 1) & 0XFF);
					}
				}
			}
		} catch (Exception ex) {
			dek = null;
		}
		return dek;
	}

	private static byte[] getKeySerialNumber(String index, String terminalId, String stan) {
		byte[] bytesSerial = null;
		try {

			// Input longer than 20 characters is kept whole after trimming, because padleft adds
			// nothing when fill is negative.
			String zeropadded = zeropad(index + terminalId + stan, 20);
			bytesSerial = hex2byte(zeropadded);
		} catch (Exception e) {
		}
		return bytesSerial;
	}

	private static Key formDESKey(byte[] clearKeyBytes) {
		Key key = null;
		try {
			key = new SecretKeySpec(clearKeyBytes, "DES");
		} catch (Exception ex) {
		}
		return key;
	}

	private static byte[] encryptDESData(byte[] InputData, Key clearKey) {
		byte[] outputData = null;
		try {
			outputData = doCryptStuff(InputData, clearKey, Cipher.ENCRYPT_MODE);
		} catch (Exception ex) {
		}
		return outputData;

	}

	private static byte[] doCryptStuff(byte[] data, Key key, int CipherMode) {
		byte[] result = null;
		try {

			String transformation = key.getAlgorithm() + "/" + desMode + "/" + desPadding;

			Cipher c1 = Cipher.getInstance(transformation);
			c1.init(CipherMode, key);
			result = c1.doFinal(data);
		} catch (Exception ex) {
		}
		return result;
	}

	private static byte[] xor(byte[] op1, byte[] op2) {
		byte[] result;
		// The result has the shorter length; extra bytes of the longer operand are dropped.
		if (op2.length > op1.length) {
			result = new byte[op1.length];
		} else {
			result = new byte[op2.length];
		}
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (op1[i] ^ op2[i]);
		}
		return result;
	}

	private static byte[] hex2byte(String s) {
		byte[] resultado;
		if ((s.length() % 2) == 0) {
			// Even positions fill the high nibble and odd ones the low nibble, so "1A" gives 0x1A;
			// an odd-length string first gets a leading 0.
			resultado = hex2byte(s.getBytes(), 0, s.length() >> 1);
		} else {
			resultado = hex2byte("0" + s);
		}
		return resultado;
	}

	private static byte[] hex2byte(byte[] b, int offset, int len) {
		byte[] d = new byte[len];
		for (int i = 0; i < (len * 2); i++) {
			int desplazamiento = ((i % 2) == 1) ? 0 : 4;
			d[i >> 1] |= Character.digit((char) b[offset + i], 16) << desplazamiento;
		}
		return d;
	}

	private static String zeropad(String s, int len) {
		return padleft(s, len, '0');
	}

	private static String padleft(String s, int len, char c) {
		s = s.trim();
		StringBuilder d = new StringBuilder(len);
		int fill = len - s.length();
		while (fill-- > 0) {
			d.append(c);
		}
		d.append(s);
		return d.toString();
	}
}
