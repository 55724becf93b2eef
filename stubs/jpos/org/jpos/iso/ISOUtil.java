// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Hex and BCD conversions.
 */
public class ISOUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** "0A1b" gives {0x0A, 0x1B}; an odd length is read as if it had a leading '0'. */
	public static byte[] hex2byte(String s) {
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Upper-case hex of the bytes. */
	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
		}
		return sb.toString();
	}

	/** Digits packed two to a byte; an odd count gets a 0 nibble first (padLeft) or last. */
	public static byte[] str2bcd(String s, boolean padLeft) {
		int len = s.length();
		byte[] b = new byte[(len + 1) / 2];
		int start = (len % 2 != 0 && padLeft) ? 1 : 0;
		for (int i = 0; i < len; i++) {
			int pos = start + i;
			int digit = Character.digit(s.charAt(i), 16) & 0x0F;
			b[pos / 2] |= (pos % 2 == 0) ? digit << 4 : digit;
		}
		return b;
	}

	/** len digits read from b at offset; with an odd len the spare nibble is the first (padLeft) or last. */
	public static String bcd2str(byte[] b, int offset, int len, boolean padLeft) {
		StringBuilder sb = new StringBuilder(len);
		int start = (len % 2 != 0 && padLeft) ? 1 : 0;
		for (int pos = start; pos < start + len; pos++) {
			int x = b[offset + pos / 2];
			sb.append(HEX[(pos % 2 == 0 ? x >> 4 : x) & 0x0F]);
		}
		return sb.toString();
	}
}
