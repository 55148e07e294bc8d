// Stand-in for ZBar's Android Config (a barcode scanner): the scanner settings the app sets.
package net.sourceforge.zbar;

public class Config {

	/** Scan horizontal lines every this many pixels; 0 turns them off. */
	public static final int X_DENSITY = 0x100;
	/** Scan vertical lines every this many pixels; 0 turns them off. */
	public static final int Y_DENSITY = 0x101;
}
