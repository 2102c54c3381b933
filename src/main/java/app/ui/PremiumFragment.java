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
        rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        return rootView;
    }
}
