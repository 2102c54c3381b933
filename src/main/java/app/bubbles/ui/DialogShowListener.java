/*
 * Attaches ActionClickListener to the neutral button once the dialog shows; a listener set on the
 * button directly replaces the default handler, so that button does not dismiss the dialog.
 */
package app.bubbles.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements AlertDialog.OnShowListener {
    final BubbleEditor editor;
    final String data;
    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(this));
    }

    DialogShowListener(BubbleEditor editor, String data) {
        this.editor = editor;
        this.data = data;
    }
}
