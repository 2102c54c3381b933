/*
 * Styles the long-press dialog's buttons once it is shown, when AlertDialog.getButton returns real
 * buttons: a close icon right of the positive label, a delete icon on the negative one, then
 * fitButtonRow on the positive button.
 */
package app.bubbles.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

class ButtonStyleOnShowListener implements android.app.AlertDialog.OnShowListener{
    final LongPressListener longPress;
    final AlertDialog dialog;
    @Override
    public void onShow(DialogInterface dialog) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_delete, 0);
        WidgetBubbleUtils.fitButtonRow(this.dialog.getButton(AlertDialog.BUTTON_POSITIVE));

    }

    ButtonStyleOnShowListener(LongPressListener longPress, AlertDialog dialog) {
        this.longPress = longPress;
        this.dialog = dialog;
    }
}
