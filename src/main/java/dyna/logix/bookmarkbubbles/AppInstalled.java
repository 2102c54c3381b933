/*
 * Receives package and boot broadcasts and keeps the app's preferences, widgets and helper
 * services in step with installs and removals. onReceive loads preferences, unwraps the relayed
 * "dyna.ins" action and then takes one of several paths: a reduced path when hide_widgets is set,
 * initialize on boot or when this app is replaced, a special path for one package that clears the
 * delete, net and pro keys and reopens WelcomeActivity, and the general add or remove path that
 * starts CreateDeleteButton. The just_deleted preference links the removal half and the add half
 * of a package update, so that pair is not handled as a real uninstall and install. initialize and
 * the static scheduleContactUpdate also queue a delayed contact widget refresh.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.AppInstallWatcherService;
import dyna.logix.bookmarkbubbles.util.CreateDeleteButton;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import app.bubbles.ui.LauncherConstants;

import java.util.HashSet;

public class AppInstalled extends BroadcastReceiver{

    /**
     * Assigned at the start of onReceive; initialize reads it, so it must be set before initialize
     * is called.
     */
    PrefsWrapper prefs;
    private String tag=this.getClass().getSimpleName();

    /**
     * Does nothing unless the autocontacts set has entries. Otherwise it asks for a refresh 180000
     * ms (three minutes) later: through JobScheduler, waiting for an idle device whose battery is
     * not low, when isSdkAbove25 is set, or else through a one-shot wall-clock alarm that starts
     * ContactUpdaterService.
     */
    public static void scheduleContactUpdate(Context context, PrefsWrapper prefs) {
        if (prefs.getStringSet("autocontacts", new HashSet<>()).isEmpty()) {
            return;
        }

        if (LauncherConstants.isSdkAbove25) {
            // Uses the JOB_ID of ContactUpdaterJobService, so scheduling again replaces a pending
            // job with that id instead of adding another.
            JobInfo.Builder job = new JobInfo.Builder(ContactUpdaterJobService.JOB_ID, new ComponentName(context, ContactUpdaterJobService.class))
                    .setRequiresDeviceIdle(true);
            job = job.setRequiresBatteryNotLow(true);
            job.setMinimumLatency(180000);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(job.build());
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            // FLAG_IMMUTABLE exists only from API 23, hence the check. The same request code and
            // intent yield the same PendingIntent, so a new alarm replaces the previous one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, ContactUpdaterService.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 180000, pendingIntent);
        }
    }

    public void initialize(Context context){
        EditorWrapper editor=prefs.edit();
        // sdk_int records the platform version only the first time; later calls keep the first
        // value.
        if(!prefs.contains("sdk_int")){
            editor.putInt("sdk_int", Build.VERSION.SDK_INT);
        }
        // Both flags are reset to false on every boot or update of this app.
        editor.putBoolean("measure_mode", false).putBoolean("rescale", false).apply();
        WidgetBubbleUtils.flushDeferredWidgetUpdates(context, prefs);
        if (LauncherConstants.isSdkAbove25) {
            boolean addNewEmpty = prefs.getStringSet("addnew", new HashSet<>()).isEmpty();
            // If broadcastInstallState returns false, the watcher service is started in the
            // foreground instead.
            if (!WidgetBubbleUtils.broadcastInstallState(context, addNewEmpty)) {
                context.startForegroundService(new Intent(context, AppInstallWatcherService.class));
            }
        }
        scheduleContactUpdate(context, prefs);
    }


    @Override
    public void onReceive(Context context, Intent in) {
        // A null intent has nothing to handle.
        if(in==null)
            return;

        String action=in.getAction();
        prefs=PrefsWrapper.defaultPrefs(context);
        String packageName=null;
        // A relayed broadcast carries the real action and package name as extras instead of in the
        // intent's own action and data.
        if("dyna.ins".equals(action)) {
            action = in.getStringExtra("action");
            packageName = in.getStringExtra("package");
        }

        boolean removed=Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action);
        boolean doomed=Intent.ACTION_PACKAGE_REMOVED.equals(action);
        // EXTRA_REPLACING is true on the removal and add broadcasts that make up an update of an
        // installed package.
        boolean replaced=in.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // In hide_widgets mode only a real removal of the one package named below matters: it
        // clears startOfferOther and shows the widgets again. Every other broadcast, boot
        // included, ends at the return below.
        if(prefs.getBoolean("hide_widgets", false)){
            try{
                // System package broadcasts carry a package: URI whose scheme-specific part is the
                // package name; if there is no URI the lookup throws and handling ends.
                if(packageName==null)
                    packageName=in.getData().getEncodedSchemeSpecificPart();
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            if((doomed||removed)&&!replaced){
                if("dyna.logix.bookmarkbubbles".equals(packageName)) {
                    try {
                        prefs.edit().remove("startOfferOther").apply();
                        State.setWidgetsHidden(context, prefs, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        try {
            // If initialize throws, the error is logged and handling goes on to the package path
            // below.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                initialize(context);
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(packageName==null)
            try {
                packageName=in.getData().getEncodedSchemeSpecificPart();
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

        if(packageName==null)
            return;

        boolean added=Intent.ACTION_PACKAGE_ADDED.equals(action);
        // For this package, the add half of an update (marked in just_deleted) clears the marker
        // and stops, and the removal half of an update sets the marker and stops. Any other event
        // clears delete, net and pro and opens WelcomeActivity as a new task; if that launch
        // throws, the general path below still runs.
        if(packageName.equals("dyna.logix.bookmarkbubbles.key")){
            if(!doomed&&!removed){
                if(added&&packageName.equals(prefs.getString("just_deleted", "x"))){
                    // "x" is the cleared value of the marker.
                    prefs.edit().putString("just_deleted", "x").apply();
                    return;
                }
            }else if(replaced) {
                prefs.edit().putString("just_deleted", packageName).apply();
                return;
            }
            try {
                prefs.edit().remove("delete").remove("net").remove("pro").apply();
                context.startActivity(new Intent(context, WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // A full removal of this package makes sure the install watcher is in place.
        if(removed&&packageName.equals("dyna.logix.summary"))
            WidgetBubbleUtils.ensureInstallWatcher(context, prefs);

        // A fresh install rather than the add half of an update: skipped if just_deleted names the
        // package, otherwise CreateDeleteButton runs with delete=false and the marker is cleared.
        if(added&&!replaced) {
            if(packageName.equals(prefs.getString("just_deleted", "x")))
                return;
            CreateDeleteButton.startDeletion(context, new Intent(context, CreateDeleteButton.class).putExtra("name", packageName).putExtra("delete", false));
            prefs.edit().putString("just_deleted", "x").apply();

            if("dyna.logix.bookmarkbubbles".equals(packageName)) {
                try {
                    PackageManager pkgMgr = context.getPackageManager();
                    String pkg = "dyna.logix.bookmarkbubbles";
                    try {
                        PackageInfo info = pkgMgr.getPackageInfo(pkg, PackageManager.GET_META_DATA);
                        // Installed versions below 7730 are not launched, and this app's own
                        // launch intent is used instead; if the lookup throws, pkg keeps the
                        // installed package.
                        if (info.versionCode < 7730)
                            pkg = context.getPackageName();
                    } catch (Exception e) {

                    }
                    // State.addStateExtras adds state from prefs to the launch intent, and
                    // NEW_TASK with CLEAR_TASK starts it in a fresh task.
                    context.startActivity(State.addStateExtras(prefs,
                            pkgMgr.getLaunchIntentForPackage(pkg)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(doomed||removed){
            if(!replaced){
                CreateDeleteButton.startDeletion(context, new Intent(context, CreateDeleteButton.class).putExtra("name", packageName).putExtra("delete", true));

                if("dyna.logix.bookmarkbubbles".equals(packageName)) {
                    prefs.edit().remove("startOfferOther").apply();
                }
            }else{
                prefs.edit().putString("just_deleted", packageName).apply();
            }
        }
    }

}
