/*
 * Replaces removeAll with a confirmation dialog before any deletion. Cancel uses a null listener,
 * so it only closes the dialog. Confirming deletes the fixed-id entries through BookmarkDatabase,
 * closes the database, then calls resync_watch_contacts. The positive button is fitted to its row
 * once the dialog is shown.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

public class ListWearContactsActivity extends ListContactsActivity {
    @Override
    public void removeAll(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog =
                builder.setTitle(R.string.remove_contacts_title)
                .setMessage(R.string.remove_contacts_prompt)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.remove_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BookmarkDatabase db = new BookmarkDatabase(context);
                        // Deletes only the entries under the single fixed id 2147483547, with
                        // the watch link bubbleCallback passed along.
                        db.deleteWidgets(new int[] {WidgetBubbleUtils.SENTINEL_ID}, bubbleCallback);
                        // Closed before the resync, which does not use this database instance.
                        db.close();
                        // Called with null because no view triggered it here; it runs only after
                        // the delete has returned.
                        resync_watch_contacts(null);
                    }
                }).setIcon(R.drawable.ic_contacts).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only after the dialog is shown, so fitting happens in onShow.
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }
}
