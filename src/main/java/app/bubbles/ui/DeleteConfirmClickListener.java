/*
 * Decides what a dialog button click does for the BubbleEditor: delete the bubble, reset it,
 * return through onDone or finish the activity, depending on isFolder and the editor's bubbleId,
 * bubbleType and rawIndex.
 */
package app.bubbles.ui;

import android.content.DialogInterface;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener{
    final BubbleEditor editor;
    final boolean isFolder;
    final boolean skipConfirm;
    final Runnable onDelete;
    final Runnable onDone;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Pending messages and callbacks on the editor's handler are dropped first, whichever
        // branch runs.
        editor.handler.removeCallbacksAndMessages(null);
        if (isFolder) {
            // skipConfirm deletes the folder at once; otherwise a second dialog asks, and
            // FolderDeleteRunnable performs the same deletion.
            if (skipConfirm) {
                editor.deleteBubble(onDelete);
            } else {
                WidgetBubbleUtils.showConfirmDialogWithTitle(editor.activity, R.string.v1017_delete_folder, R.string.v1017_empty_folder, R.drawable.ic_trash, new FolderDeleteRunnable(this));
            }
        }else if (editor.bubbleId == 2147483548 && editor.bubbleType == 6) {
            onDone.run();
            return;
        } else if (editor.rawIndex < 0) {
            editor.label = "?";
            editor.foregroundColor = 0;
            onDone.run();
        } else {
            // A rawIndex of 0 does nothing; Integer.MAX_VALUE or that bubbleId keeps the activity
            // open.
            if (editor.rawIndex > 0) {
                if (editor.bubbleType == 4) {
                    onDone.run();
                    return;
                } else if (editor.rawIndex != Integer.MAX_VALUE && editor.bubbleId != 2147483548) {
                    editor.activity.finish();
                }
            }
        }
    }

    DeleteConfirmClickListener(BubbleEditor editor, boolean isFolder, boolean skipConfirm, Runnable onDelete, Runnable onDone) {
        this.editor = editor;
        this.isFolder = isFolder;
        this.skipConfirm = skipConfirm;
        this.onDelete = onDelete;
        this.onDone = onDone;
    }
}
