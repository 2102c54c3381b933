/*
 * Loads prefs and finishes at once in onCreate. launch opens a screen chosen by mode and then
 * finishes as well.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.PrefsWrapper;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

public class enableFloat extends AppCompatActivity {

    PrefsWrapper prefs;
    private String tag = this.getClass().getSimpleName();

    /**
     * Selects the target in launch. It starts at 0, and nothing in this class changes it.
     */
    int mode = 0;

    public void launch(View view)
    {
        try
        {
            // 0 opens WelcomeActivity with the go extra, and 1 opens the overlay permission screen
            // for this app. 2 launches a vendor system-manager app, and 3 opens either a help page
            // or the app details screen.
            switch(mode)
            {
                case 0:
                    startActivity(new Intent(this, WelcomeActivity.class).putExtra("go", R.id.action_email));
                    break;
                case 1:
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                    break;
                case 2:
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager"));
                    // & 6 clears bit 0 of the flags pref and keeps bits 1 and 2, so 7 becomes 6.
                    prefs.edit().putInt("huawei_xiaomi", (prefs.getInt("huawei_xiaomi", 0) & 6)).apply();
                    break;
                case 3:
                    // With bit 0 clear, this opens the help URL from resources and clears bit 1 (&
                    // 5, so 6 becomes 4). With bit 0 set, it opens the details screen and clears
                    // bit 0.
                    if((prefs.getInt("huawei_xiaomi", 0) & 1) == 0) {
                        Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help)));

                        startActivity(install);
                        prefs.edit().putInt("huawei_xiaomi", (prefs.getInt("huawei_xiaomi", 0) & 5)).apply();
                    }
                    else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null);
                        intent.setData(uri);
                        startActivity(intent);
                        prefs.edit().putInt("huawei_xiaomi", (prefs.getInt("huawei_xiaomi", 0) & 6)).apply();
                    }
                default:
                    break;
            }
        }
        catch(Exception exv)
        {
        }
        // Exceptions from any case are swallowed, so finish always runs.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PrefsWrapper.defaultPrefs(this);
        finish();
    }
}
