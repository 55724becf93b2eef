// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

/**
 * Fixed number of digits, left-filled with '0', packed BCD in (len+1)/2 bytes. With an odd length
 * the spare nibble goes first when pad is set, last otherwise.
 */
public class IFB_NUMERIC extends ISOFieldPackager {

	private final boolean pad;

	public IFB_NUMERIC(int len, String description, boolean pad) {
		super(len, description);
		this.pad = pad;
	}

	@Override
	public byte[] pack(Object value) {
		return ISOUtil.str2bcd(fill(value, true), pad);
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		value[0] = ISOUtil.bcd2str(b, offset, length, pad);
		return offset + (length + 1) / 2;
	}
}
