package f3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The bubble that BubbleView draws behind its label: a circle with a point at the bottom. It grows
 * open and shrinks closed to a dot, and tells its Listener when either animation completes.
 */
public class BubbleDrawable extends Drawable {

	/** Told when the bubble has finished opening (show) or closing (hide). */
	public interface Listener {
		void show();

		void hide();
	}

	private static final long DURATION = 250;
	// distance from the circle's centre to the point, in radii
	private static final float POINT = 1.41f;

	private final ColorStateList colors;
	private final int closedColor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF oval = new RectF();
	private int alpha = 255;
	private int closedRadius;
	private float openness;
	private Listener listener;
	private ValueAnimator animator;

	/** colors: the open bubble's colour for each state; color: the colour of the closed dot. */
	public BubbleDrawable(ColorStateList colors, int color) {
		this.colors = colors;
		this.closedColor = color;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** The radius of the dot that the closed bubble shrinks to. */
	public void setPadding(int padding) {
		closedRadius = padding;
		invalidateSelf();
	}

	public void animateOpen() {
		animateTo(1f);
	}

	public void animateClose() {
		animateTo(0f);
	}

	/** Stops a running animation where it is, without telling the listener. */
	public void stop() {
		if (animator != null) {
			ValueAnimator running = animator;
			animator = null;
			running.cancel();
		}
	}

	private void animateTo(final float target) {
		stop();
		if (openness == target) {
			finished(target);
			return;
		}
		animator = ValueAnimator.ofFloat(openness, target);
		animator.setDuration((long) (DURATION * Math.abs(target - openness)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				openness = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) return;
				animator = null;
				openness = target;
				invalidateSelf();
				finished(target);
			}
		});
		animator.start();
	}

	private void finished(float target) {
		if (listener == null) return;
		if (target > 0) listener.show();
		else listener.hide();
	}

	/** The scale of the bubble about its point: the closed dot at 0, the full bubble at 1. */
	private float scale(float radius) {
		float closed = radius > 0 ? Math.min(1f, closedRadius / radius) : 1f;
		return closed + (1f - closed) * openness;
	}

	private static int blend(int from, int to, float f) {
		int a = (int) (((from >>> 24) & 0xFF) * (1 - f) + ((to >>> 24) & 0xFF) * f);
		int r = (int) (((from >> 16) & 0xFF) * (1 - f) + ((to >> 16) & 0xFF) * f);
		int g = (int) (((from >> 8) & 0xFF) * (1 - f) + ((to >> 8) & 0xFF) * f);
		int b = (int) ((from & 0xFF) * (1 - f) + (to & 0xFF) * f);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float radius = bounds.width() / 2f;
		if (radius <= 0) return;
		float centerX = bounds.left + radius;
		float centerY = bounds.top + radius;
		float pointY = centerY + radius * POINT;
		float side = radius * 0.7071f;

		path.reset();
		path.moveTo(centerX, pointY);
		path.lineTo(centerX - side, centerY + side);
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		path.arcTo(oval, 135, 270, false);
		path.close();

		int openColor = colors == null ? closedColor : colors.getColorForState(getState(), colors.getDefaultColor());
		int color = blend(closedColor, openColor, openness);
		paint.setColor(color);
		paint.setAlpha(((color >>> 24) * alpha) / 255);

		float s = scale(radius);
		int saved = canvas.save();
		canvas.scale(s, s, centerX, pointY);
		canvas.drawPath(path, paint);
		canvas.restoreToCount(saved);
	}

	/** The outline of the bubble's round part at its present size. */
	@Override
	public void getOutline(Outline outline) {
		Rect bounds = getBounds();
		float radius = bounds.width() / 2f;
		float s = scale(radius);
		float centerX = bounds.left + radius;
		float pointY = bounds.top + radius + radius * POINT;
		float centerY = pointY - radius * POINT * s;
		float r = radius * s;
		outline.setOval((int) (centerX - r), (int) (centerY - r), (int) (centerX + r), (int) (centerY + r));
	}

	@Override
	public boolean isStateful() {
		return colors != null && colors.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		invalidateSelf();
		return isStateful();
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
