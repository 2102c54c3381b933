/*
 * Handles a tap on the bubble image in the add dialog by opening a BubbleEditor on that image's
 * current drawable and storing it on the fragment. The editor gets an IconResultRunnable, which
 * later writes the editor's result back into the same dialog view.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;
import android.widget.ImageView;

import app.bubbles.ui.BubbleEditor;

import dyna.logix.bookmarkbubbles.widgets.R;

 class BubbleClickListener implements View.OnClickListener {
  final CloudListFragment fragment;
  final View view;
  final int type;

  BubbleClickListener(CloudListFragment fragment, View view, int type) {
    this.fragment = fragment;
    this.view = view;
    this.type = type;
  }

  @Override
  public void onClick(View v) {
    fragment.bubbleEditor =
        new BubbleEditor(
            fragment.hostActivity, 0, true, ((ImageView) view.findViewById(R.id.bubble)).getDrawable(), new IconResultRunnable(this));
  }
}
