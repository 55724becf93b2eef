// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.nio.charset.StandardCharsets;

/**
 * Fixed-length ASCII digits, left-filled with '0'.
 */
public class IFA_NUMERIC extends ISOFieldPackager {

	public IFA_NUMERIC(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		return bytes(fill(value, true));
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		value[0] = new String(b, offset, length, StandardCharsets.ISO_8859_1);
		// Gives the next offset, whereas jPOS unpack returns the number of bytes consumed.
		return offset + length;
	}
}
