/*
 * Uninstall button of the long-press dialog: records R.id.uninstall as the editor's selected
 * action, then calls the stored listener with a null dialog and 0.
 */
package app.bubbles.ui;

import android.content.DialogInterface;

import dyna.logix.bookmarkbubbles.widgets.R;

class UninstallClickListener implements DialogInterface.OnClickListener{
    final LongPressListener longPress;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        longPress.editor.selectedAction = R.id.uninstall;
        longPress.uninstallListener.onClick(null, 0);
    }

    UninstallClickListener(LongPressListener longPress) {
        this.longPress = longPress;
    }
}
