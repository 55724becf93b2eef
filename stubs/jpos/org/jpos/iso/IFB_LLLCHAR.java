// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Variable-length text (at most len), preceded by its length in BCD (LLL, 2 bytes).
 */
public class IFB_LLLCHAR extends ISOFieldPackager {

	public IFB_LLLCHAR(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		return packVariable(value, 3);
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		return unpackVariable(b, offset, 3, true, value);
	}
}
