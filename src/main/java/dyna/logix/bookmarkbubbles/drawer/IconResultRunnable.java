/*
 * Applies the outcome of the fragment's current BubbleEditor to the add dialog's bubble image. If
 * useDefault is set, it restores the type's folder icon; otherwise, if an apply was requested, it
 * shows the editor's bitmap. A long toast gives the bitmap's width when that is below the platform
 * app icon size.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.widget.ImageView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

 class IconResultRunnable implements Runnable {
  final BubbleClickListener listener;

  IconResultRunnable(BubbleClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // setBubbleIcon clears bubbleEditor, so after a reset to the default icon a later run ends
    // here.
    if (listener.fragment.bubbleEditor == null) return;
    if (listener.fragment.bubbleEditor.useDefault) {
      listener.fragment.setBubbleIcon(listener.view, listener.type);
    } else if (listener.fragment.bubbleEditor.applyRequested) {
      int dial = (int) listener.fragment.hostActivity.getResources().getDimension(android.R.dimen.app_icon_size);
      if (listener.fragment.bubbleEditor.iconBitmap.getWidth() < dial) {
        Toast.makeText(
                listener.fragment.hostActivity,
                (listener.fragment.getString(R.string.ideal_dial) + " [" + listener.fragment.bubbleEditor.iconBitmap.getWidth() + "]"),
                Toast.LENGTH_LONG)
            .show();
      }
      WidgetBubbleUtils.setPreviewBitmap(((ImageView) listener.view.findViewById(R.id.bubble)), listener.fragment.bubbleEditor.iconBitmap);
    }
  }
}
