/*
 * Confirms a theme deletion: removes the model's clock, restores the remembered link and reloads
 * icons on the adapter's executor.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteThemeClickListener owner;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.adapter.model.deleteClock();
        owner.adapter.restoreSelection(owner.themeName);
        new ClockIconLoader(owner.adapter.model).executeOnExecutor(owner.adapter.executor);
    }

    DeleteConfirmListener(DeleteThemeClickListener parent) {
        owner = parent;
    }
}
