package app.bubbles.ui;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pixel shader of an icon pack (its xml/shader.xml): a list of exec steps, each one changing
 * the colour channels named in "target" ("A", "R", "G", "B" or several of them) of every pixel by
 * "mode" (WRITE, MULTIPLY, DIVIDE, ADD, SUBTRACT, MIN, MAX) with "input", a value 0..255 or a
 * channel letter of the same pixel.
 */
public class IconShader {
	private static final String CHANNELS = "ARGB";
	private static final List<String> MODES = Arrays.asList("WRITE", "MULTIPLY", "DIVIDE", "ADD", "SUBTRACT", "MIN", "MAX");

	/**
	 * The parsed steps with a pixel buffer for bitmaps of up to pixelCount pixels.
	 */
	public static class Data {
		public int pixelCount;
		final List<int[]> steps = new ArrayList<>(); // {target channel mask, mode, input value or -1, input channel}
		int[] pixels;
	}

	/**
	 * Returns null when the shader has no usable step.
	 */
	public static Data load(XmlResourceParser parser, int pixelCount) throws XmlPullParserException, IOException {
		Data data = new Data();
		try {
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("exec"))
				continue;
			String target = parser.getAttributeValue(null, "target");
			String mode = parser.getAttributeValue(null, "mode");
			String input = parser.getAttributeValue(null, "input");
			if (target == null || mode == null || input == null || !MODES.contains(mode.toUpperCase()))
				continue;
			int mask = 0;
			for (char c : target.toUpperCase().toCharArray())
				if (CHANNELS.indexOf(c) >= 0)
					mask |= 1 << CHANNELS.indexOf(c);
			int value = -1;
			int channel = input.length() == 1 ? CHANNELS.indexOf(Character.toUpperCase(input.charAt(0))) : -1;
			if (channel < 0)
				try {
					value = Math.max(0, Math.min(255, Integer.parseInt(input.trim())));
				} catch (NumberFormatException e) {
					continue;
				}
			data.steps.add(new int[]{mask, MODES.indexOf(mode.toUpperCase()), value, channel});
		}
		} finally {
			parser.close();
		}
		if (data.steps.isEmpty())
			return null;
		data.pixelCount = pixelCount;
		data.pixels = new int[pixelCount];
		return data;
	}

	/**
	 * Shades the pixels of back, the icon's bitmap, into a new bitmap. A bitmap larger than the
	 * data was loaded for leaves the icon as it is.
	 */
	public static Drawable apply(Drawable icon, Data data, Bitmap back) {
		int width = back.getWidth();
		int height = back.getHeight();
		if (width * height > data.pixelCount)
			return icon;
		int[] pixels = data.pixels;
		back.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < width * height; i++)
			for (int[] step : data.steps)
				pixels[i] = shade(pixels[i], step);
		Bitmap shaded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		shaded.setPixels(pixels, 0, width, 0, 0, width, height);
		return new BitmapDrawable(null, shaded);
	}

	private static int shade(int pixel, int[] step) {
		int input = step[2] >= 0 ? step[2] : channel(pixel, step[3]);
		for (int c = 0; c < 4; c++) {
			if ((step[0] & (1 << c)) == 0)
				continue;
			int value = channel(pixel, c);
			switch (step[1]) {
				case 0: value = input; break; // WRITE
				case 1: value = value * input / 255; break; // MULTIPLY
				case 2: value = input == 0 ? 255 : Math.min(255, value * 255 / input); break; // DIVIDE
				case 3: value = Math.min(255, value + input); break; // ADD
				case 4: value = Math.max(0, value - input); break; // SUBTRACT
				case 5: value = Math.min(value, input); break; // MIN
				default: value = Math.max(value, input); break; // MAX
			}
			int shift = 24 - 8 * c;
			pixel = (pixel & ~(0xff << shift)) | (value << shift);
		}
		return pixel;
	}

	private static int channel(int pixel, int c) {
		return (pixel >>> (24 - 8 * c)) & 0xff;
	}
}
