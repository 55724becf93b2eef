/*
 * Mutable pair of a fixed image name and bytes set later; the bytes stay null until setBytes is
 * called, and the array is kept as given, not copied.
 */
package net.selvevio.android.pos.des2;

/**
 * Downloaded image: its name and its bytes (null when nothing was downloaded).
 */
public class ImageData {

	private final String imageName;

	private byte[] bytes;

	public ImageData(String imageName) {
		this.imageName = imageName;
	}

	public String getImageName() {
		return imageName;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
