// Stand-in for ZBar's Android ImageScanner (a barcode scanner): decodes a grey frame with zxing, upright for horizontal scan lines and turned a quarter for vertical ones.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {

	private int xDensity = 1;
	private int yDensity = 1;
	private List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner() {
	}

	/** Only the densities are kept; the symbology is ignored (every kind is decoded). */
	public void setConfig(int symbology, int config, int value) {
		if (config == Config.X_DENSITY)
			xDensity = value;
		else if (config == Config.Y_DENSITY)
			yDensity = value;
	}

	/** The count of decoded symbols: 0 or 1. */
	public int scanImage(Image image) {
		results = new ArrayList<Symbol>();
		String text = null;
		if (xDensity > 0)
			text = decode(image.data, image.width, image.height);
		if (text == null && yDensity > 0)
			text = decode(turn(image.data, image.width, image.height), image.height, image.width);
		if (text != null)
			results.add(new Symbol(text));
		return results.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(results);
	}

	private static String decode(byte[] grey, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	/** The frame turned a quarter clockwise: height columns wide, width rows high. */
	private static byte[] turn(byte[] grey, int width, int height) {
		byte[] turned = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				turned[x * height + (height - 1 - y)] = grey[y * width + x];
		}
		return turned;
	}
}
