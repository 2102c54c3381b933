package resources;

import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * Keys of the tags that the app keeps on views (View.setTag(int, Object) needs resource ids).
 */
public class TagIds {
	/** The alpha that animation.ChildrenAlphaProperty last gave a group's children. */
	public static final int CHILDREN_ALPHA_TAG = R.id.children_alpha_tag;
}
