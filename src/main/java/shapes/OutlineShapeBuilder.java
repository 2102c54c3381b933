package shapes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the outlined backdrop of the clock dialog's images: a filled circle (round()) or square
 * (square()) with a stroke. The accent colour draws the stroke when the stroke colour equals the
 * fill, so the outline still shows.
 */
public class OutlineShapeBuilder {
	private int strokeWidth;
	private int strokeColor;
	private int fillColor;
	private int accentColor;
	private boolean round;

	public OutlineShapeBuilder strokeWidth(int width) {
		strokeWidth = width;
		return this;
	}

	public OutlineShapeBuilder strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public OutlineShapeBuilder fillColor(int color) {
		fillColor = color;
		return this;
	}

	public OutlineShapeBuilder accentColor(int color) {
		accentColor = color;
		return this;
	}

	public OutlineShapeBuilder build() {
		return this;
	}

	public OutlineShapeBuilder round() {
		round = true;
		return this;
	}

	public OutlineShapeBuilder square() {
		round = false;
		return this;
	}

	public Drawable toDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor == fillColor ? accentColor : strokeColor);
		return drawable;
	}
}
