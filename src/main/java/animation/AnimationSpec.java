package animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.List;

/**
 * An AnimationSpec describes a collection of view property animations, keyed by property name.
 */
public class AnimationSpec {
	/**
	 * Both maps are keyed by property name.
	 */
	private final SimpleArrayMap<String, AnimatorTiming> timings = new SimpleArrayMap<>();
	private final SimpleArrayMap<String, PropertyValuesHolder[]> propertyValuesHolders = new SimpleArrayMap<>();

	/**
	 * Only an ObjectAnimator has a property name to key on. Any other animator type throws
	 * IllegalArgumentException, which aborts the whole load.
	 */
	private static void addFromAnimator(AnimationSpec spec, Animator animator) {
		if (!(animator instanceof ObjectAnimator))
			throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);

		final ObjectAnimator oa=(ObjectAnimator)animator;
		spec.putPropertyValuesHolders(oa.getPropertyName(), oa.getValues());
		spec.putTiming(oa.getPropertyName(), AnimatorTiming.createFromAnimator(oa));
	}

	/**
	 * Creates an AnimationSpec from a TypedArray. The array should contain a resource with
	 * a list of property animations.
	 *
	 * @param context         The context to be used to load anim/animator resources
	 * @param a               The typed array to read
	 * @param resourceAttrIdx The attribute index of the resource id
	 * @return A new AnimationSpec or null if the TypedArray did not reference a valid resource ID
	 */
	public static AnimationSpec loadFromTypedArray(Context context, TypedArray a, int resourceAttrIdx) {
		// An absent attribute and a resource id of 0 both yield null.
		if (a.hasValue(resourceAttrIdx)) {
			final int resId = a.getResourceId(resourceAttrIdx, 0);
			if (resId != 0) {
				return loadFromResource(context, resId);
			}
		}
		return null;
	}

	/**
	 * Loads the animator with the given resource ID. For an {@link android.animation.AnimatorSet}
	 * its direct child animations are used. Returns null if the resource cannot be loaded or one
	 * of the animations is not an {@link ObjectAnimator}.
	 *
	 * @param context    The context object used to access the resources.
	 * @param animatorId The resource id of the Animator.
	 */
	public static AnimationSpec loadFromResource(Context context, final int animatorId) {
		// Any exception during inflation or conversion ends in a null return. This includes the
		// IllegalArgumentException from addFromAnimator.
		try {
			final Animator animator = AnimatorInflater.loadAnimator(context, animatorId);
			// Only the set's direct children are used. A nested AnimatorSet fails the
			// ObjectAnimator check, so the load returns null.
			if (animator instanceof AnimatorSet)
				return fromAnimators(((AnimatorSet) animator).getChildAnimations());
			else if (animator != null) {
				final List<Animator> animators = new ArrayList<>();
				animators.add(animator);
				return fromAnimators(animators);
			}
		} catch (Exception e) {
			new StringBuilder().append("Can't load animation resource ID #0x").append(Integer.toHexString(animatorId));
		}

		return null;
	}

	/**
	 * Creates a new AnimationSpec from a list of Animators. The list may only include ObjectAnimators.
	 *
	 * @param animators The animators to include in the new AnimationSpec.
	 * @return The new AnimationSpec containing all animations.
	 */
	private static AnimationSpec fromAnimators(List<Animator> animators) {
		final AnimationSpec spec = new AnimationSpec();
		final int c = animators.size();
		for (int i = 0; i < c; i++) {
			addFromAnimator(spec, animators.get(i));
		}
		return spec;
	}

	/**
	 * Constructs an empty AnimationSpec.
	 */
	public AnimationSpec() {
	}

	/**
	 * Throws instead of returning null when the property has no timing; check hasTiming first.
	 */
	public AnimatorTiming getTiming(String property) {
		if (!hasTiming(property))
			throw new IllegalArgumentException();
		return timings.get(property);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AnimationSpec)) return false;

		AnimationSpec spec = (AnimationSpec) o;
		// Equality and hashCode compare timings only, so specs that differ only in their value
		// holders are equal.
		return timings.equals(spec.timings);

	}

	/**
	 * Latest end time over all properties. For example, (delay 100, duration 200) and (delay 0,
	 * duration 250) give 300. An empty spec gives 0.
	 */
	public long getTotalDuration() {
		final int c=timings.size();
		long duration=0;
		for (int i = 0; i < c; i++) {
			final AnimatorTiming e=timings.valueAt(i);
			duration=Math.max(duration, e.getDelay() + e.getDuration());
		}
		return duration;
	}

	@Override
	public String toString() {
		return "\n" + getClass().getName() + '{' +
				Integer.toHexString(System.identityHashCode(this)) +
				" timings: " +
				timings +
				'}' +
				'\n';
	}

	/**
	 * A property whose timing is null counts as absent.
	 */
	public boolean hasTiming(String property) {
		return timings.get(property) != null;
	}

	public void putPropertyValuesHolders(String propertyName, PropertyValuesHolder[] holders) {
		propertyValuesHolders.put(propertyName, holders);
	}

	@Override
	public int hashCode() {
		return timings.hashCode();
	}

	public void putTiming(String propertyName, AnimatorTiming timing) {
		timings.put(propertyName, timing);
	}
}
