package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dyna.logix.bookmarkbubbles.drawer.BaseFragment;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The premium page of the drawer screen (nav_premium): the offers table and the buy buttons.
 * WelcomeActivity fills them once the page is laid out, and their clicks go to its upgradeApp.
 */
public class PremiumFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // WelcomeActivity opens this page at start unless it was seen within the last 30 hours.
        prefs.edit().putLong("last_premium", System.currentTimeMillis()).apply();
        rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        return rootView;
    }
}
