/*
 * Runs the premium screen. onCreate decides ownership from a companion package's signature and
 * version, a second installed package, or a stored code; failing those it starts the billing
 * connection after a short delay. The billing helper classes fill skuDetailsMap, tipLabels and the
 * flags bitmask (1 widgets, 2 wear). They then call back into applyPurchaseState,
 * setPurchaseState, refreshBilling, showBillingWarning and showThanks. startPurchase turns a
 * product code into a SKU and launches the billing flow, falling back to the store page. onLoad
 * must run before any SKU or package field is used; the remaining methods serve menus, dialogs, a
 * diagnostic email and self-restarts carrying a "go" extra.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;

import app.bubbles.ui.LauncherConstants;
import app.cloud.KeyValue;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.util.HouseAd;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;
import watchlink.standin.WatchLink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PremiumActivity extends AdPromptActivity {
    public static final String[] WEAR_COMPANION_PACKAGES = new String[] { "com.google.android.apps.wear.companion", "com.fossil.wearables.fossil", "com.samsung.android.heartplugin", "com.mobvoi.companion.at" };
    public static final String[] WATCH_PLUGIN_PACKAGES = new String[] { "com.samsung.android.waterplugin", "com.samsung.android.heartplugin", "com.samsung.android.app.watchmanager", "com.samsung.android.app.watchmanager2" };
    /**
     * Icons for the five tip rows in showUpgradeDialog, matched to tipLabels by index.
     */
    static final int[] tipDrawables = new int[]{R.drawable.tip_1, R.drawable.tip_3, R.drawable.tip_5, R.drawable.tip_7, R.drawable.tip_10};
    /**
     * Product ids built by onLoad from skuPrefix. They are null until onLoad has run, and
     * BillingReadyListener queries all four.
     */
    String upgradeSku;
    String widgetSku;
    String wearSku;
    String proSku;
    /**
     * Appended as-is to the diagnostic email body; a null value shows up as the text "null".
     */
    protected StringBuilder extraInfo;
    /**
     * The instance that held activeInstance when this one was created. onDestroy hands the slot
     * back to it.
     */
    private PremiumActivity previousActivity;
    /**
     * Null until BillingConnector builds it. It is set back to null when billing is unavailable or
     * the activity is destroyed, and both showUpgradeDialog and startPurchase test for that.
     */
    com.android.billingclient.api.BillingClient billingClient;
    protected Menu optionsMenu = null;
    protected String language = null;
    /**
     * Written by setPurchaseState: true once SKU details load at startup, false when billing
     * fails. While it is false, startPurchase sends codes below 8 to the store page.
     */
    private boolean premiumFlag = false;
    protected View contentView = null;
    long lastActionTime = 0L;


    /**
     * Reads the license state from prefs; any exception counts as not enabled.
     */
    protected boolean isBubbleEnabled() {
        try {
            return WidgetBubbleUtils.isLicenseActive(prefs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records an ownership mask (1 widgets, 2 wear, 3 both). The snackbar and widget refresh
     * happen only when the license was not already active, so repeat confirmations stay quiet.
     */
    final void applyPurchaseState(int flag, int premium) {
            if(!isBubbleEnabled()){
                WidgetBubbleUtils.showSnackbarText(this, getString(flag), contentView);
                WidgetBubbleUtils.refreshWidgets(context, -1, 0);
            }
            flags = premium;
            // Persists time stamps, the mask and the pro flag. PurchaseRestoreListener later
            // compares the stored "fajta" mask with fresh flags to detect a change.
            prefs.edit().putLong("delete", System.currentTimeMillis() ).putInt("fajta", premium).putLong("net", System.currentTimeMillis() ).putBoolean("pro", true).apply();
            // Only the wear bit triggers onOwnershipChanged: a mask of 1 skips it, while 2 or 3
            // calls it.
            if((flags & 2) != 0)
                onOwnershipChanged();
            hideGoProItem();
            if(flags != 0) {
                final NavigationView navigationView = findViewById(R.id.nav_view);
                // Renames the navigation "video" item to the tip entry. If the drawer or its menu
                // is not built yet, the change waits 2000 ms; otherwise it is posted with no
                // delay. The view is looked up again inside because the one captured here may be
                // null.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NavigationView navView = findViewById(R.id.nav_view);
                            if(navView == null)
                            return;
                            final MenuItem menuItem = navView.getMenu().findItem(R.id.action_video);
                            menuItem.setTitle(R.string.v967_buy_coffee);
                            menuItem.setIcon(R.drawable.tip_3);
                         }
                         catch (Exception e) {
                          e.printStackTrace();
                        }
                    }
                }, (navigationView == null || navigationView.getMenu() == null) ? 2000 : 0);
            }
    }
    /**
     * Filled by SkuDetailsListener, keyed by SKU. startPurchase only launches a flow for a SKU
     * present here.
     */
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Posted by checkVersionCode 5 s after an accepted version is found, and removed by onStop if
     * still waiting. It starts the target package's ".hi" service only for store installs, as a
     * foreground service from API 26, and shows the update prompt if the start throws.
     */
    Runnable startServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if(WidgetBubbleUtils.isInstalledFromStore(context)) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(targetPackage, targetPackage + ".hi"));
                    if(Build.VERSION.SDK_INT >= 26)
                        startForegroundService(intent);
                    else startService(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showUpdateRequired();
                }
            }
        }
    };

    /**
     * Maps a product code to a SKU and launches the billing flow. Every failure path opens the
     * store page and closes this screen.
     */
    private void startPurchase(int premium) {
        // Codes below 8 also need premiumFlag, that is, successful SKU loading at startup. Tip
        // codes 9 to 13, and 8, need only a client.
        if (billingClient == null || (premium < 8 && !this.premiumFlag)) {
            openStorePage();
            finish();
            return;
        }

            try {

                // Example: tip row id 3 arrives as 11 and becomes skuPrefix + "3". Code 2 is wear,
                // 1 widgets, 3 pro, and any other value, such as 8 or 0, falls through to the
                // upgrade SKU.
                String sku = premium > 8 ? (skuPrefix + (premium - 8)) :
                             premium == 2 ? wearSku :
                             premium == 1 ? widgetSku :
                             premium == 3 ? proSku : upgradeSku;

                // Missing details mean the product was not returned by the details query, so the
                // store page is used instead.
                if(!skuDetailsMap.containsKey(sku)){
                    openStorePage();
                    finish();
                }
                else if(billingClient.launchBillingFlow(this, com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsMap.get(sku))
                        .build())
                        .getResponseCode() != 0){
                    openStorePage();
                    finish();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                openStorePage();
                finish();
            }
    }

    protected String getExtraInfo(){
        return  "";
        }

    protected boolean isCloseAllowed(){
        return true;
    }

    /**
     * Opens a help search for the typed text, URL-encoded; a failure to start a viewer is ignored.
     */
    private void searchWeb(EditText editText) {
        try {
            String query = editText.getText().toString();
            Uri uri = Uri.parse("https://help.example/?s="+ Uri.encode(query));
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Queues the update message five times as long toasts, then opens the target's store page.
     */
    private void showUpdateRequired() {
        for(int i = 0; i < 5; i ++)
        Toast.makeText(this, R.string.update_key, Toast.LENGTH_LONG).show();
        openStorePage();
    }

    /**
     * Checks the target package's versionCode against seven accepted codes. An exact match
     * schedules startServiceRunnable; a code below newWear shows the update prompt; any other code
     * shows the "updated" message and opens this app's own store page. Example: 700 is unlisted
     * and not below 671, so it takes the last branch and returns false. An uninstalled target
     * throws and also returns false.
     */
    private boolean checkVersionCode(int min, int last, int lastWear, int newCode, int newWear, int newTablet, int newPro) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            int versionCode = packageInfo.versionCode;
            if(versionCode == min || versionCode == last || versionCode == lastWear || versionCode == newCode || versionCode == newWear || versionCode == newTablet || versionCode == newPro)
                handler.postDelayed(startServiceRunnable, 5000);
            else if(versionCode < newWear)
                showUpdateRequired();
            else {
                for(int i = 0; i < 5; i ++)
                Toast.makeText(context, R.string.updated_key, Toast.LENGTH_LONG).show();
                openMarketUrl("market://details?id=dyna.logix.bookmarkbubbles.widgets");
            }
            return (versionCode == min || versionCode == last || versionCode == lastWear || versionCode == newCode || versionCode == newWear || versionCode == newTablet || versionCode == newPro );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without a client, this starts a non-startup connection instead. SkuDetailsListener then
     * calls this method again once prices are loaded.
     */
    protected void showUpgradeDialog() {
        if(billingClient == null) {
            createSetupRunnable(false).run();
            return;
        }
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.coffee, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(textEntryView)
                .setIcon(R.drawable.tip_5)
                .setTitle(R.string.v967_buy_coffee)
                .setNegativeButton(R.string.not_now,null)
                .show();
        // Row ids are 1 to 5, so clicks become codes 9 to 13, which startPurchase maps to the tip
        // SKUs.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(v.getId() + 8);
                dialog.dismiss();
            }
        };
        // Margin, text size and tint color are shared by every row added below.
        int dip8 = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int size = getResources().getDimensionPixelSize(R.dimen.help_text_big);
        int textColorPrimary = getResources().getColor(R.color.black_text);
        // When shown is false, an extra disabled row with a coin icon is added above the tip rows.
        if(!shown) {
            TextView textView = new TextView(this);
            textView.setText(R.string.v9778_watch_an_ad);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.coin, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= 21)
                textView.getCompoundDrawables()[0].setTint(textColorPrimary);
            textView.setPadding(dip8 * 3,dip8,0, 0);
            textView.setCompoundDrawablePadding(dip8);
            textView.setEnabled(false);
            ((ViewGroup) textEntryView).addView(textView);
            applyTitleStyle(textView);
        }
        // One clickable row per tip. Labels are the prices written by SkuDetailsListener, or the
        // default names before that.
        for(int i = 0; i < 5; i ++) {
            TextView textView = new TextView(this);
            textView.setText(tipLabels[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textView.setCompoundDrawablesWithIntrinsicBounds( tipDrawables[i], 0, 0, 0);
            if (Build.VERSION.SDK_INT >= 21)
                textView.getCompoundDrawables()[0].setTint(textColorPrimary);
            textView.setPadding(dip8 * 3,dip8,0, 0);
            textView.setCompoundDrawablePadding(dip8);
            textView.setBackgroundResource(R.drawable.ripple);
            textView.setOnClickListener(listener);
            textView.setId(i + 1);
            ((ViewGroup) textEntryView).addView(textView);

        }
    }

    /**
     * Default tip labels, overwritten by SkuDetailsListener with prices or empty strings.
     */
    String[] tipLabels = {"Tea","Coffee","Capuccino","Latte","Happy birthday"};

    /**
     * Builds a diagnostic email. source is a short tag for where it was opened, such as "H", "B"
     * or "5".
     */
    public void sendEmail(String source) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.phone_app_name) + " v10.26w issue");
        String launcherPackage;
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the default home app; on any failure the exception message is reported in
            // its place.
            launcherPackage = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (Exception e) {
            launcherPackage = e.getMessage();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float padX = prefs.getInt("pad_x", 51);
        // Offset from the default 51: pad_x 60 gives 9, and 51 gives 0.
        float padXOffset = padX < 51f || padX > 51f ? padX - 51f : 0f;
        float padY = prefs.getInt("pad_y", 51);
        float padYOffset = padY < 51f || padY > 51f ? padY - 51f : 0f;
        float stretch = prefs.getInt("stretch", 41);
        // Maps stretch onto a factor centred on 41: 31 gives 1/((51-31)/10) = 0.5, 41 gives 1, and
        // 51 gives (51-31)/10 = 2.
        float stretchFactor = stretch < 41f ? 1f / ((51f - stretch) / 10f) : stretch > 41f ? (stretch - 31f) / 10f : 1f;
        String youtube = prefs.getString("youtube", "");
        // Logs longer than 12 characters are cut to their first 10 characters plus the length, so
        // a 15-character log becomes those 10 then ":15".
        String youtubeShort = youtube.length() > 12 ? youtube.substring(0, 10) + ":" + youtube.length() : youtube;
        // flags indexes "fhsp", so the values 0 to 3 each give one letter. The per-launcher scale
        // defaults to 1 when autofit applies and to -1 otherwise.
        String body = new StringBuilder().append("Device info: ").append(source).append("/M[")
                .append(Build.MANUFACTURER).append("] D[").append(Build.DEVICE).append("] M[").append(Build.MODEL)
                .append(prefs.contains("androidGo") ? prefs.getBoolean("androidGo", false) ? "-GO" : "-NoGO" : "")
                .append("] P[").append(Build.PRODUCT).append("] B[").append(Build.BRAND).append(":").append(daysSinceInstall)
                .append(":").append(prefs.getString("coffee", "")).append(":").append(prefs.getString("wcoffee", ""))
                .append("]\nH[").append(Build.HARDWARE).append("] R[").append(metrics.widthPixels).append("*")
                .append(metrics.heightPixels).append("/").append(metrics.densityDpi).append("/")
                .append(metrics.scaledDensity).append("/").append(getResources().getConfiguration().fontScale)
                .append("] A[").append(Build.VERSION.SDK_INT).append("] W[")
                .append(prefs.getBoolean("primary_wear", false) ? "wear" : "widget").append("] L[").append("fhsp".charAt(flags))
                .append(language == null ? "0" : language).append(prefs.getString("timer_extra", "641"))
                .append("] 1[")
                .append(prefs.contains("looks_ok_first") ? prefs.getBoolean("looks_ok_first", false) ? "Y" : "N" : "X")
                .append("] W").append(prefs.getStringSet("widgets", new HashSet<>()).toString()).append(" i[")
                .append(prefs.getString("pack_def", "-")).append("] t[").append(extraInfo).append("]")
                .append("\nL[").append(launcherPackage).append(":")
                .append(prefs.getFloat("scale_x_" + launcherPackage, prefs.getBoolean("autofit_widgets", LauncherConstants.isSamsungLauncher(context)) ? 1f : -1f))
                .append(",")
                .append(prefs.getFloat("scale_y_" + launcherPackage, prefs.getBoolean("autofit_widgets", LauncherConstants.isSamsungLauncher(context)) ? 1f : -1f))
                .append("] C[").append(prefs.getBoolean("launcher_safe", false)).append("] P[").append(stretchFactor).append(":")
                .append(padXOffset).append(",").append(padYOffset).append("]").append(" S[")
                .append(packageManager.checkSignatures(getPackageName(), "dyna.logix.wear.inactivity.tracker.stand.up.alert") == 0
                        ? "tand" + (prefs.getBoolean("stand", false) ? "=Y" : "NO") : "-")
                .append("] Y[").append(youtubeShort).append("/")
                .append(prefs.getInt("intro_seconds", 0)).append("s]").append("\n\n")
                .append(getResources().getString(R.string.add_comments))
                .append("\n\n").append(getExtraInfo()).toString();
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The stored phone and wear logs are removed whenever a report is built.
        prefs.edit().remove("phonelog").remove("wearlog").apply();
        try {
            startActivity(intent);
            // Success shows three long toasts; if no app accepts the intent, two failure toasts
            // are shown instead.
            for (int i = 0; i < 3; i++)
                Toast.makeText(getApplicationContext(), R.string.email, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            for (int i = 0; i < 2; i++)
                Toast.makeText(getApplicationContext(), R.string.email_fail, Toast.LENGTH_LONG).show();
        }
        // The body is copied to the clipboard with the address on top in both cases, so it can be
        // pasted by hand if sending failed.
        try {
            String clipText = "Address: support@mail.example\n\n" + body;
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Bubble Cloud Configuration", clipText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With upto1023 false, any installed version counts; with true, the versionCode must be
     * between 274 and 299. A missing package returns false.
     */
    public boolean isPackageInstalled(String packageName, boolean upto1023) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            int versionCode = packageInfo.versionCode;
            return !upto1023 || (versionCode >= 274 && versionCode <= 299);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens the target's page in the store app. When no install receiver can be registered the
     * screen finishes; otherwise it stays and restarts on the next package install. Errors are
     * ignored.
     */
    protected void openStorePage() {
        Uri uri = Uri.parse("market://details?id=" + targetPackage);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
            if (!registerInstallReceiver())
                finish();
        } catch (Exception e) {
        }
    }

    /**
     * A null dialogOrItem gives an info-only dialog with OK and Cancel that sends nothing.
     * Otherwise the positive button sends an email tagged "H".
     */
    public void showEmailDevDialog(final Object dialogOrItem) {
        final LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.email_dev, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(textEntryView)
                .setIcon(R.drawable.ic_support)
                .setTitle(R.string.email_dev_title)
                .setPositiveButton(dialogOrItem != null ? R.string.action_email : android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if(dialogOrItem != null)
                        sendEmail("H");
                    }
                })
                .setNegativeButton(dialogOrItem != null ? R.string.not_now : android.R.string.cancel, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
            // In the info-only case the image is swapped to a red arrow after 3 s; errors there
            // are ignored.
            if (dialogOrItem == null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((ImageView)textEntryView.findViewById(R.id.image)).setImageResource(R.drawable.red_arrow);
                    }
                    catch (Exception e){
                    }
                }
                }, 3000);
        textEntryView.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                openYoutube();
            }
        });
        final EditText searchBox = textEntryView.findViewById(R.id.search_help);
        textEntryView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                searchWeb(searchBox);
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Search runs on the keyboard search action or an Enter key-down. Other keys
                // return false so the default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchWeb(searchBox);
                    return true;
                }
                return false;
            }
        });

        dialog.show();

    }

    public void onPurchasesRestored() {
    }


    /**
     * Returns true only for items fully handled here. Privacy, about, done and home run their
     * action but return false, so onOptionsItemSelected also passes them to the superclass.
     */
    protected boolean handleMenuItem(int id) {
           if (id == R.id.action_settings) {
               Intent intent = new Intent(context, WelcomeActivity.class);
               intent.putExtra("standAlone", false);
               startActivity(intent);
               return true;
           }
           if (id == R.id.action_dyna_logix) {
               openLink(R.string.all_dyna_apps);
               return true;
           }
           if (id == R.id.privacy) {
               privacy_policy(null);
           } else if (id == R.id.action_about) {
               showAboutDialog();
           } else if (id == R.id.action_beta) {
               openLink(R.string.beta_link);
               return true;
           } else if (id == R.id.action_copyright) {
               openLink(R.string.copyright_link);
               return true;
           } else if (id == R.id.action_trouble_shoot) {
               openLink(R.string.trouble_shoot_link);
               return true;
           } else if (id == R.id.action_google_plus) {
               openLink(R.string.google_plus_link);
               return true;
           } else if (id == R.id.action_video) {
               // Owners (flags != 0) get the tip dialog on the entry that applyPurchaseState
               // renamed; everyone else gets the video.
               if(flags == 0)
               openYoutube();
               else
               showUpgradeDialog();
               return true;
           } else if(id == R.id.done){
               if(isCloseAllowed()) finish();
           } else if (id == android.R.id.home) {
               onUpHome();
           }
           return  false;
    }


    /**
     * Shows the before-you-buy dialog unless the code is 7 or above 8, or the user has already
     * seen the relevant setup. Wear (2) is skipped once "wearmodel" exists, widgets (1) once
     * "looks_ok_first" is true, and both (3) if either holds. Example: code 2 with "wearmodel"
     * stored goes straight to startPurchase.
     */
    protected void showItemDetails(final int premium) {
        boolean oftenGoto = prefs.getBoolean("looks_ok_first", false);
        boolean shownWear = prefs.contains("wearmodel");
        if(premium != 7 && premium <= 8 && (premium != 3 || (!oftenGoto && !shownWear)) && (premium != 2 || !shownWear) && (premium != 1 || !oftenGoto)) {
            {
                final LayoutInflater factory = LayoutInflater.from(context);
                final View textEntryView = factory.inflate(R.layout.before_you_buy, null);
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setView(textEntryView)
                        .setIcon(R.drawable.ic_main)
                        .setTitle(R.string.before_you_upgrade)
                        .setPositiveButton(premium == 2 ? R.string.wear_pro : premium == 1 ? R.string.widget_pro : R.string.wear_widget, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startPurchase(premium);
                            }
                        })
                        .setNegativeButton(R.string.action_forums, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLink(R.string.trouble_shoot_link);
                            }
                        }).setNeutralButton(R.string.action_email, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendEmail("B");
                            }
                        })
                        .create();
                // Hides one of the two notes. Example: code 2 with no "wearmodel" and no widget
                // confirmation makes the condition false, so widget_ok is hidden and wear_ok
                // stays.
                textEntryView.findViewById(!oftenGoto && (shownWear || premium != 2 && (premium != 3 || !prefs.getBoolean("primary_wear", false))) ? R.id.wear_ok : R.id.widget_ok).setVisibility(View.GONE);
                textEntryView.findViewById(R.id.help_widget).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(Build.VERSION.SDK_INT < 25 ? R.string.gplus_compatibility_old : R.string.gplus_compatibility);
                    }
                });
                textEntryView.findViewById(R.id.help_wear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(R.string.help_wear_link);
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                    }
                });
                dialog.show();
                return;
            }
        }
        startPurchase(premium);
    }

    /**
     * Opens this app's store page and queues the seven rating toasts. It marks "loved" even if the
     * store could not open, and "loved" hides the email item in onCreateOptionsMenu.
     */
    void rateApp() {
        Uri uri = Uri.parse("market://details?id=dyna.logix.bookmarkbubbles.widgets");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myIntent.setPackage("com.android.vending"));
            Toast.makeText(getApplicationContext(), R.string.five_star, Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), R.string.five_star1, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), R.string.five_star2, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), R.string.five_star3, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), R.string.five_star4, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), R.string.five_star5, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), R.string.five_star6, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
        prefs.edit().putBoolean("loved", true).apply();
    }

    protected void showGoProItem() {
        try {
            // Does nothing before onCreateOptionsMenu has stored the menu.
            if (optionsMenu != null && optionsMenu.findItem(R.id.action_go_pro) != null)
                optionsMenu.findItem(R.id.action_go_pro).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showAboutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.action_about)
                .setMessage(getString(R.string.phone_app_name) + " version 10.26w (build 10262)")
                .setPositiveButton(R.string.check_updates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openMarketUrl("market://details?id=dyna.logix.bookmarkbubbles.widgets");
                    }
                }).setNegativeButton(R.string.premium_version, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which1) {
                        openPremium();
                    }
                }).setNeutralButton(getString(R.string.whats_new) + "10.26w", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which2) {
                        showWhatsNew(true);
                    }
                })
                .setIcon(R.drawable.ic_main)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
               WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * Besides hiding the item, it refreshes the pro status, which ends in updateAdVisibility.
     */
    protected void hideGoProItem() {
        try {
            if (optionsMenu != null && optionsMenu.findItem(R.id.action_go_pro) != null)
                optionsMenu.findItem(R.id.action_go_pro).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshProStatus();
    }

    final void onOwnershipChanged() {
    }

    protected void restoreGoProItem() {
        try {
            if (optionsMenu != null && optionsMenu.findItem(R.id.action_go_pro) != null)
                optionsMenu.findItem(R.id.action_go_pro).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void feedback(final MenuItem item) {
        // The long texts are used only when opened without a menu item and the two button strings
        // are identical.
        boolean longText = item == null && getResources().getString(R.string.button_rate_play_store).equals( getResources().getString(R.string.feedback_long_button));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.action_feedback)
                .setMessage(longText ? R.string.feedback_prompt_long : R.string.feedback_prompt)

                        // Set the action buttons
                .setNegativeButton(longText ? R.string.button_problem_long : R.string.button_problem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmail("5");
                    }
                })
                .setPositiveButton(longText ? R.string.button_rate_long : R.string.button_rate_play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp();
                    }
                }).setIcon(R.drawable.f1dynalogix);
        // The "next time" button appears only for automatic prompts not yet answered. Opening the
        // dialog marks feedback as given; "next time" undoes that and doubles the wait, so day 5
        // with ask_later 3 stores max(5,3)*2 = 10.
        if (item == null && !prefs.getBoolean("feedback_given", false))
            builder
            .setNeutralButton(R.string.next_time, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("feedback_given", false).putInt("ask_later", Math.max(daysSinceInstall, prefs.getInt("ask_later", 3)) * 2).apply();
            }});
        prefs.edit().putBoolean("feedback_given", true).apply();
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();

    }

    private BroadcastReceiver installReceiver = null;
    /**
     * The field is nulled only when unregistering succeeds, so a failed attempt can be retried.
     */
    protected void unregisterInstallReceiver(){
        if(installReceiver != null) {
            try {
                unregisterReceiver(installReceiver);
                installReceiver = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Registers only on SDKs above 25 by LauncherConstants, and a repeated call reuses the
     * existing receiver. When any package is added, the activity unregisters, finishes and
     * restarts with "go" 0 and no animation.
     */
    public boolean registerInstallReceiver(){
        if(LauncherConstants.isSdkAbove25) {
            if(installReceiver != null)
                return true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(installReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterInstallReceiver();
                    finish();
                    startActivity(getIntent().putExtra("go",0).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }, filter);
            return true;
        }
        return false;
    }
    /**
     * Posts to the UI thread so it can be called from the billing listeners. It restarts the
     * screen on the premium card and hides the go-pro item.
     */
    protected void showThanks(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, R.string.thank_you, Toast.LENGTH_LONG).show();
                    try {
                        finish();
                        startActivity(getIntent().putExtra("go", R.id.card_premium));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (optionsMenu != null)
                        optionsMenu.findItem(R.id.action_go_pro).setVisible(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    protected void onUpHome(){

    }

    protected void openPremium() {
        getPro(null);
    }

    /**
     * Non-owners are sent to the welcome screen's premium card; owners get the tip dialog.
     */
    public void getPro(MenuItem item) {
        if(flags == 0)
        {
            finish();
            startActivity(new Intent(context, WelcomeActivity.class).putExtra("go", R.id.card_premium));
        }
        else
         showUpgradeDialog();
    }

    public void help_translate(MenuItem item) {
        // Shown for a menu tap, or once automatically when the language is not "en". The
        // "new_language" flag stops later automatic showings.
        if((item != null) || (!language.equals("en") && !prefs.getBoolean("new_language", false))) {
            prefs.edit().putBoolean("new_language", true).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle(R.string.local_new_title)
                    .setMessage(R.string.local_new_prompt)
                            // Set the action buttons
                    .setNegativeButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.local_button_english, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLanguage("en");
                        }
                    })
                    .setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLink(R.string.local_button_translate);
                        }
                    }).setIcon(R.drawable.ic_globe);
            final AlertDialog d = builder.create();
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    WidgetBubbleUtils.fitButtonRow(d.getButton(AlertDialog.BUTTON_POSITIVE));
                }
            });
            d.show();
        }
    }

    public void setLanguage(String lang){
        // Setting the language already in use does nothing; a new one is saved and the screen
        // restarts to apply it.
        if(!lang.equals(language)) {
            prefs.edit().putString("language", lang).apply();
            language = lang;
            finish();
            startActivity(getIntent().putExtra("go",0).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    public void saveSetting(int id, boolean manualCheck) {
        WidgetBubbleUtils.openProPage(context, manualCheck, id);
    }

    /**
     * Holds the delayed BillingConnector posted in onCreate, and the connector clears it when it
     * runs. onCreate calls refreshBilling itself only when this is still null, and onDestroy drops
     * its pending callbacks.
     */
    Handler setupHandler = null;

    /**
     * Raw strings that onLoad passes through removeFilteredChars; none of them is usable before
     * onLoad runs.
     */
    protected String targetPackage = "jqdjwq jynwaqj. jlqo jgw qiqxj. wbjojo wkmwa qqrqjkw bjubjwbljqeqwjs. kqwjeqjyj";
    private String sfsPackage = "whquw. wvqi qwcwzw qiqwa wqnw. wdqweqwa qwtwh wtqo qsvqow qiw cjwed";
    private String contactTag = "www wdjqyna.lo jgqixq. Wewj war. jin qac tij viqty. trqwqjacjk qwerj.qs wjtajqwnqdj. wqujqp.jaw ljeqwrqt";
    String skuPrefix = "wjdj ywjqn qaqjw. jlqw qjoj wgijx.bj wjo jwokjm qw qjqaqrqkj wbwuj bjbjl wejs.";
    private String skuSuffix = "wqjqaj pwjpj wjsw fwu jwlwl";

    /**
     * Must run before any billing or package check, since the SKU fields stay null and the package
     * strings raw until it does. upgradeSku uses only the first four characters of the cleaned
     * suffix, while proSku uses all of it. It also loads flags from the stored license status.
     */
    private void onLoad() {
        targetPackage = WidgetBubbleUtils.removeFilteredChars(targetPackage);
        sfsPackage = WidgetBubbleUtils.removeFilteredChars(sfsPackage);
        skuPrefix = WidgetBubbleUtils.removeFilteredChars(skuPrefix);
        proSku = skuPrefix + WidgetBubbleUtils.removeFilteredChars(skuSuffix);
        upgradeSku = skuPrefix + WidgetBubbleUtils.removeFilteredChars(skuSuffix).substring(0, 4);
        contactTag = WidgetBubbleUtils.removeFilteredChars(contactTag);
        contactTag = contactTag.replace("W", "w");
        wearSku = skuPrefix + "wear";
        widgetSku = skuPrefix + "widgets";
        flags = WidgetBubbleUtils.getLicenseStatus(prefs);
    }

    /**
     * True when the signature and version check in onCreate confirms ownership.
     */
    protected boolean ownedFlag = false;
    /**
     * When set, PurchaseRestoreListener finishes the activity after a detected ownership change.
     */
    protected boolean finishAfterBuy = false;
    /**
     * Each call builds a new connector. startup true adds a purchase restore and passes prices to
     * setPurchaseState; false reopens the tip dialog once details load.
     */
    private Runnable createSetupRunnable(boolean startup) {
        return new BillingConnector(this, startup);
    }


    protected void onPostSetup() {
    }

    protected void openLink(int link) {
        Uri uri = Uri.parse(getResources().getString(link));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the library's debug message, shows the go-pro item again and restarts on the premium
     * card. It is posted to the UI thread because the billing listeners call it.
     */
    public void showBillingWarning(final com.android.billingclient.api.BillingResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WidgetBubbleUtils.showSnackbarText(context, "Warning: " + result.getDebugMessage(), contentView);
                onBillingWarningShown();
                showGoProItem();
                try {
                    finish();
                    startActivity(getIntent().putExtra("go", R.id.card_premium));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With startup set, setPurchaseState(false, ...) clears premiumFlag and reports no prices. The
     * client is then ended and dropped, so the next showUpgradeDialog reconnects.
     */
    public void onBillingUnavailable(final boolean startup) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startup)
                    setPurchaseState(false, null, null, null, null);
                try {
                    if (billingClient != null)
                        billingClient.endConnection();
                    billingClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshBilling();
            }
        });
    }

    public void openMarketUrl(String url) {
        Uri uri = Uri.parse(url);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
        } catch (Exception e) {
        }
    }

    protected void setPurchaseState(boolean popup, String proPrice, String upPrice, String wearPrice, String widgetPrice) {
        // popup becomes premiumFlag, which gates startPurchase for codes below 8.
        this.premiumFlag = popup;
        onPriceLoaded(popup, proPrice, upPrice, wearPrice, widgetPrice);
    }

    protected void onPriceLoaded(boolean success, String wearWidget, String wearInApp, String wearPrice, String widgetPrice) {
    }

    protected void onBillingWarningShown() {
    }

    public void onPurchaseUpdated() {
        updateAdVisibility();
    }

    protected void refreshProStatus() {
        onPurchaseUpdated();
    }

    protected void refreshBilling() {
        // Shows the go-pro item when nothing is owned and hides it otherwise.
        if (flags == 0)
            restoreGoProItem();
        else
            hideGoProItem();
    }
    /** Connects the watch link: once a watch is there, onPostSetup follows on the main thread. */
    protected void onSetupViews() {
        if (!WatchLink.getConnectedNodes().isEmpty())
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The post runs later, so an activity that is already finishing skips
                    // onPostSetup.
                    if (!isFinishing()) onPostSetup();
                }
            });
    }


    protected void clearEditState() {
        // A bubble edit in progress ("wedit" set) is cleared and the widgets are redrawn;
        // otherwise only the edit flag is reset.
        if(prefs.getInt("wedit", -1) !=  -1) {
            prefs.edit().putInt("wedit", -1).putBoolean("ineditbubble", false).apply();
            WidgetBubbleUtils.refreshWidgets(context, -1, 0);
        }
        else
        prefs.edit().putBoolean("ineditbubble", false).apply();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without resources the process is killed outright.
        if(getResources() == null)
            android.os.Process.killProcess(android.os.Process.myPid());
        context = this;

        // Chains this instance into activeInstance; onDestroy restores the previous one.
        previousActivity = activeInstance;
        activeInstance = this;
        handler = new Handler();
        // Applies the stored language once. A non-null result may offer the translation dialog.
        if( language == null && (language = WidgetBubbleUtils.applyLanguage(context, prefs)) != null )
            help_translate(null);
        // onLoad must come before the checks below, which use targetPackage, sfsPackage and the
        // SKUs.
        onLoad();
        // Ownership is confirmed when the target package has the same signature and one of the
        // listed version codes. Because of the short-circuit, checkVersionCode runs only when the
        // signatures match.
        if (packageManager.checkSignatures(context.getPackageName(), targetPackage) != 0 || !checkVersionCode(476, 511, 562, 605, 671, 973, 1026)) {
            // Otherwise, an installed second package in the 274 to 299 version range grants
            // widgets (1).
            if(isPackageInstalled(sfsPackage, true)) {
                applyPurchaseState(R.string.sfsv_confirmed, 1);
            }
            else
            if(prefs.getString("timer_extra", "641").equals("577333773")) {
                if(flags == 0)
                rateApp();
                applyPurchaseState(R.string.accept, 3);
            }
            else {
                // Failing all of these, the billing connection starts 500 ms later with startup
                // true, which restores purchases and loads prices.
                setupHandler = new Handler();
                setupHandler.postDelayed(createSetupRunnable(true), 500);
            }
        }
        else
        {
            applyPurchaseState(R.string.ownership_confirmed, 3);
            ownedFlag = true;
        }
        adsEnabled = isEligible();
        bubbleCallback = new BitmapUtils(context);

        onSetupViews();

        try {
            cutoffTime = packageManager.getPackageInfo(getPackageName(), 0).firstInstallTime;
            // Counts whole days since first install plus one, so 36 hours gives 1 + 1 = 2. On
            // failure the field keeps its default of 2.
            daysSinceInstall =  (int)((System.currentTimeMillis() - cutoffTime) / (24 * 60 * 60 * 1000)) + 1;
       }
       catch (Exception e){
            e.printStackTrace();
       }

        (new StartupTask()).execute();

        // Automatic feedback prompt for owners who have not answered it yet. It needs "whats_new"
        // to equal the current version string and the install to be older than "ask_later" days (3
        // by default).
        if(flags != 0  && !prefs.getBoolean("feedback_given", false) && prefs.getString("whats_new", "2.99").equals("10.26w") && daysSinceInstall > prefs.getInt("ask_later", 3))
            feedback(null);


        // The widget providers are enabled once "looks_ok_first" exists or the widget bit is
        // owned.
        boolean contactsWanted = prefs.contains("looks_ok_first") || (flags & 1) > 0;
        setActivityEnabled(dyna.logix.bookmarkbubbles.MyContactsWidgetProvider.class, contactsWanted);

        boolean wanted = prefs.contains("looks_ok_first") || (flags & 1) > 0;
        setActivityEnabled(dyna.logix.bookmarkbubbles.MyWidgetProvider.class, wanted);

        // With no billing setup pending, the menu state is refreshed now; otherwise
        // RefreshRunnable does it after connecting.
        if(setupHandler == null) refreshBilling();
        WidgetBubbleUtils.cancelNotification(context, 27);

        // When badges are on, a broadcast tells a separate package to activate its widget for this
        // app.
        if(prefs.getBoolean("showbadges",false)){
            context.sendBroadcast(new Intent("dynalogix.activate.widget")
                    .setPackage("dynalogix.bubblecloud.themepack11")
                    .putExtra("package_name",getPackageName())
                    .putExtra("ongoing_widget", prefs.getBoolean("ongoing_widget", true)));
        }
    }
    /**
     * Kept at 2 when the install time cannot be read.
     */
    protected int daysSinceInstall = 2;
    /**
     * Runs off the UI thread. The resize value is a random 10 to 1009, positive when the wear bit
     * is owned and negative otherwise; resizeRunnable sends only its sign.
     */
    class StartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                bubbleResizeValue = (int)(Math.random() * 1000) + 10;
                bubbleResizeValue = (flags & 2) > 0 ? bubbleResizeValue : -bubbleResizeValue;
                // From the third day, stores under "edit" a value made of 7000 plus the
                // millisecond remainder (7000 to 7999), characters 50 to 70 of the first signing
                // certificate's string, and the build display id.
                if(daysSinceInstall > 2)
                prefs.edit().putString("edit", (System.currentTimeMillis() % 1000 + 7000) + packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().substring(50, 71) + Build.DISPLAY).apply();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            WidgetBubbleUtils.runStartupChecks(context, prefs);
            return null;
        }
    }
    /**
     * Sends, through bubbleCallback, whether resizing is on (a positive value). A zero value or a
     * missing callback sends nothing.
     */
    Runnable resizeRunnable = new Runnable() {
        @Override
        public void run() {
            if(bubbleResizeValue != 0 && bubbleCallback != null)
                bubbleCallback.sendKeyValue(new KeyValue("bubble_resizer", bubbleResizeValue > 0 ));

        }
    };
    protected BitmapUtils bubbleCallback = null;
    /**
     * 0 means unset. The sign carries wear ownership, and PurchaseRestoreListener sets it to -1
     * when wear is not owned.
     */
    int bubbleResizeValue = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for the show and hide helpers. The go-pro item is titled as a tip entry when
        // anything is owned, and the email item is hidden after a rating.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.app_list_menu, menu);
        try {
            menu.findItem(R.id.action_go_pro).setTitle(flags == 0 ?  R.string.action_go_pro : R.string.v967_buy_coffee);
            menu.findItem(R.id.action_trouble_shoot).setTitle(getResources().getString(R.string.action_trouble_shoot) + " v10.26w");
            menu.findItem(R.id.action_email).setVisible(!prefs.getBoolean("loved", false));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(handleMenuItem(item.getItemId()))
            return true;
        return super.onOptionsItemSelected(item);
    }

    public void privacy_policy(View view) {
        WidgetBubbleUtils.showPrivacyPolicyDialog(context, null, null);
    }

    public void showTroubleshootLicense(Object source, int message, String extra) {
        WidgetBubbleUtils.showTroubleshootDialog(context, source, message, extra, prefs);
    }

    public void troubleshoot_license(View view) {
        showTroubleshootLicense(null, R.string.troubleshoot_license,null);
    }

    public void prep_email_dev(MenuItem view) {
        showEmailDevDialog(view);
    }

    public void prep_email_dev_view(View view) {
        showEmailDevDialog(view);
    }

    @Override
    public void onDestroy() {
        // Pending setup is dropped first, so a delayed BillingConnector cannot build a client for
        // a destroyed activity.
        if (setupHandler != null)
            setupHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        try {
            if (billingClient != null)
                billingClient.endConnection();
        } catch (Exception e) {
        }
        billingClient = null;
        activeInstance = previousActivity;
        unregisterInstallReceiver();

    }

    @Override
    protected void onStop(){
        // Drops every pending post on handler, including a waiting startServiceRunnable and the
        // delayed menu rename.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        try {
            View view = findViewById(R.id.adView);
            // The ad view follows window focus, but a gone view and HouseAd views are left alone.
            if (view != null && view.getVisibility() != View.GONE && !(view instanceof HouseAd)) {
                view.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    protected void showWhatsNew(boolean manual){
        // Resets "whats_new" to its default value and reopens the welcome screen.
        prefs.edit().putString("whats_new", "2.99").apply();
        finish();
        startActivity(new Intent(context, WelcomeActivity.class));

    }

    public void setPrimary(MenuItem view) {
        prefs.edit().remove("whats_new").apply();
        Intent intent = new Intent(this, PickPrimaryActivity.class);
        intent.putExtra("primary_wear", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Each video open appends "I" to the "youtube" log, and each tagged link appends "E";
     * sendEmail reports this log in shortened form.
     */
    public void openYoutube() {
        openLink(R.string.video5);
        prefs.edit().putString("youtube", prefs.getString("youtube","") + "I").apply();
    }

    public void tagtube(View view) {
            // The URL comes from the view's tag. The log is extended only when the activity
            // actually starts.
            Uri uri = Uri.parse((String) view.getTag());
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(myIntent);
                prefs.edit().putString("youtube", prefs.getString("youtube","") + "E").apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void truecontacts(View view) {
        WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.contact_app_crashes, R.string.contact_app_crashes2, R.drawable.ic_playstore, new Runnable() {
            @Override
            public void run() {
                openMarketUrl("market://details?id=org.example.contacts");
            }
        });
    }
}
