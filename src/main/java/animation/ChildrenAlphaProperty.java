/*
 * Lets an animator fade a ViewGroup's direct children instead of the group itself. set stores the
 * value in a view tag and applies it to each current child, and get reads that tag back, giving 1
 * when nothing has been set.
 */
package animation;

import android.util.Property;
import android.view.ViewGroup;

import resources.TagIds;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
	public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

	private ChildrenAlphaProperty(String name) {
		super(Float.class, name);
	}

	@Override
	public Float get(ViewGroup object) {
		final Float value=(Float) object.getTag(TagIds.CHILDREN_ALPHA_TAG);
		if (value!=null) return value;

		return (Float)1f;
	}

	@Override
	public void set(ViewGroup object, Float value) {
		final float alpha = value;
		object.setTag(TagIds.CHILDREN_ALPHA_TAG, alpha);
		final int count = object.getChildCount();
		for (int i = 0; i < count; i++)
			object.getChildAt(i).setAlpha(alpha);
	}
}
