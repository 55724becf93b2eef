// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Variable-length text (at most len), preceded by its length in BCD (LL, 1 byte).
 */
public class IFB_LLCHAR extends ISOFieldPackager {

	public IFB_LLCHAR(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		return packVariable(value, 2);
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		return unpackVariable(b, offset, 2, true, value);
	}
}
