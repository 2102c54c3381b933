/*
 * Picks the basic colour at the smallest squared RGB distance from the input, ignoring alpha
 * except that a fully transparent colour gets its own name.
 */
package v2;

import android.graphics.Color;

/**
 * Names a colour by the nearest of a few basic colours, for the plug-in's blurb and colour label.
 */
public class ColorNames {
	private static final String[] NAMES = {"Black", "White", "Gray", "Red", "Green", "Blue", "Yellow", "Cyan",
			"Magenta", "Orange", "Purple", "Pink", "Brown"};
	private static final int[] COLORS = {0x000000, 0xffffff, 0x808080, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff,
			0xff00ff, 0xffa500, 0x800080, 0xffc0cb, 0x8b4513};

	public String getName(int color) {
		if (Color.alpha(color) == 0)
			return "Transparent";
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < COLORS.length; i++) {
			long dr = Color.red(color) - Color.red(COLORS[i]);
			long dg = Color.green(color) - Color.green(COLORS[i]);
			long db = Color.blue(color) - Color.blue(COLORS[i]);
			long distance = dr * dr + dg * dg + db * db;
			// Strict comparison keeps the earlier name on a tie. Example: 0xffff8000 (255,128,0)
			// is 1369 from Orange, 16129 from Yellow and 16384 from Red, so it is Orange.
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return NAMES[best];
	}
}
