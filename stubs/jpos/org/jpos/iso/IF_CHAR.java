// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.nio.charset.StandardCharsets;

/**
 * Fixed-length text, right-filled with spaces (kept on unpack).
 */
public class IF_CHAR extends ISOFieldPackager {

	public IF_CHAR(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		return bytes(fill(value, false));
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		// Keeps trailing spaces, which jPOS IF_CHAR strips on unpack.
		value[0] = new String(b, offset, length, StandardCharsets.ISO_8859_1);
		return offset + length;
	}
}
