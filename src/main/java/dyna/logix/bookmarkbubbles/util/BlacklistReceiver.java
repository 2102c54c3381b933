/*
 * Stores three string lists from a broadcast ("blacklist", "blackphrase" and "whitephrase") into
 * the wear or the default preferences, then shows a toast with the stored blacklist count.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;

public class BlacklistReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        PrefsWrapper prefs;
        // A missing "wear" extra defaults to true, so the wear preferences are chosen.
        if (intent.getBooleanExtra("wear", true))
            prefs = PrefsWrapper.wearPrefs(context);
        else
            prefs = PrefsWrapper.defaultPrefs(context);
        // All three extras must be present, otherwise nothing is written and no toast is shown.
        if (intent.hasExtra("blacklist") &&
            intent.hasExtra("blackphrase") &&
            intent.hasExtra("whitephrase")) try {

            // Each list becomes a set, so duplicate entries collapse before saving.
            prefs.edit().putStringSet("blacklist",
                    new HashSet<>(intent.getStringArrayListExtra("blacklist")))
                    .putStringSet("blackphrase",
                        new HashSet<>(intent.getStringArrayListExtra("blackphrase")))
                    .putStringSet("whitephrase",
                        new HashSet<>(intent.getStringArrayListExtra("whitephrase"))).apply();
            // The count is read back from the preferences after apply, so it reflects the
            // deduplicated set.
            Toast.makeText(context, context.getString(R.string.notification_filter) + " " +
                    prefs.getStringSet("blacklist", new HashSet<String>()).size(),
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
