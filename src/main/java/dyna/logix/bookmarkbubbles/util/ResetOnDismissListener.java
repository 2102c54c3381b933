/*
 * Restores the remembered link whenever the delete confirmation closes, whether confirmed or
 * cancelled.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

class ResetOnDismissListener implements DialogInterface.OnDismissListener {

    final DeleteThemeClickListener owner;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        owner.adapter.restoreSelection(owner.themeName);
    }

    ResetOnDismissListener(DeleteThemeClickListener parent) {
        owner = parent;
    }
}
