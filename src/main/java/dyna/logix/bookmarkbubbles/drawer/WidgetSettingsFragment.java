/*
 * Builds and runs the widget settings screen: onCreateView inflates the layout, and onViewCreated
 * wires the lock and double-tap boxes, then calls the general, contact, layout and badge setup
 * methods in that order before registering the shared click handler for the tweak buttons. Each
 * control is loaded from prefs, and its listener writes the new value straight back; some
 * listeners also send broadcasts to the theme pack package or show hints. Several values are
 * copied into fields at setup. onPause compares them with prefs and either calls cacheSettings,
 * which flags a widget redraw, or resends the badge broadcasts when only badge options changed.
 * One Handler, created in setupContactSettings, times both the border-sample hide and the badge
 * preview animation, and onDestroyView detaches most listeners and pending callbacks.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import app.bubbles.ui.BadgeImageTask;
import app.bubbles.ui.BadgeRenderTask;
import app.bubbles.ui.LauncherConstants;
import app.cloud.EditorWrapper;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleImageProvider;
import dyna.logix.bookmarkbubbles.ContactIconBuilder;
import dyna.logix.bookmarkbubbles.FloatlessMeasureActivity;
import dyna.logix.bookmarkbubbles.FloatlessTweakActivity;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Widget settings screen. Controls are filled from prefs and write back to them on change. Some
 * values are cached at setup and compared in onPause to detect changes.
 */
public class WidgetSettingsFragment extends BaseFragment {
    /**
     * Values read from prefs during setup and refreshed by cacheSettings. onPause compares each
     * with the current prefs to decide whether anything that affects the widgets has changed
     * since.
     */
    private int updateFrequency;
    private int stretchValue;
    private int padX;
    private int padY;
    /**
     * Created in setupContactSettings and shared by the border-sample hide timer and
     * badgeAnimator. setupContactSettings must therefore run before the badge preview can become
     * visible and post to it.
     */
    private Handler handler;
    /**
     * Ids that get this fragment as click listener in onViewCreated. onDestroyView walks the same
     * array to detach them, so an id added here is covered by both.
     */
    private int[] buttonIds;
    private CheckBox hidePencilBox;
    private CheckBox widgetLockBox;
    private CheckBox doubleTapBox;
    private int gap;
    private boolean launcherRotate;
    private boolean autofit;
    private int color;
    private boolean delDwarfs;
    private boolean freeze;
    private boolean hiddenPencil;
    private boolean labels;
    private boolean caption;
    boolean widgetLocked;
    boolean doubleTap;
    private int contactAction;
    private boolean launcherSafe, flower;
    private int variance;

    boolean skipBadgeShape = false;

