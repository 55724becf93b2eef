// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.nio.charset.StandardCharsets;

/**
 * Packs and unpacks the value of one field. Text goes on the wire in ISO-8859-1; a variable field
 * is preceded by its length in BCD (LL: 1 byte, LLL: 2 bytes).
 */
public abstract class ISOFieldPackager {

	/** Fixed length, or the largest allowed for a variable field. */
	protected final int length;

	protected final String description;

	protected ISOFieldPackager(int length, String description) {
		this.length = length;
		this.description = description;
	}

	/** The wire bytes of a value (String or byte[]; for the bitmap, the BitSet of fields present). */
	public abstract byte[] pack(Object value);

	/** Reads one value at offset into value[0] and returns the offset that follows it. */
	public abstract int unpack(byte[] b, int offset, Object[] value);

	static byte[] bytes(Object value) {
		return value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1) : (String) value;
	}

	/** Fits a value to the fixed length: digits left-filled with '0', else text right-filled with spaces. */
	String fill(Object value, boolean numeric) {
		String s = text(value);
		if (s.length() > length || (numeric && !s.matches("[0-9]*"))) {
			throw new IllegalArgumentException(description + ": bad value '" + s + "'");
		}
		StringBuilder sb = new StringBuilder(length);
		if (numeric) {
			for (int i = s.length(); i < length; i++) sb.append('0');
		}
		sb.append(s);
		while (sb.length() < length) sb.append(' ');
		return sb.toString();
	}

	/** digits: 2 (LL) or 3 (LLL) length digits. */
	byte[] packVariable(Object value, int digits) {
		byte[] data = bytes(value);
		if (data.length > length) {
			throw new IllegalArgumentException(description + ": " + data.length + " bytes, at most " + length);
		}
		byte[] prefix = ISOUtil.str2bcd(String.format("%0" + digits + "d", data.length), true);
		byte[] b = new byte[prefix.length + data.length];
		System.arraycopy(prefix, 0, b, 0, prefix.length);
		System.arraycopy(data, 0, b, prefix.length, data.length);
		return b;
	}

	int unpackVariable(byte[] b, int offset, int digits, boolean asText, Object[] value) {
		int len = Integer.parseInt(ISOUtil.bcd2str(b, offset, digits, true));
		offset += (digits + 1) / 2;
		// The length read is not checked against length here, unlike jPOS, which throws
		// ISOException when the prefix exceeds the field's maximum.
		byte[] data = new byte[len];
		System.arraycopy(b, offset, data, 0, len);
		value[0] = asText ? text(data) : data;
		return offset + len;
	}
}
