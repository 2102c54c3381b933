/*
 * Serves as a broadcast receiver with two jobs. When an intent carries a hide_widgets extra, it
 * disables a fixed set of components once and records that in prefs. Otherwise it builds an intent
 * with two state booleans and sends it explicitly to the State receiver in the
 * dyna.logix.bookmarkbubbles package. The static helpers can also be called directly with a
 * Context and prefs.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.cloud.PrefsWrapper;

import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.ShareWWW;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver;

import java.util.HashSet;

/**
 * Broadcasts widget state extras, and disables the app's components when asked to hide widgets
 */
public class State extends BroadcastReceiver {
    Context context;

    private String tag = this.getClass().getSimpleName();
    // list of classes to disable
    public static final Class<?> [] providers = new Class[]
            {
                    MyWidgetProvider.class
                    , MyAppsWidgetProvider.class
                    , MyContactsWidgetProvider.class
                    , ShareWWW.class
                    , CreateAppsFolder.class
                    , CreateContactsFolder.class
                    , CreateBookmarkFolder.class
            };
    public static void setWidgetsHidden(Context context, PrefsWrapper prefs, boolean hidden)
    {
        // hidden true disables WelcomeActivity, CloudZipReceiver and every class in providers, and
        // false enables them.
        setComponentEnabled(context, WelcomeActivity.class, hidden);
        setComponentEnabled(context, CloudZipReceiver.class, hidden);
        for(Class<?> clazz : providers)
        {
            setComponentEnabled(context, clazz, hidden);
        }
        // Written only after every component call returns. If one throws, the pref keeps its old
        // value.
        prefs.edit().putBoolean("hide_widgets", hidden).apply();
    }


    /**
     * Apply widget state info as boolean extras
     * @param prefs - prefs to read from
     * @param intent - intent to apply extras to
     * @return intent with extras
     */
    public static Intent addStateExtras(PrefsWrapper prefs, Intent intent)
    {
        // widgetIAP is true only for a legacy install whose iap pref is non-zero. widgetWidgets is
        // true when either the orphans set or the widgets set has an entry.
        intent.putExtra("widgetIAP", (WidgetBubbleUtils.isLegacyInstall(prefs) && prefs.getInt("iap", 0) != 0));
        intent.putExtra("widgetWidgets",
                    !prefs.getStringSet("orphans", new HashSet<String>()).isEmpty()
                        || !prefs.getStringSet("widgets", new HashSet<String>()).isEmpty()
                );
        return intent;
    }

    public static void sendStateBroadcast(Context context, Intent intent)
    {
        try {
            // The explicit component targets the State class in the dyna.logix.bookmarkbubbles
            // package, whatever package the caller runs in.
            intent.setComponent(new ComponentName("dyna.logix.bookmarkbubbles", State.class.getName()));
            try
            {
                // setFlags replaces any flags the intent already had.
                // FLAG_INCLUDE_STOPPED_PACKAGES lets a receiver in a package that has never been
                // started receive the broadcast. Errors are printed, not thrown.
                context.sendBroadcast(intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
            }
            catch(Exception exv9)
            {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Hide widgets when asked to, otherwise broadcast the current state
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);
        if(intent != null && intent.hasExtra("hide_widgets"))
        {
            // The extra's value is never read; its presence alone hides the widgets. This path
            // only ever hides, and only when the pref says they are not hidden yet.
            if(!prefs.getBoolean("hide_widgets", false))// only hide if not hidden already
            {
                setWidgetsHidden(this.context, prefs, true);
            }
        }
        else {
            broadcastState(this.context, prefs);
        }
    }

    // true disables the component, false enables it
    static void setComponentEnabled(Context context, Class<?> clazz, boolean disabled)
    {
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
                new ComponentName(context, clazz),
                (disabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED),
                PackageManager.DONT_KILL_APP
        );

    }
    /**
     * Create a state intent and broadcast
     */
    public static void broadcastState(Context context, PrefsWrapper prefs)
    {
        Intent intent = new Intent();
        addStateExtras(prefs, intent);
        sendStateBroadcast(context, intent);
    }
}
