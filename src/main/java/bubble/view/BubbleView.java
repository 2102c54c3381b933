/*
 * A custom ViewGroup that shows a one-line TextView label on top of an f3.BubbleDrawable
 * indicator, forming a floating value bubble. The constructor reads DiscreteSeekBar style
 * attributes for text appearance, color and elevation, builds the label and the drawable, and
 * registers itself as the drawable's callback and listener. updateLabel measures the label text
 * into a square size, which onMeasure and onLayout then use to size the view, place the label at
 * the top-left inside the padding and stretch the drawable over the padded area. Attaching to a
 * window starts the open animation, and show and hide events from the drawable are passed on to
 * the parent when it is also a listener.
 */
package bubble.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import org.adw.library.widgets.discreteseekbar.R;

import e3.ViewHelper;

public class BubbleView extends ViewGroup implements f3.BubbleDrawable.Listener {
	/**
	 * Drawn in dispatchDraw before the children, so the label appears on top of the bubble.
	 */
	f3.BubbleDrawable indicator;
	private TextView label;
	/**
	 * Side of the square label box in pixels, the larger of the label's measured width and height;
	 * set by updateLabel and read by onMeasure and onLayout.
	 */
	private int size;
	/**
	 * Extra pixels added to the measured height in onMeasure.
	 */
	private int offset;

	public BubbleView(Context context, AttributeSet attrs,
					  int defStyle, String value, int color, int offset) {
		super(context, attrs, defStyle);
		setVisibility(View.VISIBLE);

		final Resources res = context.getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DiscreteSeekBar,
				R.attr.discreteSeekBarStyle,
				R.style.Widget_DiscreteSeekBar);

		// Truncated to whole pixels before doubling: at density 2.0 this is 8*2 = 16 pixels, used
		// for the label's sides, all four sides of this view and the drawable's padding.
		final int padding = (int) (4*displayMetrics.density)*2;
		int textAppearanceId = a.getResourceId(R.styleable.DiscreteSeekBar_dsb_indicatorTextAppearance, R.style.Widget_DiscreteIndicatorTextAppearance);

		label = new TextView(context);
		label.setPadding(padding, 0, padding, 0);
		label.setTextAppearance(context, textAppearanceId);
		label.setGravity(Gravity.CENTER);
		label.setText(value);
		label.setMaxLines(1);
		label.setSingleLine(true);
		ViewHelper.setTextDirection(label, 5);
		// The label stays invisible until the drawable calls back show.
		label.setVisibility(INVISIBLE);

		setPadding(padding, padding, padding, padding);

		// Sets size, which onMeasure and onLayout rely on, and attaches the label as this view's
		// child.
		updateLabel(value);

		this.offset = offset;
		ColorStateList colors = a.getColorStateList(R.styleable.DiscreteSeekBar_dsb_indicatorColor);

		indicator = new f3.BubbleDrawable(colors, color);
		indicator.setCallback(this);
		indicator.setListener(this);
		indicator.setPadding(padding);

		// Read from the indicator elevation attribute, defaulting to 8dp, which is 16 pixels at
		// density 2.0.
		float bubbleRadius = a.getDimension(R.styleable.DiscreteSeekBar_dsb_indicatorElevation, 8 * displayMetrics.density);
		ViewCompat.setElevation(this, bubbleRadius);

		// Outline providers exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ViewHelper.setOutlineProvider(this, indicator);
		}

		// The TypedArray must be recycled after its last read.
		a.recycle();
	}


	@Override
	public void show() {
		label.setVisibility(VISIBLE);
		if(getParent() instanceof f3.BubbleDrawable.Listener) {
			((f3.BubbleDrawable.Listener) getParent()).show();
		}
	}

	@Override
	public void hide() {
		if(getParent() instanceof f3.BubbleDrawable.Listener) {
			((f3.BubbleDrawable.Listener) getParent()).hide();
		}
	}

	/**
	 * Stops any running animation before starting the close animation; the label is hidden at once
	 * rather than when the close finishes.
	 */
	public void dismiss() {
		indicator.stop();
		label.setVisibility(INVISIBLE);
		indicator.animateClose();
	}

	/**
	 * Stops any running animation first so the open animation starts on its own.
	 */
	public void start() {
		indicator.stop();
		indicator.animateOpen();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing the bubble before the children keeps the label text above the bubble shape.
		indicator.draw(canvas);
		super.dispatchDraw(canvas);
	}

	/**
	 * Prefixes the value with a minus sign, measures it with at most the screen size in each
	 * direction and keeps the larger side as size; a label measuring 60x40 pixels gives size 60.
	 */
	public void updateLabel(String value) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		String l = "-" + value;

		label.setText(l);
		int w = MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels,
				MeasureSpec.AT_MOST);
		int h = MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels,
				MeasureSpec.AT_MOST);

		label.measure(w, h);

		size = Math.max(label.getMeasuredWidth(), label.getMeasuredHeight());

		// removeView does nothing when the label is not yet a child, so the first call from the
		// constructor goes straight to addView with the new square layout params.
		removeView(label);
		addView(label, new FrameLayout.LayoutParams(size, size, Gravity.TOP|Gravity.LEFT));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		indicator.stop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		// The incoming bounds are replaced; positions are relative to this view, inside its
		// padding.
		left = getPaddingLeft();
		top = getPaddingTop();
		right = getWidth() - getPaddingRight();
		bottom = getHeight() - getPaddingBottom();

		label.layout(left, top, left+size, top+size);
		// The drawable fills the whole padded area, including the extra height added in onMeasure,
		// while the label covers only the top square.
		indicator.setBounds(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		// The incoming specs are not applied to this view's own size. With size 100 and padding
		// 16, the width is 132 and the height is 132 plus about 20 for the bubble plus offset.
		int w = size + getPaddingLeft() + getPaddingRight();
		int h = size + getPaddingTop() + getPaddingBottom();
		// extra room below the label for the bubble shape and the offset
		h += (int) (size * 1.41f - size) / 2;
		h += offset;

		setMeasuredDimension(w, h);
	}

	public CharSequence getValue() {
		return label.getText();
	}

	/**
	 * Unlike updateLabel, sets the text as given, with no prefix, and leaves size unchanged.
	 */
	public void setValue(CharSequence value) {
		label.setText(value);
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		// Needed so that invalidations from the indicator, which uses this view as its callback,
		// redraw this view.
		return (dr == indicator) || super.verifyDrawable(dr);
	}

}
