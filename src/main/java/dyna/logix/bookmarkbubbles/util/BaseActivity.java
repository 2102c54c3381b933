/*
 * Holds handles that subclasses use after onCreate: the package manager, the default prefs and an
 * executor taken from WidgetBubbleUtils. All three stay null until onCreate runs.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.PrefsWrapper;

import java.util.concurrent.Executor;

/**
 * Base activity to share some common, useful functionality
 * - access to common handles like prefs, executor, package manager
 * - Disable or enable app launch activities
 */
public class BaseActivity extends AppCompatActivity {
    public PackageManager packageManager;
    public PrefsWrapper prefs;
    protected Executor executor;
    public void setActivityEnabled(Class<?> clazz, boolean enabled)
    {
        // A pref named by the class name stores the last state applied, defaulting to true, so a
        // repeat call with the same state does nothing.
        if(prefs.getBoolean(clazz.getName(), true) == enabled)
            return;
        try
        {
            packageManager.setComponentEnabledSetting(
                    new ComponentName(getBaseContext(), clazz),
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            // Written only after the package manager call succeeds, so a failed call is tried
            // again on the next request.
            prefs.edit().putBoolean(clazz.getName(), enabled).apply();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        prefs = PrefsWrapper.defaultPrefs(this);
        executor = WidgetBubbleUtils.getSerialExecutor(prefs);
    }
}
