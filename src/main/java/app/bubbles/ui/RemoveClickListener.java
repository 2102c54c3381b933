/*
 * Remove button of the long-press dialog: deletes the editor's bubble and passes the listener's
 * onRemove callback to deleteBubble.
 */
package app.bubbles.ui;

import android.content.DialogInterface;

class RemoveClickListener implements DialogInterface.OnClickListener{
    final LongPressListener longPress;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        longPress.editor.deleteBubble(longPress.onRemove);
    }

    RemoveClickListener(LongPressListener longPress) {
        this.longPress = longPress;
    }
}
