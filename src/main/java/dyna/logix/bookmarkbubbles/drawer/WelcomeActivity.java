/*
 * Hosts the main settings screen: a navigation drawer whose items swap one fragment at a time
 * (watch settings, cloud list, premium, widget settings) into fragment_holder, with expandable
 * "title" cards inside each page. onCreate decides whether to hand off to another activity, picks
 * a start page from the intent extras and the saved "last_nav", and starts background
 * housekeeping. onPostSetup registers a one-shot receiver whose broadcast makes syncWatchSettings
 * push preferences to the watch through bubbleCallback. Static fields, the shared prefs,
 * currentNavId and visibleCardId are read and written by many methods, so page switches
 * (selectNavItem) and card toggles (showHide) must keep them in step.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.cloud.AppConfig;
import app.cloud.KeyValue;
import app.cloud.VibrationHelper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleSettingsActivity2;
import dyna.logix.bookmarkbubbles.ListWearContactsActivity;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.Placeholder;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver2;
import dyna.logix.bookmarkbubbles.shared.WearMessenger;
import dyna.logix.bookmarkbubbles.util.Api26Explain;
import dyna.logix.bookmarkbubbles.util.HouseAd;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.looksOK;
import dyna.logix.bookmarkbubbles.widgets.R;
import helpers.BaseActivity;
import app.bubbles.ui.BubbleEditor;
import app.bubbles.ui.LauncherConstants;
import app.bubbles.ui.LegacyShortcutStub;
import app.bubbles.ui.Stub;
import app.ui.PremiumFragment;
import app.ui.WearStateListener;
import app.ui.WelcomeStepFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WelcomeActivity extends SettingsActivity implements WearStateListener {
    /**
     * Set elsewhere when widgets need repainting; onPause calls redraw_all while it is true and no
     * redraw is pending, and redraw_all clears it once the refresh completes without an exception.
     */
    public static boolean redrawNeeded;
    /**
     * Filled in onCreate by isPackageInstalled for the mini launcher package, and only when
     * noWearDevice is false.
     */
    public static boolean comPackageInstalled;
    /**
     * Compared in youtube(): values 2 and 3 make the textTheFix view open a device-specific
     * settings path instead of a video.
     */
    public static int deviceType;
    /**
     * When true, showHide hides the rotate_charge option if it is currently visible.
     */
    public static boolean rotateChargeEnabled;
    /**
     * Time of the last syncWatchSettings call, 0 until the first one; static, so it carries over
     * to a restarted instance. A 0 value shows the disconnected menu icon and the no-wear toast in
     * configClick, and onResume re-runs setup when it is more than 10 seconds old.
     */
    public static long wearConnectedAt;
    /**
     * 0 is the normal state; onResume skips its usual work for any other value and resets 100 back
     * to 0, and onPause skips the pending redraw unless it is 0.
     */
    public static int pendingRedrawState;
    /**
     * Drives most visibility rules in showHide; easyMode(null) reads it from the switch and saves
     * it under "easy".
     */
    public static boolean easyMode = true;
    public static Toolbar toolbar;
    public static Menu lastOptionsMenu;
    /**
     * Set at the start of onCreate and cleared in onDestroy only if it still points at that
     * activity; openPlayStore uses it to report that the store was opened.
     */
    public static WelcomeActivity instance;
    /**
     * showHide hides cbWidgetAnimated and cbHighResIcons when these flags are false.
     */
    public static boolean widgetAnimated;
    public static boolean highResIcons;
    public static List<ShortcutItem> cardList = new LinkedList<>();
    /**
     * Set in the background by CategoryLoadTask; when true, showHide treats the app bubbles
     * section as not in bubble mode.
     */
    public static boolean getPackageKey = false;
    /**
     * Records the drawable shown on wyt_fav: R.drawable.youtube while its card is expanded,
     * otherwise the fragment's fav icon or 0. wyt_youtube checks it to choose between a video and
     * the auto-layout dialog.
     */
    public static int favDrawableId = 0;
    public static boolean unusedFlag = false;
    int pendingNavId;
    /**
     * Id of the currently expanded title view, 0 when none; showHide toggles it and
     * animateCard/showPendingCard also set it.
     */
    int visibleCardId;
    /**
     * Favorites layout style whose per-layout margin key (VibrationHelper.marginKey) the
     * auto-layout margin slider reads and writes.
     */
    int autoLayoutIndex;
    FragmentManager fragmentManager;
    private boolean primaryWear;
    /**
     * True when the intent carried a wear order and was not stand-alone; showPendingCard consumes
     * it by expanding the global card once.
     */
    private boolean wearOrderPending;
    /**
     * Id of the drawer page currently shown; selectNavItem sets it before building the page's
     * fragment.
     */
    public int currentNavId;
    /**
     * Null until prices load; updateProButtons treats a non-null value as "billing started" before
     * showing any buy button.
     */
    private String wearPriceText;
    private String wearProPrice;
    private String widgetProPrice;
    /**
     * The widget page's nav id, nav_widget2 when the watch is primary and nav_widget otherwise;
     * getCardToShow and showHide use it to keep a separate saved card for that page.
     */
    private int widgetNavId;
    private Handler uiHandler;
    /**
     * Card requested by the "go" extra; 0 means a normal launch, -1 is turned into card_premium in
     * onCreate, and -2, -3 and card_wear open the watch card. showPendingCard resets it to 0 after
     * use.
     */
    protected int goCard = 0;
    private NavigationView navView = null;
    /**
     * Becomes true in onPostSetup; showNoWearDialog and its retry button re-run onSetupViews only
     * while it is false.
     */
    private boolean wearConnected = false;
    /**
     * One-shot receiver for the watch-settings broadcast; non-null only while waiting, which keeps
     * onPostSetup from registering a second one.
     */
    private BroadcastReceiver settingsReceiver = null;
    private LocalBroadcastManager localBroadcaster = null;
    /**
     * Running category download, or null; onBackPressed cancels it instead of leaving, and the
     * task clears this field when it ends.
     */
    private CategoryDownloadTask categoryTask = null;
    /**
     * True when the inflated layout contains R.id.landscape; the drawer is then locked open and
     * never closed by code.
     */
    boolean landscape = false;
    /**
     * At most one of these three typed references is non-null, matching the current page;
     * selectNavItem nulls all three before creating the new page's fragment, and click handlers
     * route to whichever is set.
     */
    private WidgetSettingsFragment widgetFragment = null;
    private CloudListFragment cloudFragment = null;
    private WelcomeStepFragment settingsFragment = null;
    /**
     * "x" matches the default used when reading "wearmodel", so syncWatchSettings sees a real
     * model name as new and shows it once.
     */
    String wearModel = "x";
    boolean lightSensorOn = true;
    private boolean pendingStandalone = false;
    private boolean noWearMode = false;
    /**
     * When true, the watch nav item and disconnected icon stay hidden and CategoryLoadTask stops
     * before the location plugin broadcast.
     */
    private boolean noWearDevice = true;
    /**
     * Dialog that syncWatchSettings dismisses and whose presence makes it send "/status" with a
     * callback; showNoWearDialog sets it only for the stand-alone case.
     */
    private AlertDialog wearDialog = null;
    private AlertDialog noWearDialog = null;
    /**
     * Listener added once by loadAd to hide a non-house ad while the drawer slides; removed in
     * onDestroy.
     */
    private DrawerLayout.DrawerListener drawerListener = null;
    /**
     * Nav id for which an ad was last loaded, -1 when none; loadAd skips loading while the page
     * has not changed.
     */
    int adNavId = -1;
    private boolean showFirstSample = true;
    // Alternates the two contact sample images every 2 seconds
    private Runnable contactSampleRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing sample view ends the slideshow, because the runnable returns without
            // posting itself again.
            ImageView sample = findViewById(R.id.contactsample);
            if (sample == null) return;
            try {
                sample.setImageResource(showFirstSample ? R.drawable.contactsample : R.drawable.contactsample2);
                showFirstSample = !showFirstSample;
                uiHandler.postDelayed(this, 2000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Lazily cached by showHide from the default launcher package; null means the check has not
     * run yet.
     */
    Boolean lockableLauncher = null;
    Runnable showCardRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of itself so only one expansion runs, then toggles the
            // saved card.
            uiHandler.removeCallbacks(WelcomeActivity.this.showCardRunnable);
            showHide(findViewById(getCardToShow()));
        }
    };
    /**
     * Fragment currently in fragment_holder; decides whether selectNavItem uses add or replace and
     * is removed before a new page is built.
     */
    Fragment defaultFragment = null;
    /**
     * Restores the disconnected icon five seconds after updateDisconnectedIcon shows the sync
     * spinner.
     */
    Runnable disconnectIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                optionsMenu.findItem(R.id.disconnected).setIcon(R.drawable.disconnected);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Drawables currently shown on the header icons of the three cards and the global card:
     * R.drawable.youtube while expanded, an action icon while collapsed. The click handlers
     * compare against R.drawable.youtube to play a video or run the action.
     */
    int armYoutubeId = 0;
    int genYoutubeId = 0;
    int globalYoutubeId = 0;
    /**
     * Posted by showHide 1.5 seconds after the open card is tapped to collapse it; the snackbar
     * appears only if the drawer is still closed then.
     */
    Runnable drawerRemindRunnable = new Runnable() {
        @Override
        public void run() {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                WidgetBubbleUtils.showSnackbarText(context, getString(R.string.drawer_remind), drawerLayout);
            }
        }
    };
    AlertDialog differentVersionDialog = null;
    /**
     * Armed by spanok when a view tagged "1" is tapped; afterwards other spanok taps edit
     * "timer_extra" instead of opening videos.
     */
    boolean resetRequested = false;

    /**
     * Returns true when onCreate may go on building the screen and false when it has handed off to
     * another activity.
     */
    private boolean checkLaunchState() {
        boolean wearInstalled = WidgetBubbleUtils.isWearAppInstalled(packageManager);
        // Each branch appends a marker to extraInfo, so the string traces the path taken: for
        // example "i456" when the bookmarkbubbles package has no launch intent, the wear app is
        // installed and "startOfferOther" has passed, or "i13" when that package launches with no
        // widgets recorded.
        extraInfo = new StringBuilder("i");

        if (packageManager.getLaunchIntentForPackage("dyna.logix.bookmarkbubbles") != null) {
            extraInfo.append("1");
            State.broadcastState(context, prefs);
            // Only when no widget and no orphan ids are stored does this activity hand off to the
            // package's launcher activity.
            if (prefs.getStringSet("orphans", new HashSet<>()).isEmpty()
                    && prefs.getStringSet("widgets", new HashSet<>()).isEmpty()) {
                try {
                    // A version code below 7730 with "iap" at 0 asks to uninstall this app's own
                    // package and keeps this screen open; with a nonzero "iap" the widgets are
                    // hidden and the launch continues.
                    if (packageManager.getPackageInfo("dyna.logix.bookmarkbubbles", PackageManager.GET_META_DATA)
                            .versionCode < 7730) {
                        if (prefs.getInt("iap", 0) == 0) {
                            promptUninstall(getPackageName());
                            return true;
                        }
                        State.setWidgetsHidden(context, prefs, true);
                    }
                } catch (Exception e) {
                }
                // launchWearApp returns false on every path, so onCreate stops after this.
                return launchWearApp("3");
            }
        } else {
            extraInfo.append("4");
            if (wearInstalled) {
                extraInfo.append("5");
                // "startOfferOther" holds the time until which the primary-app offer is postponed;
                // the default 0 lets it show right away.
                if (prefs.getLong("startOfferOther", 0L) < System.currentTimeMillis()) {
                    extraInfo.append("6");
                    // pickPrimary returns control to onCreate with false, so no screen is built
                    // here.
                    pickPrimary(null);
                    return false;
                }
            }
        }
        extraInfo.append("f");
        return true;
    }

    /**
     * True if either stored id set ("orphans" or "widgets") has at least one entry.
     */
    boolean hasWidgetsOrOrphans() {
        return !prefs.getStringSet("orphans", new HashSet<>()).isEmpty()
                || !prefs.getStringSet("widgets", new HashSet<>()).isEmpty();
    }

    /**
     * With no widgets or orphans and "showWidgetsIntro" set, opens the primary-picker flow and
     * returns true; selectNavItem then builds no fragment for the cloud list or widget page and
     * saves no "last_nav".
     */
    private boolean showWidgetsIntroIfNeeded() {
        if (!hasWidgetsOrOrphans() && prefs.getBoolean("showWidgetsIntro", false)) {
            pickPrimary(null);
            return true;
        }
        return false;
    }

    private void promptUninstall(final String uninstallPackage) {
        // The uninstall request is only sent after the user confirms the dialog; a failure to
        // start it is printed and ignored.
        WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.uninstall, R.string.uninstall_widgets, android.R.drawable.ic_delete, new Runnable() {
            @Override
            public void run() {
                try {
                    Uri packageUri = Uri.parse("package:" + uninstallPackage);
                    WelcomeActivity.this.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void openThemePack(Context context) {
        // Any failure to start the theme pack's blacklist activity, such as it not being
        // installed, falls back to its store page.
        try {
            context.startActivity(new Intent().setComponent(new ComponentName("dynalogix.bubblecloud.themepack11",
                    "dynalogix.bubblecloud.themepack1.Blacklist")).putExtra("back", true));
        } catch (Exception e) {
            openPlayStore(context);
        }
    }

    public static void openPlayStore(Context context) {
        try {
            // setPackage limits the view intent to the store app, so devices without it land in
            // the catch and get a toast instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    "dynalogix.bubblecloud.themepack11")).setPackage("com.android.vending"));
            if (instance != null) instance.onStoreOpened();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.open_error) + " Play Store/Notification Bubbles", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Starts the package's launcher activity with the current state attached and finishes this
     * activity five seconds later; finishAfterBuy is set so the base class knows a finish is
     * queued.
     */
    private boolean launchWearApp(String step) {
        extraInfo.append(step);
        try {
            startActivity(State.addStateExtras(prefs, packageManager.getLaunchIntentForPackage("dyna.logix.bookmarkbubbles")));
            finishAfterBuy = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WelcomeActivity.this.finish();
                }
            }, 5000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showPendingCard() {
        // Nothing is pending when no card was requested and no wear order waits.
        if (goCard == 0 && !wearOrderPending) return;
        // -2 is turned into the wear card before the branches below. An already open wear card is
        // left open.
        if (goCard == -2) goCard = R.id.card_wear;
        View view = findViewById(getCardToShow());
        int target = goCard;
        if (target != 0) {
            // -3, or the wear card while its title is not already open, toggles the wear title; an
            // already open wear card is left as it is.
            if (target == -3 || target == -2 || (target == R.id.card_wear && visibleCardId != R.id.title_wear)) {
                showHide(findViewById(R.id.title_wear));
            } else if (target == -1 || target == R.id.card_premium) {
                if (getIntent() != null && getIntent().getBooleanExtra("tasker_timeout", false)) {
                    showHide(findViewById(R.id.tasker_plugin));
                }
            } else if (target == R.id.card_tweaks) {
                showHide(findViewById(R.id.title_tweaks));
            }
        } else if (wearOrderPending) {
            animateCard(findViewById(R.id.title_global), View.VISIBLE);
            visibleCardId = R.id.title_global;
        } else if (view != null) {
            showHide(view);
        }
        // Both triggers are cleared so the pending card opens only once.
        goCard = 0;
        wearOrderPending = false;
    }

    /**
     * Refreshes every purchase-related view from flags and the loaded prices. Bit 1 and bit 2 of
     * flags are tested separately, so values 0 to 3 each give a distinct layout.
     */
    private void updateProButtons() {
        Boolean billingStarted = wearPriceText != null;

        try {
            View buyWear = findViewById(R.id.bGoProWear);
            if (buyWear != null) {
                ((Button) buyWear).setText(getString(R.string.wear_pro) + ": " + wearProPrice);
                // The wear upgrade button shows once prices are loaded, either on the premium page
                // or when flags is exactly 1 and a watch model is known; the widget button mirrors
                // this with flags 2 and "looks_ok_first".
                buyWear.setVisibility(billingStarted && ((flags == 1 && prefs.contains("wearmodel")) || currentNavId
                        == R.id.nav_premium) ? View.VISIBLE : View.GONE);
            }

            View buyWidget = findViewById(R.id.bGoProWidget);
            if (buyWidget != null) {
                ((Button) buyWidget).setText(getString(R.string.widget_pro) + ": " + widgetProPrice);
                buyWidget.setVisibility(billingStarted && ((flags == 2 && prefs.contains("looks_ok_first")) || currentNavId
                        == R.id.nav_premium) ? View.VISIBLE : View.GONE);
            }

            View contactSettings = findViewById(R.id.contactSettings);
            if (contactSettings != null)
                contactSettings.setVisibility((flags & 1) > 0 ? View.GONE : View.VISIBLE);

            View wearSettings = findViewById(R.id.bWearSettings);
            if (wearSettings != null) wearSettings.setVisibility(wearConnected ?
                    View.VISIBLE : View.GONE);

            View premiumWear = findViewById(R.id.premium_wear);
            if (premiumWear != null)
                ((TextView) premiumWear).setText(getString(R.string.wear_instructions1) + ((flags & 2) > 0 ? ""
                        : " " + getResources().getString(R.string.wear_instructions1free)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any nonzero flags pushes "tasker_timeout" to Long.MAX_VALUE; the tasker timer further
        // down is only shown when flags is 0.
        if (flags != 0) {
            prefs.edit().putLong("tasker_timeout", Long.MAX_VALUE).apply();
        }

        try {
            View upgradeSection = findViewById(R.id.upgrade_section);
            // The rest works on the premium table, so it stops when that section is not in the
            // current layout.
            if (upgradeSection == null) return;
            upgradeSection.setVisibility(flags == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            return;
        }

        findViewById(R.id.buy2).setVisibility(View.GONE);

        // collapsed starts at 5 and loses one for each of columns 2 and 3 that was already
        // collapsed before both are collapsed below.
        TableLayout table = findViewById(R.id.table);
        int collapsed = 5;
        if (table.isColumnCollapsed(2)) collapsed--;
        if (table.isColumnCollapsed(3)) collapsed--;

        table.setColumnCollapsed(2, true);
        table.setColumnCollapsed(3, true);

        View col0 = findViewById(R.id.col0);
        ViewGroup.LayoutParams params = col0.getLayoutParams();
        // With a 900 px table: on the first call neither column was collapsed, so each column gets
        // 900 / 3 = 300; on later calls both were, so 3 * 900 / 3 / 3 = 300 too; with only one
        // collapsed it would be 4 * 900 / 9 = 400.
        if (collapsed == 5) params.width = table.getWidth() / 3;
        else params.width = collapsed * table.getWidth() / 3 / 3;
        col0.setLayoutParams(params);

        // All five column views receive the same LayoutParams object, so they share one width.
        findViewById(R.id.col1).setLayoutParams(params);
        findViewById(R.id.col2).setLayoutParams(params);
        findViewById(R.id.col3).setLayoutParams(params);
        findViewById(R.id.col4).setLayoutParams(params);

        int high = getResources().getColor(R.color.premiumHighlightCol);
        // Walks every row but the last and every cell but the first; row 0 is never coloured.
        // flags 0 highlights column 1, flags 1 columns 2 and 4, flags 2 columns 3 and 4, flags 3
        // only column 4.
        for (int i = 0; i < table.getChildCount() - 1; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int col = 1; col < row.getChildCount(); col++) {
                View cell = row.getChildAt(col);
                if (i > 0 && ((flags == 1 && col == 2) ||
                        (flags == 2 && col == 3) ||
                        (flags != 0 && col == 4) ||
                        (flags == 0 && col == 1)))
                    cell.setBackgroundColor(high);
            }
        }

        // Hide unused first
        findViewById(R.id.wear_row1).setVisibility(View.GONE);
        findViewById(R.id.wear_row2).setVisibility(View.GONE);
        findViewById(R.id.wear_row3).setVisibility(View.GONE);
        findViewById(R.id.wear_row4).setVisibility(View.GONE);
        findViewById(R.id.wear_row5).setVisibility(View.GONE);
        findViewById(R.id.wear_row6).setVisibility(View.GONE);
        findViewById(R.id.wear_row7).setVisibility(View.GONE);
        findViewById(R.id.wear_row8).setVisibility(View.GONE);

        findViewById(R.id.single_upgrades).setVisibility(View.GONE);
        findViewById(R.id.top_spacing).setVisibility(flags == 0 ? View.VISIBLE : View.GONE);

        View buy = findViewById(R.id.bGoPro);
        if (billingStarted) {
            // A colon in the price text is taken to mean it is already a full label; otherwise the
            // wear_widget label is prefixed. Only the full label makes the button blink and shows
            // the loyalty note.
            boolean wearWidget = wearPriceText.contains(":");
            ((Button) buy).setText(wearWidget ? wearPriceText : getString(R.string.wear_widget) +
                    ": " + wearPriceText);
            if (wearWidget) {
                buy.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
            }
            View loyalty = findViewById(R.id.loyalty);
            if (loyalty != null) {
                // Before the fixed timestamp constant the sale name is shown; afterwards the
                // loyalty note gets whole weeks since install, for example 20 days gives 2.
                if (System.currentTimeMillis() < 1480114800000L) {
                    ((TextView) loyalty).setText(R.string.sale_name);
                } else {
                    ((TextView) loyalty).setText(String.format(Locale.US, getString(R.string.loyalty_note),
                            daysSinceInstall / 7));
                    ((TextView) loyalty).setTextColor(getResources().getColor(R.color.black_text));
                }
                loyalty.setVisibility(wearWidget ? View.VISIBLE : View.GONE);
            }
        }

        // When launched from the tasker timeout the lGoPro section keeps its current visibility.
        if (getIntent() == null || !getIntent().getBooleanExtra("tasker_timeout", false)) {
            findViewById(R.id.lGoPro)
                    .setVisibility(flags == 0 ? View.VISIBLE : View.GONE);
        }

        ((TextView) findViewById(R.id.tGoPro))
                .setText(flags != 0 ? R.string.thank_you : R.string.pro_benefit0);

        Drawable taskerIcon = null;
        // The icon is only looked up for flags 0; the two package names are tried in order and the
        // first whose icon loads is used.
        if (flags == 0) try {
            taskerIcon = packageManager.getApplicationIcon("net.dinglisch.android.taskerm");
        } catch (Exception e0) {
            try {
                taskerIcon = packageManager.getApplicationIcon("net.dinglisch.android.tasker");
            } catch (Exception e1) {
            }
        }
        if (taskerIcon == null) {
            findViewById(R.id.card_premium_tasker).setVisibility(View.GONE);
            findViewById(R.id.tasker_timer).setVisibility(View.GONE);
        } else {
            ((ImageView) findViewById(R.id.tasker_icon)).setImageDrawable(taskerIcon);
            SwitchCompat switchView = findViewById(R.id.tasker_switch);
            // The switch stays on only while the stored timeout lies within the next 36 hours:
            // enabling stores now + 36 h, so |36 h - 18 h| = 18 h is not above 18 h, while an
            // expired or 0 value is far off and is reset.
            if (Math.abs(prefs.getLong("tasker_timeout", 0) - 60 * 60 * 1000 * 18 - System.currentTimeMillis())
                    > 18 * 60 * 60 * 1000) {
                prefs.edit().putLong("tasker_timeout", 0).apply();
                switchView.setChecked(false);
            }
            // Only checking writes a timeout; unchecking leaves the stored value as it is.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    if (checked) prefs.edit().putLong("tasker_timeout", System.currentTimeMillis()
                            + 1000 * 60 * 60 * 24 + 1000 * 60 * 60 * 12).apply();
                }
            });
        }
    }

    /**
     * Used when a card expands: the four header icons switch to the video icon and record that in
     * their id fields, and every other child except skip, views tagged "symbol" and buttonFloat
     * gets the new visibility.
     */
    private void showYoutubeIcon(View skip, int visibility, View child) {
        if (child.getId() == R.id.wyt_gen) {
            genYoutubeId = R.drawable.youtube;
            ((ImageView) child).setImageResource(R.drawable.youtube);
        } else if (child.getId() == R.id.wyt_arc) {
            ImageView icon = (ImageView) child;
            icon.clearColorFilter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageTintList(null);
            }
            armYoutubeId = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (child.getId() == R.id.wyt_fav) {
            favDrawableId = R.drawable.youtube;
            ((ImageView) child).setImageResource(R.drawable.youtube);
        } else if (child.getId() == R.id.yt_global) {
            ImageView icon = (ImageView) child;
            icon.clearColorFilter();
            globalYoutubeId = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (!child.equals(skip) && !"symbol".equals(child.getTag())
                && child.getId() != R.id.buttonFloat) {
            child.setVisibility(visibility);
        }
    }

    /**
     * Used when a card collapses: header icons switch back to their action icons and record them,
     * so the click handlers run actions instead of videos; wyt_fav records 0 and keeps its
     * drawable when no settings fragment is shown.
     */
    private void showActionIcon(View view, int visibility, boolean skip) {
        if (view.getId() == R.id.wyt_gen) {
            genYoutubeId = R.drawable.ic_analog;
            ((ImageView) view).setImageResource(R.drawable.ic_analog);
        } else if (view.getId() == R.id.wyt_arc) {
            ImageView icon = (ImageView) view;
            armYoutubeId = R.drawable.bce_layout;
            icon.setImageResource(R.drawable.bce_layout);
            icon.setColorFilter(getResources().getColor(R.color.black_icon));
        } else if (view.getId() == R.id.wyt_fav) {
            favDrawableId = 0;
            if (settingsFragment != null) {
                ((ImageView) view).setImageResource(favDrawableId = settingsFragment.favIcon);
            }
        } else if (view.getId() == R.id.yt_global) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(getResources().getColor(R.color.accentColor));
            globalYoutubeId = android.R.drawable.ic_popup_sync;
            icon.setImageResource(android.R.drawable.ic_popup_sync);
        } else if (!skip && !"symbol".equals(view.getTag()) && view.getId() != R.id.buttonFloat) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Shows the auto-layout dialog for the current watch settings page; it returns at once when no
     * WelcomeStepFragment is shown. Every control reads its start value from the fragment's config
     * and writes back through setConfig.
     */
    public void AutoLayout(final View anchorView) {
        if (settingsFragment == null) return;

        final View layout = LayoutInflater.from(this).inflate(R.layout.apply_auto_layout, null);
        final RadioButton abc = layout.findViewById(R.id.abc);
        final RadioButton size = layout.findViewById(R.id.size);
        final CheckBox labels = layout.findViewById(R.id.labels);
        final ImageView colorBox = layout.findViewById(R.id.colorBox);
        final TextView favVariance = layout.findViewById(R.id.favVariance);
        final TextView arcVariance = layout.findViewById(R.id.arcVariance);
        final DiscreteSeekBar variance = layout.findViewById(R.id.sbVariance);
        final DiscreteSeekBar varianceArc = layout.findViewById(R.id.sbVarianceArc);
        final CheckBox mergePages = layout.findViewById(R.id.mergePages);
        final DiscreteSeekBar mscatter = layout.findViewById(R.id.sbMargin);
        final DiscreteSeekBar mscatterarc = layout.findViewById(R.id.sbMarginArc);
        final TextView favFields = layout.findViewById(R.id.favFields);
        final View fields = layout.findViewById(R.id.fields);
        final View group_splitbw = layout.findViewById(R.id.group_splitbw);
        final CheckBox cbSplitByWeight = layout.findViewById(R.id.cbSplitByWeight);
        final CheckBox[] info = {(CheckBox) layout.findViewById(R.id.topInfo),
                (CheckBox) layout.findViewById(R.id.bottomInfo)};

        // A missing "cf_merge_pages" value counts as 1, so page merging starts checked.
        mergePages.setChecked(settingsFragment.getConfig("cf_merge_pages", 1) == 1);

        View.OnClickListener showMore = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(R.string.video_smart_layout);
                // Appends the letter "M" to the "youtube" preference string, the same kind of
                // one-letter marker the playVideo calls pass.
                prefs.edit().putString("youtube", prefs.getString("youtube", "") + "M").apply();
            }
        };
        layout.findViewById(R.id.favorite_head).setOnClickListener(showMore);
        layout.findViewById(R.id.archive_head).setOnClickListener(showMore);

        // With bit 2 of flags set, the views listed in premiumHiddenIds are hidden.
        if ((flags & 2) != 0) {
            for (int id : BubbleSettingsActivity2.premiumHiddenIds)
                layout.findViewById(id).setVisibility(View.GONE);
        }

        // Only one section is shown: a null anchor or the layout_favorite anchor hides the archive
        // part, any other anchor hides the favorites part.
        layout.findViewById(anchorView != null && anchorView.getId() != R.id.layout_favorite ?
                R.id.favorite : R.id.archive).setVisibility(View.GONE);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.bce_layout)
                .setTitle(R.string.action_auto_layouts)
                .setView(layout)
                .create();

        final int height = prefs.getInt("h", 300);
        // hide_pages is true only when the stored "h" exceeds "w"; with both missing they are 300
        // and 300, so it is false.
        final boolean hide_pages = height > prefs.getInt("w", 300);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null view is the initial call at the end of setup: click handling is skipped
                // and only the highlight below is applied.
                if (view != null) {
                    if (view.getId() == R.id.fav1) {
                        // fav1 does nothing while "auto_layout" is off and opens the editor only
                        // when it is not already editing, closing this dialog.
                        if (!prefs.getBoolean("auto_layout", true)) return;
                        if (!settingsFragment.isEditing()) {
                            settingsFragment.openEditor(view);
                            dialog.dismiss();
                        }
                    } else {
                        BubbleSettingsActivity2.handleClick(view.getId(), prefs, context);
                    }

                    // Index 0 is never applied as a layout; every button's background is reset to
                    // the ripple on each call and the selected ones are re-highlighted below.
                    for (int styleIndex = 0; styleIndex < BubbleSettingsActivity2.layoutButtonIds.length; styleIndex++) {
                        if (styleIndex > 0 && view.getId() == BubbleSettingsActivity2.layoutButtonIds[styleIndex]) {
                            // Without bit 2 of flags, indexes beyond firstArcIndex + 1 are premium
                            // and trigger saveSetting for smart layouts instead of applying the
                            // style.
                            if ((flags & 2) == 0 && styleIndex > BubbleSettingsActivity2.firstArcIndex + 1) {
                                saveSetting(R.string.feature_smart_layouts, true);
                            } else if (settingsFragment != null) {
                                int layoutStyle = BubbleSettingsActivity2.layoutStyles[styleIndex];
                                // Style 21 with more than six bubbles in "count0" only warns; the
                                // style is still applied.
                                if (layoutStyle == 21 && prefs.getInt("count0", 0) > 6) {
                                    Toast.makeText(context, getString(R.string.v985_off_center,
                                            getString(R.string.max_bubbles), getString(R.string.layouts),
                                            getString(R.string.sal_circle), getString(R.string.sal_asymm)), Toast.LENGTH_LONG).show();
                                }
                                // Choosing a favorites style also reloads both margin sliders from
                                // that style's margin key, falling back to the "x" config value
                                // and then 8.
                                if (styleIndex < BubbleSettingsActivity2.firstArcIndex) { // Favorites
                                    autoLayoutIndex = layoutStyle;
                                    int value = settingsFragment.getConfig(VibrationHelper.marginKey(autoLayoutIndex),
                                            settingsFragment.getConfig("x", 8));
                                    mscatter.setProgress(value);
                                    mscatterarc.setProgress(settingsFragment.getConfig("cf_margin_arc", value));
                                }
                                settingsFragment.setConfig(styleIndex < BubbleSettingsActivity2.firstArcIndex ? "cf_fav_layout"
                                                : "cf_arc_layout", layoutStyle, anchorView,
                                        BubbleSettingsActivity2.layoutHints[styleIndex],
                                        styleIndex < BubbleSettingsActivity2.firstArcIndex);
                                if (styleIndex < BubbleSettingsActivity2.firstArcIndex) try {
                                    settingsFragment.refreshPreview();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        layout.findViewById(BubbleSettingsActivity2.layoutButtonIds[styleIndex])
                                .setBackgroundResource(R.drawable.ripple);
                    }
                }

                // The highlight follows the saved favorites style (default 2), or 1 while
                // "auto_layout" is off; style 18 with "cf_round_split" 1 highlights the style 19
                // button instead.
                int available = prefs.getBoolean("auto_layout", true) ? settingsFragment
                        .getConfig("cf_fav_layout", 2) : 1;
                autoLayoutIndex = available;

                if (available == 18 && settingsFragment.getConfig("cf_round_split", 0) == 1)
                    available = 19;

                for (int i = 0; i < BubbleSettingsActivity2.layoutButtonIds.length; i++) {
                    // From firstArcIndex on, the comparison switches to the archive style (default
                    // 9), so one button per section can match.
                    if (i == BubbleSettingsActivity2.firstArcIndex)
                        available = settingsFragment.getConfig("cf_arc_layout", 9);
                    if (BubbleSettingsActivity2.layoutStyles[i] == available) {
                        View current = layout.findViewById(BubbleSettingsActivity2.layoutButtonIds[i]);
                        current.setBackgroundColor(getResources().getColor(R.color.accentColor));

                        if (i >= BubbleSettingsActivity2.firstArcIndex) {
                            // Sorting is only possible from firstSortableIndex: below it both
                            // radios are disabled and "size" is forced checked; from it "abc" is
                            // checked when "cf_sort_archive" is 1.
                            layout.findViewById(R.id.size).setEnabled(i >= BubbleSettingsActivity2.firstSortableIndex);
                            layout.findViewById(R.id.abc).setEnabled(i >= BubbleSettingsActivity2.firstSortableIndex);
                            size.setChecked(i < BubbleSettingsActivity2.firstSortableIndex
                                    || settingsFragment.getConfig("cf_sort_archive", 0) != 1);
                            abc.setChecked(i >= BubbleSettingsActivity2.firstSortableIndex
                                    && settingsFragment.getConfig("cf_sort_archive", 0) == 1);
                            labels.setEnabled(BubbleSettingsActivity2.labelsSupported[i]);
                            labels.setChecked((BubbleSettingsActivity2.labelsSupported[i]
                                    && settingsFragment.getConfig("cf_archive_labels", 0) > 0));
                            WidgetBubbleUtils.setBoxColor(colorBox, settingsFragment.getConfig("cf_label_color", -1));

                            arcVariance.setVisibility(BubbleSettingsActivity2.varianceLabels[i] != 0 ? View.VISIBLE : View.GONE);
                            varianceArc.setVisibility(BubbleSettingsActivity2.varianceLabels[i] != 0 ? View.VISIBLE : View.GONE);
                            if (BubbleSettingsActivity2.varianceLabels[i] != 0)
                                arcVariance.setText(BubbleSettingsActivity2.varianceLabels[i]);
                            // Merge pages is offered only for archive styles with a negative style
                            // value.
                            mergePages.setVisibility(BubbleSettingsActivity2.layoutStyles[i] < 0 ? View.VISIBLE : View.GONE);
                        } else {
                            favVariance.setVisibility(BubbleSettingsActivity2.varianceLabels[i] != 0 ? View.VISIBLE : View.GONE);
                            variance.setVisibility(BubbleSettingsActivity2.varianceLabels[i] != 0 ? View.VISIBLE : View.GONE);
                            if (BubbleSettingsActivity2.varianceLabels[i] != 0)
                                favVariance.setText(BubbleSettingsActivity2.varianceLabels[i]);
                            // The fields controls show when the style supports fields or the
                            // screen is taller than wide.
                            favFields.setVisibility(BubbleSettingsActivity2.showsFields[i] || hide_pages ? View.VISIBLE : View.GONE);
                            fields.setVisibility(BubbleSettingsActivity2.showsFields[i] || hide_pages ? View.VISIBLE : View.GONE);

                            // Styles 20 and 19 are the round ones; the checkbox's tag records
                            // whether it is the hands-over variant so its listener knows which bit
                            // to write.
                            boolean hands_over = BubbleSettingsActivity2.layoutStyles[i] == 20,
                                    round = hands_over || BubbleSettingsActivity2.layoutStyles[i] == 19;
                            group_splitbw.setVisibility(round ? View.VISIBLE : View.GONE);
                            if (round) {
                                cbSplitByWeight.setTag(hands_over);
                                cbSplitByWeight.setText(hands_over ? R.string.v991_hands_over_bubbles : R.string.v989_split_by_weight);
                                // Hands-over is checked while bit 2 of the stored value is clear,
                                // split-by-weight while bit 1 is set.
                                cbSplitByWeight.setChecked(hands_over ? (settingsFragment.getConfig("", 0) & 2) == 0 :
                                        (settingsFragment.getConfig("", 0) & 1) != 0);

                                layout.findViewById(R.id.help_splitbyweight).setVisibility(
                                        hands_over ? View.GONE : View.VISIBLE);
                            }
                        }
                    }
                }

                if (settingsFragment != null)
                    BubbleSettingsActivity2.updatePageCount(prefs, settingsFragment.cloudPrefs, (TextView)
                            layout.findViewById(R.id.pages), getString(R.string.clouds));
            }
        };

        for (int i = 0; i < BubbleSettingsActivity2.layoutButtonIds.length; i++)
            layout.findViewById(BubbleSettingsActivity2.layoutButtonIds[i]).setOnClickListener(listener);
        // Runs the listener once with null to set the starting highlight and section states.
        listener.onClick(null);

        for (int i = 1; i <= 2; i++) {
            final int finalI = i;
            // Each info checkbox is checked when the stored colour for that field has a nonzero
            // alpha, default from AppConfig.infoColors.
            info[i - 1].setChecked((Color.alpha(prefs.getInt("info_color" + finalI,
                    AppConfig.infoColors[i - 1]))) > 0);
            info[i - 1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BubbleSettingsActivity2.toggleInfoField(context, prefs, (CheckBox) view, finalI, settingsFragment.cloudIndex,
                            prefs.getBoolean("auto_layout", true) ? VibrationHelper.effectiveLayout(hide_pages,
                                    settingsFragment.cloudPrefs.getInt("cf_fav_layout", 1)) : 1,
                            settingsFragment);

                    // After toggleInfoField, the box is reread from the preference so it shows
                    // what was actually saved.
                    info[finalI - 1].setChecked((Color.alpha(prefs.getInt("info_color" + finalI,
                            AppConfig.infoColors[finalI - 1]))) > 0);
                }
            });
        }

        layout.findViewById(R.id.fav1).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press on fav1 resets the layout through the fragment.
                settingsFragment.resetLayout();
                return false;
            }
        });

        cbSplitByWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean hands_over = buttonView.getTag().equals(Boolean.TRUE);
                if (settingsFragment != null && buttonView.isEnabled()) {
                    // The bit is set when the box state differs from the hands-over flag: checking
                    // split-by-weight sets bit 1, checking hands-over clears bit 2.
                    settingsFragment.setConfig("", AppConfig.setBit(settingsFragment.cloudPrefs, "", 0,
                            hands_over ? 2 : 1, hands_over != isChecked), null, 0, false);
                }
            }
        });

        layout.findViewById(R.id.help_splitbyweight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, R.string.v989_split_by_weight_hint, Toast.LENGTH_LONG).show();
            }
        });

        // Gap
        final DiscreteSeekBar fav = layout.findViewById(R.id.sbFavorites);
        final DiscreteSeekBar arc = layout.findViewById(R.id.sbArchive);
        // Both gap sliders share this listener; the value is saved only when the finger lifts,
        // under the key chosen by the slider's id.
        DiscreteSeekBar.OnProgressChangeListener onSeekBarChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (settingsFragment != null) {
                    settingsFragment.setConfig(seekBar.getId() == R.id.sbFavorites ?
                            "cf_gap_fav" : "cf_gap_arc", seekBar.getProgress(), null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        };

        // Sort
        abc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settingsFragment != null && buttonView.isEnabled()) {
                    settingsFragment.setConfig("cf_sort_archive", isChecked ? 1 : 0, null, 0, false);
                }
            }
        });

        labels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settingsFragment != null && buttonView.isEnabled()) {
                    settingsFragment.setConfig("cf_archive_labels", isChecked ? 1 : 0, null, 0, false);
                }
            }
        });

        mergePages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a visible merge-pages box writes its value, after which the page count is
                // recomputed.
                if (settingsFragment != null && buttonView.getVisibility() == View.VISIBLE) {
                    settingsFragment.setConfig("cf_merge_pages", isChecked ? 1 : 0, null, 0, false);

                    BubbleSettingsActivity2.updatePageCount(prefs, settingsFragment.cloudPrefs, (TextView) layout
                                    .findViewById(R.id.pages),
                            getString(R.string.clouds));
                }
            }
        });

        colorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker works on "cf_label_color"; reset stores -1 and paints the box with
                // -1.
                new AmbilWarnaDialog(new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Light_Dialog),
                        settingsFragment.getConfig("cf_label_color", -1), true,
                        null, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        settingsFragment.setConfig("cf_label_color", color, null, 0, false);
                        WidgetBubbleUtils.setBoxColor(colorBox, color);
                    }

                    @Override
                    public void onReset(AmbilWarnaDialog dialog) {
                        settingsFragment.setConfig("cf_label_color", -1, null, 0, false);
                        WidgetBubbleUtils.setBoxColor(colorBox, -1);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                }).show();
            }
        });

        // Random
        int p = 5 - settingsFragment.getConfig("cf_size_variance", prefs.getInt("size_variance", 2));
        variance.setProgress(p);
        variance.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                int v = 5 - seekBar.getProgress();
                if (settingsFragment != null) {
                    settingsFragment.setConfig("cf_size_variance", v, null, 0, false);

                    BubbleSettingsActivity2.updatePageCount(prefs, settingsFragment.cloudPrefs, (TextView) layout
                                    .findViewById(R.id.pages),
                            getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // The archive variance falls back to the favorites variance, then 2, and uses the same 5 -
        // value inversion.
        int a = 5 - settingsFragment.getConfig("cf_size_variance_arc", settingsFragment.getConfig("cf_size_variance", 2));
        varianceArc.setProgress(a);
        varianceArc.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                int v = 5 - seekBar.getProgress();
                if (settingsFragment != null) {
                    settingsFragment.setConfig("cf_size_variance_arc", v, null, 0, false);

                    BubbleSettingsActivity2.updatePageCount(prefs, settingsFragment.cloudPrefs, (TextView) layout
                                    .findViewById(R.id.pages),
                            getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        DiscreteSeekBar tcolor = layout.findViewById(R.id.text_color);
        // The slider runs from -32 to 31 and stores progress + 32, so values are 0 to 63 and the
        // default 32 shows as 0.
        tcolor.setMax(31);
        tcolor.setMin(-32);
        tcolor.setProgress(settingsFragment.getConfig("text_color", 32) - 32);
        tcolor.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (settingsFragment != null) {
                    settingsFragment.setConfig("text_color", seekBar.getProgress() + 32, null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // Margin default: the current style's margin key, else the "x" config value, else 8; the
        // archive margin then falls back to that favorites value.
        int mdef = settingsFragment.getConfig(VibrationHelper.marginKey(autoLayoutIndex), settingsFragment
                .getConfig("x", 8));
        mscatter.setProgress(mdef);
        mscatter.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (settingsFragment != null) {
                    settingsFragment.setConfig(VibrationHelper.marginKey(autoLayoutIndex), seekBar.getProgress(), null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        mdef = settingsFragment.getConfig("cf_margin_arc", mdef);
        mscatterarc.setProgress(mdef);
        mscatterarc.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (settingsFragment != null) {
                    settingsFragment.setConfig("cf_margin_arc", seekBar.getProgress(), null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // Gap defaults and limit come from the stored height: a height of 300 gives favorites 5,
        // archive 10 and a maximum of 37.
        int fdef = height / 55, adef = height / 29;
        int max = height / 8;

        fav.setMax(max);
        fav.setProgress(settingsFragment.getConfig("cf_gap_fav", fdef));
        fav.setOnProgressChangeListener(onSeekBarChangeListener);

        arc.setMax(max);
        arc.setProgress(settingsFragment.getConfig("cf_gap_arc", adef));
        arc.setOnProgressChangeListener(onSeekBarChangeListener);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void syncWatchSettings() {
        wearConnectedAt = System.currentTimeMillis();
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.disconnected).setVisible(false);
        }
        // A model name differing from the cached one is shown once in a toast and refreshes the
        // cached light sensor flag.
        boolean firstTime = !wearModel.equals(prefs.getString("wearmodel", "x"));
        if (firstTime) {
            wearModel = prefs.getString("wearmodel", "x");
            lightSensorOn = prefs.getBoolean("light_sensor", true);
            Toast.makeText(context, wearModel, Toast.LENGTH_LONG).show();
        }

        // The raw "wearVersion" above 100000 marks a stand-alone watch app; the remainder after %
        // 50000 is the version, so 110262 gives 10262 and stand-alone.
        final int version = prefs.getInt("wearVersion", 7070) % 50000;
        // The prompt is skipped for versions 10260 to 10269 and when the mute box stored version +
        // 10262 for this same version, e.g. 20512 for version 10250.
        if (version / 10 != 1026 && prefs.getInt("mute_diff_version", -1) != version + 10262) {
            try {
                final boolean standalone = prefs.getInt("wearVersion", 7070) > 100000;
                // A non stand-alone mismatch is only reported once this app was last updated more
                // than three minutes ago.
                if (standalone || System.currentTimeMillis() - packageManager.getPackageInfo(getPackageName(),
                        0).lastUpdateTime > 3 * 60 * 1000) {
                    try {
                        // Only one version dialog is kept; an older one is dismissed first.
                        if (differentVersionDialog != null) differentVersionDialog.dismiss();
                    } catch (Exception e) {
                    }
                    View firstDifferentLayout = LayoutInflater.from(this).inflate(R.layout.different_version, null);
                    ((TextView) firstDifferentLayout.findViewById(R.id.message))
                            .setText(getText(standalone ? version < 10262 ?
                                    R.string.different_version_standalone : R.string.different_version_phone :
                                    R.string.different_version_prompt) + "?");
                    ((CheckBox) firstDifferentLayout.findViewById(R.id.mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Checking mute stores version + 10262 so this version stays silent;
                            // unchecking stores 0.
                            prefs.edit().putInt("mute_diff_version", b ? version + 10262 : 0).apply();
                        }
                    });

                    differentVersionDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.different_version).setView(firstDifferentLayout)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    WelcomeActivity.this.openWearAppPage(standalone, version);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).setIcon(R.drawable.wear_pro).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The wear page is refreshed here only when no watch restore is in progress.
        if (prefs.getInt("restore_watch", 0) == 0) {
            refreshWearFragment();
        }

        // The two arrays are parallel: index i pairs a key with its default, e.g. "swipes"
        // defaults to true and "fullInactive" to false.
        String bboolList[] = {"swipes", "wf_large_card", "wf_solid_card", "transparent_ambient",
                "fullInactive"};
        boolean bbooleanList[] = {true, false, true, false, false};

        for (int i = 0; i < bboolList.length; i++) {
            bubbleCallback.putValue(new KeyValue(bboolList[i],
                    prefs.getBoolean(bboolList[i], bbooleanList[i])));
        }
        // Ambient brightness defaults to the opposite of "light_sensor".
        bubbleCallback.putValue(new KeyValue("ambient_brightness", prefs.getBoolean("ambient_brightness",
                !prefs.getBoolean("light_sensor", true))));
        bubbleCallback.putValue(new KeyValue("increased_vibration", prefs.getInt("increased_vibration", 0)));
        if (prefs.contains("bg_favorites")) bubbleCallback.putValue(new KeyValue("bg_favorites",
                prefs.getInt("bg_favorites", Color.BLACK)));
        if (prefs.contains("bg_archive")) bubbleCallback.putValue(new KeyValue("bg_archive",
                prefs.getInt("bg_archive", Color.BLACK)));
        // Only keys present in prefs are sent; a key stored with another type throws
        // ClassCastException and is removed so the next sync does not fail on it.
        for (int i = 0; i < AppConfig.boolKeys.length; i++) {
            if (prefs.contains(AppConfig.boolKeys[i])) {
                try {
                    bubbleCallback.putValue(new KeyValue(AppConfig.boolKeys[i], prefs.getBoolean(AppConfig.boolKeys[i],
                            AppConfig.boolDefaults[i])));
                } catch (ClassCastException e) {
                    prefs.edit().remove(AppConfig.boolKeys[i]).apply();
                }
            }
        }
        for (int i = 0; i < AppConfig.extraBoolKeys.length; i++) {
            if (prefs.contains(AppConfig.extraBoolKeys[i])) {
                try {
                    bubbleCallback.putValue(new KeyValue(AppConfig.extraBoolKeys[i],
                            prefs.getBoolean(AppConfig.extraBoolKeys[i], AppConfig.extraBoolDefaults[i])));
                } catch (ClassCastException e) {
                    prefs.edit().remove(AppConfig.extraBoolKeys[i]).apply();
                }
            }
        }
        if (prefs.contains("charger_rotation")) {
            bubbleCallback.putValue(new KeyValue("charger_rotation", prefs.getString("charger_rotation", "6")));
        }
        // cloud_edit is always sent as 0.
        bubbleCallback.putValue(new KeyValue("cloud_edit", 0));
        if (prefs.contains("other_side"))
            bubbleCallback.putInt("other_side", prefs.getInt("other_side", 0));
        if (prefs.contains("whats_new"))
            bubbleCallback.putString("whats_new", prefs.getString("whats_new", "2.99"));
        try {
            bubbleCallback.putLong("install_time",
                    packageManager.getPackageInfo(context.getPackageName(), 0)
                            .firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // From Android M on, without notification policy access the ring mode bubble is sent with
        // size 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted())
                bubbleCallback.putFloat("size.ringmode_bubble", 0.0F);
        }

        // Sends the settings of info fields 1 and 2 with their defaults, keyed by the field number
        // appended to each name.
        for (int i = 1; i <= 2; i++) {
            bubbleCallback.putInt("info_color" + i, prefs.getInt("info_color" + i,
                    AppConfig.infoColors[i - 1]));
            bubbleCallback.putInt("info_color_amb" + i, prefs.getInt("info_color_amb" + i,
                    AppConfig.infoAmbientColors[i - 1]));
            bubbleCallback.putInt("info_size" + i, prefs.getInt("info_size" + i, -35));
            bubbleCallback.putInt("info_shift18" + i, prefs.getInt("info_shift18" + i, 50));
            bubbleCallback.putInt("info_shift20" + i, prefs.getInt("info_shift20" + i, 50));
            bubbleCallback.putInt("info_shift1" + i, prefs.getInt("info_shift1" + i, 50));
            bubbleCallback.putString("info_cont" + i, prefs.getString("info_cont" + i,
                    AppConfig.infoContents[i - 1]));
        }
        // The default history is a list of date patterns separated by the heart character U+2665.
        bubbleCallback.putString("info_history", prefs.getString("info_history",
                "h:mm a\u2665MMMM d\u2665EEEE\u2665H:mm\u2665a\u2665ss\u2665MM/dd\u2665EEE, MMM d"));

        bubbleCallback.putValue(new KeyValue("got_from_phone", Boolean.TRUE));

        // noWearDialog is cleared before wearDialog is dismissed, so the block below is skipped
        // and wearDialog stays set; when showNoWearDialog was stand-alone both fields point to the
        // same dialog.
        if (wearDialog != null) {
            try {
                noWearDialog = null;
                wearDialog.dismiss();
            } catch (Exception e) {
            }
        }
        if (noWearDialog != null) {
            try {
                noWearDialog.dismiss();
                noWearDialog = null;
                wearDialog = null;
            } catch (Exception e) {
            }
        }

        // "/status" gets a callback only when a wear dialog was still referenced or a restore is
        // running; otherwise it is sent with null.
        bubbleCallback.send("/status", wearDialog == null && prefs.getInt("restore_watch", 0) == 0 ? null
                : new WearMessenger.WearSettingsCallback() {
        });
    }

    /**
     * Runs the watch-page actions (wear contacts or the cloud editor). With a view, the drawer
     * opens, the matching item is checked at 500 ms, the action runs at 700 ms and the drawer
     * closes at 980 ms; with a null view all queued handler work is dropped and the action runs
     * after 280 ms.
     */
    public void navigateWithDelay(final View view, final boolean wearContacts) {
        if (view != null) {
            if (!landscape) drawerLayout.openDrawer(GravityCompat.START);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navView.setCheckedItem(wearContacts ? R.id.nav_wear_contacts : R.id.nav_cloud_edit);
                }
            }, 500);
        }
        if (settingsFragment != null) {
            // Clearing every callback also stops the contact slideshow, the drawer reminder and
            // the icon reset posted earlier.
            if (view == null) uiHandler.removeCallbacksAndMessages(null);
            if (!landscape && view != null) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }, 980);
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (settingsFragment != null) {
                        if (wearContacts) wearContacts(view);
                        else {
                            // Both dialog references are dropped before the editor opens, so a
                            // later sync neither dismisses them nor sends "/status" with a
                            // callback.
                            wearDialog = noWearDialog = null;
                            settingsFragment.openEditor(view);
                        }
                    }
                }
            }, view == null ? 280 : 700);
        }
    }

    @Override
    protected void onPostSetup() {
        wearConnected = true;
        super.onPostSetup();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavMenuItems();
                if (optionsMenu != null) {
                    updateDisconnectedIcon();
                    optionsMenu.findItem(R.id.disconnected).setVisible(!noWearDevice);
                }
                updateProButtons();

                // From Android M on, with a watch device and neither location permission granted,
                // a permission dialog is offered unless the user chose Ignore before.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !noWearDevice && ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (prefs.getBoolean("denied_location", false)) return;
                    try {
                        final View layout = LayoutInflater.from(context)
                                .inflate(R.layout.sunrise_brightness_permission, null);
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.permission).setView(layout)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK starts BaseActivity, passing whether the "request
                                        // all" box was checked.
                                        startActivity(new Intent(context, BaseActivity.class).putExtra(
                                                "invalidate_all", ((CheckBox) layout.findViewById(R.id.request_all)).isChecked()));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                prefs.edit().putBoolean("denied_location", true).apply();
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.ic_sun).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else prefs.edit().putBoolean("denied_location", false).apply();
            }
        });
        // The receiver removes itself on the first settings broadcast, then syncs and starts the
        // Placeholder and Stub services; the null check stops onResume's repeated onPostSetup
        // calls from stacking receivers.
        if (settingsReceiver == null) {
            localBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcaster.registerReceiver(settingsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        localBroadcaster.unregisterReceiver(settingsReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    settingsReceiver = null;
                    syncWatchSettings();
                    VibrationHelper.startServiceCompat(context, new Intent(context, Placeholder.class));
                    VibrationHelper.startServiceCompat(context, new Intent(context, Stub.class));
                }
            }, new IntentFilter("dyna.logix.bookmarkbubbles_wear_settings"));
        }
        // A pending restore syncs straight from the phone's prefs; otherwise the watch is asked
        // with "/fetch_settings".
        if (prefs.getInt("restore_watch", 0) > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncWatchSettings();
                }
            });
        } else {
            bubbleCallback.sendPath("/fetch_settings");
        }
    }

    @Override
    protected void updateAdVisibility() {
        if (adView == null) return;
        try {
            if (currentNavId == widgetNavId || currentNavId ==
                    R.id.nav_cloud_list || currentNavId == R.id.nav_cloud_list2) {
                if ((flags & 1) != 0) adView.setVisibility(View.GONE);
            } else if ((flags & 2) != 0) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void WearMiniLauncher(View view) {
        // "wml_disabled" is stored before the dialog shows, whichever button the user picks.
        prefs.edit().putBoolean("wml_disabled", true).apply();
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.wear_mini_launcher).setIcon(R.drawable.action_wml)
                .setMessage(R.string.disable_wml_text)
                .setPositiveButton(R.string.wear_mini_launcher, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // A missing launcher app gives a null intent and the exception is
                            // printed.
                            context.startActivity(packageManager.getLaunchIntentForPackage(
                                    "com.npi.wearminilauncher"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WidgetBubbleUtils.fitButtonRow(alert.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        alert.show();
    }

    private boolean isFirstRun() {
        // A first run is one where "primary_wear" has never been stored.
        return !prefs.contains("primary_wear");
    }

    @Override
    protected void openPremium() {
        // onNavigationItemSelected with null selects the premium page.
        navView.setCheckedItem(R.id.nav_premium);
        onNavigationItemSelected(null);
    }

    public void ToggleBuyPlugin(View view) {
        View controls = findViewById(R.id.stand_controls);
        if (controls == null) return;
        // Toggles only between INVISIBLE and VISIBLE; controls that are GONE are left alone.
        if (controls.getVisibility() == View.INVISIBLE) {
            controls.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.color.transparent_card);
        } else if (controls.getVisibility() == View.VISIBLE) {
            controls.setVisibility(View.INVISIBLE);
            view.setBackground(null);
        }
    }

    @Override
    protected void loadAd() {
        // No ad is loaded before the fixed timestamp constant.
        if (System.currentTimeMillis() < 1588456800000L) return;
        try {
            adView = findViewById(R.id.adView);
        } catch (Exception e) {
            return;
        }

        // A layout without adView resets adNavId so the next page with an ad loads again.
        if (adView == null) {
            adNavId = -1;
            adView = null;
        } else if ((currentNavId == widgetNavId || currentNavId ==
                R.id.nav_cloud_list || currentNavId == R.id.nav_cloud_list2) ?
                (flags & 1) != 0 : (flags & 2) != 0) {
            adView = null;
        } else if (adsEnabled && adNavId != currentNavId) {
            try {
                adView.setVisibility(landscape ? View.GONE : View.VISIBLE);
                showAd();
                adNavId = currentNavId;
                if (!(adView instanceof HouseAd) && drawerLayout != null && !landscape && drawerListener == null) {
                    drawerListener = new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int state) {

                        }

                        @Override
                        public void onDrawerSlide(View view, float v) {
                            // While the drawer slides (offset above 0) a non-house ad is made
                            // INVISIBLE and comes back at offset 0; a GONE ad stays GONE.
                            if (adView != null && adView.getVisibility() != View.GONE)
                                adView.setVisibility(v > 0 ? View.INVISIBLE : View.VISIBLE);
                        }

                        @Override
                        public void onDrawerClosed(View view) {

                        }

                        @Override
                        public void onDrawerOpened(View view) {

                        }
                    };
                    drawerLayout.addDrawerListener(drawerListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!adsEnabled) {
            adView = null;
        }
    }

    @Override
    protected void onPriceLoaded(boolean success, String wearWidget, String wearInApp, String wearPrice, String widgetPrice) {
        if (success) {
            // The plain combined price is used when either price is missing, or when after the
            // fixed timestamp the install is at most 42 days old; otherwise both prices are
            // formatted into the loyalty text.
            wearPriceText = (System.currentTimeMillis() >= 1480114800000L && daysSinceInstall <= 42L) ||
                    wearInApp == null || wearWidget == null ? wearWidget : String.format(Locale.US,
                    getString(R.string.loyalty_price), wearInApp, wearWidget);
            wearProPrice = wearPrice;
            widgetProPrice = widgetPrice;
            updateProButtons();
        }
        super.onPriceLoaded(success, wearWidget, wearInApp, wearPrice, widgetPrice);
    }

    @Override
    protected String getExtraInfo() {
        return "";
    }

    @Override
    protected void onBillingWarningShown() {
        super.onBillingWarningShown();
        // Refreshes the buy buttons through onWearStatusChanged once the billing warning has
        // shown.
        onWearStatusChanged();
    }

    /**
     * Routes card clicks to whichever page fragment exists, in the order settings, widget, cloud
     * list.
     */
    public void configClick(View view) {
        if (settingsFragment != null) {
            // Before any sync a short toast with the disconnected icon warns, except on the
            // "generic_x86" device; toast.getView can return null on newer platforms, which the
            // catch covers.
            if (wearConnectedAt == 0 && !"generic_x86".equals(Build.DEVICE)) {
                try {
                    Toast toast = Toast.makeText(context, R.string.no_wear_toast, Toast.LENGTH_SHORT);
                    TextView tv = toast.getView().findViewById(android.R.id.message);
                    if (tv != null) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0,
                                0, 0);
                        tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(
                                R.dimen.dialog_spacing));
                    }
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // long2, long7 and long9 are premium second-press options; without bit 2 of flags they
            // open the upsell instead of the fragment.
            if ((view.getId() == R.id.long2 || view.getId() == R.id.long7 || view.getId() == R.id
                    .long9) && (flags & 2) == 0) {
                saveSetting(R.string.feature_2nd_press, false);
            } else settingsFragment.configClick(view, this);
        } else if (widgetFragment != null) {
            widgetFragment.configClick(view);
        } else if (cloudFragment != null) {
            cloudFragment.configClick(view);
        }
    }

    @Override
    protected void onSecondaryPause() {
        super.onSecondaryPause();
        onWearStatusUpdated();
    }

    @Override
    public void onAttachedToWindow() {
        // Before Lollipop FLAG_SHOW_WHEN_LOCKED is added as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onRefreshUi() {
        // Setting visibleCardId to the premium title first makes showHide collapse that title
        // while it opens the saved card.
        visibleCardId = R.id.title_premium;
        updateProButtons();
        showHide(findViewById(getCardToShow()));
        showPendingCard();
        updateNavMenuItems();
        // cloud_edit and wear_contacts are actions rather than pages, so the wear page is checked
        // again and the action replays through navigateWithDelay.
        if (currentNavId == R.id.nav_cloud_edit || currentNavId == R.id.nav_wear_contacts) {
            navView.setCheckedItem(R.id.nav_wear);
            navigateWithDelay(null, currentNavId == R.id.nav_wear_contacts);
            currentNavId = R.id.nav_wear;
        }
        loadAd();
    }

    @Override
    protected void onWearStatusUpdated() {
        super.onWearStatusUpdated();
        updateProButtons();
    }

    @Override
    protected void onWearStatusChanged() {
        super.onWearStatusChanged();
        updateProButtons();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open portrait drawer first; a running category download is then cancelled
        // instead of leaving.
        if (!landscape && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            try {
                if (categoryTask != null && !categoryTask.isCancelled()) {
                    categoryTask.cancel(true);
                    return;
                }
            } catch (Exception e) {
            }
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Restarts with go 0 so the new instance takes the normal launch path rather than
        // reopening a pending card.
        finish();
        startActivity(getIntent().putExtra("go", 0).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    protected void showWhatsNew(final boolean forceShow) {
        // Returns once "whats_new" holds "10.26w", unless forced.
        if (!forceShow && prefs.getString("whats_new", "2.99").equals("10.26w")) return;

        // A fresh install stores "2.99" and calls prep_email_dev instead of showing the dialog.
        if (!forceShow && !prefs.contains("whats_new")) {
            prefs.edit().putString("whats_new", "2.99").apply();
            prep_email_dev(null);
            return;
        }

        if (!forceShow) {
            // With the watch as primary, the wear style card is saved as the card to open, unless
            // markWarningAndCheck returns true for "1ct".
            if (prefs.getBoolean("primary_wear", false) && !WidgetBubbleUtils.markWarningAndCheck(prefs, "1ct")) {
                prefs.edit().putInt("show_card", R.id.wear_style_title).apply();
            } else {
                float fontScale = getResources().getConfiguration().fontScale;
                // English with a large font scale (above 1.3, or above 1 at a densityDpi over 750)
                // offers switching the language to "ie" instead of the dialog, unless
                // markWarningAndCheck returns true for "HiDp"; a scale of 1.2 qualifies at 800 dpi
                // but not at 480.
                if (language != null && language.equals("en") && (fontScale > 1.3f ||
                        (getResources().getDisplayMetrics().densityDpi > 750 && fontScale > 1)) &&
                        !WidgetBubbleUtils.markWarningAndCheck(prefs, "HiDp")) {
                    WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.hiDPI_title, R.string.hiDPI_prompt, R.drawable.ic_globe,
                            new Runnable() {
                                @Override
                                public void run() {
                                    WelcomeActivity.this.setLanguage("ie");
                                }
                            });
                    return;
                }
            }
        }

        prefs.edit().remove("show_layer_hint").apply();

        View layout = LayoutInflater.from(this).inflate(R.layout.whats_new, null);
        final Button coffee = layout.findViewById(R.id.coffee);
        // The coffee button is hidden for flags 0 after three seconds and shown at once otherwise.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    coffee.setVisibility(flags == 0 ? View.GONE : View.VISIBLE);
                    coffee.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showUpgradeDialog();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, flags == 0 ? 3000 : 0);

        final boolean wear = primaryWear || prefs.contains("wearVersion");
        ImageView imageView = layout.findViewById(R.id.youtube);
        imageView.setImageResource(wear ? R.drawable.wn_wear : R.drawable.wn_widget);
        layout.findViewById(R.id.youtube_launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo(null, wear ? R.string.youtube_arcs :
                        R.string.youtube_widget_badges, wear ? "0" : "m");
            }
        });

        layout.findViewById(R.id.tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the tip and OK mark this notice as seen; cancelling does not, so it shows
                // again next time.
                prefs.edit().putString("whats_new", "10.26w").apply();
                handleMenuItem(R.id.action_google_plus);
            }
        });

        final AlertDialog alert = new AlertDialog.Builder(this).setView(layout)
                .setTitle(getResources().getString(R.string.whats_new) + "10.26w?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefs.edit().putString("whats_new", "10.26w").apply();
                        // OK asks for feedback only when not forced, flags is nonzero, no feedback
                        // was given and the install is older than "ask_later" days (default 3).
                        if (!forceShow && flags != 0 && !prefs.getBoolean("feedback_given", false)
                                && daysSinceInstall > prefs.getInt("ask_later", 3)) feedback(null);
                    }
                }).setIcon(R.drawable.ic_main).setCancelable(true).create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WidgetBubbleUtils.fitButtonRow(alert.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawer, menu);

        // The menu is kept both on this activity and in the static field.
        optionsMenu = menu;
        lastOptionsMenu = menu;
        // The first page opens before the menu exists: Share is offered only on the cloud list.
        menu.findItem(R.id.share).setVisible(cloudFragment != null);

        // The disconnected icon shows only with a watch device, a known model and no sync yet.
        if (wearConnected || noWearDevice) {
            updateDisconnectedIcon();
            menu.findItem(R.id.disconnected).setVisible(!noWearDevice && wearConnectedAt == 0
                    && prefs.contains("wearmodel"));
        }

        return true;
    }

    /**
     * Decides whether to stay, builds the drawer and picks the first page; every early return
     * leaves before setContentView, after another activity was started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        uiHandler = new Handler();
        super.onCreate(savedInstanceState);

        clearEditState();
        // The watch and phone logs are cleared on every creation.
        prefs.edit().remove("wearlog").remove("phonelog").apply();
        Intent intent = getIntent();
        // A "go" of -1 becomes the premium card; a missing extra keeps the current goCard.
        if (intent != null && (goCard = intent.getIntExtra("go", goCard)) == -1) {
            goCard = R.id.card_premium;
        }

        noWearMode = false;
        // Only a normal launch runs checkLaunchState; a false result means another activity took
        // over.
        if (goCard == 0) {
            boolean openCloud = checkLaunchState();
            if (pendingStandalone) State.sendStateBroadcast(context, new Intent());
            if (!openCloud) return;
        }

        primaryWear = prefs.getBoolean("primary_wear", false);

        if (goCard == 0) {
            // A first run hands off to the primary picker.
            if (isFirstRun()) {
                pickPrimary(new View(context));
                return;
            }
            if (!prefs.contains("instVer1st")) {
                prefs.edit().putInt("instVer1st", 0).apply();
            }
        }

        // With the watch primary and "splash_new" below 5, a missing "font" pref shows the splash
        // picker and finishes; otherwise "splash_new" is set to 5 so this is not checked again.
        if (primaryWear && prefs.getInt("splash_new", 0) < 5) {
            if (!prefs.contains("font")) {
                startActivity(new Intent(context, PickPrimaryActivity.class)
                        .putExtra("splash_new", true));
                finish();
                return;
            } else {
                prefs.edit().putInt("splash_new", 5).apply();
            }
        }

        try {
            wearModel = prefs.getString("wearmodel", "x");
        } catch (ClassCastException e) {
            prefs.edit().remove("wearmodel").apply();
        }
        lightSensorOn = prefs.getBoolean("light_sensor", true);
        // Prices start unloaded so no buy button appears before onPriceLoaded.
        wearPriceText = wearProPrice = widgetProPrice = null;
        setContentView(R.layout.drawer_activity);
        landscape = findViewById(R.id.landscape) != null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        WelcomeActivity.toolbar = toolbar;
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerLayout = drawer;
        contentView = drawer;
        // Only portrait gets the toolbar toggle; landscape keeps the drawer locked open.
        if (!landscape) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string
                    .navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
        }

        if (goCard == 0) {
            showWhatsNew(false);
        } else if (goCard == R.id.action_email) {
            sendEmail("Float?");
        }

        try { // Open specific settings
            if (intent != null && intent.getAction() != null && intent.getAction().equals(
                    "dyna.logix.bookmarkbubbles.SETTINGS")) {
                primaryWear = true;
            }
        } catch (Exception e2) {
        }

        // A wear order that is not stand-alone sets wearOrderPending and then resets primaryWear
        // to false for the menu setup.
        boolean standAlone = intent.getBooleanExtra("standAlone", true);
        primaryWear = intent.getBooleanExtra("wear_order", primaryWear);
        wearOrderPending = !standAlone && primaryWear;
        if (!standAlone) primaryWear = false;
        fragmentManager = getSupportFragmentManager();

        navView = (NavigationView) findViewById(R.id.nav_view);
        Menu navMenu = navView.getMenu();
        // Each menu entry has two copies; with the watch primary the plain ones are hidden and the
        // "2" variants stay, otherwise the reverse.
        navMenu.findItem(primaryWear ? R.id.nav_widget : R.id.nav_widget2).setVisible(false);
        navMenu.findItem(primaryWear ? R.id.nav_cloud_list : R.id.nav_cloud_list2).setVisible(false);
        if (noWearMode) {
            navMenu.findItem(!primaryWear ? R.id.nav_widget : R.id.nav_widget2).setVisible(false);
            navMenu.findItem(!primaryWear ? R.id.nav_cloud_list : R.id.nav_cloud_list2)
                    .setVisible(false);
            wearOrderPending = false;
        } else if (noWearDevice) {
            navMenu.findItem(R.id.nav_wear).setVisible(false);
        }
        widgetNavId = primaryWear ? R.id.nav_widget2 : R.id.nav_widget;
        int startNavId = primaryWear ? R.id.nav_cloud_list2 : R.id.nav_cloud_list;
        navView.setNavigationItemSelectedListener(this);
        int lastNav = prefs.getInt("last_nav", 0);

        // "last_nav" holds 1 for the cloud list, 2 for widgets and 3 for the watch page, as
        // selectNavItem writes it; with nothing saved, a primary watch starts on 3 and otherwise
        // on 1.
        if (lastNav == 0) lastNav = primaryWear ? 3 : 1;

        // The premium page is the start unless the tweaks card was requested, a bubble is enabled
        // or premium was seen within the last 30 hours, and the request is not premium itself.
        if ((goCard == R.id.card_tweaks || isBubbleEnabled() || System.currentTimeMillis() -
                prefs.getLong("last_premium", 0) <= 1000 * 60 * 60 * 30)
                && goCard != -1 && goCard != R.id.card_premium) {
            if (goCard != R.id.nav_cloud_list) {
                // Example: lastNav 3 with a normal launch starts on the watch page; lastNav 2
                // starts on the widget page; a pending wear order or the tweaks card keeps the
                // watch page from being forced.
                if ((lastNav == 3 || goCard == -2 || goCard == R.id.wear_style_title ||
                        goCard == -3 || goCard == R.id.nav_cloud_edit || noWearMode)
                        && goCard != R.id.card_tweaks && !wearOrderPending && goCard != R.id.card_how) {
                    startNavId = R.id.nav_wear;
                } else if (lastNav != 1) {
                    startNavId = widgetNavId;
                }
            }
        } else {
            startNavId = R.id.nav_premium;
        }

        // selectNavItem returns the id it was given, so the same id is checked in the drawer.
        navView.setCheckedItem(selectNavItem(startNavId));
        if (flags != 0) onWearStatusUpdated();

        if (landscape) drawerLayout.openDrawer(GravityCompat.START);
        // Each normal portrait launch adds 10 to "show_drawer_time" and opens the drawer while it
        // is below 20, which covers the first two launches.
        if (!landscape && goCard == 0 && prefs.getLong("show_drawer_time", 0) < 20) {
            prefs.edit().putLong("show_drawer_time",
                    prefs.getLong("show_drawer_time", 0) + 10).apply();
            drawerLayout.openDrawer(GravityCompat.START);
        }

        if (!noWearDevice) comPackageInstalled =
                isPackageInstalled("com.npi.wearminilauncher", false);

        // Housekeeping runs off the UI thread after the screen is built.
        new CategoryLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        if (settingsReceiver != null) {
            try {
                localBroadcaster.unregisterReceiver(settingsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        settingsReceiver = null;
        // A restarted instance may already have replaced instance, so it is cleared only when it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        if (drawerListener != null && drawerLayout != null) {
            try {
                drawerLayout.removeDrawerListener(drawerListener);
                drawerListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (pendingRedrawState == 0 && redrawNeeded) {
            redraw_all(null);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 19713 is handled: the contact action radio switches to calling when granted
        // and to dialing when denied.
        if (requestCode != 19713) return;
        try {
            RadioGroup group = findViewById(R.id.rgAction);
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            group.check(granted ? R.id.call_contact : R.id.dial_contact);
            if (!granted) {
                WidgetBubbleUtils.showSnackbarText(this, getString(R.string.permission_denied), drawerLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void noWearMenu(MenuItem item) {
        showNoWearDialog(false);
    }

    /**
     * Shows the no-watch dialog and immediately retries setup; the dialog is remembered so
     * syncWatchSettings can dismiss it, and a stand-alone call also stores it as wearDialog.
     */
    public void showNoWearDialog(boolean standalone) {
        // WidgetBubbleUtils.usesGalaxyWearable picks which of two companion-app labels the
        // positive button shows.
        boolean knownCompatible = WidgetBubbleUtils.usesGalaxyWearable(prefs);
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.no_wear_device)
                .setNegativeButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        noWearDialog = null;
                        openLink(R.string.help_wear_link);
                    }
                }).setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        noWearDialog = null;
                        // Retry runs onSetupViews again only while no watch is connected.
                        if (!wearConnected) onSetupViews();
                    }
                }).setPositiveButton(knownCompatible ? R.string.v994_Galaxy_Wearable :
                        R.string.title_wear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WidgetBubbleUtils.openWearCompanion(context, wearModel);
                        noWearDialog = null;
                    }
                }).setMessage(R.string.no_wear_connection)
                .setIcon(R.drawable.wear_pro).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        noWearDialog = null;
                    }
                }).create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WidgetBubbleUtils.fitButtonRow(alert.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        alert.show();
        if (!wearConnected) try {
            onSetupViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        noWearDialog = alert;
        if (standalone) wearDialog = alert;
    }

    /**
     * Exactly one of the two zip receivers is enabled: strict mode enables CloudZipReceiver2 and
     * disables CloudZipReceiver, otherwise the reverse, without killing the app.
     */
    public void setCloudReceiversEnabled(boolean strict) {
        packageManager.setComponentEnabledSetting(new ComponentName(context, CloudZipReceiver.class),
                strict ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, CloudZipReceiver2.class),
                strict ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Shows the cloud edit and wear contacts entries; if the menu is not ready the same attempt is
     * repeated once after 1.5 seconds.
     */
    public void updateNavMenuItems() {
        try {
            navView.getMenu().findItem(R.id.nav_cloud_edit).setVisible(true);
            navView.getMenu().findItem(R.id.nav_wear_contacts).setVisible(true);
        } catch (Exception e) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        navView.getMenu().findItem(R.id.nav_cloud_edit).setVisible(true);
                        navView.getMenu().findItem(R.id.nav_wear_contacts).setVisible(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 1500);
        }
    }

    public void reloadCategories(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.download_categories_title).setMessage(R.string.download_categories_prompt)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The progress bar and disabled button are set up at once; the task is stored so
                // back can cancel it.
                ProgressBar pb = findViewById(R.id.progressLoad);
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(0);
                findViewById(R.id.bCategories).setEnabled(false);
                categoryTask = new CategoryDownloadTask();
                categoryTask.execute();
            }
        }).setIcon(R.drawable.ic_apps);
        alert.create();
        alert.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // A null item means the premium page; the page is selected the same way whether or not the
        // drawer is closed first.
        pendingNavId = item == null ? R.id.nav_premium : item.getItemId();
        if (!landscape && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            selectNavItem(pendingNavId);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            selectNavItem(pendingNavId);
        }
        return true;
    }

    /**
     * Switches the page shown in fragment_holder and returns the given id; selecting the current
     * page does nothing.
     */
    private int selectNavItem(int id) {
        if (id == currentNavId) return id;
        // On the watch page, cloud edit and wear contacts only run their action; currentNavId
        // stays on the watch page.
        if ((id == R.id.nav_cloud_edit || id == R.id.nav_wear_contacts) && currentNavId == R.id.nav_wear) {
            navigateWithDelay(null, id == R.id.nav_wear_contacts);
            return id;
        }
        // All typed fragment references are cleared so only the new page's one is set below.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        widgetFragment = null;
        cloudFragment = null;
        settingsFragment = null;
        if (optionsMenu != null) {
            updateDisconnectedIcon();
            optionsMenu.findItem(R.id.disconnected).setVisible(!noWearDevice && primaryWear && prefs.contains("wearmodel") && wearConnectedAt == 0);
        }
        // The current fragment is removed before the switch adds the new page's fragment.
        if (defaultFragment != null) {
            try {
                fragmentTransaction.remove(defaultFragment);
                fragmentTransaction.commitNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // currentNavId changes before the switch, so an unknown id leaves the holder empty but
        // still counts as current.
        currentNavId = id;
        switch (id) {
            case R.id.nav_cloud_edit:
            case R.id.nav_wear:
            case R.id.nav_wear_contacts:
                if (defaultFragment == null) {
                    settingsFragment = new WelcomeStepFragment();
                    defaultFragment = settingsFragment;
                    fragmentTransaction.add(R.id.fragment_holder, defaultFragment);
                } else {
                    settingsFragment = new WelcomeStepFragment();
                    defaultFragment = settingsFragment;
                    fragmentTransaction.replace(R.id.fragment_holder, defaultFragment);
                }
                // Each page stores its own "last_nav" code; premium stores none, so it is never
                // restored as the start page.
                prefs.edit().putInt("last_nav", 3).apply();
                if (optionsMenu != null) {
                    updateDisconnectedIcon();
                    optionsMenu.findItem(R.id.disconnected).setVisible(wearConnectedAt == 0 && prefs.contains("wearmodel"));
                }
                break;
            case R.id.nav_cloud_list:
            case R.id.nav_cloud_list2:
                // The intro flow may pre-empt the cloud list, in which case no fragment is created
                // and "last_nav" is untouched.
                if (!showWidgetsIntroIfNeeded()) {
                    if (defaultFragment == null) {
                        cloudFragment = new CloudListFragment();
                        defaultFragment = cloudFragment;
                        fragmentTransaction.add(R.id.fragment_holder, defaultFragment);
                    } else {
                        cloudFragment = new CloudListFragment();
                        defaultFragment = cloudFragment;
                        fragmentTransaction.replace(R.id.fragment_holder, defaultFragment);
                    }
                    prefs.edit().putInt("last_nav", 1).apply();
                }
                break;
            case R.id.nav_premium:
                if (defaultFragment == null) {
                    defaultFragment = new PremiumFragment();
                    fragmentTransaction.add(R.id.fragment_holder, defaultFragment);
                } else {
                    defaultFragment = new PremiumFragment();
                    fragmentTransaction.replace(R.id.fragment_holder, defaultFragment);
                }
                break;
            case R.id.nav_widget:
            case R.id.nav_widget2:
                if (!showWidgetsIntroIfNeeded()) {
                    if (defaultFragment == null) {
                        widgetFragment = new WidgetSettingsFragment();
                        defaultFragment = widgetFragment;
                        fragmentTransaction.add(R.id.fragment_holder, defaultFragment);
                    } else {
                        widgetFragment = new WidgetSettingsFragment();
                        defaultFragment = widgetFragment;
                        fragmentTransaction.replace(R.id.fragment_holder, defaultFragment);
                    }
                    prefs.edit().putInt("last_nav", 2).apply();
                }
                break;
            default:
                break;
        }
        try {
            fragmentTransaction.commit();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Share is offered only on the cloud list page.
        if (optionsMenu != null) optionsMenu.findItem(R.id.share).setVisible(cloudFragment != null);
        return id;
    }

    private void refreshWearFragment() {
        updateNavMenuItems();
        if (settingsFragment != null) {
            // The listener is attached before refresh so the fragment can report back to this
            // activity.
            settingsFragment.listener = this;
            settingsFragment.refresh();
        }
    }

    @Override
    protected void onResume() {
        // With no redraw pending, the resume refreshes drawer lock, measuring state and watch
        // status; a pending state of 100 is only reset to 0.
        WidgetBubbleUtils.resetState();
        if (pendingRedrawState == 0) {
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(landscape ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED, navView);
            // Leaving measure or rescale mode clears both flags and the measured widget id, then
            // redraws all widgets.
            if (prefs.getBoolean("measure_mode", false) || prefs.getBoolean("rescale", false)) {
                prefs.edit().putBoolean("measure_mode", false).putBoolean("rescale", false).apply();
                MyWidgetProvider.measuringWidgetId = -1;
                redraw_all(null);
            }
            // A connected watch whose last sync is over 10 seconds old runs onPostSetup again to
            // fetch fresh settings.
            if (wearConnected && wearConnectedAt < System.currentTimeMillis() - 10000) {
                onPostSetup();
            } else if (optionsMenu != null) {
                updateDisconnectedIcon();
                optionsMenu.findItem(R.id.disconnected).setVisible(!noWearDevice && primaryWear && wearConnectedAt == 0
                        && prefs.contains("wearmodel"));
            }
            if (currentNavId == R.id.nav_wear) navView.setCheckedItem(R.id.nav_wear);
        } else if (pendingRedrawState == 100) {
            pendingRedrawState = 0;
        }
        super.onResume();
    }

    public void upgradeApp(View view) {
        // Outside the premium page a buy button first navigates there; on it each button maps to a
        // purchase code: bGoPro gives 7 while the loyalty note shows and 3 otherwise, wear buttons
        // 2, widget buttons 1.
        if (currentNavId != R.id.nav_premium) {
            onNavigationItemSelected(null);
        } else {
            switch (view.getId()) {
                case R.id.bGoPro:
                    View loyalty = findViewById(R.id.loyalty);
                    buy(loyalty != null && loyalty.getVisibility() == View.VISIBLE ? 7 : 3);
                    break;
                case R.id.bGoProWear:
                case R.id.bGoProWear2:
                    buy(2);
                    break;
                case R.id.bGoProWidget:
                case R.id.bGoProWidget2:
                    buy(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles cards accordion-style. With card A open, tapping B opens B and collapses A
     * (visibleCardId becomes B); tapping B again collapses it, sets visibleCardId to 0 and posts
     * the drawer reminder after 1.5 seconds. It then reapplies the easy-mode visibility rules to
     * the views on screen.
     */
    public void showHide(View view) {
        if (view == null) return;
        View previous = findViewById(visibleCardId);
        uiHandler.removeCallbacks(drawerRemindRunnable);
        int id = view.getId();
        if (visibleCardId != id) {
            animateCard(view, View.VISIBLE);
        } else {
            uiHandler.postDelayed(drawerRemindRunnable, 1500L);
        }
        visibleCardId = visibleCardId == id ? 0 : id;
        if (previous != null) {
            // previous is the tapped card itself when it was already open, which is how the same
            // tap collapses it.
            animateCard(previous, View.GONE);
        }
        // Without bit 1 of flags, an open contacts card starts the sample slideshow after two
        // seconds and any other toggle stops it.
        if ((flags & 1) == 0) {
            if (id == R.id.title_contacts && visibleCardId != 0) {
                uiHandler.postDelayed(contactSampleRunnable, 2000L);
            } else {
                uiHandler.removeCallbacks(contactSampleRunnable);
            }
        }
        // The tapped id is saved per page even when collapsing, so getCardToShow reopens it next
        // time.
        if (currentNavId == R.id.nav_wear) {
            prefs.edit().putInt("show_card", id).apply();
        }
        if (currentNavId == widgetNavId) {
            prefs.edit().putInt("show_cardwidgets", id).apply();
        }
        // Most rules below act only on views that are currently visible, so options inside
        // collapsed cards stay hidden.
        View easyApps = findViewById(R.id.easy_apps);
        if (easyApps != null && easyApps.getVisibility() == View.VISIBLE) {
            easyApps.setVisibility(easyMode ? View.GONE : View.VISIBLE);
        }
        View easyFace = findViewById(R.id.easy_face);
        if (easyFace != null && easyFace.getVisibility() == View.VISIBLE && settingsFragment != null) {
            easyFace.setVisibility(easyMode ? View.GONE : View.VISIBLE);
        }
        View easyGlobal1 = findViewById(R.id.easy_global1);
        if (easyGlobal1 != null && easyGlobal1.getVisibility() == View.VISIBLE) {
            easyGlobal1.setVisibility(easyMode ? View.GONE : View.VISIBLE);
            View easyGlobal2 = findViewById(R.id.easy_global2);
            if (easyGlobal2 != null) {
                easyGlobal2.setVisibility(easyMode ? View.GONE : View.VISIBLE);
            }
        }
        View drawerInstruction = findViewById(R.id.wear_drawer_instruction);
        if (drawerInstruction != null) {
            drawerInstruction.setVisibility(easyMode ? View.VISIBLE : View.GONE);
        }
        View doubleTap = findViewById(R.id.cb2xTap);
        if (doubleTap != null) {
            // The double-tap box stays visible only if already shown and either easy mode is off
            // or double tap is off while the hidden pencil is on.
            doubleTap.setVisibility(doubleTap.getVisibility() == View.VISIBLE
                    && (!easyMode || !prefs.getBoolean("double_tap", true) && prefs.getBoolean("hidden_pencil", false))
                    ? View.VISIBLE : View.GONE);
        }
        View widgetLock = findViewById(R.id.widget_lock);
        if (widgetLock != null) {
            boolean locked = prefs.getBoolean("widget_lock", false);
            boolean shown = widgetLock.getVisibility() == View.VISIBLE;
            if (lockableLauncher == null) {
                lockableLauncher = WidgetBubbleUtils.isLockableLauncher(WidgetBubbleUtils.getDefaultLauncherPackage(context));
            }
            // The lock option shows in expert mode, when locked, or on a lockable launcher; its
            // hint shows in expert mode or on a lockable launcher that is not yet locked.
            widgetLock.setVisibility(shown && (!easyMode || locked || lockableLauncher) ? View.VISIBLE : View.GONE);
            findViewById(R.id.widget_lock_hint)
                    .setVisibility(shown && (!easyMode || lockableLauncher && !locked) ? View.VISIBLE : View.GONE);
        }
        View easyTweaks = findViewById(R.id.easy_tweaks);
        if (easyTweaks != null) {
            easyTweaks.setVisibility(!easyMode && easyTweaks.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            // expert_title reads easyTweaks after it was just updated, so it follows that view.
            findViewById(R.id.expert_title)
                    .setVisibility(!easyMode && easyTweaks.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        View hideIcons = findViewById(R.id.cbHideIcons);
        if (hideIcons != null) {
            hideIcons.setVisibility(hideIcons.getVisibility() == View.VISIBLE
                    && (!easyMode || prefs.getBoolean("hide_theme_icons", false)) ? View.VISIBLE : View.GONE);
        }
        View noBubbleGroup = findViewById(R.id.no_bubble_group);
        if (noBubbleGroup != null) {
            noBubbleGroup.setVisibility(easyMode ? View.GONE : View.VISIBLE);
        }
        View minuteColor = findViewById(R.id.cbMinuteColor);
        if (minuteColor != null) {
            // The minute colour option needs expert mode and, when a settings fragment exists, a
            // primary.
            minuteColor.setVisibility(!easyMode && (settingsFragment == null || settingsFragment.hasPrimary)
                    ? View.VISIBLE : View.GONE);
        }
        View stationary = findViewById(R.id.cbStationary);
        if (stationary != null) {
            stationary.setVisibility(easyMode ? View.GONE : View.VISIBLE);
        }
        View widgetsHow = findViewById(R.id.easy_widgets_how);
        if (widgetsHow != null && widgetsHow.getVisibility() == View.VISIBLE) {
            widgetsHow.setVisibility(easyMode ? View.VISIBLE : View.GONE);
            // In easy mode the trouble link stays hidden until "looks_ok_first" is set.
            findViewById(R.id.trouble)
                    .setVisibility(!prefs.getBoolean("looks_ok_first", false) && easyMode ? View.GONE : View.VISIBLE);
        }
        View ambientHollow = findViewById(R.id.ambient_hollow);
        if (ambientHollow != null && ambientHollow.getVisibility() == View.VISIBLE) {
            View clockOnly = findViewById(R.id.ambient_clock_only);
            // In easy mode the clock-only choice is hidden unless it is the selected one.
            clockOnly.setVisibility(easyMode && !((RadioButton) clockOnly).isChecked() ? View.GONE : View.VISIBLE);
        }
        View bigClock = findViewById(R.id.cbBigClock);
        if (bigClock != null && bigClock.getVisibility() == View.VISIBLE && settingsFragment != null) {
            updateFavGroupVisibility(((CheckBox) bigClock).isChecked());
        }
        View contactsCard = findViewById(R.id.card_contacts);
        if (contactsCard != null) {
            contactsCard.setVisibility(View.VISIBLE);
            View contactsCard2 = findViewById(R.id.card_contacts2);
            if (contactsCard2 != null) {
                contactsCard2.setVisibility(View.VISIBLE);
            }
        } else {
            View easyHow = findViewById(R.id.easy_how);
            if (easyHow != null && easyHow.getVisibility() == View.VISIBLE) {
                easyHow.setVisibility(easyMode ? View.VISIBLE : View.GONE);
            }
        }
        View backgrounds = findViewById(R.id.backgrounds);
        if (backgrounds != null && backgrounds.getVisibility() == View.VISIBLE) {
            // Backgrounds hide while "style_apply" is on, and the font option follows whether
            // auto-apply is enabled.
            backgrounds.setVisibility(prefs.getBoolean("style_apply", true) ? View.GONE : View.VISIBLE);
            findViewById(R.id.cbUseFont)
                    .setVisibility(findViewById(R.id.cbAutoApply).isEnabled() ? View.VISIBLE : View.GONE);
        }
        if (settingsFragment != null && settingsFragment.needsHelper) {
            settingsFragment.updateHelper();
        }
        View appBubbles = findViewById(R.id.app_bubbles);
        if (appBubbles != null && appBubbles.getVisibility() == View.VISIBLE) {
            // Bubble mode hides the uniform colour option; the ambient one also hides in easy mode
            // with the default ambient uniform colour or with "full_clock_ambient" on.
            boolean bubbleMode = ((RadioButton) findViewById(R.id.mode_bubbles)).isChecked() && !getPackageKey;
            findViewById(R.id.uniform).setVisibility(bubbleMode ? View.GONE : View.VISIBLE);
            if (!bubbleMode) {
                bubbleMode = easyMode && settingsFragment != null
                        && settingsFragment.getConfig("cf_uniform_color_amb", 16777215) == 16777215;
            }
            findViewById(R.id.uniform2)
                    .setVisibility(!bubbleMode && !prefs.getBoolean("full_clock_ambient", false) ? View.VISIBLE : View.GONE);
        }
        View rotateCharge = findViewById(R.id.rotate_charge);
        if (rotateCharge != null && rotateCharge.getVisibility() == View.VISIBLE && rotateChargeEnabled) {
            rotateCharge.setVisibility(View.GONE);
        }
        View longLimited = findViewById(R.id.long_limited);
        if (longLimited != null) {
            longLimited.setVisibility(easyMode ? View.GONE : View.VISIBLE);
        }
        View autoBright = findViewById(R.id.cbAutoBright);
        // Auto brightness is kept only for watch models whose name contains "360".
        if (autoBright != null && autoBright.getVisibility() == View.VISIBLE && !wearModel.contains("360")) {
            autoBright.setVisibility(View.GONE);
        }
        View highRes = findViewById(R.id.cbHighResIcons);
        if (highRes != null && highRes.getVisibility() == View.VISIBLE && !highResIcons) {
            highRes.setVisibility(View.GONE);
        }
        View widgetAnimatedBox = findViewById(R.id.cbWidgetAnimated);
        if (widgetAnimatedBox != null && widgetAnimatedBox.getVisibility() == View.VISIBLE && !widgetAnimated) {
            widgetAnimatedBox.setVisibility(View.GONE);
        }
    }

    // Expands or collapses the card holding the given title, then updates its children
    void animateCard(final View card, final int visibility) {
        // A card whose parent is a ConstraintLayout uses that parent as the resized container and
        // its id as cardId; otherwise the grandparent is resized and cardId is 0.
        if (card == null) return;
        final ViewGroup parent = (ViewGroup) card.getParent();
        final int cardId = parent instanceof ConstraintLayout ? parent.getId() : 0;
        final ViewGroup container = cardId != 0 ? parent : (ViewGroup) parent.getParent();
        final ViewGroup.LayoutParams params = container.getLayoutParams();
        // Setting WRAP_CONTENT and then reading getHeight gives the height currently on screen,
        // since layout has not run again yet.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.requestLayout();
        params.height = container.getHeight();
        int height = params.height;
        // Expanding grows towards five times the current height and collapsing shrinks towards a
        // fifth, over 200 ms: a 100 px card aims at 500 or 20.
        Animation animation = new ResizeAnimation(container, height,
                visibility == View.VISIBLE ? height * 5 : height / 5);
        animation.setDuration(200L);
        // When expanding, children are shown before the animation so content appears as the card
        // grows; when collapsing they are hidden only once it ends.
        if (visibility == View.VISIBLE) {
            if (cardId != 0) {
                if (cardId == R.id.notification_card) {
                    try {
                        findViewById(settingsFragment.getNotificationViewId()).setVisibility(visibility);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // These two cards delegate to the fragment instead of toggling children,
                        // with the collapsed flag derived from the requested visibility.
                        settingsFragment.setNotificationsCollapsed(visibility == View.GONE);
                        settingsFragment.updateNotifications(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cardId == R.id.shortcuts_card) {
                    try {
                        settingsFragment.showShortcuts(visibility == View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    showYoutubeIcon(card, visibility, parent.getChildAt(i));
                }
                for (int i = 0; i < container.getChildCount(); i++) {
                    showYoutubeIcon(parent, visibility, container.getChildAt(i));
                }
            }
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation finished) {
                    if (cardId != 0) {
                        if (cardId == R.id.notification_card) {
                            try {
                                findViewById(settingsFragment.getNotificationViewId()).setVisibility(visibility);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                settingsFragment.setNotificationsCollapsed(visibility == View.GONE);
                                settingsFragment.updateNotifications(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (cardId == R.id.shortcuts_card) {
                            try {
                                settingsFragment.showShortcuts(visibility == View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        for (int i = 0; i < container.getChildCount(); i++) {
                            View child = container.getChildAt(i);
                            showActionIcon(child, visibility, child.equals(parent));
                        }
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View child = parent.getChildAt(i);
                            showActionIcon(child, visibility, child.equals(card));
                        }
                    }
                    // After collapsing, the height returns to WRAP_CONTENT so the card shrinks to
                    // its remaining visible title.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    container.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animation repeated) {
                }

                @Override
                public void onAnimationStart(Animation started) {
                }
            });
        }
        container.startAnimation(animation);
    }

    /**
     * Startup housekeeping off the UI thread: platform flags, a relaunch after an OS version
     * change, leftover export files, receiver state and an optional location plugin request.
     */
    class CategoryLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            File f = context.getFilesDir();
            getPackageKey = new File(f, "").exists();

            // The Android Go flag is computed once and only counts above Android P.
            if (!prefs.contains("androidGo")) {
                prefs.edit().putBoolean("androidGo", Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                        PickPrimaryActivity.isAndroidGo(context)).apply();
            }
            int sdk = prefs.getInt("sdk_int", 0);
            // An OS version change with widgets present opens looksOK in a cleared task and
            // finishes; otherwise the new SDK level is simply stored.
            if (sdk != Build.VERSION.SDK_INT) {
                if (sdk != 0 && prefs.getStringSet("widgets", new HashSet<>()).size() > 0) {
                    context.startActivity(new Intent(context, looksOK.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                } else {
                    prefs.edit().putInt("sdk_int", Build.VERSION.SDK_INT).apply();
                }
            }

            try {
                File file = new File(f, "cloud.zip");
                // A leftover cloud.zip is deleted; with bit 1 of flags and more than one widget
                // and orphan combined, the user is offered to re-export from the cloud list.
                if (file.exists()) {
                    file.delete();
                    if ((flags & 1) != 0 && prefs.getStringSet("widgets",
                            new HashSet<>()).size() +
                            prefs.getStringSet("orphans", new HashSet<>()).size() > 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.reexport_important, R.string.reexport,
                                        R.drawable.google_drive, new Runnable() {
                                            @Override
                                            public void run() {
                                                pendingNavId = R.id.nav_cloud_list;
                                                selectNavItem(R.id.nav_cloud_list);
                                            }
                                        });
                            }
                        });
                    }
                }
                File[] temp = f.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("BubbleCloud ");
                    }
                });
                // Files starting with "BubbleCloud " older than two hours are deleted.
                long main_time = System.currentTimeMillis();
                for (int i = 0; i < temp.length; i++) {
                    if (main_time - temp[i].lastModified() > 1000 * 60 * 60 * 2)
                        temp[i].delete();
                }

                // Receivers are switched to match "strictImporter" on every start.
                setCloudReceiversEnabled(prefs.getBoolean("strictImporter", false));
                if (noWearDevice) return null;
                // The location plugin is asked for data only when "ignore_loc_plugin" is false and
                // the named package is at version 499 or later.
                if (!prefs.getBoolean("ignore_loc_plugin", true) && WidgetBubbleUtils.isAppVersionAtLeast(context,
                        "dyna.logix.summary", 499))
                    sendBroadcast(new Intent("dyna.location").setPackage("dyna.logix.summary")
                            .putExtra("tag", "s").putExtra("package", "dyna.logix.bookmarkbubbles"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fetches a category for every launcher activity into the bookmark database, showing progress;
     * back press cancels it through categoryTask.
     */
    private class CategoryDownloadTask extends AsyncTask<Void, Void, Void> {
        int progress;
        int max;
        boolean downloaded = false;

        @Override
        protected Void doInBackground(Void... voids) {
            BookmarkDatabase db = new BookmarkDatabase(context);
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
                // The bar's maximum is the last index: 50 apps give max 49, and the final posted
                // update shows 49 of 49.
                max = list.size() - 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar pb = findViewById(R.id.progressLoad);
                        if (pb == null) return;
                        pb.setVisibility(View.VISIBLE);
                        findViewById(R.id.bCategories).setEnabled(false);
                        pb.setProgress(0);
                        pb.setMax(max);
                    }
                });
                String unknownCategory = getResources().getString(R.string.unknown);
                progress = 0;
                for (ResolveInfo item : list) {
                    // Cancellation throws to leave the loop through the outer catch, so downloaded
                    // stays false and the interrupted message shows.
                    if (isCancelled()) throw new NullPointerException();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // progress is incremented on the UI thread, one post per app, and the
                            // bar shows progress - 1 so the first app shows 0.
                            progress++;
                            ProgressBar pb = WelcomeActivity.this.findViewById(R.id.progressLoad);
                            if (pb == null) return;
                            pb.setVisibility(View.VISIBLE);
                            WelcomeActivity.this.findViewById(R.id.bCategories).setEnabled(false);
                            pb.setProgress(progress - 1);
                            pb.setMax(max);
                        }
                    });
                    // A failing app is skipped without stopping the loop.
                    try {
                        db.fetchAndStoreCategory(item.activityInfo.packageName, unknownCategory);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                downloaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
            // The field is cleared before the final UI update so a later back press exits
            // normally.
            categoryTask = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar pb = WelcomeActivity.this.findViewById(R.id.progressLoad);
                    if (pb == null) return;
                    pb.setVisibility(View.GONE);
                    WelcomeActivity.this.findViewById(R.id.bCategories).setEnabled(true);
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(downloaded ?
                                    R.string.categories_downloaded : R.string.category_download_interrupted),
                            drawerLayout);
                }
            });
            // The flag is stored only when the loop finished.
            if (downloaded) prefs.edit().putBoolean("downloaded_v895", true).apply();
            return null;
        }
    }

    // Animates a view's height from the start height towards the target height
    public class ResizeAnimation extends Animation {
        public View view;
        private int startHeight;
        private int heightDelta;

        public ResizeAnimation(View view, int startHeight, int targetHeight) {
            this.view = view;
            this.startHeight = startHeight;
            heightDelta = targetHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Below 90 % of the time the height moves linearly: start 100 and target 500 give 300
            // at half time; at 90 % a growing view switches to WRAP_CONTENT and a shrinking one
            // keeps its last height, and the animation cancels itself.
            if (interpolatedTime < 0.9) {
                view.getLayoutParams().height = (int) (startHeight + heightDelta * interpolatedTime);
            } else {
                if (heightDelta > 0) {
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                cancel();
            }
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public void showWidgetsFragment(View anchor) {
        // The saved widget card is dropped so the widget page opens its default card.
        prefs.edit().remove("show_cardwidgets").apply();
        navView.setCheckedItem(widgetNavId);
        selectNavItem(widgetNavId);
    }

    public void wearSettings(View view) {
        // These three send one command path to the watch and tell the user to look at it.
        bubbleCallback.sendPath("/start_settings");
        WidgetBubbleUtils.showSnackbarText(this, getString(R.string.check_settings_on_watch), drawerLayout);
    }

    public void wearLauncher(View view) {
        bubbleCallback.sendPath("/start_launcher");
        WidgetBubbleUtils.showSnackbarText(this, getString(R.string.check_launcher_on_watch), drawerLayout);
    }

    public void showWearContacts(View view) {
        bubbleCallback.sendPath("/start_contacts");
        WidgetBubbleUtils.showSnackbarText(this, getString(R.string.check_contacts_on_watch), drawerLayout);
    }

    public void wearContacts(View view) {
        // A null view, as from navigateWithDelay, opens the contacts list without an animation.
        startActivity(new Intent(context, ListWearContactsActivity.class).putExtra
                ("widget", WidgetBubbleUtils.SENTINEL_ID).addFlags(
                view == null ? Intent.FLAG_ACTIVITY_NO_ANIMATION : 0));
    }

    public void easyMode(View view) {
        // A tap on easy_on or easy_off only sets the switch; a null view reads the switch, saves
        // "easy" and reopens the current card with visibleCardId cleared so showHide reapplies its
        // rules without collapsing anything.
        SwitchCompat switchCompat = findViewById(R.id.easy_mode);
        if (switchCompat == null) return;
        if (view != null) {
            switchCompat.setChecked(view.getId() == R.id.easy_off);
        } else {
            easyMode = !switchCompat.isChecked();
            prefs.edit().putBoolean("easy", easyMode).apply();
            int savedId = visibleCardId;
            visibleCardId = 0;
            showHide(findViewById(savedId));
        }
    }

    public void spanok(View view) {
        // A tag of "1" arms the reset and clears a set of onboarding keys; once armed, "5" removes
        // "delete" and any other tag is appended to "timer_extra", so "642" plus "3" gives "6423".
        String n = prefs.getString("timer_extra", "642");
        String t = (String) view.getTag();
        if (t.equals("1")) {
            resetRequested = true;
            prefs.edit().remove("whats_new").remove("loved").remove("feedback_given")
                    .remove("show_card").remove("wearmodel").remove("looks_ok_first")
                    .remove("show_advanced_count").apply();
        } else if (resetRequested) {
            if (t.equals("5")) {
                prefs.edit().remove("delete").apply();
            } else {
                t = n + t;
            }
            prefs.edit().putString("timer_extra", t).apply();
        } else if (t.equals("7")) {
            v5_youtube(findViewById(R.id.yt_app_widgets));
        } else if (t.equals("3") && (flags & 1) > 0) {
            v206_youtube(findViewById(R.id.yt_contacts));
        } else if (t.equals("3") && (flags & 1) == 0) {
            saveSetting(R.string.feature_contact_bubbles, false);
        } else if (t.equals("5")) {
            playVideo(null, R.string.video_bookmark, "Z");
        }
    }

    public void tip(View view) {
        // The view's content description is shown as a snackbar, and the beep view also plays the
        // fragment's beep.
        if (view.getContentDescription() != null) {
            WidgetBubbleUtils.showSnackbarText(context, view.getContentDescription().toString(), drawerLayout);
        }
        if (settingsFragment != null && view.getId() == R.id.beep) {
            try {
                settingsFragment.beep();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void redraw_all(View view) {
        try {
            // A view means a user request: a toast is shown and the activity finishes;
            // redrawNeeded is cleared only when the refresh did not throw.
            WidgetBubbleUtils.clearCaches(context);
            WidgetBubbleUtils.refreshWidgets(context, -1, 0);
            if (view != null) {
                Toast.makeText(context, R.string.action_redraw_all_feedback, Toast.LENGTH_SHORT).show();
                finish();
            }
            redrawNeeded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void viewOverviewChart(View view) {
        // In expert mode with a helper needed, the helper explanation opens instead of the
        // overview link.
        if (!easyMode && settingsFragment != null && settingsFragment.needsHelper) {
            startActivity(new Intent(this, Api26Explain.class).putExtra("get_helper_note", true));
            return;
        }
        openLink(prefs.getBoolean("watch_face_active", false)
                ? R.string.watchface_overview_link : R.string.app_drawer_methods_link);
    }

    public void hw_button_youtube(View view) {
        // These handlers each play one video, passing a fixed one-character marker to playVideo.
        playVideo(null, R.string.video_link_remap_button, "R");
    }

    public void old_youtube(View view) {
        playVideo(view.getTag(), R.string.old_video_link, "O");
    }

    public void button_youtube(View view) {
        playVideo(null, R.string.video_crown, "$");
    }

    public void clock_tap_youtube(View view) {
        playVideo(null, R.string.video_full_screen_clock, "C");
    }

    public void popup_youtube(View view) {
        playVideo(null, R.string.popup_video_link, "u");
    }

    public void quick_swipe_button_youtube(View view) {
        playVideo(null, R.string.video_quick_swipe, "G");
    }

    public void tasker_tube(View view) {
        playVideo(null, R.string.video_tasker, "T");
    }

    public void textfield_youtube(View view) {
        playVideo(null, R.string.video_text_fields, "0");
    }

    public void openWearAppPage(final boolean standalone, final int version) {
        // A non stand-alone watch app opens the companion app; stand-alone opens this package's
        // store page, through LegacyShortcutStub below version 10262 and otherwise directly,
        // retrying without the browsable category on failure.
        if (!standalone) WidgetBubbleUtils.openWearCompanion(context, wearModel);
        else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending");
            if (version < 10262) {
                LegacyShortcutStub.sendNoop(context, viewIntent, null);
            } else
                try {
                    startActivity(viewIntent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                            getPackageName())).setPackage("com.android.vending"));
                }
        }
    }

    public void youtube(final View view) {
        // For the textTheFix view, "huawei_xiaomi" bits steer the flow: & 6 clears bit 1 and & 5
        // clears bit 2. With deviceType 3 and value 3, the first tap opens app details and leaves
        // 2, the next opens the help page and leaves 0.
        if (view != null && view.getId() == R.id.textTheFix) {
            try {
                if (deviceType == 2) {
                    context.startActivity(packageManager.getLaunchIntentForPackage("com.huawei.systemmanager"));
                    prefs.edit().putInt("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 6).apply();
                    return;
                }
                if (deviceType == 3) { // XiaoMi
                    if ((prefs.getInt("huawei_xiaomi", 0) & 1) == 0) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help))));
                        prefs.edit().putInt("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 5).apply();
                    } else {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null));
                        startActivity(intent);
                        prefs.edit().putInt("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 6).apply();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The launcher video tag plays the compatibility video chosen by SDK level; every other
        // tag plays the general video.
        if (view.getTag().toString().equals(getResources().getString(R.string.video_launcher))) {
            playVideo(null, Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ? R.string.gplus_compatibility_old :
                    R.string.gplus_compatibility, "c");
            return;
        }
        playVideo(view.getTag(), R.string.video_link, "L");
    }

    public void guideWear(View view) {
        openLink(R.string.wear_guide_link);
    }

    public void comaptibleWatchFace(View view) {
        openLink(R.string.compatible_watchface_url);
    }

    public void stand_youtube(View view) {
        playVideo(null, R.string.stand_up_video_link, "s");
    }

    public void switchPremium(View view) {
        navView.setCheckedItem(selectNavItem(R.id.nav_premium));
    }

    public void helpLink(View view) {
        try {
            // The view's tag is opened as a URI; any failure is ignored.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse((String) view.getTag())));
        } catch (Exception e1) {
        }
    }

    public void help_widget_lock(View view) {
        playVideo(null, R.string.link_widget_lock, null);
    }

    public void expand(View view) {
        WidgetBubbleUtils.expandView(this, view, 100);
    }

    public void action_click(MenuItem item) {
        if (cloudFragment != null) cloudFragment.onActionSelected(item.getItemId());
    }

    public void pickColor(View view) {
        // The caption colour view edits "caption_color" (default -1) and paints itself; any other
        // view edits "color" with the hex default in the code and paints colorBox. Reset removes
        // the key and shows the default.
        final boolean cloudListColorKey = view.getId() != R.id.captionColor;
        final String keyname = !cloudListColorKey ?
                "caption_color" : "color";
        final int defcolor = cloudListColorKey ? 0x14000000 : -1;
        final GradientDrawable gd = (GradientDrawable) ((ImageView) (cloudListColorKey ?
                findViewById(R.id.colorBox) : view)).getDrawable();
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(WelcomeActivity.this,
                prefs.getInt(keyname, defcolor), true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                prefs.edit().putInt(keyname, color).apply();
                gd.setColor(color);
            }

            @Override
            public void onReset(AmbilWarnaDialog dialog) {
                prefs.edit().remove(keyname).apply();
                gd.setColor(defcolor);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });

        dialog.show();
    }

    public void wyt_youtube(View view) {
        // Each header icon plays its video while its card is expanded (R.drawable.youtube
        // recorded) and runs its action while collapsed: the auto-layout dialog for favorites,
        // configClick for the other two.
        switch (view.getId()) {
            case R.id.wyt_fav:
                if (favDrawableId != R.drawable.youtube) {
                    AutoLayout(null);
                } else playVideo(view.getTag(), R.string.video_full_inactive, "w");
                break;
            case R.id.wyt_arc:
                if (armYoutubeId != R.drawable.youtube) {
                    configClick(view);
                } else playVideo(null, R.string.video_smart_layout, "d");
                break;
            case R.id.wyt_gen:
                if (genYoutubeId != R.drawable.youtube) {
                    configClick(view);
                } else v5_youtube(view);
                break;
            default:
                break;
        }
    }

    public void note7_youtube(View view) {
        // The global header icon in its collapsed state redraws all widgets, which also finishes
        // this activity; otherwise the video plays.
        if (view.getId() == R.id.yt_global && globalYoutubeId != R.drawable.youtube) {
            redraw_all(view);
        } else playVideo(null, R.string.note7, "N");
    }

    public void v5_youtube(View view) {
        if (view.getId() == R.id.yt_global && globalYoutubeId != R.drawable.youtube) {
            redraw_all(view);
        } else playVideo(view.getTag(), R.string.video5, "5");
    }

    public void v630_youtube(View view) {
        // Without a settings fragment or with no themes, the clock dial video plays with no tag;
        // otherwise the themes showcase uses the view's tag.
        playVideo(settingsFragment == null || settingsFragment.themes.isEmpty() ? null
                : view.getTag(), settingsFragment == null || settingsFragment.themes.isEmpty() ?
                R.string.video_670_clock_dial_layout : R.string.themes_showcase_video, "S");
    }

    public void v206_youtube(View view) {
        if (view.getId() == R.id.yt_global && globalYoutubeId != R.drawable.youtube) {
            redraw_all(view);
        } else playVideo(view.getTag(), R.string.v206_video_link, "2");
    }

    public void noWearHelp(View view) {
        openLink(R.string.help_wear_link);
    }

    public void measureCloudRemoveAll(View view) {
        // No widgets gives a hint; with autofit on (default from the launcher check) the user
        // confirms, then goes home, widgets redraw and this activity finishes; otherwise it points
        // to the compatibility setting.
        if (prefs.getStringSet("widgets", new HashSet<>()).isEmpty()) {
            WidgetBubbleUtils.showSnackbarText(this, getString(R.string.v977_no_widgets), drawerLayout);
        } else if (prefs.getBoolean("autofit_widgets", LauncherConstants.isSamsungLauncher(context))) {
            WidgetBubbleUtils.confirmMeasure(context, new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent startMain = new Intent();
                        startMain.setAction(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    redraw_all(null);
                    finish();
                }
            });
        } else WidgetBubbleUtils.showSnackbarText(this, getString(R.string.v977_setting_off_see,
                getString(R.string.v977_autofit_widget), getString(R.string.compatibility_label)),
                drawerLayout);
    }

    public void arcClick(View view) {
        if (settingsFragment != null) settingsFragment.onItemSelected(view.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WidgetBubbleUtils gets the first chance; requests 7171 and 7172 then go to the cloud
        // list's bubble editor when one is open.
        if (WidgetBubbleUtils.handleActivityResult(requestCode, resultCode, data)) return;
        if (cloudFragment != null) {
            BubbleEditor picker = cloudFragment.bubbleEditor;
            if (picker != null) {
                if (requestCode == 7171) {
                    picker.onPhotoPicked(resultCode, data);
                    return;
                }
                if (requestCode == 7172) {
                    picker.onCropResult(resultCode, data);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void compat_youtube(View view) {
        openLink(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ?
                R.string.gplus_compatibility_old : R.string.gplus_compatibility);
    }

    /**
     * Primary views need the fragment's primary, the active views also need pencil mode off, the
     * background and freeze views are untouched, and all others show only outside pencil mode; a
     * settings fragment must exist.
     */
    public void updateFavGroupVisibility(boolean pencilMode) {
        ViewGroup group = findViewById(R.id.fav_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            switch (v.getId()) {
                case R.id.group_primary:
                case R.id.title_primary:
                    v.setVisibility(settingsFragment.hasPrimary ? View.VISIBLE : View.GONE);
                    break;
                case R.id.active_hint:
                    v.setVisibility(easyMode && settingsFragment.hasPrimary ? View.VISIBLE : View.GONE);
                    break;
                case R.id.group_inactive:
                case R.id.title_active:
                    v.setVisibility(settingsFragment.hasPrimary && !pencilMode ? View.VISIBLE : View.GONE);
                    break;
                case R.id.fav_background:
                case R.id.cbFreezeFavorites:
                    break;
                default:
                    v.setVisibility(pencilMode ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void calibrate(View view) {
        measureCloudRemoveAll(view);
    }

    /**
     * Shows the sync icon for five seconds before the disconnected icon returns, restarting the
     * timer on each call; callers check that optionsMenu is non-null.
     */
    public void updateDisconnectedIcon() {
        optionsMenu.findItem(R.id.disconnected).setIcon(android.R.drawable.ic_popup_sync);
        uiHandler.removeCallbacks(disconnectIconRunnable);
        uiHandler.postDelayed(disconnectIconRunnable, 5000);
    }

    /**
     * The widget page reads "show_cardwidgets", falling back to "show_card"; the saved id is used
     * only if its view exists, is tagged "title" and is visible, else title_how on the widget page
     * or title_wear elsewhere.
     */
    int getCardToShow() {
        int card = prefs.getInt("show_card" + (currentNavId == widgetNavId ? "widgets" : ""), prefs
                .getInt("show_card", 0));
        if (findViewById(card) == null || findViewById(card).getTag() == null ||
                !(findViewById(card).getTag().toString().equals("title")) || findViewById(card)
                .getVisibility() != View.VISIBLE) {
            card = currentNavId == widgetNavId ? R.id.title_how : R.id
                    .title_wear;
        }

        return card;
    }

    public void getKeyApp(View view) {
        String appPackageName = "dyna.logix.bookmarkbubbles.key";
        Uri uri = Uri.parse("market://details?id=" + appPackageName);

        // Opens the key app's store page and finishes; when no store app handles it the failure is
        // ignored and this activity stays open.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
            finish();
        } catch (Exception e) {
        }
    }
}
