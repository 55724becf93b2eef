// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

/**
 * Packager driven by a table of field packagers, indexed by field number: slot 0 the MTI, slot 1
 * the bitmap. The message goes out as MTI, bitmap, then the fields present in ascending order.
 */
public abstract class ISOBasePackager implements ISOPackager {

	protected ISOFieldPackager[] fld;

	public void setFieldPackager(ISOFieldPackager[] fld) {
		this.fld = fld;
	}

	@Override
	public byte[] pack(ISOMsg m) {
		BitSet present = new BitSet();
		for (int n : m.fieldNumbers()) {
			if (n >= fld.length) {
				throw new IllegalArgumentException("No packager for field " + n);
			}
			if (n > 1) {
				present.set(n);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(fld[0].pack(m.getValue(0)));
		// Bit 1 is never set here, unlike jPOS, which sets it when a field above 64 is present to
		// flag a secondary bitmap.
		out.writeBytes(fld[1].pack(present));
		for (int n = present.nextSetBit(2); n >= 0; n = present.nextSetBit(n + 1)) {
			out.writeBytes(fld[n].pack(m.getValue(n)));
		}
		return out.toByteArray();
	}

	@Override
	public int unpack(ISOMsg m, byte[] b) {
		Object[] value = new Object[1];
		int offset = fld[0].unpack(b, 0, value);
		m.setValue(0, value[0]);
		offset = fld[1].unpack(b, offset, value);
		BitSet present = (BitSet) value[0];
		for (int n = present.nextSetBit(2); n >= 0; n = present.nextSetBit(n + 1)) {
			if (n >= fld.length) {
				throw new IllegalArgumentException("No packager for field " + n);
			}
			offset = fld[n].unpack(b, offset, value);
			m.setValue(n, value[0]);
		}
		return offset;
	}
}
