// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.util.BitSet;

/**
 * Binary bitmap: 8 bytes, or 16 with bit 1 set when a field above 64 is present. Bit n (from 1)
 * is the high-order-first bit n of the bytes.
 */
public class IFB_BITMAP extends ISOFieldPackager {

	public IFB_BITMAP(int len, String description) {
		super(len, description);
	}

	@Override
	public byte[] pack(Object value) {
		BitSet present = (BitSet) value;
		int size = present.length() > 65 ? 16 : 8;
		if (size > length || present.length() > 129) {
			throw new IllegalArgumentException(description + ": field " + (present.length() - 1) + " out of range");
		}
		byte[] b = new byte[size];
		if (size == 16) {
			b[0] = (byte) 0x80;
		}
		for (int n = present.nextSetBit(2); n >= 0; n = present.nextSetBit(n + 1)) {
			b[(n - 1) / 8] |= 0x80 >> ((n - 1) % 8);
		}
		return b;
	}

	@Override
	public int unpack(byte[] b, int offset, Object[] value) {
		// Ignores length, unlike jPOS, which reads 16 bytes only when the packager allows more
		// than 8.
		int size = (b[offset] & 0x80) != 0 ? 16 : 8;
		BitSet present = new BitSet();
		for (int n = 1; n <= size * 8; n++) {
			if ((b[offset + (n - 1) / 8] & (0x80 >> ((n - 1) % 8))) != 0) {
				present.set(n);
			}
		}
		value[0] = present;
		return offset + size;
	}
}
