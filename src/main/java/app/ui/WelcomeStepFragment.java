package app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.cloud.KeyValue;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.BaseFragment;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.WearMessenger;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch page of the drawer screen (nav_wear, nav_cloud_edit): the watch cloud's settings. They
 * are kept in the watch preferences and each change is handed to the watch link.
 */
public class WelcomeStepFragment extends BaseFragment {
    /** Drawable of the favourites corner icon when it shows its action. */
    public int favIcon = android.R.drawable.star_big_on;
    /** True when the watch cloud has a primary group of favourites. */
    public boolean hasPrimary = false;
    /** True when the watch needs the helper note. */
    public boolean needsHelper = false;
    /** Index of the watch cloud that the page edits. */
    public int cloudIndex = 0;
    /** The watch cloud's settings. */
    public PrefsWrapper cloudPrefs;
    /** Watch themes that the page offers. */
    public List<String> themes = new ArrayList<>();
    /** Told after each refresh of the page. */
    public WearStateListener listener;
    private WearMessenger messenger;
    private boolean editing = false;
    private boolean notificationsCollapsed = true;
    private ToneGenerator toneGenerator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cloudPrefs = PrefsWrapper.wearPrefs(context);
        messenger = new WearMessenger(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_wear, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshPreview();
    }

    public int getConfig(String key, int def) {
        return cloudPrefs == null ? def : cloudPrefs.getInt(key, def);
    }

    /**
     * Stores a setting of the watch cloud and sends it to the watch. A hint, when given, is shown
     * at the anchor view; a favourites setting refreshes the page.
     */
    public void setConfig(String key, int value, Object anchor, int hint, boolean favorites) {
        cloudPrefs.edit().putInt(key, value).apply();
        messenger.sendKeyValue(new KeyValue(key, value));
        if (hint != 0) WidgetBubbleUtils.showSnackbarText(hostActivity, getString(hint), anchor instanceof View ? (View) anchor : container);
        if (favorites) refreshPreview();
    }

    public boolean isEditing() {
        return editing;
    }

    /** Opens the cloud editor on the watch; editing ends with the next refresh from the watch. */
    public void openEditor(View view) {
        editing = true;
        messenger.sendKeyValue(new KeyValue("cloud_edit", 1));
        WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.check_settings_on_watch), container);
    }

    /** Shows the stored settings on the page's switches and choices. */
    public void refreshPreview() {
        if (rootView != null) showConfig(rootView);
    }

    private void showConfig(View v) {
        if (v instanceof RadioGroup) {
            int index = getConfig(configKey(v), -1);
            RadioGroup group = (RadioGroup) v;
            if (index >= 0 && index < group.getChildCount()) group.check(group.getChildAt(index).getId());
        } else if (v instanceof CompoundButton && !(v instanceof RadioButton)) {
            String key = configKey(v);
            if (cloudPrefs.contains(key)) ((CompoundButton) v).setChecked(getConfig(key, 0) != 0);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) showConfig(((ViewGroup) v).getChildAt(i));
        }
    }

    /** A view's setting is stored under its String tag, or else under "cf_" and its id name. */
    private String configKey(View v) {
        if (v.getTag() instanceof String) return (String) v.getTag();
        return v.getId() == View.NO_ID ? "cf_" : "cf_" + v.getResources().getResourceEntryName(v.getId());
    }

    /** Drops the layout choices of the watch cloud, so that the watch uses its defaults. */
    public void resetLayout() {
        cloudPrefs.edit().remove("cf_fav_layout").remove("cf_arc_layout").apply();
        messenger.sendKeyValue(new KeyValue("cf_fav_layout", 2));
        messenger.sendKeyValue(new KeyValue("cf_arc_layout", 9));
        refreshPreview();
    }

    /** Stores a tapped choice: a switch as 0 or 1, a radio button as its index in its group. */
    public void configClick(View view, WelcomeActivity activity) {
        if (view instanceof RadioButton && view.getParent() instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) view.getParent();
            setConfig(configKey(group), group.indexOfChild(view), view, 0, false);
        } else if (view instanceof CompoundButton) {
            setConfig(configKey(view), ((CompoundButton) view).isChecked() ? 1 : 0, view, 0, false);
        }
    }

    /** Reloads the watch settings after the watch reported in. */
    public void refresh() {
        editing = false;
        refreshPreview();
        updateHelper();
        if (listener != null && rootView != null) listener.onRefreshUi();
    }

    /** Shows the helper note when the watch needs it. */
    public void updateHelper() {
        if (rootView == null) return;
        View note = rootView.findViewById(R.id.helper_note);
        if (note != null) note.setVisibility(needsHelper ? View.VISIBLE : View.GONE);
    }

    public int getNotificationViewId() {
        return R.id.notifications;
    }

    public void setNotificationsCollapsed(boolean collapsed) {
        notificationsCollapsed = collapsed;
    }

    /** Shows or hides the notification settings as the card is opened or closed. */
    public void updateNotifications(boolean opening) {
        if (rootView == null) return;
        View list = rootView.findViewById(getNotificationViewId());
        if (list != null) list.setVisibility(notificationsCollapsed ? View.GONE : View.VISIBLE);
    }

    public void showShortcuts(boolean show) {
        if (rootView == null) return;
        View shortcuts = rootView.findViewById(R.id.shortcuts);
        if (shortcuts != null) shortcuts.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Plays a short beep, as the watch does for the beep option. */
    public void beep() {
        try {
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    /** A tapped item of the page is stored like any other choice. */
    public void onItemSelected(int viewId) {
        View view = rootView == null ? null : rootView.findViewById(viewId);
        if (view != null) configClick(view, (WelcomeActivity) hostActivity);
    }
}