    AnimatedImageView badgePreview;
    /**
     * Index of the provider badge image shown by badgeAnimator. It grows by one on each tick,
     * except in fallback mode, which pins it to 1.
     */
    int badgeIndex = 0;
    /**
     * Preview animation step: loads the badge image for the next index from the app's content
     * provider, then reposts itself after 1000 ms only while the badge card is visible, so hiding
     * the card ends the loop after the current tick. An exception is printed and also ends the
     * loop, because the repost is skipped.
     */
    Runnable badgeAnimator = new Runnable() {
        @Override
        public void run() {
            try {
                if (BubbleImageProvider.usingBadgeFallback) {
                    badgeIndex = 1;
                } else badgeIndex++;
                badgePreview.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/badges" + badgeIndex + ".png"));
                if (rootView.findViewById(R.id.badge_card).getVisibility() == View.VISIBLE)
                    handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The preview render currently in flight. refreshBadges cancels it before starting a new one.
     */
    BadgeRenderTask renderTask = null;
    /**
     * Set when badge settings change; onPause then resends the badge broadcasts.
     */
    boolean badgesChanged = false;
    /**
     * Fills the badge card from prefs and attaches its listeners: the enable switch, three color
     * swatches, the shape, content and position radio groups, the size slider and the ongoing box.
     * It ends by clearing badgesChanged, because some setup calls run listeners that call
     * refreshBadges, and by linking the preview's visibility to badgeAnimator.
     */
    private void setupBadgeSettings() {
        SwitchCompat sw = rootView.findViewById(R.id.switch_t11);

        // Turning badges on needs the theme pack at version 4000 or later and notification access
        // for it. If either is missing, the user is sent to the store or to the pack, and the
        // switch is forced back off. Calling setChecked with a changed value re-enters this
        // listener with false, and the pref comparison below keeps that nested call from
        // broadcasting.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton sw, boolean isChecked) {
                if (isChecked) {
                    if (!WidgetBubbleUtils.isAppVersionAtLeast(hostActivity, "dynalogix.bubblecloud.themepack11", 4000)) {
                        WelcomeActivity.openPlayStore(hostActivity);
                        isChecked = false;
                    } else {
                        isChecked = isNotificationAccessGranted(hostActivity);
                        if (!isChecked) WelcomeActivity.openThemePack(hostActivity);
                    }
                }
                sw.setChecked(isChecked);

                // Only a real change is stored and announced. Switching off first sends an empty
                // badge list to this app, then tells the theme pack to drop this package.
                // Switching on sends package_name instead of remove_package, together with the
                // ongoing setting.
                if (prefs.getBoolean("showbadges", false) != isChecked) {
                    prefs.edit().putBoolean("showbadges", isChecked).apply();
                    if (!isChecked)
                        hostActivity.sendBroadcast(new Intent("dynalogix.badges")
                                .putStringArrayListExtra("badges", new ArrayList())
                                .setPackage(hostActivity.getPackageName()));
                    hostActivity.sendBroadcast(new Intent("dynalogix.activate.widget")
                            .setPackage("dynalogix.bubblecloud.themepack11")
                            .putExtra(isChecked ? "package_name" : "remove_package", hostActivity.getPackageName())
                            .putExtra("ongoing_widget", prefs.getBoolean("ongoing_widget", true)));
                }
            }
        });

        // The listener is attached before this call. If the stored value differs from the switch's
        // current state, the same version and access checks run at setup.
        sw.setChecked(prefs.getBoolean("showbadges", false));

        // Shared by the three color swatches. Each view's tag (0 fill, 1 outline, 2 content)
        // indexes both BADGE_ATTRIBUTE_NAMES and BADGE_COLORS, so the dialog opens on the stored
        // color or on the default for that slot.
        View.OnClickListener onC = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int tag = (int) v.getTag();
                yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(hostActivity, prefs.getInt(
                        LauncherConstants.BADGE_ATTRIBUTE_NAMES[tag],LauncherConstants.BADGE_COLORS[tag]),
                        false, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    // OK stores the picked color, tints the swatch's GradientDrawable and
                    // re-renders the preview. Reset does the same with the slot's default, and
                    // cancel leaves everything unchanged.
                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int col) {
                        prefs.edit().
                                putInt(LauncherConstants.BADGE_ATTRIBUTE_NAMES[tag], col).apply();
                        ((GradientDrawable)((ImageView) v).getDrawable()).setColor(col);
                        refreshBadges();
                    }

                    @Override
                    public void onReset(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                        prefs.edit().
                                putInt(LauncherConstants.BADGE_ATTRIBUTE_NAMES[tag], LauncherConstants.BADGE_COLORS[tag]).apply();
                        ((GradientDrawable)((ImageView) v).getDrawable()).setColor(LauncherConstants.BADGE_COLORS[tag]);
                        refreshBadges();
                    }

                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

                    }
                });
                dialog.show();
            }
        };


        // Tags must match the indexes onC expects. Each swatch is tinted from prefs here so it
        // shows the stored color before any edit.
        ImageView iv = rootView.findViewById(R.id.badge_color);
        iv.setTag(0);
        ((GradientDrawable)iv.getDrawable()).setColor(prefs.getInt(LauncherConstants.BADGE_ATTRIBUTE_NAMES[0],
                LauncherConstants.BADGE_COLORS[0]));
        iv.setOnClickListener(onC);
        iv = (ImageView) rootView.findViewById(R.id.badge_outline);
        iv.setTag(1);
        ((GradientDrawable) iv.getDrawable()).setColor(prefs.getInt(LauncherConstants.BADGE_ATTRIBUTE_NAMES[1],
                LauncherConstants.BADGE_COLORS[1]));
        iv.setOnClickListener(onC);
        iv = (ImageView) rootView.findViewById(R.id.badge_content_color);
        iv.setTag(2);
        ((GradientDrawable) iv.getDrawable()).setColor(prefs.getInt(LauncherConstants.BADGE_ATTRIBUTE_NAMES[2],
                LauncherConstants.BADGE_COLORS[2]));
        iv.setOnClickListener(onC);

        // Rows map radio button ids to stored indexes: row 0 holds shapes, row 1 content marks,
        // row 2 corner positions. Each group's tag selects the row, and the stored pref is the
        // button's column; for example, checking badge_plus in the content group stores 2 under
        // BADGE_SHAPE_ATTRS[1].
        final int[][] a = {
                {R.id.badge_dot, R.id.badge_box, R.id.badge_rombus, R.id.badge_star},
                {R.id.badge_none, R.id.badge_exlamation, R.id.badge_plus, R.id.badge_count},
                {R.id.badge_ur, R.id.badge_lr, R.id.badge_ll, R.id.badge_ul}};
        RadioGroup.OnCheckedChangeListener onCH = new RadioGroup.OnCheckedChangeListener() {
            @Override
            @SuppressLint("ResourceType")
            public void onCheckedChanged(RadioGroup group, int id) {
                // onActivityResult sets this flag just before it clears the shape group after a custom image
                // loads. The flag swallows that one callback, so the clear does not touch the -1
                // marker.
                if (skipBadgeShape) {
                    skipBadgeShape = false;
                    return;
                }
                // clearCheck reports id -1, which must not be looked up in the row table.
                if (id < 0) return;
                int tag = (int) group.getTag();
                // Picking any built-in shape shows the settings that a custom image hid. Content
                // choice badge_none hides the content color swatch and its label.
                if (tag == 0) rootView.findViewById(R.id.badge_settings).setVisibility(View.VISIBLE);
                // Stores the column of the checked id and re-renders. An id that is not in the row
                // stores nothing.
                for (int i = 0; i < a[tag].length; i++) {
                    if (a[tag][i] == id) {
                        prefs.edit().putInt(LauncherConstants.BADGE_SHAPE_ATTRS[tag], i).apply();
                        if (tag == 1) {
                            rootView.findViewById(R.id.badge_content_color).setVisibility(id == R.id.badge_none ? View.GONE : View.VISIBLE);
                            rootView.findViewById(R.id.badge_content_label).setVisibility(id == R.id.badge_none ? View.GONE : View.VISIBLE);
                        }

                        refreshBadges();
                        break;
                    }
                }
            }
        };

        // A shape of -1 marks a custom imported image, as stored by onActivityResult. In that case
        // no button is checked and badge_settings keeps the visibility the layout gives it.
        int shape = prefs.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[0], 0);
        RadioGroup rg = rootView.findViewById(R.id.badge_shape);
        rg.setTag(0);
        if (shape >= 0) {
            rg.check(a[0][shape]);
            rootView.findViewById(R.id.badge_settings).setVisibility(View.VISIBLE);
        }
        rg.setOnCheckedChangeListener(onCH);

        // The content group gets its listener before check, so a check that changes the selection
        // runs it once at setup: it stores the same index, sets the content swatch visibility and
        // starts a render. The position group below is checked first and wired afterwards, so its
        // setup triggers nothing.
        rg = (RadioGroup) rootView.findViewById(R.id.badge_content);
        rg.setTag(1);
        rg.setOnCheckedChangeListener(onCH);
        rg.check(a[1][prefs.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[1], 0)]);
        rg = (RadioGroup) rootView.findViewById(R.id.badge_position);
        rg.setTag(2);
        rg.check(a[2][prefs.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[2], 0)]);
        rg.setOnCheckedChangeListener(onCH);

        // Size runs from 0 to 100 with 25 as default. Only user drags are stored, so the
        // setProgress call here writes nothing back.
        DiscreteSeekBar sb = rootView.findViewById(R.id.badge_size);
        sb.setMax(100);
        sb.setProgress(prefs.getInt("badgeSize", 25));
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putInt("badgeSize", value).apply();
                    refreshBadges();
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        // The box shows the inverse of ongoing_widget: checked means not ongoing. A change stores
        // the inverse, shows a hint when the box is cleared, and tells the theme pack directly.
        CheckBox dot = rootView.findViewById(R.id.on_going);
        dot.setChecked(!prefs.getBoolean("ongoing_widget", true));
        dot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton check, boolean isChecked) {
                if (!isChecked)
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.v1004_ongoing_hint), container);
                prefs.edit().putBoolean("ongoing_widget", !isChecked).apply();
                hostActivity.sendBroadcast(new Intent("dynalogix.activate.widget")
                        .setPackage("dynalogix.bubblecloud.themepack11").putExtra("ongoing_widget", !isChecked));
                // Marks the badges changed, so onPause sends the badge broadcasts again.
                badgesChanged = true;
            }
        });
        // The radio listeners may have run refreshBadges during setup. Clearing the flag here
        // means only changes made after setup make onPause resend.
        badgesChanged = false;

        badgePreview = rootView.findViewById(R.id.badge_preview);
        // Becoming visible starts badgeAnimator at once. Any other visibility removes its pending
        // repost from the shared handler.
        badgePreview.setVisibilityListener(new AnimatedImageView.VisibilityListener() {
            @Override
            public void onVisibility(int visibility) {
                if (visibility == View.VISIBLE) badgeAnimator.run();
                else handler.removeCallbacks(badgeAnimator);
            }
        });
    }

    /**
     * Sets up the contact-action choice, the contact border sample and the update-frequency
     * slider, and creates the shared handler.
     */
    private void setupContactSettings() {
        RadioGroup group = rootView.findViewById(R.id.rgAction);
        // The messaging-app option is shown only when isAppVersionAtLeast reports that package at
        // version 0 or later.
        rootView.findViewById(R.id.dial_whatsapp).setVisibility(
                WidgetBubbleUtils.isAppVersionAtLeast(hostActivity, "com.whatsapp", 0) ? View.VISIBLE : View.GONE);
        // Stored action codes select buttons as follows: 1 dial, 2 call, 3 email, 4 SMS, 5 the
        // messaging app, 8 flower. The default 9, and any other value, selects pick_action.
        contactAction = prefs.getInt("revised_contact_action", 9);
        switch (contactAction) {
            default:
                group.check(R.id.pick_action);
                break;

            case 1:
                group.check(R.id.dial_contact);
                break;

            case 2:
                group.check(R.id.call_contact);
                break;

            case 3:
                group.check(R.id.email_contact);
                break;

            case 8:
                group.check(R.id.flower_contact);
                break;

            case 4:
                group.check(R.id.sms_contact);
                break;

            case 5:
                group.check(R.id.dial_whatsapp);
                break;
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    // Calls whose button is not checked are ignored. Each button's tag holds its
                    // action code as a string. A missing or non-numeric tag throws, and the
                    // exception is printed without storing anything.
                    if (!((RadioButton) rootView.findViewById(checkedId)).isChecked()) return;
                    int action = Integer.parseInt((String) rootView.findViewById(checkedId).getTag());
                    // calling directly needs the permission; fall back to dialing meanwhile
                    if (action == 2 && !WidgetBubbleUtils.hasPermission(hostActivity, Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CALL_PHONE}, 0x4D01);
                        action = 1;
                    }
                    prefs.edit().putInt("revised_contact_action", action).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        handler = new Handler();

        final SeekBar borderBar = rootView.findViewById(R.id.contact_border);
        // Border width defaults to 3. Every progress change, from the user or not, stores the
        // value, redraws the sample and shows it. Releasing the thumb schedules the sample to hide
        // after 5 s.
        borderBar.setProgress(prefs.getInt("contact_border", 3));
        borderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("contact_border", progress).apply();
                showBorderSample(progress);
                rootView.findViewById(R.id.border_sample).setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing all queued work first means only the latest release's hide runs, so
                // repeated drags keep the sample up until 5 s after the last one. This clears
                // every callback on the shared handler, not only this hide.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rootView.findViewById(R.id.border_sample).setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 5000);
            }
        });

        final SeekBar freq = rootView.findViewById(R.id.update_interval);
        // The stored frequency is the slider position plus one, so position 0 shows a count of 1.
        // updateIntervalLabel shows the stored count and returns it minus one; for example, the
        // default 4 gives position 3.
        updateFrequency = prefs.getInt("update_freq", 4);
        freq.setProgress(updateIntervalLabel(updateFrequency));
        freq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("update_freq", progress + 1).apply();
                updateIntervalLabel(progress + 1);
            }
        });
    }

    /**
     * Sets a device-specific hint on the given text view and returns a code. Code 1 is for a
     * device matching the first manufacturer or hardware string whose default launcher is the
     * matching package. Codes 2 and 3 are for two other manufacturer checks. Code 0 means no match
     * or an exception. The second branch runs only when the first test fails, so a device in the
     * first group with another launcher gets 0 and no text.
     */
    public static int showCompatibilityMessage(Context context, TextView view) {
        try {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("lge") ||
                    android.os.Build.HARDWARE.equalsIgnoreCase("samsungexynos7420")) {
                // If getDefaultLauncherPackage returns null, toLowerCase throws, the exception is
                // caught, and the method returns 0.
                if ("com.lge.launcher2".equals(WidgetBubbleUtils.getDefaultLauncherPackage(context).toLowerCase())) {
                    view.setText(R.string.lg_g3);
                    return 1;
                }
            } else {
                if (android.os.Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                    view.setText(context.getString(R.string.compatibility_message) + " " + context.getString(R.string.dropZone));
                    return 2;
                }
                // Code 3 also covers any device where the security center package checked here is
                // installed, whatever the manufacturer.
                if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) ||
                        WidgetBubbleUtils.isAppVersionAtLeast(context, "com.miui.securitycenter", 0)) {
                    view.setText(context.getString(R.string.compatibility_message) + " " +
                            context.getString(R.string.miui_float) + " " + context.getString(R.string.click_app_info));
                    return 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Loads the general card from prefs and wires its listeners. The restore-settings action runs
     * it again after removing keys, so each control reloads from the defaults. It ends with
     * switchLayout(null), which only updates the layout preview image.
     */
    private void setupGeneralSettings() {
        ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setChecked(!(WelcomeActivity.easyMode = prefs.getBoolean("easy", false)));
        ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onEasyModeToggled(buttonView);
            }
        });

        // Only the checked state is set here. configClick has a case for this box that writes
        // strictImporter and toggles the cloud receivers.
        CheckBox cb = rootView.findViewById(R.id.cbRelaxedImporter);
        cb.setChecked(prefs.getBoolean("strictImporter", false));


        ((ImageView) rootView.findViewById(R.id.yt_global)).setColorFilter(getResources().getColor(R.color.accentColor));

        // The gap range runs from 0 to four times the circle_gap dimension. The default is one
        // circle_gap, truncated to int. gap is cached for the onPause comparison.
        DiscreteSeekBar sb = rootView.findViewById(R.id.sbGap);
        sb.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
        gap = getGap();
        sb.setProgress(gap);
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) prefs.edit().putInt("gap", value).apply();

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        sb = (DiscreteSeekBar) rootView.findViewById(R.id.sbVarianceWidget);
        variance = prefs.getInt("variance", 4);
        sb.setProgress(variance);
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) prefs.edit().putInt("variance", value).apply();

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // When max has never been stored, it is seeded from the database's largest item count over
        // the known widget ids. A failure is printed, and the read below passes 30 as its default.
        if (!prefs.contains("max")) {
            try {
                BookmarkDatabase db = new BookmarkDatabase(hostActivity);

                WidgetBubbleUtils.putIntOrDefault(0, prefs, "max", 30,
                        db.getMaxItemCount(prefs.getStringSet("widgets", new HashSet<String>())));
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sb = (DiscreteSeekBar) rootView.findViewById(R.id.sbMaxBubbles);
        // Slider positions 0 to 46 stand for 1 to 47 bubbles: the stored count minus one is shown,
        // and the position plus one is written. For example, 30 shows at position 29.
        sb.setMax(46);
        sb.setProgress(WidgetBubbleUtils.getIntForId(0, prefs, "max", 30) - 1);
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) WidgetBubbleUtils.putIntOrDefault(0, prefs, "max", 30, value + 1);

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // Margin and corner both run from 0 to 200 with the LauncherConstants defaults. Like the
        // other discrete sliders, they write only on user changes.
        sb = (DiscreteSeekBar) rootView.findViewById(R.id.sbMargin);
        sb.setMax(200);
        sb.setProgress(WidgetBubbleUtils.getIntForId(0, prefs, "margin", LauncherConstants.defaultMargin));
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) WidgetBubbleUtils.putIntOrDefault(0, prefs, "margin", LauncherConstants.defaultMargin, value);

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        sb = (DiscreteSeekBar) rootView.findViewById(R.id.sbCorner);
        sb.setMax(200);
        sb.setProgress(WidgetBubbleUtils.getIntForId(0, prefs, "corner", LauncherConstants.defaultCorner));
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) WidgetBubbleUtils.putIntOrDefault(0, prefs, "corner", LauncherConstants.defaultCorner, value);

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        final CheckBox vibrateBox = rootView.findViewById(R.id.cbTouchVibrate);
        // the click volume is stored with +100 when touch vibration is on
        int click = prefs.getInt("click", 0);
        // The 0 to 40 slider shows the volume part (click % 100), and the box shows whether 100
        // was added. Each listener rebuilds the sum from the other control; for example, volume 15
        // with vibration on stores 115. Releasing the slider plays a test sound at that volume.
        final DiscreteSeekBar sb2 = rootView.findViewById(R.id.sbClick);
        sb2.setMax(40);
        sb2.setProgress(click % 100);
        sb2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                WidgetBubbleUtils.playTestSound(hostActivity, seekBar.getProgress());

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) prefs.edit().putInt("click", value + (vibrateBox.isChecked() ? 100 : 0)).apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // sb2 must exist by now because the vibrate listener reads its progress. The listener is
        // attached after setChecked, so setup writes nothing.
        vibrateBox.setChecked(click >= 100);
        vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putInt("click", sb2.getProgress() + (b ? 100 : 0)).apply();
            }
        });


        // Progress is in milliseconds. The transformer shows whole seconds rounded to the nearest:
        // 1499 shows 1s and 1500 shows 2s. Releasing on a nonzero value shows a hint.
        sb = (DiscreteSeekBar) rootView.findViewById(R.id.sbAnimation);
        sb.setIndicatorFormatter("%ds");
        sb.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return (value + 500) / 1000;
            }
        });
        sb.setProgress(prefs.getInt("anim", LauncherConstants.defaultAnimMillis));
        sb.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (seekBar.getProgress() > 0)
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.animation_hint), container);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) prefs.edit().putInt("anim", value).apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        // The color swatch is only tinted here. color is cached for the onPause comparison.
        final ImageView iv = rootView.findViewById(R.id.colorBox);
        color = prefs.getInt("color", 0x7F000000);
        ((GradientDrawable) iv.getDrawable()).setColor(color);

        // Until downloaded_v895 is set, the categories button carries the download label.
        if (!prefs.getBoolean("downloaded_v895", false)) {
            ((Button) rootView.findViewById(R.id.bCategories)).setText(R.string.action_download_categories);
        }

        cb = (CheckBox) rootView.findViewById(R.id.cbDwarfs);
        // delDwarfs, and freeze below, are cached for onPause. Both show a hint only when turned
        // on.
        delDwarfs = prefs.getBoolean("del_dwarfs", true);
        cb.setChecked(delDwarfs);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("del_dwarfs", checked).apply();
                if (checked)
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.delete_dwarfs_legend), container);
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbRandomize);
        cb.setChecked(prefs.getBoolean("randomize", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("randomize", checked).apply();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbRecenter);
        cb.setChecked(prefs.getBoolean("recenter", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("recenter", checked).apply();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbFreeze);
        cb.setChecked(prefs.getBoolean("freeze", false));
        freeze = prefs.getBoolean("freeze", false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("freeze", checked).apply();
                if (checked)
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.freeze_legend), container);
            }
        });

        // flower defaults to true and is cached in the same statement that sets the box.
        cb = (CheckBox) rootView.findViewById(R.id.flower);
        cb.setChecked(flower = prefs.getBoolean("flower", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("flower", checked).apply();
            }
        });

        // When labels has never been stored, the default is on only if accessibility and touch
        // exploration are both enabled, and it is written at once. An exception is printed and
        // leaves the box unchanged.
        cb = (CheckBox) rootView.findViewById(R.id.cbShowLabels);
        try {
            if (!prefs.contains("labels")) {
                // default to showing labels when touch exploration is active
                android.view.accessibility.AccessibilityManager mgr = (android.view.accessibility.AccessibilityManager)
                        hostActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                prefs.edit().putBoolean("labels", labels =
                        (mgr.isEnabled() && mgr.isTouchExplorationEnabled())).apply();
                cb.setChecked(labels);
                // The field is reset after the accessibility default is stored. When that default
                // came out true, onPause then sees a difference and calls cacheSettings.
                labels = false;
            } else cb.setChecked(labels = prefs.getBoolean("labels", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("labels", checked).apply();

            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbUninstallKeep);
        cb.setChecked(prefs.getBoolean("no_uninstall", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("no_uninstall", checked).apply();
                if (checked)
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.keep_bubble_on_uninstall_hint), container);
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbCloseFolder);
        cb.setChecked(prefs.getBoolean("close_folder", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("close_folder", checked).apply();
            }
        });


        cb = (CheckBox) rootView.findViewById(R.id.caption);
        cb.setChecked(caption = prefs.getBoolean("caption", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("caption", checked).apply();
            }
        });

        ((GradientDrawable) ((ImageView) rootView.findViewById(R.id.captionColor)).getDrawable()).
                setColor(prefs.getInt("caption_color", 0xFFFFFFFF));


        // Three states. Auto removes dim_folder_back, while on and off store true or false. An
        // absent key checks auto whatever the boolean default.
        RadioGroup rg = rootView.findViewById(R.id.cbDimBack);
        rg.check(!prefs.contains("dim_folder_back") ? R.id.cbDimBack_auto :
                prefs.getBoolean("dim_folder_back", true) ? R.id.cbDimBack_on : R.id.cbDimBack_off);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.cbDimBack_auto) {
                    prefs.edit().remove("dim_folder_back").apply();
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.dim_folder_back_hint), container);
                } else
                    prefs.edit().putBoolean("dim_folder_back", checkedId == R.id.cbDimBack_on).apply();
            }
        });
        // hidePencilBox is looked up in onViewCreated before this method runs. It uses a click
        // listener, not a change listener, so the setChecked calls below do not re-enter it.
        hidePencilBox.setChecked(hiddenPencil = prefs.getBoolean("hidden_pencil", false));

        hidePencilBox.setOnClickListener(new View.OnClickListener() {
            // A box left checked by the click asks for confirmation. Confirming stores
            // hidden_pencil and double_tap together, ticks both boxes and calls refreshWidgets
            // with -1. Unchecking calls refreshWidgets right away.
            @Override
            public void onClick(View view) {
                if (hidePencilBox.isChecked()) {
                    WidgetBubbleUtils.showConfirmDialogWithTitle(hostActivity, R.string.hide_pencil, R.string.hide_pencil_legend,
                            android.R.drawable.ic_menu_edit,
                            new Runnable() {
                                @Override
                                public void run() {
                                    prefs.edit().putBoolean("hidden_pencil", true).putBoolean("double_tap", true).apply();
                                    hidePencilBox.setChecked(true);
                                    doubleTapBox.setChecked(true);

                                    WidgetBubbleUtils.refreshWidgets(hostActivity, -1, 0);
                                }
                            });
                } else WidgetBubbleUtils.refreshWidgets(hostActivity, -1, 0);

                // stays off unless the confirmation turns it on
                hidePencilBox.setChecked(false);
                prefs.edit().putBoolean("hidden_pencil", false).apply();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbHighResIcons);
        WelcomeActivity.highResIcons = true;
        cb.setChecked(prefs.getBoolean("high_res", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("high_res", checked).apply();
                WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.high_res_toast), container);
            }
        });

        // The click stores false and clears the box. Only the dialog's confirm action sets the box
        // and poolExecutor to true.
        CheckBox folderAnimated = rootView.findViewById(R.id.cbFolderAnimated);
        folderAnimated.setChecked(prefs.getBoolean("poolExecutor", false));
        folderAnimated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (folderAnimated.isChecked()) {
                    WidgetBubbleUtils.showConfirmDialogWithTitle(hostActivity, R.string.widget_folder_animated,
                            R.string.widget_animated_folder_hint, 0, new Runnable() {
                                @Override
                                public void run() {
                                    folderAnimated.setChecked(true);
                                    prefs.edit().putBoolean("poolExecutor", true).apply();
                                }
                            });
                }
                folderAnimated.setChecked(false);
                prefs.edit().putBoolean("poolExecutor", false).apply();
            }
        });


        // Clicking keeps the box ticked and asks to turn off all widget animation. Confirming
        // hides the box and clears widgetAnimated. For each widget id (dashes removed) of 99999 or
        // more that has its own anim key, it stores the negated absolute value: 1500 becomes
        // -1500, and a negative value stays negative. It then recaches.
        rootView.findViewById(R.id.cbWidgetAnimated).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                cb.setChecked(true);
                WidgetBubbleUtils.showConfirmDialogWithTitle(hostActivity, R.string.widget_animated,
                        R.string.turn_off_all_animation, R.drawable.bce_hidden, new Runnable() {
                            @Override
                            public void run() {
                                WelcomeActivity.widgetAnimated = false;
                                cb.setVisibility(View.GONE);
                                EditorWrapper editor = prefs.edit();
                                // a negative animation value disables the widget's animation
                                for (String id : prefs.getStringSet("widgets", new HashSet<String>())) {
                                    if (Integer.parseInt(id.replace("-", "")) >= 99999
                                            && prefs.contains("anim" + id.replace("-", "")))
                                    editor.putInt("anim" + id.replace("-", ""),
                                            -Math.abs(WidgetBubbleUtils.getIntForId(Integer.parseInt(id.replace("-", "")),
                                                    prefs, "anim", LauncherConstants.defaultAnimMillis)));
                                }
                                editor.apply();
                                cacheSettings();
                            }
                        });

            }
        });


        // findViewById can return null for this id, so the box is only wired when found.
        cb = (CheckBox) rootView.findViewById(R.id.cbResizeReminder);
        if (cb != null) {
            cb.setChecked(prefs.getBoolean("remind_after_resize", true));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean checked) {
                    prefs.edit().putBoolean("remind_after_resize", checked).apply();
                }
            });
        }

        switchLayout(null);
    }

    /**
     * Reads the secure enabled_notification_listeners setting and reports whether it contains the
     * theme pack package as a substring. A missing setting or any exception gives false.
     */
    public static boolean isNotificationAccessGranted(Activity activity) {
        try {
            String enabledListeners = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners != null)
                return enabledListeners.contains("dynalogix.bubblecloud.themepack11");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads the launcher compatibility card: the rotate, autofit and launcher-safe boxes and the
     * stretch and x/y padding sliders, caching each for onPause. The recommended-stretch texts are
     * formatted last.
     */
    private void setupLayoutSettings() {
        CheckBox cb = rootView.findViewById(R.id.cbRotate);
        cb.setChecked(launcherRotate = isLauncherRotate());

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                // Toggling rotation either way clears the portrait and landscape flags, and seeds
                // instVer1st if it was never stored.
                EditorWrapper editor = prefs.edit();
                if (!prefs.contains("instVer1st")) editor.putInt("instVer1st", 10262);
                editor.putBoolean("launcher_rotate", checked).putBoolean("portrait", false).putBoolean("landscape", false).apply();
            }
        });
        cb = (CheckBox) rootView.findViewById(R.id.cbAutoFit);

        if (cb != null) {
            cb.setChecked(autofit = isAutofitEnabled());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean checked) {
                    prefs.edit().putBoolean("autofit_widgets", checked).apply();
                }
            });
        }
        cb = (CheckBox) rootView.findViewById(R.id.cbLauncherSafe);
        cb.setChecked(launcherSafe = isLauncherSafe());

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                prefs.edit().putBoolean("launcher_safe", checked).apply();
            }
        });


        // Stretch 41 is neutral. The value label and the plus and minus buttons feed the same pref
        // through setProgress. These bars write on every change, including changes from
        // setProgress.
        final SeekBar bar = rootView.findViewById(R.id.stretch);
        stretchValue = prefs.getInt("stretch", 41);
        bar.setProgress(updateStretchLabel(stretchValue));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("stretch", progress).apply();
                updateStretchLabel(progress);
            }
        });

        // Padding defaults to 51, which updatePaddingLabel shows as 0.
        final SeekBar sb = rootView.findViewById(R.id.padding_x);
        padX = prefs.getInt("pad_x", 51);
        sb.setProgress(updatePaddingLabel(padX, R.id.compatx));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_x", progress).apply();
                updatePaddingLabel(progress, R.id.compatx);

            }
        });

        final SeekBar sb2 = rootView.findViewById(R.id.padding_y);
        padY = prefs.getInt("pad_y", 51);
        sb2.setProgress(updatePaddingLabel(padY, R.id.compaty));
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_y", progress).apply();
                updatePaddingLabel(progress, R.id.compaty);

            }
        });
        // The texts show the recommended stretch plus 0.01, cut to four characters after a leading
        // slash: 1.0 becomes 1.01 and displays as /1.0. Any failure is ignored and leaves the
        // layout texts.
        try {
            float fix = prefs.getFloat("recommended_stretch", 1f) + 0.01f;
            ((TextView) rootView.findViewById(R.id.widget_no_show)).setText(
                    String.format(Locale.US, getResources().getString(R.string.widget_no_show), ("/" + fix).substring(0, 4)));
            ((Button) rootView.findViewById(R.id.recommended_stretch)).setText(
                    String.format(Locale.US, getResources().getString(R.string.recommended_stretch), ("/" + fix).substring(0, 4)));

        } catch (Exception e) {
        }
    }

    /**
     * Neutral button of the import dialog: opens the badge gallery web resource.
     */
    private void onBadgeGalleryClicked(DialogInterface dialog, int which) {
        WidgetBubbleUtils.openWebResource(hostActivity, R.string.badge_gallery_link);
    }

    /**
     * Sets pendingRedrawState to the same code as the picker request, then asks for any image.
     * onActivityResult resets it to 0 only when a pick succeeds.
     */
    private void onImportOverlayClicked(DialogInterface di, int which) {
        WelcomeActivity.pendingRedrawState = 7221;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.v1002_import_overlay)), 7221);
    }

    /**
     * The default comes from the launcher check in LauncherConstants, so an unset key can read
     * differently on different launchers.
     */
    private boolean isAutofitEnabled() {
        return prefs.getBoolean("autofit_widgets", LauncherConstants.isSamsungLauncher(hostActivity));
    }

    private boolean isLauncherSafe() {
        return prefs.getBoolean("launcher_safe", false);
    }

    private boolean isLauncherRotate() {
        return prefs.getBoolean("launcher_rotate", false);
    }

    /**
     * Shows padding as an offset from 51: 51 shows 0, 40 shows -11, 60 shows +9. It returns the
     * progress unchanged so callers can use it inline in setProgress.
     */
    private int updatePaddingLabel(int progress, int id) {
        try {
            ((TextView) rootView.findViewById(id)).setText("" +
                    (progress == 51 ? "0" :
                            progress < 51 ? "" + (progress - 51) : "+" + (progress - 51)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Shows stretch as a factor around 41. 41 shows 1; lower values divide and higher ones
     * multiply. For example, 31 gives /2.0 and 51 gives *2.0. The two bases, 51 and 31, make one
     * step either side of 41 read 1.1.
     */
    private int updateStretchLabel(int progress) {
        try {
            ((TextView) rootView.findViewById(R.id.compats)).setText("" +
                    (progress == 41 ? "1" :
                            progress < 41 ? "/" + (51 - progress) / 10f : "*" + (progress - 31) / 10f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }


    /**
     * Falls back to the circle_gap dimension truncated to int. The slider max is four times this
     * default.
     */
    int getGap() {
        return prefs.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap));
    }

    /**
     * Constructs a ContactIconBuilder with the sample view, the given border and fixed colors.
     * Only the construction is used; the instance is dropped.
     */
    private int showBorderSample(int progress) {
        ContactIconBuilder builder = new ContactIconBuilder(hostActivity, 0, null,
                rootView.findViewById(R.id.border_sample), progress, 0xFFC8332F, 0xFFFFFFFF, false);
        return progress;
    }

    /**
     * Compares every cached field with prefs. If anything differs, cacheSettings reloads the cache
     * and flags a redraw, and no badge broadcast is sent in that pass. If nothing differs but
     * badgesChanged is set, it sends an empty badge list to this app and, while badges are
     * enabled, asks the theme pack to activate this package again.
     */
    @Override
    public void onPause() {
        if (gap == getGap() && variance == prefs.getInt("variance", 4) && launcherSafe == isLauncherSafe() && launcherRotate == isLauncherRotate() &&
                autofit == isAutofitEnabled() && color == prefs.getInt("color", 0x7F000000)
                && updateFrequency == prefs.getInt("update_freq", 4)
                && stretchValue == prefs.getInt("stretch", 41)
                && padX == prefs.getInt("pad_x", 51) && padY == prefs.getInt("pad_y", 51) &&
                delDwarfs == prefs.getBoolean("del_dwarfs", true) && freeze == prefs.getBoolean("freeze", false) &&
                hiddenPencil == prefs.getBoolean("hidden_pencil", false) && labels == prefs.getBoolean("labels", false)
                && caption == prefs.getBoolean("caption", false)
                && doubleTap == prefs.getBoolean("double_tap", true)
                && flower == prefs.getBoolean("flower", true)
                && contactAction == prefs.getInt("revised_contact_action", 9)) {

            if (badgesChanged) {
                hostActivity.sendBroadcast(new Intent("dynalogix.badges")
                        .putStringArrayListExtra("badges", new ArrayList())
                        .setPackage(hostActivity.getPackageName()));
                if (prefs.getBoolean("showbadges", false))
                    hostActivity.sendBroadcast(new Intent("dynalogix.activate.widget")
                            .setPackage("dynalogix.bubblecloud.themepack11")
                            .putExtra("package_name", hostActivity.getPackageName())
                            .putExtra("ongoing_widget", prefs.getBoolean("ongoing_widget", true)));
            }
        } else cacheSettings();
        super.onPause();
    }

    /**
     * Runs after onCreateView has set rootView. Order matters: hidePencilBox and doubleTapBox must
     * be found before setupGeneralSettings, whose pencil handler uses both. setupContactSettings
     * creates the handler that badge setup relies on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        Set<String> widgets = prefs.getStringSet("widgets", new HashSet<String>());
        // widgetAnimated ends true if any widget's anim key is positive. A missing key reads as
        // minus the default and counts as off. With no widgets, the flag keeps its previous value.
        for (String id : widgets) {
            WelcomeActivity.widgetAnimated = prefs.getInt(
                    "anim" + id.replace("-", ""), -LauncherConstants.defaultAnimMillis) > 0;
            if (WelcomeActivity.widgetAnimated) break;
        }


        hidePencilBox = (CheckBox) rootView.findViewById(R.id.cbHidePencil);

        widgetLockBox = (CheckBox) rootView.findViewById(R.id.widget_lock);
        // Captured before the red tint below so that unlocking can restore the original colors.
        final ColorStateList lockDefaultColors = widgetLockBox.getTextColors();

        widgetLocked = prefs.getBoolean("widget_lock", false);
        widgetLockBox.setChecked(widgetLocked);
        if (prefs.getBoolean("widget_lock", false))
            widgetLockBox.setTextColor(0xFFFF0000);
        // The click always unchecks first. Locking needs confirmation, which ticks the box, turns
        // it red and stores true. Unlocking is immediate.
        widgetLockBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean locked = prefs.getBoolean("widget_lock", false);
                widgetLockBox.setChecked(false);
                if (!locked) {
                    WidgetBubbleUtils.showConfirmDialogWithTitle(hostActivity, R.string.v1015_resize_lock_title,
                            R.string.v1015_resize_lock_zconfirm, android.R.drawable.ic_menu_edit,
                            new Runnable() {
                                @Override
                                public void run() {
                                    widgetLockBox.setChecked(true);
                                    widgetLockBox.setTextColor(0xFFFF0000);
                                    prefs.edit().putBoolean("widget_lock", true).apply();
                                }
                            });
                } else {
                    widgetLockBox.setTextColor(lockDefaultColors);
                    prefs.edit().putBoolean("widget_lock", false).apply();
                }
            }
        });

        doubleTapBox = (CheckBox) rootView.findViewById(R.id.cb2xTap);
        doubleTap = prefs.getBoolean("double_tap", true);
        doubleTapBox.setChecked(doubleTap);
        // At setup, a hidden pencil with double-tap off marks both boxes red, as the confirm path
        // below does.
        if (prefs.getBoolean("hidden_pencil", false) && !prefs.getBoolean("double_tap", true)){
            hidePencilBox.setTextColor(0xFFFF0000);
            doubleTapBox.setTextColor(0xFFFF0000);
        }
        // Decides from the stored value, not from the box. Turning double-tap off while the pencil
        // is hidden keeps the box ticked until confirmed. Any other click just flips the stored
        // value.
        doubleTapBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = prefs.getBoolean("double_tap", true);
                if (checked && prefs.getBoolean("hidden_pencil", false)) {
                    doubleTapBox.setChecked(true);
                    WidgetBubbleUtils.showConfirmDialogWithTitle(
                            hostActivity, R.string.hide_pencil_legend_no2x_title, R.string.hide_pencil_legend_no2x,
                            android.R.drawable.ic_secure,
                            new Runnable() {
                                @Override
                                public void run() {
                                    prefs.edit().putBoolean("double_tap", false).apply();
                                    doubleTapBox.setTextColor(0xFFFF0000);
                                    hidePencilBox.setTextColor(0xFFFF0000);
                                    doubleTapBox.setChecked(false);
                                }
                            });

                } else prefs.edit().putBoolean("double_tap", !checked).apply();
            }
        });

        setupGeneralSettings();
        setupContactSettings();
        setupLayoutSettings();
        setupBadgeSettings();
        // Before N_MR1 the fourth slot repeats buttonFloat, so buttonFloat3 gets no listener
        // there.
        buttonIds = new int[]{R.id.open_tasker, R.id.green_bubble,
                R.id.buttonFloat,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? R.id.buttonFloat3 : R.id.buttonFloat,
                R.id.recommended_stretch, R.id.restoreDefaults, R.id.guideLauncherTweaks,
                R.id.stretch_m2, R.id.stretch_m, R.id.compats, R.id.stretch_p,
                R.id.padx_m2, R.id.padx_m, R.id.compatx, R.id.padx_p,
                R.id.pady_m2, R.id.pady_m, R.id.compaty, R.id.pady_p
        };
        // onDestroyView clears the listeners on this same list.
        for (int id : buttonIds) rootView.findViewById(id).setOnClickListener(this);

        // The returned compatibility code is kept in WelcomeActivity.onSecondaryPause; 0 means no
        // hint was set.
        WelcomeActivity.onSecondaryPause = showCompatibilityMessage(hostActivity,
                (TextView) rootView.findViewById(R.id.textTheFix));
    }

    /**
     * True when bit 0 of the host activity's flags is set. False when there is no WelcomeActivity
     * instance.
     */
    public boolean isSmartLayoutsLocked() {
        return WelcomeActivity.instance != null &&
                (WelcomeActivity.instance.flags & 1) != 0;
    }

    /**
     * Dispatches by view id for options that open dialogs or change several prefs at once. Unknown
     * ids do nothing.
     */
    public void configClick(View v) {
        switch (v.getId()) {
            case R.id.badge_youtube:
                WidgetBubbleUtils.openWebResource(hostActivity, R.string.help_http_badges);
                break;
            case R.id.cbRelaxedImporter:
                // Stores the checked state under strictImporter, shows a hint when checked, and
                // enables or disables the cloud receivers to match. A null WelcomeActivity
                // instance throws, and the exception is printed.
                CheckBox cb = ((CheckBox) v);
                prefs.edit().putBoolean("strictImporter", cb.isChecked()).apply();
                if (cb.isChecked()) WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.v1008_relaxed_hint), container);
                try {
                    WelcomeActivity.instance.setCloudReceiversEnabled(cb.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.import_overlay:
                // The suggested overlay size is 160 dp converted to pixels (320 at density 2),
                // passed for both width and height.
                int size = (int) (hostActivity.getResources().getDisplayMetrics().density * 160);
                AlertDialog dlg = new AlertDialog.Builder(hostActivity).setTitle(R.string.v1002_import_overlay)
                    .setMessage(getString(R.string.v1002_import_overlay_instructions, size, size))
                    .setPositiveButton(R.string.clock_piece, (di, which) -> onImportOverlayClicked(di, which))
                    .setNegativeButton(android.R.string.no, null)
                    .setNeutralButton(R.string.v1002_online_gallery, (di, which) -> onBadgeGalleryClicked(di, which))
                    .setIcon(R.drawable.pref_debut).create();
                // fitButtonRow runs on show because the dialog's buttons are available only once
                // it is shown.
                dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        WidgetBubbleUtils.fitButtonRow(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
                    }
                });
                dlg.show();
                break;

            // Opens a layout picker dialog. Crown items are hidden when smart layouts are locked,
            // and switchLayout(llLayout) highlights the current choice before the dialog appears.
            case R.id.layout:
            case R.id.layout_label:
                View llLayout = LayoutInflater.from(hostActivity).inflate(R.layout.add_card_layout, null);
                llLayout.setBackgroundResource(R.color.dialogbg);
                if (isSmartLayoutsLocked())
                    for (int id : LauncherConstants.CROWN_IDS) llLayout.findViewById(id).setVisibility(View.GONE);
                llLayout.findViewById(R.id.yt_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WidgetBubbleUtils.openYoutubeVideo(hostActivity, null,
                                R.string.video_widget_layout, "m", prefs);
                    }
                });

                switchLayout(llLayout);

                AlertDialog llDialog = new AlertDialog.Builder(hostActivity).setView(llLayout)
                        .setNegativeButton(android.R.string.no, null).show();

                View.OnClickListener llClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        // With flag bit 0 clear, a click on any id in FAV_ROW_IDS saves the
                        // feature setting and keeps the dialog open. Otherwise the clicked view
                        // goes to switchLayout, which stores its shape when it is an ImageView,
                        // and the dialog closes.
                        if (WelcomeActivity.instance == null) return;
                        if ((WelcomeActivity.instance.flags & 1) == 0) {
                            for (int id :  LauncherConstants.FAV_ROW_IDS)
                                if (v1.getId() == id) {
                                    WelcomeActivity.instance.saveSetting(R.string.feature_smart_layouts, true);
                                    return;
                                }
                        }
                        switchLayout(v1);
                        llDialog.dismiss();
                    }
                };

                for (int id : LauncherConstants.FAV_IDS) llLayout.findViewById(id).setOnClickListener(llClick);
                break;

            case R.id.restoreAction:
                // Clears the blacklist and phrase keys and tells the theme pack to reload its list
                // for this package with wear false, then offers the backup dialog.
                prefs.edit().remove("blacklist").remove("whitephrase").remove("blackphrase").apply();
                hostActivity.sendBroadcast(new Intent("dynalogix.blacklist")
                        .putExtra("command", "fromPlugin")
                        .putExtra("wear", false)
                        .putExtra("package_name", hostActivity.getPackageName())
                        .setPackage("dynalogix.bubblecloud.themepack11"));

                // The pro-page action is passed only when smart layouts are not locked; otherwise
                // it is null.
                WidgetBubbleUtils.showBackupDialog(hostActivity, true, R.string.export_instructions1_settings,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        WidgetBubbleUtils.shareBackup(hostActivity, "Settings");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Removes click, measure_help, high_res and every item pref key, then
                        // reruns setupGeneralSettings so the controls show the defaults, and
                        // recaches.
                        EditorWrapper editor = prefs.edit().remove("click").remove("measure_help").remove("high_res");
                        for (String key : WidgetBubbleUtils.itemPrefKeys) editor.remove(key);
                        editor.apply();
                        setupGeneralSettings();
                        cacheSettings();
                    }
                }, isSmartLayoutsLocked() ? null : new Runnable() {
                    @Override
                    public void run() {
                        WidgetBubbleUtils.openProPage(hostActivity, false, R.string.feature_import_settings);
                    }
                });
                break;

            case R.id.restoreBadgeDefaults:
                final AlertDialog dialog = new AlertDialog.Builder(hostActivity).setTitle(R.string.v1002_badges)
                    .setIcon(R.drawable.pref_debut)
                    .setPositiveButton(R.string.restore_defaults, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditorWrapper editor = prefs.edit();
                            // Removes the global keys from initialKeyIndex up to but not including
                            // lastGlobalKeyIndex, then reruns setupBadgeSettings to reload the
                            // card.
                            for (int index = WidgetBubbleUtils.initialKeyIndex; index < WidgetBubbleUtils.lastGlobalKeyIndex; index++)
                                editor.remove(WidgetBubbleUtils.globalPrefKeys[index]);
                            editor.apply();
                            setupBadgeSettings();
                            // This must come after setupBadgeSettings, which ends by clearing
                            // badgesChanged. If it were set earlier, the reset would undo it and
                            // onPause would not resend the badge broadcasts.
                            badgesChanged = true;
                        }
                    }).setNeutralButton(R.string.v1009_reset_plugin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After confirmation, opens the notification listener settings in a
                            // new, cleared task. If starting that activity throws, a long toast
                            // shows the hint instead.
                            WidgetBubbleUtils.showConfirmDialogWithTitle(hostActivity,
                                    R.string.v1009_reset_plugin, R.string.v1009_reset_plugin_hint,
                                    R.drawable.pref_debut, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    } catch (Exception e) {
                                        Toast.makeText(hostActivity, R.string.v1009_reset_plugin_hint,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        WidgetBubbleUtils.fitButtonRow(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                    }
                });
                dialog.show();
                break;
            default:
        }



    }

    /**
     * handleActivityResult gets the first chance at any result. For an OK overlay pick (7221),
     * BadgeImageTask decodes the chosen image. On success the image shows in the preview, the
     * shape is stored as -1 to mark a custom image, badgesChanged is set and the shape settings
     * are hidden. Errors show their reason in a snackbar. Other results fall through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (WidgetBubbleUtils.handleActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == 7221 && resultCode == Activity.RESULT_OK) {
            WelcomeActivity.pendingRedrawState = 0;
            new BadgeImageTask(hostActivity, new BadgeImageTask.BadgeCallback() {
                @Override
                public void onBadgeReady(Bitmap result) {
                    badgePreview.setImageBitmap(result);
                    prefs.edit().putInt(LauncherConstants.BADGE_SHAPE_ATTRS[0], -1).apply();
                    badgesChanged = true;
                    rootView.findViewById(R.id.badge_settings).setVisibility(View.GONE);
                    skipBadgeShape = true;
                    ((RadioGroup) rootView.findViewById(R.id.badge_shape)).clearCheck();
                }

                @Override
                public void onBadgeError(String reason) {
                    WidgetBubbleUtils.showSnackbarText(hostActivity, reason, container);
                }
            }).execute(data.getData());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the fields listed here from prefs. It is called from onPause on a mismatch and after
     * actions that change several prefs at once.
     */
    void cacheSettings() {
        gap = getGap();
        launcherSafe = isLauncherSafe();
        launcherRotate = isLauncherRotate();
        autofit = isAutofitEnabled();
        color = prefs.getInt("color", 0x7F000000);
        updateFrequency = prefs.getInt("update_freq", 4);
        delDwarfs = prefs.getBoolean("del_dwarfs", true);
        freeze = prefs.getBoolean("freeze", false);
        hiddenPencil = prefs.getBoolean("hidden_pencil", false);
        labels = prefs.getBoolean("labels", false);
        caption = prefs.getBoolean("caption", false);
        // A changed setting redraws the widgets when the drawer screen pauses.
        WelcomeActivity.redrawNeeded = true;
    }

    /**
     * Starts a new preview render after cancelling any earlier one. badgesChanged follows
     * showbadges, so edits made while badges are disabled do not cause the onPause resend.
     */
    void refreshBadges() {
        if (renderTask != null) renderTask.cancel(true);
        renderTask = new BadgeRenderTask(hostActivity, badgePreview, prefs);
        renderTask.execute();
        badgesChanged = prefs.getBoolean("showbadges", false);
    }

    /**
     * Shared click handler for the ids in buttonIds. The first cases only pick a seek bar and a
     * step of +1 or -1. The tail applies the step through setProgress, which runs that bar's
     * listener to store the pref and update the label. The value labels act as +1 buttons, and
     * both minus buttons step by -1. Other cases do their work and return.
     */
    @Override
    public void onClick(View v) {
        int id = 0;
        int delta = 0;
        switch (v.getId()) {
            case R.id.compatx:
            case R.id.padx_p:
                id = R.id.padding_x;
                delta = 1;
                break;
            case R.id.compaty:
            case R.id.pady_p:
                id = R.id.padding_y;
                delta = 1;
                break;
            case R.id.compats:
            case R.id.stretch_p:
                id = R.id.stretch;
                delta = 1;
                break;


            case R.id.padx_m2:
            case R.id.padx_m:
                id = R.id.padding_x;
                delta = -1;
                break;
            case R.id.pady_m2:
            case R.id.pady_m:
                id = R.id.padding_y;
                delta = -1;
                break;
            case R.id.stretch_m2:
            case R.id.stretch_m:
                id = R.id.stretch;
                delta = -1;
                break;

            case R.id.open_tasker:
            case R.id.green_bubble:
                // While measure_help is on (its default), the help screen opens. Otherwise the
                // measuring activity gets the screen positions of the red and green markers, each
                // offset by the activity margins. Either way the host activity finishes.
                if (prefs.getBoolean("measure_help", true)) {
                    Intent measure = new Intent(hostActivity, HelpMeasure.class);
                    measure.putExtra("name", R.string.launcher_safe);
                    measure.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    hostActivity.startActivity(measure);
                } else {
                    Intent measure = new Intent(hostActivity, FloatlessMeasureActivity.class);
                    int[] rect = new int[2];
                    rootView.findViewById(R.id.open_tasker).getLocationOnScreen(rect);
                    measure.putExtra("red_x", rect[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    measure.putExtra("red_y", rect[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));

                    rootView.findViewById(R.id.green_bubble).getLocationOnScreen(rect);
                    measure.putExtra("green_x", rect[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    measure.putExtra("green_y", rect[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    measure.putExtra("name", R.string.launcher_safe);

                    LauncherConstants.startActivitySafely(hostActivity, measure);
                }
                getActivity().finish();
                return;

            // Below N_MR1 this opens the tweak activity at the card's position and finishes. On
            // newer versions it calls measureCloudRemoveAll on WelcomeActivity and prints any
            // failure, such as a null instance.
            case R.id.buttonFloat:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Intent intent = new Intent(hostActivity, FloatlessTweakActivity.class);
                    int[] to = new int[2];
                    rootView.findViewById(R.id.card_tweaks).getLocationOnScreen(to);

                    intent.putExtra("cardTopX",  to[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    intent.putExtra("cardTopY",  to[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    LauncherConstants.startActivitySafely(hostActivity, intent);
                    getActivity().finish();
                } else {
                    try {
                        WelcomeActivity.instance.measureCloudRemoveAll(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;

            // Reached only on N_MR1 and newer, where buttonFloat3 is wired. It opens the tweak
            // activity the same way the older buttonFloat path does.
            case R.id.buttonFloat3:
                Intent intent = new Intent(hostActivity, FloatlessTweakActivity.class);
                int[] to = new int[2];
                rootView.findViewById(R.id.card_tweaks).getLocationOnScreen(to);

                intent.putExtra("cardTopX", to[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                intent.putExtra("cardTopY", to[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                LauncherConstants.startActivitySafely(hostActivity, intent);
                getActivity().finish();
                return;

            case R.id.guideLauncherTweaks:
                // Opens the guide link with ACTION_VIEW. An exception, such as no matching
                // activity, is ignored.
                Uri webpage = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, webpage));
                } catch (Exception e) {

                }
                return;

            // Sets the stretch bar to 51 minus ten times the recommended value; 2.0 gives 31,
            // shown as /2.0. The bar's listener stores the value.
            case R.id.recommended_stretch:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress((int) (51f - 10f * prefs.getFloat("recommended_stretch", 1f)));
                return;

            // The setProgress and setChecked calls fire the listeners, which store stretch 41,
            // padding 51 and the box states. The editor then removes the flag keys so they read
            // their defaults. instVer1st is seeded with 0 only if it is absent and launcher_rotate
            // exists at this point.
            case R.id.restoreDefaults:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress(41);
                ((SeekBar) rootView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar) rootView.findViewById(R.id.padding_y)).setProgress(51);
                ((CheckBox) rootView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox) rootView.findViewById(R.id.cbRotate)).setChecked(false);
                if (rootView.findViewById(R.id.cbAutoFit) != null)
                    ((CheckBox) rootView.findViewById(R.id.cbAutoFit)).
                            setChecked(LauncherConstants.isSamsungLauncher(hostActivity));
                EditorWrapper editor = prefs.edit();
                if (!prefs.contains("instVer1st") && prefs.contains("launcher_rotate"))
                    editor.putInt("instVer1st", 0);
                editor.remove("measure_help").remove("launcher_safe").remove("launcher_rotate").remove("autofit_widgets").apply();
                return;
            default:
                return;
        }
        // step the selected seek bar by one
        try {
            ((SeekBar) rootView.findViewById(id)).setProgress(((SeekBar) rootView.findViewById(id)).getProgress() + delta);
        } catch (Exception e) {
        }
    }


    /**
     * Shows the count with the times_per_day plural and returns the count minus one, which is the
     * slider position for that count.
     */
    private int updateIntervalLabel(int progress) {
        ((TextView) rootView.findViewById(R.id.update_label)).
                setText(getResources().getQuantityString(R.plurals.times_per_day, progress, progress));
        return progress - 1;
    }


    /**
     * Inflates without attaching. Every setup step and lookup after this uses rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_widget, container, false);
        return rootView;

    }

    /**
     * Detaches click and change listeners and clears the shared handler's pending callbacks. The
     * first exception skips the remaining detach steps, but super still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            handler.removeCallbacksAndMessages(null);
            doubleTapBox.setOnClickListener(null);
            for (int id : buttonIds) rootView.findViewById(id).setOnClickListener(null);
            ((CheckBox) rootView.findViewById(R.id.cbRotate)).setOnCheckedChangeListener(null);

            if (rootView.findViewById(R.id.cbAutoFit) != null)
                ((CheckBox) rootView.findViewById(R.id.cbAutoFit)).setOnCheckedChangeListener(null);

            ((CheckBox) rootView.findViewById(R.id.cbLauncherSafe)).setOnCheckedChangeListener(null);

            ((SeekBar) rootView.findViewById(R.id.stretch)).setOnSeekBarChangeListener(null);
            ((SeekBar) rootView.findViewById(R.id.padding_x)).setOnSeekBarChangeListener(null);
            ((SeekBar) rootView.findViewById(R.id.padding_y)).setOnSeekBarChangeListener(null);

            ((RadioGroup) rootView.findViewById(R.id.rgAction)).setOnCheckedChangeListener(null);

            ((SeekBar) rootView.findViewById(R.id.contact_border)).setOnSeekBarChangeListener(null);

            ((SeekBar) rootView.findViewById(R.id.update_interval)).setOnSeekBarChangeListener(null);

            ((DiscreteSeekBar) rootView.findViewById(R.id.sbGap)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) rootView.findViewById(R.id.sbVarianceWidget)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) rootView.findViewById(R.id.sbMaxBubbles)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) rootView.findViewById(R.id.sbClick)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) rootView.findViewById(R.id.sbAnimation)).setOnProgressChangeListener(null);


            ((CheckBox) rootView.findViewById(R.id.cbDwarfs)).setOnCheckedChangeListener(null);
            ((CheckBox) rootView.findViewById(R.id.cbFreeze)).setOnCheckedChangeListener(null);
            ((CheckBox) rootView.findViewById(R.id.cbRecenter)).setOnCheckedChangeListener(null);

            rootView.findViewById(R.id.cbHidePencil).setOnClickListener(null);
            ((CheckBox) rootView.findViewById(R.id.cbHighResIcons)).setOnCheckedChangeListener(null);
            rootView.findViewById(R.id.cbWidgetAnimated).setOnClickListener(null);
            rootView.findViewById(R.id.cbFolderAnimated).setOnClickListener(null);
            ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setOnCheckedChangeListener(null);

        } catch (Exception e) {

        }
        super.onDestroyView();
    }


    /**
     * Works in three modes, chosen by source. An ImageView from the picker stores the matching
     * DEFAULT_SHAPES value as layout and recaches. Any other non-null view is the picker layout,
     * whose items get the accent background for the current layout and ripple otherwise. Null does
     * neither. In every mode the preview in rootView shows the FAV_DRAWABLES entry for the stored
     * layout (default 2), and stays unchanged if no shape matches. FAV_IDS and FAV_DRAWABLES are
     * indexed in step with DEFAULT_SHAPES.
     */
    public void switchLayout(View source) {
        if (source instanceof ImageView) {
            for (int i = 0; i < LauncherConstants.DEFAULT_SHAPES.length; i++)
                if (LauncherConstants.FAV_IDS[i] == source.getId()) {
                    prefs.edit().putInt("layout", LauncherConstants.DEFAULT_SHAPES[i]).apply();
                    cacheSettings();
                    break;
                }
        }
        int layout = prefs.getInt("layout", 2);
        for (int i = 0; i < LauncherConstants.DEFAULT_SHAPES.length; i++) {
            if (source != null && !(source instanceof ImageView))
                source.findViewById(LauncherConstants.FAV_IDS[i]).setBackgroundResource(
                        LauncherConstants.DEFAULT_SHAPES[i] == layout ? R.color.accentColor : R.drawable.ripple);
            if (LauncherConstants.DEFAULT_SHAPES[i] == layout)
                ((ImageView) rootView.findViewById(R.id.layout)).setImageResource(LauncherConstants.FAV_DRAWABLES[i]);
        }
    }

}
