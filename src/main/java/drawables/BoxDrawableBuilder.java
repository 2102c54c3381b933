package drawables;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds a plain shape drawable (a filled box with an outline), as the icon-pack options dialog
 * shows next to its colour checkbox.
 */
public class BoxDrawableBuilder {
	private int shape = GradientDrawable.RECTANGLE;
	private int fillColor;
	private int strokeColor;
	private int strokeWidth;

	public BoxDrawableBuilder rectangle() {
		shape = GradientDrawable.RECTANGLE;
		return this;
	}

	public BoxDrawableBuilder fillColor(int color) {
		fillColor = color;
		return this;
	}

	public BoxDrawableBuilder strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public BoxDrawableBuilder strokeWidth(int width) {
		strokeWidth = width;
		return this;
	}

	public Drawable build() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(shape);
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor);
		return drawable;
	}
}
