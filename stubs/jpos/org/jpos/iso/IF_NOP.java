// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * A field this app never carries: nothing on the wire.
 */
public class IF_NOP extends ISOFieldPackager {

	public IF_NOP() {
		super(0, "not used");
	}

	@Override
	public byte[] pack(Object value) {
		return new byte[0];
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		value[0] = null;
		return offset;
	}
}
