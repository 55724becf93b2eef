// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Exactly len raw bytes.
 */
public class IFB_BINARY extends ISOFieldPackager {

	public IFB_BINARY(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		byte[] data = bytes(value);
		if (data.length != length) {
			// Throws IllegalArgumentException here; jPOS packagers throw ISOException instead.
			throw new IllegalArgumentException(description + ": " + data.length + " bytes, expected " + length);
		}
		return data;
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		byte[] data = new byte[length];
		System.arraycopy(b, offset, data, 0, length);
		value[0] = data;
		return offset + length;
	}
}
