/*
 * Immutable record: name, MD5 and length are fixed in the constructor and only read afterwards, so
 * a changed local copy needs a new instance.
 */
package net.selvevio.android.pos.des2;

/**
 * Image known to the terminal: its name, and the MD5 and length of the copy stored locally ("" and
 * 0 when there is none).
 */
public class ImageFile {

	private final String name;

	private final String md5;

	private final long len;

	public ImageFile(String name, String md5, long len) {
		this.name = name;
		this.md5 = md5;
		this.len = len;
	}

	public String getName() {
		return name;
	}

	public String getMd5() {
		return md5;
	}

	public long getLen() {
		return len;
	}
}
