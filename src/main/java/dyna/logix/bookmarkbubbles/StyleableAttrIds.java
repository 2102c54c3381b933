package dyna.logix.bookmarkbubbles;

import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * Attribute arrays read by the app's own custom views.
 */
public class StyleableAttrIds {
	public static final int[] noSkipSeekBarAttrs = R.styleable.NoSkipSeekBar;
	public static final int[] fabAttrs = R.styleable.FloatingActionButton;
}
