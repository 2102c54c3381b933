/*
 * Looks for installed launcher activities that declare the theme-pack category. If any exist, it
 * turns off the hide_theme_icons pref, unchecks the box, asks for confirmation, and on confirm
 * launches each pack found. run changes a CheckBox and shows a dialog, so it must run on the main
 * thread.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import app.cloud.PrefsWrapper;

import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.List;

class ThemePackCheck implements Runnable {
    final PackageManager packageManager;
    final PrefsWrapper prefs;
    final CheckBox checkBox;
    final PremiumActivity activity;

    @Override
    public void run() {
        PackageManager pm = packageManager;
        String search = "dynalogix.bubblecloud.themepack";
        Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(search);
        // GET_META_DATA only adds metadata to each result. An empty list means no pack was found,
        // and then nothing changes.
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

        if(!list.isEmpty())
        {
            prefs.edit().putBoolean("hide_theme_icons", false).apply();
            checkBox.setChecked(false);
            WidgetBubbleUtils.showConfirmDialogWithTitle(activity, R.string.hide_icons, R.string.v9778_hide_icons_hint, R.drawable.ic_setting_light,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Starts one launch per matching activity, so a package with several
                            // matches is launched more than once.
                            for(ResolveInfo info : list)
                            {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                                app.bubbles.ui.LauncherConstants.startActivitySafely(activity, launchIntent);
                            }
                        }
                    }
            );
        }
    }

    ThemePackCheck(PackageManager packageManager, PrefsWrapper prefs, CheckBox checkBox, PremiumActivity activity) {
        this.packageManager = packageManager;
        this.prefs = prefs;
        this.checkBox = checkBox;
        this.activity = activity;
    }
}
