/*
 * Holds shared interpolator instances, created once in the static block, plus linear interpolation
 * helpers for floats and ints, where t of 0 gives a and t of 1 gives b.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class InterpolatorUtils {
	public static final TimeInterpolator fastOutLinearInInterpolator, linearOutSlowInInterpolator, linearInterpolator, fastOutSlowInInterpolator, decelerateInterpolator;

	static {
		linearInterpolator = new LinearInterpolator();
		fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
		fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
		linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
		decelerateInterpolator = new DecelerateInterpolator();
	}

	/**
	 * t is not clamped, so values outside 0..1 extrapolate: lerp(10, 20, 1.5) gives 10 + 1.5 * 10
	 * = 25.
	 */
	public static float lerp(float a, float b, float t) {
		return a + t * (b - a);
	}

	// Interpolates between a and b while t goes from min to max; outside that range the nearer end is returned.
	public static float lerpClamped(float a, float b, float min, float max, float t) {
		if (t < min) return a;
		if (t > max) return b;
		// Example: lerpClamped(0, 100, 200, 400, 300) remaps t to (300 - 200) / 200 = 0.5 and
		// returns 50.
		return lerp(a, b, (t - min) / (max - min));
	}

	public static int lerpInt(int a, int b, float t) {
		// Only the difference is scaled and rounded, so lerpInt(0, 3, 0.5) gives 0 + round(1.5) =
		// 2.
		return a + Math.round(t * (b - a));
	}
}
