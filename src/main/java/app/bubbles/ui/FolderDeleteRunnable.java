/*
 * Confirm action for the folder-delete dialog: deletes the editor's bubble, passing the click
 * listener's onDelete callback.
 */
package app.bubbles.ui;

class FolderDeleteRunnable implements Runnable {
    final DeleteConfirmClickListener deleteListener;
    @Override
    public void run() {
        deleteListener.editor.deleteBubble(deleteListener.onDelete);
    }

    FolderDeleteRunnable(DeleteConfirmClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }
}
