package animation;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;

/**
 * The timing of one property animation in an AnimationSpec: start delay, duration and interpolator.
 */
public class AnimatorTiming {
	private final long delay;
	private final long duration;
	private final TimeInterpolator interpolator;

	public AnimatorTiming(long delay, long duration, TimeInterpolator interpolator) {
		this.delay = delay;
		this.duration = duration;
		this.interpolator = interpolator;
	}

	public static AnimatorTiming createFromAnimator(ObjectAnimator animator) {
		return new AnimatorTiming(animator.getStartDelay(), animator.getDuration(), animator.getInterpolator());
	}

	public long getDelay() {
		return delay;
	}

	public long getDuration() {
		return duration;
	}

	// AnimationSpec's equality compares its timings, so two timings are equal when their values are.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AnimatorTiming)) return false;
		AnimatorTiming other = (AnimatorTiming) o;
		return delay == other.delay && duration == other.duration && kind(interpolator) == kind(other.interpolator);
	}

	private static Class<?> kind(TimeInterpolator interpolator) {
		return interpolator == null ? null : interpolator.getClass();
	}

	@Override
	public int hashCode() {
		return (int) (delay ^ (delay >>> 32)) * 31 + (int) (duration ^ (duration >>> 32));
	}
}
