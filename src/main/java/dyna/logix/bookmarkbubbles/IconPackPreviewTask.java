package dyna.logix.bookmarkbubbles;

import android.os.AsyncTask;

import app.bubbles.ui.IconPackHelper;

/**
 * Loads a newly chosen icon pack (its back, mask and top icon lists) off the UI thread, then runs
 * onDone on the UI thread, once masking with that pack can start.
 */
class IconPackPreviewTask extends AsyncTask<Void, Void, Void> {
    private final IconPackHelper helper;
    private final Runnable onDone;

    IconPackPreviewTask(IconPackHelper helper, Runnable onDone) {
        this.helper = helper;
        this.onDone = onDone;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            helper.reloadIfChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onDone.run();
    }
}
