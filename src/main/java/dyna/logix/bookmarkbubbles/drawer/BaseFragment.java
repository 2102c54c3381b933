/*
 * A base fragment that prepares shared state for its subclasses. onCreateView wraps the default
 * shared preferences, records the host activity, casts it to the WearStateListener callback and
 * keeps the parent container, returning null so subclasses supply the view. After the view is
 * created, a one-shot global layout listener asks the host to refresh its UI. When the view is
 * destroyed, the container's children are detached recursively. This onCreateView must run before
 * onViewCreated, because the callback is assigned there.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import app.cloud.PrefsWrapper;
import app.ui.WearStateListener;

public class BaseFragment extends Fragment implements View.OnClickListener {
    protected String tag=getClass().getSimpleName();

    protected PrefsWrapper prefs;
    protected View rootView;
    protected Activity hostActivity;
    public View container;
    private WearStateListener callbacks;

    /**
     * Ignores the toggled button and asks the running WelcomeActivity, if there is one, to switch
     * easy mode.
     */
    protected void onEasyModeToggled(CompoundButton compoundButton) {
        WelcomeActivity instance=WelcomeActivity.instance;
        if(instance!=null)instance.easyMode(null);
    }

    /**
     * Works depth first: it detaches each background drawable's callback, recurses into the
     * children, then empties each group. A null view throws, and onDestroyView swallows that.
     */
    protected void clearViews(View v) {
        if(v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Removing the listener first makes the refresh run after the first layout
                        // pass only, not after every later one.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        callbacks.onRefreshUi();
                    }
                });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup inContainer, Bundle savedInstanceState) {
        prefs = new PrefsWrapper(PreferenceManager.getDefaultSharedPreferences(hostActivity = getActivity()));
        // Throws ClassCastException if the host activity does not implement WearStateListener.
        callbacks = (WearStateListener) getActivity();
        container=inContainer;
        return null;
    }

    @Override
    public void onDestroyView() {
        try{
            // container is null when onCreateView got no parent; the resulting exception is
            // ignored together with any other failure here.
            clearViews(container);
            System.gc();
        }catch (Exception ignored) {
        }
        super.onDestroyView();
    }
    @Override
    public void onClick(View v) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
