package galnotro.brazil.radio;

import android.graphics.Color;

/** Reads a colour written as "#RRGGBB", "#AARRGGBB" or a colour name. */
public class ColorParser {

	/** Throws IllegalArgumentException for a colour it can't read. */
	public static int parseColor(String color) {
		// A six-digit colour is opaque, e.g. "#FF0000" gives 0xFFFF0000.
		return Color.parseColor(color);
	}
}
