// Stand-in for ZBar's Android Image (a barcode scanner): a camera frame, of which the leading width*height bytes ("Y800", 8-bit grey) are read.
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
