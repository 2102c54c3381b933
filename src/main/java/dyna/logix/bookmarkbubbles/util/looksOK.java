/*
 * Shows a small confirmation window anchored to the bottom-end corner with no dim behind it. It
 * switches to new-Android text when the stored sdk_int differs from the running SDK. onPause
 * stores the current SDK, so that text appears only once after each change. Buttons open tweaks,
 * refresh widgets through the default launcher check, open a help resource, or close the window.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

public class looksOK extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.look_ok);
        PrefsWrapper def = PrefsWrapper.defaultPrefs(this);
        // When nothing is stored, the default equals the current SDK, so the usual text stays.
        if (def.getInt("sdk_int", Build.VERSION.SDK_INT) != Build.VERSION.SDK_INT) {
            ((TextView) findViewById(R.id.message)).setText(R.string.v997_looks_ok_new_android);
            setTitle(R.string.v997_new_android);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            if (WidgetBubbleUtils.isSamsungLauncher(WidgetBubbleUtils.getDefaultLauncherPackage(this))) {
                findViewById(R.id.oneui5).setVisibility(View.VISIBLE);
            }
        }

        Window window = getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();

        wmlp.gravity = Gravity.BOTTOM | Gravity.END;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Sets 60% of width in landscape (1080 px gives 648) or 60% of height in portrait.
            wmlp.width = ((getResources().getDisplayMetrics().widthPixels* 60) / 100);
        } else
            wmlp.height = ((getResources().getDisplayMetrics().heightPixels*60)/100);

        window.setAttributes(wmlp);
    }

    @Override
    protected void onPause() {
        PrefsWrapper.defaultPrefs(this).edit().putBoolean("looks_ok_first", true).putInt("sdk_int", Build.VERSION.SDK_INT).apply();
        super.onPause();
    }

    public void tweak(View v) {
        Intent openTweaks = new Intent(this, WelcomeActivity.class);
        openTweaks.putExtra("go", R.id.card_tweaks);
        startActivity(openTweaks);
        finish();
    }

    public void calibrate(View view) {
        looksOK activity = this;
        // The runnable refreshes all widgets and closes this activity; requireDefaultLauncher
        // decides when to run it.
        WidgetBubbleUtils.requireDefaultLauncher(this, new Runnable() {
            @Override
            public void run() {
                WidgetBubbleUtils.refreshWidgets(activity, -1, 0);
                looksOK.this.finish();
            }
        });
    }
    public void info(View view) {
        WidgetBubbleUtils.openWebResource(this, R.string.v997_android12_widget);
    }
    public void ok(View view) {
        finish();
    }
}
