/*
 * Base activity for an ad prompt. loadAd routes to maybeShowAd, which calls the showAd hook only
 * when cutoffTime exceeds a fixed constant, isEligible passes, the device is not a test lab device
 * and the screen is tall enough. hideForWeek replaces the current dialog with a confirmation that
 * opens a house ad video and stores a one-week hide deadline; closing that dialog refreshes the
 * widgets and finishes the activity. context and handler are read here but not assigned in this
 * class.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.util.BaseActivity;
import dyna.logix.bookmarkbubbles.util.HouseAd;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

public class AdPromptActivity extends BaseActivity
{
    public static PremiumActivity activeInstance;

    //<editor-fold desc="members">
    protected Context         context;
    protected Handler         handler;
    protected String          tag = getClass().getSimpleName();
    /**
     * Bit 0 set makes isEligible return false.
     */
    public    int             flags;
    /**
     * The default of Long.MAX_VALUE always passes the threshold test in maybeShowAd, so only a
     * lowered value suppresses the ad.
     */
    protected long            cutoffTime = Long.MAX_VALUE;
    /**
     * Set to true just before showAd is called.
     */
    protected boolean         shown;
    protected View            overlayView;
    protected View            adView;
    protected boolean         adsEnabled;
    //</editor-fold>

    protected void showAd()
    {

    }

    protected void prepareAd()
    {

    }

    /**
     * Same as prepareAd; nothing is shown yet.
     */
    protected void initAd()
    {
        prepareAd();
    }

    /**
     * The eligibility and screen checks run on every call.
     */
    protected void loadAd()
    {
        maybeShowAd();
    }

    protected void updateAdVisibility()
    {
    }

    //<editor-fold desc="logic">

    protected void onAdClosed()
    {
    }

    /* skipped on very wide screens and on Firebase Test Lab devices */
    protected void maybeShowAd()
    {
        try
        {
            if ((cutoffTime > 1588456800000L) && isEligible() && !isTestLab())
            {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Wide screens are skipped: with width 1000 the limit is 600, so a height of 599
                // returns without showing.
                if (dm.heightPixels < 3 * dm.widthPixels / 5) return;
                shown = true;
                showAd();
            }
        }
        catch (Exception ignored)
        {
            // Any failure is printed and swallowed, so a broken ad never ends the activity.
            ignored.printStackTrace();
        }
    }

    /* offers hiding the reminder for a week in exchange for watching a house ad video */
    public void hideForWeek(View buttonAction, AlertDialog d)
    {
        // Disabling the button prevents a second tap while the dialogs switch.
        buttonAction.setEnabled(false);
        d.dismiss();
        new AlertDialog.Builder(context)
                .setTitle(R.string.v9778_hide_for_week_watch_ads)
                .setMessage(R.string.v967_thank_you)
                .setPositiveButton(R.string.v9778_hide_reminder, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        WidgetBubbleUtils.openWebResource(context, HouseAd.getAdType(context) == 0 ? R.string.ad_dog_yt : R.string.ad_fat_yt);
                        // djfilter is set to now plus 604,800,000 ms, which is seven days.
                        prefs.edit().putLong("djfilter", System.currentTimeMillis() + 24 * 3600 * 1000L * 7L).putLong("hideYellow", System.currentTimeMillis() / 7L).apply();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // This runs on every dismissal, whether or not the positive button was pressed.
                WidgetBubbleUtils.refreshWidgets(context, -1, 0);
                finish();
            }
        }).show();
    }

    protected boolean isEligible()
    {
        /* only for first installs from version 9777 on */
        if (prefs.getInt("instVer1st", 0) < 9777) return false;
        // An install that passed the version check is still excluded when bit 0 of flags is set.
        return (flags & 1) == 0;
    }

    //</editor-fold>

    //<editor-fold desc="boilerplate">

    void applyTitleStyle(final TextView textTitle)
    {

    }

    void enableAfterDelay(final View buttonNo, final View pager)
    {
        // After 7000 ms the button becomes usable again and the pager is hidden.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                buttonNo.setEnabled(true);
                pager.setVisibility(View.GONE);
            }
        }, 7000);
    }

    boolean isTestLab()
    {
        try
        {
            // Boolean.valueOf is true only for the text "true", ignoring case, so an absent
            // setting gives false.
            return Boolean.valueOf(Settings.System.getString(getContentResolver(), "firebase.test.lab"));
        }
        catch (Exception e)
        {
        }
        return false;
    }
    //</editor-fold>
}
