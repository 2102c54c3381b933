/*
 * Runs the action behind a tapped bubble, picked by the prefix of the action string: open a URL,
 * shortcut, app, folder or contact, send a TaskerIntent, fetch a URL, or open an editor. Link and
 * clock items go through a two-tap swap unless swapWidgetId is negative. The action string splits
 * on "<>" into a colon-separated target and, for most kinds, an item id whose size is bumped in
 * BookmarkDatabase before the launch. Afterwards the bubbles are redrawn through whichever host is
 * present: a FolderDialog, a MyWidgetProvider, or else a background WidgetUpdateTask. Text meant
 * for the user builds up in message, and onPostExecute shows it as a toast and then finishes the
 * pending broadcast result.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import app.bubbles.ui.ContactMatcher;
import app.bubbles.ui.IndexedLabel;
import app.bubbles.ui.LauncherConstants;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class LaunchTask extends AsyncTask<Object, Void, Void> {
    private final PrefsWrapper prefs;
    final long id;
    final int widgetId;
    /**
     * Raw action, for example a prefix such as "app:" with colon fields, then "<>" and the item
     * id.
     */
    String action;
    /**
     * A positive delay adds FLAG_ACTIVITY_NO_ANIMATION to launches and, with a host, a short wait
     * before starting.
     */
    final int delay;
    /**
     * Null means no toast; every branch that fails or reports something sets it before
     * onPostExecute runs.
     */
    String message;
    private final MyWidgetProvider widgetProvider;
    final Context context;
    /**
     * Passed on to refreshWidgets and to the link editor as its "amI" extra.
     */
    final int mode;
    private final FolderDialog folderDialog;
    /**
     * Finished in onPostExecute so the broadcast that started this task can complete.
     */
    BroadcastReceiver.PendingResult pendingResult;
    private String tag = getClass().getSimpleName();

    @SuppressWarnings("all")
    public LaunchTask(Context it, PrefsWrapper _prefs, long id, int widgetId, String action, int delay, int mode, MyWidgetProvider provider, FolderDialog folderDialog, BroadcastReceiver.PendingResult pendingResult) {
        this.id = id;
        this.widgetId = widgetId;
        this.action = action;
        this.delay = delay;
        this.message = null;
        this.context = it;
        this.prefs = _prefs;
        this.mode = mode;
        this.widgetProvider = provider;
        this.folderDialog = folderDialog;
        this.pendingResult = pendingResult;
        if (folderDialog == null && provider == null) {
            // without a dialog or widget provider the work runs synchronously here
            doInBackground();
        }
    }

    /**
     * Refreshes widgets off the calling thread; updateWidget uses it only when there is neither a
     * dialog nor a provider.
     */
    private class WidgetUpdateTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            int widgetId = params[0];

            WidgetBubbleUtils.refreshWidgets(LaunchTask.this.context, LaunchTask.this.mode, widgetId);

            return null;
        }
    }


    /**
     * Sends the redraw to the first host present. A successful callback negates the id, so widget
     * 7 with callbackSucess true becomes -7 and with false stays 7 for the provider or becomes
     * abs(7) for the task. For the provider, a widget of 0 passes null instead of an id array.
     */
    private void updateWidget(int widget, boolean callbackSucess) {
        if (folderDialog != null) {
            folderDialog.reloadBubbles(callbackSucess);
            return;
        } else if (widgetProvider != null) {
            // The static flag is raised only for this one synchronous onUpdate call and lowered
            // right after, so later updates are not affected.
            MyWidgetProvider.skipPlaceholder = true;
            widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), widget == 0 ? null : new int[]{callbackSucess ? -Math.abs(widget) : widget});
            MyWidgetProvider.skipPlaceholder = false;
        } else {
            new WidgetUpdateTask().execute(callbackSucess ? -Math.abs(widget) : Math.abs(widget));
        }
    }

    /**
     * Tries four launches in order, falling through on any exception: an explicit MAIN/LAUNCHER
     * intent, a bare explicit intent for the same component, the package's launch intent from
     * PackageManager (a null result throws and falls through), then the package's store details
     * page limited to the store app. Returns null once one starts, or error text ending in
     * className when all fail.
     */
    public static String launchApp(Context context, String packageName, String className, int flags) {
        try {

            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setClassName(packageName, className);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | flags);
            context.startActivity(it);
        } catch (Exception se) {
            se.printStackTrace();
            try {
                Intent tempLaunch = new Intent();
                tempLaunch.setClassName(packageName, className);
                tempLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | flags);
                context.startActivity(tempLaunch);
                return null;
            } catch (Exception e) {
            }
            try {
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | flags);
                context.startActivity(launchIntent);

            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage("com.android.vending"));
                } catch (Exception ae) {
                    ae.printStackTrace();
                    return context.getString(R.string.open_error) + " " + className;
                }
            }
        }
        return null;
    }

    // first tap marks an item for swapping, a tap on another item swaps the two
    private void handleSwap(BookmarkDatabase db) {
        // Starts as widgetId, so the first-tap and cancel paths count as "same widget" and redraw
        // only this widget.
        int size = widgetId;
        // Zero means no item is selected yet; tapping the selected item again only clears the
        // selection.
        if (MyWidgetProvider.swapWidgetId == 0) {
            MyWidgetProvider.swapWidgetId = id;
            message = context.getString(R.string.swap2);
        } else if (MyWidgetProvider.swapWidgetId != id) {
            try {
                size = db.swapItems(MyWidgetProvider.swapWidgetId, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Freeze state is applied only when the swap result has the same magnitude as this
            // widget: with widgetId -5, a result of 5 applies it.
            if (Math.abs(size) == Math.abs(widgetId) && widgetId != 0) {
                message = WidgetBubbleUtils.applyFreezeState(context, prefs, widgetId);
            }
            MyWidgetProvider.swapWidgetId = 0;
        } else
            MyWidgetProvider.swapWidgetId = 0;

        db.close();
        // A result of matching magnitude, or 99999 and above, redraws only this widget. Any other
        // result, for example 12 for widget 5, redraws every widget: through the provider with a
        // null id array, or else with refreshWidgets(-1, 0) followed by this widget.
        if (Math.abs(size) == Math.abs(widgetId) || Math.abs(size) >= 99999) {
            updateWidget(Math.abs(widgetId), false);
        } else {
            if (widgetProvider != null) {
                updateWidget(0, false);
            } else {
                WidgetBubbleUtils.refreshWidgets(context, -1, 0);
                updateWidget(widgetId, false);
            }
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        // data[0] is the colon-separated target and data[1], where present, is the item id.
        String[] data = action.split("<>");
        int flags = delay > 0 ? Intent.FLAG_ACTIVITY_NO_ANIMATION : 0;
        // Folders skip the wait. Otherwise it lasts (delay + 500) / 3 ms, so a delay of 1000 waits
        // 500 ms.
        if ((delay > 0) && !action.startsWith("folder")) {

            if ((folderDialog != null) || (widgetProvider != null)) {
                try {
                    Thread.currentThread().sleep((delay + 500) / 3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        BookmarkDatabase db = new BookmarkDatabase(context);

        // The item id is parsed after the browser starts. A dialog then waits 1 s and a provider 4
        // s before closing or redrawing. Any failure, including a missing id, reports the whole
        // action.
        if (action.startsWith("http")) {
            try {
                Intent URLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data[0]));
                URLIntent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(URLIntent);
                int value = db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
                db.close();
                if (folderDialog != null || widgetProvider != null) {
                    if (widgetProvider == null) {
                        try {
                            Thread.sleep(1000l);
                        } catch (InterruptedException ignored) {
                        }

                    } else {
                        try {
                            Thread.sleep(4000l);
                        } catch (InterruptedException ignored) {
                        }

                    }
                }
                if (folderDialog != null) {
                    folderDialog.finishIfCloseRequested();
                } else if (widgetProvider != null) {
                    widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), null);
                } else {

                    updateWidget(value, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error: " + action;
            }
        } else if (action.startsWith("shortcut")) {
            try {
                // The third colon field is the base64 intent, and the second one names the item in
                // the error text.
                data = data[0].split(":");
                Intent i = new Intent(CallURL.intentFromBase64(data[2]));
                i.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error: " + data[data.length > 1 ? 1 : 0];
            }
        } else if (action.startsWith("link")) {
            // A negative swapWidgetId opens the editor; zero or a positive id goes to handleSwap.
            // The editor clears its task only when started from the widget provider.
            if (MyWidgetProvider.swapWidgetId < 0) {
                Intent name = new Intent(context, EditBubbleTask.class);
                name.setFlags((widgetProvider != null ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0) | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | flags);
                name.putExtra("id", id);
                name.putExtra("widget", widgetId);
                name.putExtra("amI", mode);
                context.startActivity(name);
            } else
                handleSwap(db);
        } else if (action.startsWith("clock:")) {
            if (MyWidgetProvider.swapWidgetId < 0) {
                // Same rule as link; the clock item id is taken from data[1].
                context.startActivity(new Intent(context, EditClockBubble.class).putExtra("widget_id", widgetId).putExtra("id", Long.parseLong(data[1])).addFlags((widgetProvider != null ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0) | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | flags));
            } else
                handleSwap(db);
        } else if (action.startsWith("task:")) {
            // Preset to the error text so every failure keeps it; it is cleared only after a
            // broadcast with OK status. Only NumberFormatException is caught here.
            message = context.getString(R.string.tasker_error);
            try {
                int value = db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
                db.close();
                data = data[0].split(":");
                TaskerIntent.Status needsToBeOK = TaskerIntent.getStatus(context);
                if (needsToBeOK.equals(TaskerIntent.Status.OK)) {
                    context.sendBroadcast(new TaskerIntent(data[1]));
                    message = null;
                    updateWidget(value, true);
                } else {
                    // Calls getStatus a second time just to put the status in the text.
                    message = message + " (status: " + TaskerIntent.getStatus(context) + ")";
                }
            } catch (NumberFormatException pe) {
                if (message == null) {
                    message = "Error ";
                }
                message += "(" + pe.getMessage() + ")";
                pe.printStackTrace();
            }
        } else if (action.startsWith("home:")) {
            try {
                int value = db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
                db.close();
                // The fetched reply becomes the toast, and the URL is the third colon field.
                message = CallURL.fetchUrl(data[0].split(":")[2], false, prefs, context);
                updateWidget(value, true);
            } catch (NumberFormatException pe) {
                if (message == null) {
                    message = "Error ";

                }
                message += " (" + pe.getMessage() + ")";
                pe.printStackTrace();
            }
        } else if (action.startsWith("app:")) {
            // The second colon field is the package and the third is the activity class.
            int value = db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
            data = data[0].split(":");
            db.close();
            Map<String, String> l = BadgeReceiver.getBadges(context);
            if (l != null) {
                // Only packages that have an entry in the badge map trigger the extra activate
                // broadcast to the package named here.
                if (l.containsKey(data[1])) {
                    context.sendBroadcast(new Intent("dynalogix.activate.widget").setPackage("dynalogix.bubblecloud.themepack11").putExtra("opener", data[1]));
                }
            }
            message = launchApp(context, data[1], data[2], flags);

            boolean allowFastClose = true;
            try {
                // False only when a provider hosts without a dialog and the package is listed in
                // "delayed_apps"; in that case there is no wait and no redraw. The own package
                // never waits; a dialog waits 1 s and a provider 3 s.
                allowFastClose = folderDialog != null || widgetProvider == null || !prefs.getStringSet("delayed_apps", new HashSet<String>()).contains(data[1]);
                if (allowFastClose && !data[1].equals("dyna.logix.bookmarkbubbles")) {
                    if ((folderDialog != null) || (widgetProvider != null)) {
                        if (widgetProvider == null) {
                            Thread.sleep(1000l);
                        } else {

                            Thread.sleep(3000l);
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (allowFastClose) {
                if (folderDialog != null) {
                    folderDialog.finishIfCloseRequested();
                } else if (widgetProvider != null) {
                    // Passes the negated bumped size, or null when it is 0, like a successful
                    // updateWidget call.
                    widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), value == 0 ? null : new int[]{-Math.abs(value)});
                } else {
                    updateWidget(value, true);
                }
            }
        } else if (action.startsWith("folder:")) {
            int value = db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
            data = data[0].split(":");
            db.close();
            String name = "?";
            try {
                // The folder field must parse as an int widget id; otherwise the error text names
                // the field as it is.
                name = data[1];
                Intent fi = new Intent(context, FolderDialog.class);
                fi.putExtra("widget", Integer.parseInt(name));
                fi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | flags);
                context.startActivity(fi);
            } catch (Exception e) {
                message = context.getString(R.string.open_error) + " folder" + name;
            }
            // Inside a dialog no redraw follows, because the new folder dialog opens instead.
            if (widgetProvider != null) {
                widgetProvider.onUpdate(context,
                        AppWidgetManager.getInstance(context),
                        value == 0 ? null :
                                new int[]{-Math.abs(value)});
            } else if (folderDialog == null) {
                updateWidget(value, true);
            }
        } else if (action.startsWith("contact:")) {
            // Without contacts permission, opens GetPermission and performs no contact action.
            if (!WidgetBubbleUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                LauncherConstants.startActivitySafely(context, new Intent(context, GetPermission.class).putExtra("permission", 19711));
            } else {
                try {
                    String lookupKey = data[0].split(":")[1];
                    String suffix = data[0].split(":")[2];
                    String triedList = "";
                    // look for another matching contact while the stored key finds no data rows
                    do {
                        triedList += lookupKey + ",";
                        List<IndexedLabel> primaryRows = ContactMatcher.queryDataRows(context, lookupKey, true);
                        List<IndexedLabel> otherRows = ContactMatcher.queryDataRows(context, lookupKey, false);
                        if (primaryRows.isEmpty() && otherRows.isEmpty()) {
                            lookupKey = ContactMatcher.findLookupKey(context, suffix, triedList);
                        } else {
                            break;
                        }
                    } while (lookupKey != null);

                    // Saves the link only when more than one key was tried: "a1," has length 3,
                    // which equals "a1".length() + 1, so a key that worked on the first try is not
                    // rewritten.
                    if (lookupKey != null && (triedList.length() > lookupKey.length() + 1)) {
                        String[] segments = (data[0].split(":"));
                        segments[1] = lookupKey;
                        data[0] = TextUtils.join(":", segments);
                        db.updateLink(id, data[0]);
                    }
                } catch (Exception e) {
                    //igorable.
                    e.printStackTrace();
                }

                // The per-widget setting comes first, then the global one, then 9.
                int newBubbleSize = WidgetBubbleUtils.runContactAction(
                        db,
                        data,
                        flags,
                        prefs,
                        context,
                        prefs.getInt("revised_contact_action" + Math.abs(widgetId), prefs.getInt("revised_contact_action", 9)),
                        null);
                db.close();
                // A dialog waits 1 s and a provider 2 s before closing or redrawing.
                if ((widgetProvider != null) || (folderDialog != null)) {
                    if (widgetProvider == null) {
                        try {
                            Thread.sleep(1000l);
                        } catch (InterruptedException ignored) {
                        }

                    } else {
                        try {
                            Thread.sleep(2000l);
                        } catch (InterruptedException ignored) {
                        }

                    }
                }
                if (folderDialog != null) {
                    folderDialog.finishIfCloseRequested();
                } else if (widgetProvider != null) {
                    widgetProvider.onUpdate(context,
                            AppWidgetManager.getInstance(context),
                            newBubbleSize == 0 ? null :
                                    new int[]{-Math.abs(newBubbleSize)});
                } else {
                    updateWidget(newBubbleSize, true);
                }
            }
        }
        // Closes the database for branches such as shortcut, which never close it themselves.
        db.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (message != null) {
            // Messages under 40 characters get a short toast; longer ones get a long toast.
            Toast.makeText(context, message, message.length() < 40 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
        if (pendingResult != null) {
            pendingResult.finish();
        }
        super.onPostExecute(aVoid);
    }
}
