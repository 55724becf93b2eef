// Small own stand-in for the jPOS library member used by this app (not jPOS itself).
package org.jpos.iso;

import java.util.Set;
import java.util.TreeMap;

/**
 * An ISO 8583 message: field number to value (String, or byte[] for binary fields). Field 0 is the
 * MTI; the bitmap is not kept, pack() works it out from the fields present.
 */
public class ISOMsg {

	private final TreeMap<Integer, Object> fields = new TreeMap<Integer, Object>();

	private ISOPackager packager;

	public void setMTI(String mti) {
		setValue(0, mti);
	}

	public void set(int fldno, String value) {
		setValue(fldno, value);
	}

	public void set(int fldno, byte[] value) {
		setValue(fldno, value);
	}

	public void setPackager(ISOPackager packager) {
		this.packager = packager;
	}

	public byte[] pack() {
		return packager.pack(this);
	}

	/** Reads the message from the start of b; bytes after it are ignored. Returns the bytes read. */
	public int unpack(byte[] b) {
		return packager.unpack(this, b);
	}

	public boolean hasField(int fldno) {
		return fields.containsKey(fldno);
	}

	/** The text of a field, a binary field as upper-case hex; null when absent. */
	public String getString(int fldno) {
		Object value = fields.get(fldno);
		return value instanceof byte[] ? ISOUtil.hexString((byte[]) value) : (String) value;
	}

	/** The bytes of a field, a text field in ISO-8859-1; null when absent. */
	public byte[] getBytes(int fldno) {
		Object value = fields.get(fldno);
		return value == null ? null : ISOFieldPackager.bytes(value);
	}

	Object getValue(int fldno) {
		return fields.get(fldno);
	}

	void setValue(int fldno, Object value) {
		if (value == null) {
			fields.remove(fldno);
		} else {
			fields.put(fldno, value);
		}
	}

	Set<Integer> fieldNumbers() {
		return fields.keySet();
	}
}
