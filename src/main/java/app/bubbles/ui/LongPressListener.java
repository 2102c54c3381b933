/*
 * Handles a click for the BubbleEditor: bubble types other than 1 only get a delete_long_press
 * hint, while type 1 gets a dialog offering remove or uninstall.
 */
package app.bubbles.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import dyna.logix.bookmarkbubbles.widgets.R;

class LongPressListener implements View.OnClickListener{
    final BubbleEditor editor;
    final Runnable onRemove;
    final DialogInterface.OnClickListener uninstallListener;

    @Override
    public void onClick(View v) {
        if (editor.bubbleType != 1) {
            editor.showHint(R.string.delete_long_press);
        } else {
            // Cancel has no listener and just dismisses; remove calls deleteBubble with onRemove,
            // and uninstall hands off to the stored uninstallListener.
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(editor.activity)
                    .setMessage(R.string.v977_long_press_trash_can)
                    .setNeutralButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.v977_remove_bubble, new RemoveClickListener(this))
                    .setNegativeButton(R.string.app_uninstall_on_delete, new UninstallClickListener(this))
                    .create();
            // The show listener is set before show() so the button icons are in place as the
            // dialog appears.
            dialog.setOnShowListener(new ButtonStyleOnShowListener(this, dialog));
            dialog.show();
        }
    }

    LongPressListener(BubbleEditor editor, Runnable onRemove, DialogInterface.OnClickListener uninstallListener) {
        this.editor = editor;
        this.onRemove = onRemove;
        this.uninstallListener = uninstallListener;
    }
}
