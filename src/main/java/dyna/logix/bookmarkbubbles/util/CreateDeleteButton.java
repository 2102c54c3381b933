/*
 * Background job that reacts to a package named in the "name" extra, and only on legacy installs.
 * With "delete" set, it removes the unfrozen app bubbles for that package and refreshes the
 * widgets the database reports. Otherwise it adds the package's launcher activity to each folder
 * listed in the "addnew" preference whose category matches and that has a free slot. It builds an
 * icon for each such folder and refreshes it. Both paths share one database handle, which is
 * closed at the end.
 */
package dyna.logix.bookmarkbubbles.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.app.JobIntentService;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleIconBuilder;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;
import java.util.Set;

public class CreateDeleteButton extends JobIntentService {
    public static void startDeletion(Context context, Intent i) {
        try {
            // Every request uses job id 77, and enqueue failures are logged instead of thrown.
            JobIntentService.enqueueWork(context, CreateDeleteButton.class, 77, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent i) {
        PrefsWrapper prefs = PrefsWrapper.defaultPrefs(this);
        BookmarkDatabase appDb = null;
        // Nothing runs when the intent is missing, has no name, or the install is not legacy.
        if (i != null && i.hasExtra("name") && WidgetBubbleUtils.isLegacyInstall(prefs)) try {
            String name = i.getStringExtra("name");
            if (i.getBooleanExtra("delete", false)) {
                appDb = new BookmarkDatabase(this);
                int[] widgets = appDb.deleteUnfrozenAppWidgets("app:" + name, prefs);
                if (widgets != null) {
                    // The first id is negated before the refresh, the same sign convention as the
                    // -sub_id used in the add path.
                    widgets[0] = -widgets[0];
                    MyAppsWidgetProvider panel = new MyAppsWidgetProvider();
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    panel.onUpdate(this, widgetManager, widgets);
                }
            } else {
                // The set holds folder ids as decimal strings, which are parsed below.
                Set<String> addNew = prefs.getStringSet("addnew", new HashSet<String>());
                if (!addNew.isEmpty()) {
                    String all = getResources().getString(R.string.all);
                    String allGames = getResources().getString(R.string.all_games);
                    String games = getResources().getString(R.string.games);
                    appDb = new BookmarkDatabase(this);
                    PackageManager pm = getPackageManager();
                    String category = appDb.fetchAndStoreCategory(name, getResources().getString(R.string.unknown));
                    // The bubble id joins the package name with the class name of its launcher
                    // activity.
                    ResolveInfo resolveInfo = pm.resolveActivity(pm.getLaunchIntentForPackage(name), 0);
                    String id = "app:" + name + ":" + resolveInfo.activityInfo.name;
                    // an existing folder with this exact category keeps the app out of "all" folders
                    boolean categCustom = false;
                    for (String s : addNew) {
                        int sub_id = Integer.parseInt(s);
                        String catCurr = prefs.getString("categ" + sub_id, all);
                        // "all games" is rewritten to "games" so a single spelling is compared
                        // against the category.
                        if (catCurr.replace(allGames, games).contains(category) && appDb.getFreeSlots(prefs, sub_id) > 0) categCustom = true;
                    }
                    for (String s : addNew) {
                        int sub_id = Integer.parseInt(s);
                        String catCurr = prefs.getString("categ" + sub_id, all);
                        // Example: a folder whose category is "all" matches every category unless
                        // categCustom is set, in which case it becomes empty and matches nothing.
                        // Folders with no free slot are skipped.
                        String actCat = catCurr.replace(allGames, games).replace(all, categCustom ? "" : category);
                        if (actCat.contains(category) && appDb.getFreeSlots(prefs, sub_id) > 0) try {
                            int color = WidgetBubbleUtils.getBubbleColor(prefs, sub_id);
                            Drawable dr = resolveInfo.loadIcon(pm);
                            // Falls back to opaque red when the color adjustment throws. Otherwise
                            // it keeps the adjusted RGB with alpha 255 minus the folder
                            // transparency: a transparency of 55 gives alpha 200 (0xC8).
                            int ico = 0xffff0000;
                            try {
                                ico = WidgetBubbleUtils.adjustColorForBackground(BitmapUtils.toBitmap(dr), color) & 0x00ffffff |
                                        255 - BubbleIconBuilder.getTransparency(sub_id, prefs) << 24;
                            } catch (Exception e) { }
                            // Constructed only for its side effects; the instance is not kept.
                            new BubbleIconBuilder(this, sub_id, id, resolveInfo, null, -1L, ico, color, prefs);
                            MyWidgetProvider panel = new MyAppsWidgetProvider();
                            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            panel.onUpdate(this, widgetManager, new int[]{-sub_id});
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after either path, since both may open the database.
        if (appDb != null) appDb.close();
    }
}
