/*
 * A settings screen base built on PremiumActivity that adds a language spinner, drawer callbacks
 * and empty hooks for subclasses. setupLanguageSpinner binds the spinner once and preselects the
 * current language code from R.array.language_codes. Choosing the "more" entry opens the
 * translation help email and restores the previous selection; any other entry is passed to
 * setLanguage. Pausing runs onSecondaryPause after the base pause. The purchase and store helpers
 * forward to showItemDetails and to the install receiver.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Arrays;

public class SettingsActivity extends PremiumActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected Spinner languageSpinner = null;

    protected DrawerLayout drawerLayout = null;

    /**
     * Starts the primary pick screen and finishes this one; a null view adds the startOfferOther
     * extra.
     */
    public void pickPrimary(View v){
        Intent intent=new Intent(context,PickPrimaryActivity.class);
        if(v==null) intent.putExtra("startOfferOther",true);
        startActivity(intent);
        finish();
    }
    protected void setupLanguageSpinner() {
        // Returns once the spinner is bound, so listeners are not attached twice. If the layout
        // has no sLanguageHow view, the field stays null and a later call tries again.
        if (languageSpinner != null) return;
        AdapterView.OnItemSelectedListener langSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View spview, int position, long id) {
                try {
                    // The position indexes the same codes array the spinner shows; for example,
                    // position 2 maps to the third code.
                    String lang = getResources().getStringArray(R.array.language_codes)[position];
                    if (lang.equals("more")) {
                        help_translate(optionsMenu.findItem(R.id.action_email));
                        try {
                            // Moves the selection back to the current language so that "more" does
                            // not stay selected; indexOf gives -1 when language is not in the
                            // array.
                            languageSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.language_codes)).indexOf(language));
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    } else
                    {
                        setLanguage(lang);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        languageSpinner = (Spinner) findViewById(R.id.sLanguageHow);
        if (languageSpinner == null) return;

        try {
            // If this lookup throws, the spinner falls back to the first entry and the stack trace
            // is printed.
            languageSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.language_codes)).indexOf(language));
        } catch (Exception ignored) {
            languageSpinner.setSelection(0);
            ignored.printStackTrace();
        }
        languageSpinner.setOnItemSelectedListener(langSpinnerListener);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returns false for every item, so the navigation drawer never marks an item as selected.
        return false;
    }

    public void menuCommand(MenuItem item){
        // Routes the item only by its id.
        handleMenuItem(item.getItemId());
    }

    /** The compatibility code that the widget settings page showed last. */
    public static int onSecondaryPause;

    /** Hook run each time this screen pauses. */
    protected void onSecondaryPause() {
    }

    @Override
    protected void onPause() {
        // The base pause runs before the subclass hook.
        super.onPause();
        onSecondaryPause();
    }

    /** Hooks for the watch state; the subclasses refresh their views. */
    protected void onWearStatusUpdated() {
    }

    protected void onWearStatusChanged() {
    }

    /** Starts the purchase of the given item through the purchase flow. */
    protected void buy(int premium) {
        showItemDetails(premium);
    }

    /** The store was opened for an add-on: the screen restarts once a package is installed. */
    protected void onStoreOpened() {
        registerInstallReceiver();
    }

    public void playVideo(Object tag, int link, String code) {
        WidgetBubbleUtils.openYoutubeVideo(context, tag, link, code, prefs);
    }

    public void playVideo(int link) {
        playVideo(null, link, null);
    }
}
