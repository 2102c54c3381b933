/*
 * Receives a broadcast carrying a list of badge ids with a parallel list of values, and hands the
 * work to a background task through goAsync. The task compares the new badges with the map saved
 * in the app files directory under "badges" and collects every id that was added, removed or, in
 * one badge shape mode, changed. It asks the database for the widgets tied to those ids, refreshes
 * them, and then overwrites the saved map with the new one. onReceive fills the shared fields
 * before the task starts, and getBadges exposes the last saved map to other code.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.bubbles.ui.LauncherConstants;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;

public class BadgeReceiver extends BroadcastReceiver {
    /**
     * Parallel lists: the value at index i belongs to the id at index i, and both are set in
     * onReceive before the task reads them.
     */
    private ArrayList<String> badgeIds, badgeValues;

    Context context;
    /**
     * Stays null when the broadcast has no "ongoing_widget" extra, so the stored preference is
     * left as it is.
     */
    Boolean ongoingWidget = null;

    public class SaveBadgesTask extends AsyncTask<PendingResult, Void, Void> {
        @Override
        protected Void doInBackground(PendingResult... params) {
            PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);
            if (ongoingWidget != null)
                prefs.edit().putBoolean("ongoing_widget", ongoingWidget).apply();
            BookmarkDatabase db = new BookmarkDatabase(context);
            try {
                Map<String, String> badgeMap = new HashMap<>();
                Set<String> update = new HashSet<>();
                File sdCard = new File(context.getFilesDir(), "badges");
                // With no saved file yet, every incoming id is treated as new and marked for
                // update in the loop below.
                boolean saved = sdCard.exists();
                for(int i = 0; i < badgeIds.size(); i++) {
                    badgeMap.put(badgeIds.get(i), badgeValues.get(i));
                    if (!saved) update.add(badgeIds.get(i));
                }
                if (saved) {
                    Map<String, String> savedMap = readBadgeMap(sdCard);
                    // readBadgeMap returns null for an unreadable file, so an empty map is used
                    // and every incoming id then counts as added.
                    if (savedMap == null) savedMap = new HashMap<>();
                    // An empty incoming list clears all badges, so every previously saved id needs
                    // its widgets refreshed.
                    if (badgeIds.isEmpty()) {
                        for (String key: savedMap.keySet())
                            update.add(key);
                    }
                    else {
                        // Value changes count only when the shape attribute at index 1 is 3.
                        // Example: saved {a:1, b:2} and incoming {a:5, c:1} give update {b, c}
                        // normally, and {a, b, c} in that mode.
                        boolean sensitive = prefs.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[1], 0) == 3;
                        // update newly added or changed badges
                        for (String key: badgeMap.keySet()) {
                            if (!savedMap.containsKey(key))
                                update.add(key);
                            else if (sensitive && !savedMap.get(key).equals(badgeMap.get(key)))
                                update.add(key);
                        }

                        // update removed or changed badges
                        for (String key: savedMap.keySet()) {
                            if (!badgeMap.containsKey(key))
                                update.add(key);
                            else if (sensitive && !savedMap.get(key).equals(badgeMap.get(key)))
                                update.add(key);
                        }
                    }
                }

                // Widget lookup is keyed by the collected ids, so an empty set should refresh
                // nothing.
                Set<Integer> updateWidgets = db.getWidgetsForPackages(update);
                WidgetBubbleUtils.updateWidgets(context, updateWidgets, false, prefs);
                // The new map is written after the widgets are refreshed and becomes the baseline
                // for the next broadcast's comparison.
                FileOutputStream fos = new FileOutputStream(sdCard);
                try {
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(badgeMap);
                    os.flush();
                    os.close();
                } finally {
                    fos.close();
                }
            }
            catch (Exception e) {
                // I/O and deserialization failures are only logged, and control still reaches the
                // close and finish calls below.
                e.printStackTrace();
            }
            db.close();
            // Releases the PendingResult from goAsync, ending the broadcast; it runs after both
            // success and caught failures.
            params[0].finish();
            return null;
        }
    }

    /**
     * Returns null when the file is missing or cannot be deserialized, and deletes the file in the
     * failing case so the next save starts fresh.
     */
    private static Map<String, String> readBadgeMap(File sdCard) {
        Map<String, String> savedMap = null;
        if (sdCard.exists()) try {
            FileInputStream fis = new FileInputStream(sdCard);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                savedMap = (Map<String, String>) is.readObject();
                is.close();
            } finally {
                fis.close();
            }
        }
        catch (Exception e) {
            sdCard.delete();
            e.printStackTrace();
        }
        return savedMap;
    }

    /**
     * May return null when nothing has been saved yet or the file was unreadable.
     */
    public static Map<String, String> getBadges(Context context) {
        return readBadgeMap(new File(context.getFilesDir(), "badges"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Broadcasts without a "badges" extra are ignored entirely.
        if (intent.hasExtra("badges")) {
            this.context = context;
            badgeIds = intent.getStringArrayListExtra("badges");
            // For an empty id list the list itself stands in for the values, so the "values" extra
            // is not read.
            badgeValues = badgeIds.isEmpty() ? badgeIds : intent.getStringArrayListExtra("values");
            if (intent.hasExtra("ongoing_widget"))
                ongoingWidget = intent.getBooleanExtra("ongoing_widget", true);
            // goAsync keeps the broadcast alive until the task calls finish on the result it
            // receives.
            new SaveBadgesTask().execute(goAsync());
        }
    }
}
