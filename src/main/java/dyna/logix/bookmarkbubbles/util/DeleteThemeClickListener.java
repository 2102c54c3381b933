/*
 * Neutral-button handler of the customize dialog: shows a delete confirmation previewing the
 * theme's image, wiring confirm and dismiss handlers back to this adapter and theme name.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.widgets.R;

class DeleteThemeClickListener implements DialogInterface.OnClickListener {

    final ClockStyleAdapter adapter;
    final String themeName;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ImageView imageView = new ImageView(adapter.context);
        // The file name is "clock_" plus the model's part 1 after its first four characters, read
        // through the widget content provider.
        imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + String.format("clock_%s.png", adapter.model.getPart(1).substring(4))));
        new AlertDialog.Builder(adapter.context).setTitle(R.string.v965_delete_theme)
                .setView(imageView)
                .setPositiveButton(R.string.delete, new DeleteConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new ResetOnDismissListener(this))
                .show();
    }

    DeleteThemeClickListener(ClockStyleAdapter ref, String selectedName) {
        adapter = ref;
        themeName = selectedName;
    }
}
