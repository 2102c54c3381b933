/*
 * Drives the shared settings screen for one bubble widget slot, stored in themeSlot; subclasses
 * supply applyBubble, refreshBubble, prepareMeasure and flushPending. onCreate takes the slot from
 * the launching intent or from the database's next low id, then picks one of four layouts. It
 * wires toggles, search, the category spinner and a two-page ViewPager, and starts OrphanLoadTask
 * and CloudStatsTask on the shared executor. Nearly every control writes a per-slot preference key
 * such as "anim"+slot and then calls onDataChanged, which marks the screen dirty and reruns
 * CloudStatsTask. Bulk adds and refreshes run through AddBubblesTask, while single bubbles go
 * through createBubble, which keeps one BubbleEditor in activeEditor and cancels the previous one
 * first. Several static fields hold the orphan and category selection and are reset in each
 * onCreate.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cloud.Bookmark;
import app.cloud.EditorWrapper;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.AppGlobals;
import dyna.logix.bookmarkbubbles.util.EditClockBubble;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.MultiSelectionSpinner;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import dyna.logix.bookmarkbubbles.util.PickShortcut;
import dyna.logix.bookmarkbubbles.util.RestoreOrphansActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.looksOK;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.bubbles.ui.BubbleEditor;
import app.bubbles.ui.IconPackHelper;
import app.bubbles.ui.LauncherConstants;

/**
 * Abstract base for the app-list and contact-list screens. A subclass decides how one grid entry
 * becomes a bubble (refreshBubble), how a stored item is re-rendered (applyBubble), what happens
 * before a measurement (prepareMeasure) and what to write out before a delete (flushPending).
 * isReadOnly, filterCategory and resetBeforeMeasure are optional hooks with neutral defaults.
 */
abstract class BubbleSettingsActivity extends AppGlobals {
    protected GridView bubbleGrid;
    protected LinearLayout progressBox;
    protected ProgressBar progressBar;
    protected ImageView addAllButton;
    protected TextView waitText;
    protected EditText nameField;

    protected ImageView colorBox;
    /**
     * Serves two swatches. Any view other than captionColor edits the bubble color shown in
     * colorBox; captionColor edits the caption color held in its own drawable. The dialog opens on
     * the currently stored color. OK and Reset both repaint the swatch and call onDataChanged.
     * recolored is set only for the palette, so resetBubbles can choose its refresh prompt
     * wording.
     */
    public void pickColor(final View view) {
        final boolean isPalette = view.getId() != R.id.captionColor;
        final GradientDrawable drawable = (GradientDrawable) (isPalette ? colorBox : (ImageView) view).getDrawable();
        int initialColor = isPalette ? WidgetBubbleUtils.getBubbleColor(prefs, themeSlot) : WidgetBubbleUtils.getIntForId(themeSlot, prefs, "caption_color", Color.WHITE);
        new yuku.ambilwarna.AmbilWarnaDialog(this, initialColor, !WidgetBubbleUtils.isSentinelId(themeSlot), new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                if (isPalette) {
                    EditorWrapper editor = prefs.edit();
                    editor.putInt("color" + themeSlot, color);
                    // Example: slot 100005 writes both "color100005" and "color99999"; slot 99999
                    // fails the > test and writes only its own key.
                    if (themeSlot > 99999 && !WidgetBubbleUtils.isSentinelId(themeSlot))
                        editor.putInt("color99999", color);
                    editor.apply();
                    // isBackgroundDark depends on the bubble color, so the dim checkbox default is
                    // read again here. The call does nothing unless that checkbox was wired, which
                    // only happens for slots at or above 99999.
                    setDimBackState();
                } else
                    WidgetBubbleUtils.putIntOrDefault(themeSlot, prefs, "caption_color", Color.WHITE, color);
                drawable.setColor(color);
                onDataChanged(true);
                if (isPalette) recolored = true;
            }

            @Override
            public void onReset(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                // Sentinel slots store 0 instead of dropping the key. Other slots remove the
                // per-slot key, and the swatch is then repainted with whatever getBubbleColor or
                // getIntForId return without it.
                if (WidgetBubbleUtils.isSentinelId(themeSlot))
                    prefs.edit().putInt("color" + themeSlot, 0).apply();
                else {
                    final String prefName = isPalette ? "color" + themeSlot : "caption_color" + themeSlot;
                    prefs.edit().remove(prefName).apply();
                    if (isPalette) setDimBackState();
                }
                drawable.setColor(
                        isPalette ? WidgetBubbleUtils.getBubbleColor(prefs, themeSlot) : WidgetBubbleUtils.getIntForId(themeSlot, prefs, "caption_color", Color.WHITE)
                );
                onDataChanged(true);
                if (isPalette) recolored = true;
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

            }
        }).show();
    }

    /**
     * Loads every advanced control from the slot's preferences and attaches its listener.
     * restoreDefaults calls this again after clearing keys, so the controls show the restored
     * values; setting a listener again replaces the old one. Each user change first sets the
     * global "show_advanced" flag, which stops the scroll hint in onCreate. It then writes through
     * the putXOrDefault helpers and usually calls onDataChanged. Slots at or above 99999 get two
     * extra checkboxes and the corner tip; the corner slider also appears on Lollipop and later.
     */
    private void setupAdvancedOptions() {
        final CheckBox b = findViewById(R.id.cbHidePencil);
        b.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "hidden_pencil", false));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("show_advanced", true).apply();
                // Checking opens a confirmation whose runnable stores true and re-checks the box
                // when confirmed. The statements after this if run at once on every click, storing
                // false and unchecking the box. The box therefore ends checked only once the
                // confirm runnable has run.
                if (b.isChecked()) {
                    WidgetBubbleUtils.showConfirmDialogWithTitle(
                            context,
                            R.string.hide_pencil,
                            R.string.hide_pencil_legend,
                            android.R.drawable.ic_menu_edit,
                            new Runnable() {
                                @Override
                                public void run() {
                                    WidgetBubbleUtils.putBoolOrDefault(
                                            themeSlot,
                                            prefs,
                                            "hidden_pencil",
                                            false,
                                            true
                                    );
                                    b.setChecked(true);
                                    onDataChanged(true);
                                }
                            }
                    );
                }
                WidgetBubbleUtils.putBoolOrDefault(
                        themeSlot,
                        prefs,
                        "hidden_pencil",
                        false,
                        false
                );
                b.setChecked(false);
                onDataChanged(true);
            }
        });
        CheckBox flowerCB = findViewById(R.id.flower);
        // The flower option defaults to true, unlike the other checkboxes here, which default to
        // false.
        flowerCB.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "flower", true));
        flowerCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("show_advanced", true).apply();
                WidgetBubbleUtils.putBoolOrDefault(
                        themeSlot,
                        prefs,
                        "flower",
                        true,
                        ((CheckBox) v).isChecked()
                );
                onDataChanged(true);
            }
        });
        final CheckBox labelsCB = findViewById(R.id.cbShowLabels);
        labelsCB.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "labels", false));
        labelsCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("show_advanced", true).apply();
                WidgetBubbleUtils.putBoolOrDefault(
                        themeSlot,
                        prefs,
                        "labels",
                        false,
                        ((CheckBox) v).isChecked()
                );
                onDataChanged(true);
            }
        });
        final CheckBox captionCB = findViewById(R.id.caption);
        captionCB.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "caption", false));
        captionCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isOn = ((CheckBox) v).isChecked();
                prefs.edit().putBoolean("show_advanced", true).apply();
                WidgetBubbleUtils.putBoolOrDefault(
                        themeSlot,
                        prefs,
                        "caption",
                        false,
                        isOn
                );
                onDataChanged(true);
                // Captions show the slot's name, so when no "name"+slot key exists a snackbar asks
                // the user to set one.
                if (isOn && !prefs.contains("name" + themeSlot))
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.set_name), hintView);
            }
        });
        final DiscreteSeekBar a = findViewById(R.id.sbMargin);
        // The margin slider runs from 0 to 200 and defaults to LauncherConstants.defaultMargin.
        a.setMax(200);
        a.setProgress(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "margin", LauncherConstants.defaultMargin));
        a.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // firstChange starts false and is set true only in the branch below for slots at
                // or above 99999. The tip therefore appears once, on the first release of the
                // margin or corner slider, and only for those slots.
                if (firstChange)
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.corner_margin_tip), hintView);
                firstChange = false;
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    WidgetBubbleUtils.putIntOrDefault(
                            themeSlot,
                            prefs,
                            "margin",
                            LauncherConstants.defaultMargin,
                            value
                    );
                    onDataChanged(true);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // These slots reuse currentBox for two checkboxes in turn. It ends pointing at cbDimBack,
        // which setDimBackState updates whenever the bubble color changes.
        if (themeSlot >= 99999) {
            firstChange = true;
            currentBox = (CheckBox) findViewById(R.id.cbCloseFolder);
            currentBox.setVisibility(View.VISIBLE);
            currentBox.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "close_folder", false));
            currentBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    WidgetBubbleUtils.putBoolOrDefault(
                            themeSlot,
                            prefs,
                            "close_folder",
                            false,
                            ((CheckBox) v).isChecked()
                    );
                }
            });
            currentBox = (CheckBox) findViewById(R.id.cbDimBack);
            currentBox.setVisibility(View.VISIBLE);
            setDimBackState();
            currentBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    // The default passed here is derived from the current bubble color, the same
                    // default setDimBackState reads back with.
                    WidgetBubbleUtils.putBoolOrDefault(
                            themeSlot,
                            prefs,
                            "dim_folder_back",
                            isBackgroundDark(),
                            ((CheckBox) v).isChecked()
                    );
                    onDataChanged(true);
                }
            });
        }
        // The corner slider is hidden in the layout by default and is revealed on Lollipop and
        // later, or for slots at or above 99999 on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || themeSlot >= 99999) {
            findViewById(R.id.tCorner).setVisibility(View.VISIBLE);
            DiscreteSeekBar cornerSeekBar = findViewById(R.id.sbCorner);
            cornerSeekBar.setVisibility(View.VISIBLE);
            cornerSeekBar.setMax(200);
            cornerSeekBar.setProgress(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "corner", LauncherConstants.defaultCorner));
            cornerSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    if (firstChange && themeSlot >= 99999)
                        WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.corner_margin_tip), hintView);
                    firstChange = false;
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser) {
                        prefs.edit().putBoolean("show_advanced", true).apply();
                        WidgetBubbleUtils.putIntOrDefault(
                                themeSlot,
                                prefs,
                                "corner",
                                LauncherConstants.defaultCorner,
                                value
                        );
                        onDataChanged(true);
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
        }
        DiscreteSeekBar maxSeekBar = findViewById(R.id.sbMaxBubbles);
        // The slider is zero-based while the stored count is one-based: progress = stored - 1 and
        // stored = progress + 1. Example: the default of 47, capped by getMaxSize, shows as
        // progress 46. The slider maximum is getMaxSize - 1, so the stored count never exceeds
        // getMaxSize.
        maxSeekBar.setMax(WidgetBubbleUtils.getMaxSize(themeSlot, null) - 1);
        maxSeekBar.setProgress(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "max", Math.min(47, WidgetBubbleUtils.getMaxSize(themeSlot, null))) - 1);
        maxSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // cloudBubbleCount comes from the latest CloudStatsTask run. Reaching the slot's
                // max size shows the not-fit snackbar and sets notFitWarned, so CloudStatsTask
                // does not show it again.
                if (cloudBubbleCount >= WidgetBubbleUtils.getMaxSize(themeSlot, prefs)) {
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.bubble_not_fit), hintView);
                    notFitWarned = true;
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    WidgetBubbleUtils.putIntOrDefault(
                            themeSlot,
                            prefs,
                            "max", 47,
                            value + 1

                    );
                    onDataChanged(true);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        DiscreteSeekBar gapSeekBar = findViewById(R.id.sbGap);
        // The gap range is four times the circle_gap dimension, cast to whole pixels; the same
        // dimension is the default.
        gapSeekBar.setMax(4 * (int) getResources().getDimension(R.dimen.circle_gap));
        gapSeekBar.setProgress(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "gap", (int) getResources().getDimension(R.dimen.circle_gap)));
        gapSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    WidgetBubbleUtils.putIntOrDefault(
                            themeSlot,
                            prefs,
                            "gap",
                            (int) getResources().getDimension(R.dimen.circle_gap),
                            value
                    );
                    onDataChanged(true);
                }
                // For slots at or above 99999 that have no explicit "margin" key, the margin
                // slider follows the gap at twice its value. Example: a gap of 12 moves the margin
                // slider to 24. This check runs on every progress change, not only on user drags.
                if (themeSlot >= 99999 && !prefs.contains("margin" + themeSlot))
                    a.setProgress(2 * value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        DiscreteSeekBar randomizeSeekBar = findViewById(R.id.sbVariance);
        // Variance defaults to 4; the slider range comes from the layout.
        randomizeSeekBar.setProgress(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "variance", 4));
        randomizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    WidgetBubbleUtils.putIntOrDefault(
                            themeSlot,
                            prefs,
                            "variance",
                            4,
                            value
                    );
                    onDataChanged(true);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        final DiscreteSeekBar c = findViewById(R.id.sbAnimation);
        // Progress is in milliseconds, and the transformer rounds it to whole seconds for the
        // "%ds" indicator. Example: 2600 ms gives (2600+500)/1000 = 3, shown as "3s"; 1400 ms
        // shows "1s".
        c.setIndicatorFormatter("%ds");
        c.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return (value + 500) / 1000;
            }
        });
        // abs drops the on/off sign, so the slider shows the duration even while animation is off.
        c.setProgress(Math.abs(WidgetBubbleUtils.getIntForId(themeSlot, prefs, "anim", LauncherConstants.defaultAnimMillis)));
        c.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putBoolean("show_advanced", true).apply();
                    // Zero is stored as 1 because the sign of the stored value carries the on/off
                    // state, and 0 has no sign.
                    value = (value == 0) ? value + 1 : value;
                    prefs.edit().putInt("anim" + themeSlot, value).apply();
                    onDataChanged(true);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // A positive stored duration means animation is on
        boolean isAnimated = 0 < prefs.getInt("anim" + themeSlot, -prefs.getInt("anim", LauncherConstants.defaultAnimMillis));
        // A slot without its own key falls back to the negated global "anim" value. Example: a
        // global 3000 gives -3000, so such a slot reads as off.
        findViewById(R.id.showDuration).setVisibility(
                isAnimated ? View.VISIBLE : View.GONE
        );
        c.setVisibility(isAnimated ? View.VISIBLE : View.GONE);
        final CheckBox box = findViewById(R.id.cbAnimated);
        box.setVisibility(View.VISIBLE);
        box.setChecked(isAnimated);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isOn = box.isChecked();
                prefs.edit().putBoolean("show_advanced", true).apply();
                // Below 99999 this click never turns animation on. The stored value is forced
                // negative with a magnitude of at least 1 (2500 becomes -2500), and the box and
                // slider are hidden. Only the positive button of showAnimationDialog later stores
                // a positive value and re-checks the box.
                if (themeSlot < 99999) {
                    prefs.edit().putInt("anim" + themeSlot, -Math.max(1, Math.abs(prefs.getInt("anim" + themeSlot, -prefs.getInt("anim", LauncherConstants.defaultAnimMillis)))))
                            .apply();
                    findViewById(R.id.showDuration).setVisibility(View.GONE);
                    box.setChecked(false);
                    c.setVisibility(View.GONE);
                    if (isOn)
                        showAnimationDialog();
                    else
                        onDataChanged(true);
                } else {
                    findViewById(R.id.showDuration).setVisibility(isOn ? View.VISIBLE : View.GONE);
                    c.setVisibility(isOn ? View.VISIBLE : View.GONE);
                    // Slots at or above 99999 flip the sign directly. The fallback here is the
                    // positive global value, unlike the negated one above. Example: a stored -3000
                    // toggled on becomes 3000, and toggled off again becomes -3000.
                    prefs.edit().putInt(
                            "anim" + themeSlot,
                            (isOn ? 1 : -1)  * Math.max(1, Math.abs(prefs.getInt("anim" + themeSlot,
                                            prefs.getInt("anim", LauncherConstants.defaultAnimMillis))))
                    ).apply();
                    onDataChanged(true);
                }
            }
        });
    }

    /**
     * Asks before enabling animation for a slot below 99999. needMeasure holds when neither the
     * size-specific "centerX"+minDimension+slot key nor the plain "centerX"+slot key exists.
     * Example: a 1080x2340 display and slot 5 check "centerX10805" and "centerX5". In that case
     * the positive button starts a measurement and leaves this screen instead of turning animation
     * on.
     */
    private void showAnimationDialog() {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        final int minDimension = Math.min(m.widthPixels, m.heightPixels);
        final boolean needMeasure = (themeSlot < 99999) &&
                !prefs.contains("centerX" + minDimension + themeSlot) &&
                !prefs.contains("centerX" + themeSlot);
        AlertDialog.Builder d = new AlertDialog.Builder(this)
                .setTitle(R.string.widget_animated)
                .setMessage(getString(R.string.animation_general_warning) + (needMeasure ? "\n\n" + getString(R.string.animation_need_measure) : ""))
                .setNeutralButton(R.string.video_demo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playVideo(R.string.video_animation);
                        // Appends the marker letter "a" to the stored "youtube" string; other
                        // video buttons in this class append their own letters.
                        prefs.edit().putString("youtube", prefs.getString("youtube", "") + "a").apply();
                    }
                })
                .setPositiveButton(needMeasure ? R.string.enable_measure : R.string.animation_on,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (needMeasure) {
                                    prepareMeasure();
                                    // The measurement runs in launcher-safe mode when the global
                                    // "launcher_safe" flag is set.
                                    startMeasure(prefs.getBoolean("launcher_safe", false));
                                    finish();
                                } else {
                                    CheckBox box = findViewById(R.id.cbAnimated);
                                    box.setChecked(true);
                                    findViewById(R.id.showDuration).setVisibility(View.VISIBLE);
                                    findViewById(R.id.sbAnimation).setVisibility(View.VISIBLE);
                                    // Stores the absolute value, at least 1, so a duration saved
                                    // while off keeps its length when turned on.
                                    prefs.edit().putInt(
                                            "anim" + themeSlot,
                                            Math.max(1, Math.abs(prefs.getInt("anim" + themeSlot, prefs.getInt("anim", LauncherConstants.defaultAnimMillis))))
                                    ).apply();
                                    onDataChanged(true);
                                }
                            }
                        })
                .setIcon(R.drawable.ic_animation);
        final AlertDialog a = d.create();
        // fitButtonRow runs from the show listener because AlertDialog buttons exist only after
        // the dialog is shown.
        a.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WidgetBubbleUtils.fitButtonRow(a.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        a.show();
    }

    /**
     * Ids of the orphan widgets listed in the spinner, in the same order as their labels after the
     * category names. Spinner index i >= categoryCount maps to orphanIds.get(i - categoryCount).
     * The list is static, so onCreate recreates it before OrphanLoadTask appends to it.
     */
    protected static List<Integer> orphanIds;

    /**
     * -2 marks that no orphan was picked. onCreate and the add-all completion reset it to -2.
     */
    protected static int lastSelectedOrphan = -2;

    /**
     * Builds the orphans spinner off the UI thread. It lists the category names from resources
     * first, then one label per orphan widget that still has items and matches this screen's kind.
     * In the same pass it prunes the stored "orphans" set and related preferences through one
     * editor applied at the end. onPostExecute fills the spinner and wires its selection.
     */
    public class OrphanLoadTask extends AsyncTask {
        private HashSet<String> orphanKeys;
        @Override
        protected Object doInBackground(Object[] params) {
            BookmarkDatabase db = new BookmarkDatabase(context);
            categoryNames = new LinkedList<>();
            // categoryCount is taken before any orphan label is added, so it is the index where
            // orphan entries start.
            Collections.addAll(categoryNames, getResources().getStringArray(isDigitalOnly() ? R.array.categories : R.array.contact_categories));
            categoryCount = categoryNames.size();
            EditorWrapper e = prefs.edit();
            e.putBoolean("reusable", true);
            Set<String> originalOrphans = prefs.getStringSet("orphans", new HashSet<String>());
            Set<String> currentWidgets = new HashSet<>(prefs.getStringSet("widgets", new HashSet<String>()));
            // Adds to "widgets" the ids that getWidgetsNotIn returns for the current orphans and
            // widgets.
            currentWidgets.addAll(db.getWidgetsNotIn(originalOrphans, currentWidgets));
            e.putStringSet("widgets", currentWidgets);
            orphanKeys = new HashSet<>();
            int widgetAbsId = 0;
            int currentId = 0;
            for (String str : originalOrphans) {
                try {
                    currentId = Integer.parseInt(str);
                    widgetAbsId = Math.abs(currentId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Ids whose absolute value reaches SENTINEL_ID are skipped. They never enter
                // orphanKeys, so they drop out of the stored set.
                if (widgetAbsId < WidgetBubbleUtils.SENTINEL_ID) {
                    final int itemCount = db.countWidgetItems(currentId);
                    if (itemCount > 0) {
                        orphanKeys.add(currentId + "");
                        // An orphan is listed only when its sign matches this screen (positive in
                        // digital-only mode, negative otherwise) and its absolute value lies
                        // outside 99999..199997. Example in digital-only mode: 42 is listed, while
                        // -42 and 100000 are kept in orphanKeys but not listed.
                        if (((currentId > 0 && isDigitalOnly()) || (currentId < 0 && !isDigitalOnly()))
                                && !(widgetAbsId >= 99999 && widgetAbsId < 199998)) {
                            orphanIds.add(currentId);
                            // Ids below 99999 get the "removed" prefix in front of the title built
                            // by buildItemTitle.
                            categoryNames.add(((widgetAbsId < 99999) ? getString(R.string.removed) + " " : "") +
                                    WidgetBubbleUtils.buildItemTitle(context, prefs, currentId, widgetAbsId, itemCount)
                            );
                        }
                    } else {
                        // Empty orphans below 99999 lose their per-item preference keys and leave
                        // the set. Empty ones at or above 99999 stay in orphanKeys.
                        if (widgetAbsId < 99999)
                            for (String k : WidgetBubbleUtils.itemPrefKeys) e.remove(k + widgetAbsId);
                        else
                            orphanKeys.add(currentId + "");
                    }
                    // Widget preferences are removed for every empty orphan. They are also removed
                    // for every orphan below 99999 that still has items, even though it stays
                    // listed.
                    if ((itemCount == 0) || widgetAbsId < 99999)
                        WidgetBubbleUtils.removeWidgetPrefs(prefs, e, widgetAbsId);
                }
            }
            // Replacing the set with orphanKeys drops the ids pruned above. The editor is applied
            // only after the database is closed.
            e.putStringSet("orphans", orphanKeys);
            db.close();
            e.apply();
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            initAd();
            orphansSpinner = (Spinner) findViewById(R.id.sOrphansList);
            // The restore button is hidden only when there are no orphans and the screen is
            // editable; read-only screens keep it.
            if (orphanKeys.isEmpty() && !isReadOnly())
                findViewById(R.id.restore_orphans).setVisibility(View.GONE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categoryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            orphansSpinner.setAdapter(adapter);
            orphansSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting the default entry (index 0) changes nothing. Any other entry calls
                    // prepareMeasure, records selectedOrphanIndex for AddBubblesTask to read after
                    // an add-all, and calls applyOffset.
                    if (position != defaultOrphanIndex) {
                        try {
                            prepareMeasure();
                        } catch (Exception ignored) {
                        }
                        selectedOrphanIndex = position;
                        applyOffset(100);
                    }
                    try {
                        // In digital-only mode, index 2 gets a fixed highlight color and also
                        // checks cbActivity. The try covers a missing row view.
                        view.setBackgroundColor((isDigitalOnly() && selectedOrphanIndex == 2) ? -96 : 0);
                    } catch (Exception ignored) {
                    }
                    View v = findViewById(R.id.cbActivity);
                    if (v != null)
                        ((CheckBox) v).setChecked(selectedOrphanIndex == 2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * selectedOrphanIndex and defaultOrphanIndex are spinner positions, and categoryCount is where
     * orphan entries start. All three are static and are reset in onCreate.
     */
    protected static int selectedOrphanIndex, defaultOrphanIndex, categoryCount;

    protected Spinner orphansSpinner = null;

    protected static String selectedCategory, previousCategory;

    /**
     * Set by onDataChanged; it decides whether the done menu item shows. startMeasure clears it
     * just before finishing.
     */
    protected boolean dirty = false;
    private List<String> categoryNames;

    static int allCategoryCount;

    protected static String allCategoryLabel;

    /**
     * Set when the bubble color changes. resetBubbles uses it to pick the refresh prompt text and
     * clears it when that prompt is cancelled.
     */
    protected boolean recolored = false;
    protected ViewPager pager;
    protected View hintView;
    protected int widgetId;
    protected long lastClickTime;
    protected int lastClickedPosition;

    /**
     * Hands the slot chosen in onCreate to the subclasses, which know it as widgetId.
     */
    void initWidget() {
        widgetId = themeSlot;
    }

    private int screenWidth = 0;

    /**
     * Reads activeEditor once into a local, so the null check and the cancel use the same object,
     * and ignores errors from cancel. createBubble and addTasker call this before replacing the
     * editor, and onDestroy calls it when leaving.
     */
    private void cancelPendingTask() {
        final BubbleEditor editor = activeEditor;
        if (editor != null) try {
            editor.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * Any failure is swallowed, including the case where no view has focus. Callers such as the
     * grid's touch listener can therefore call it on every touch.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    protected ToggleButton photoToggle, phoneToggle;

    /**
     * Set by addBubbles so the page-1 animation starts the main FAB at addFab's position. It is
     * cleared when page 0 is shown and in the deferred first-size retry.
     */
    boolean addingBubbles = false;

    /**
     * Non-null only when one of the two packages checked in onCreate is installed. The FAB menu
     * animates the related button and label only then.
     */
    private Drawable taskerIcon = null;

    /**
     * Stays null for slots below 99999; for higher slots it ends as cbDimBack.
     */
    private CheckBox currentBox = null;
    private boolean firstChange = false;

    protected boolean maskingEnabled = true;

    private Point screenSize;
    /**
     * onGlobalLayout resets this to 0 when the display width changes and refreshes the screen size
     * only while it is 0.
     */
    private int layoutPasses = 0;
    protected View layoutView;
    int counter;
    long timestamp;
    boolean resetMode = false, notFitWarned = false;
    int cloudBubbleCount;
    protected ImageView clearSearchButton;
    protected EditText searchField;

    protected CheckBox dwarfsBox;

    /**
     * Writes the active editor's result back into the bookmark and the database. type 2 takes the
     * link from the editor's name. When the editor is dirty, type 0 rebuilds a "task:label:fg:bg"
     * link, and the icons are saved under the bookmark id; getFreshFile for "link"+id+".png" is
     * the fallback when saveIcons returns false.
     */
    void saveBubble(Bookmark item, int type, final int size) {
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        // use given size, negative size asks to inherit current editor setting
        item.size = (size > -1) ? size: activeEditor.getSizeValue();
        if (type == 2) item.link = activeEditor.getName();
        if (activeEditor.dirty) {
            if (type == 0)
                item.link = "task:" + activeEditor.label + ":" + activeEditor.foregroundColor + ":" + activeEditor.backgroundColor;
            if (!activeEditor.saveIcons(item.id + "", true)) activeEditor.getFreshFile("link" + item.id + ".png");
        }
        bookmarks.updateBookmark(item);
        bookmarks.close();
        onDataChanged(true);
    }

    /**
     * Builds a notice from one of two layouts, chosen by whether the package named at the top is
     * installed, and tracks progress in the bits of the int preference read there. In the second
     * layout, a clear bit 1 marks the text row and a clear bit 2 marks the other row (API 23 and
     * later). The text row's link stores value & 5, which clears bit 2, and both dismiss rows
     * store value & 6, which clears bit 1. Example: starting from 3, both actions leave 0, and
     * onCreate then no longer shows the notice.
     */
    protected void showHuaweiXiaomiDialog() {
        final boolean isHuawei = WidgetBubbleUtils.isAppVersionAtLeast(this, "com.huawei.systemmanager", 0);
        LayoutInflater i = LayoutInflater.from(context);
        View noticeView = i.inflate(isHuawei ? R.layout.page_6_huawei : R.layout.page_6_miui, null);
        final int huaweiXiaomi = prefs.getInt("huawei_xiaomi", 0);
        if (!isHuawei) {
            TextView t = noticeView.findViewById(R.id.xiaomi);
            if ((huaweiXiaomi & 1) == 0) t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_yes, 0, 0, 0);
            if ((huaweiXiaomi & 2) == 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) noticeView.findViewById(R.id.huawei).setForeground(getDrawable(R.drawable.ic_yes));
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.xiaomi_help)));
                        startActivity(intent);
                        prefs.edit().putInt("huawei_xiaomi", huaweiXiaomi & 5).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isHuawei)
                        startActivity(getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager"));
                    else {
                        Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        settingsIntent.setData(Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null));
                        startActivity(settingsIntent);
                    }
                    prefs.edit().putInt("huawei_xiaomi", huaweiXiaomi & 6).apply();
                } catch (Exception e) {
                }
            }
        };
        noticeView.findViewById(R.id.huawei).setOnClickListener(dismissListener);
        noticeView.findViewById(R.id.huawei2).setOnClickListener(dismissListener);
        new AlertDialog.Builder(context)
                .setView(noticeView)
                .show();
    }

    /**
     * Fills screenSize and screenWidth from the default display. If the window service fails, a
     * fixed 640x900 size is used so later animations still have a target. A non-null screenSize
     * also tells onPageSelected that the size is known.
     */
    void updateScreenSize() {
        screenSize = new Point();
        try {
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getSize(screenSize);
        } catch (Exception ignored) {
            screenSize.x = 640;
            screenSize.y = 900;
        }
        screenWidth = screenSize.x;
    }

    /**
     * Looks up the slot's own "transparency" key first, then the key for the slot's icon pack name
     * ("pack"+slot, else "pack_def"), then 0. addFolder turns it into an alpha of 255 minus this
     * value; for example, 55 gives alpha 200.
     */
    int getTransparency() {
        return prefs.getInt("transparency" + themeSlot, prefs.getInt("transparency" + prefs.getString("pack" + themeSlot, prefs.getString("pack_def", "")), 0));
    }

    MyFloatingActionButton mainFab = null, appsFab, bookmarksFab, taskerFab, contactsFab, httpFab, folderFab, clockFab, shortcutFab, referenceFab, addFab;
    boolean fabsExpanded = false, secondaryFabsShown = false;

    /**
     * Runs once, because later calls find mainFab set and return. The hide runnables are posted
     * 800 ms after resetFab, so the eight menu buttons end hidden until the menu opens.
     */
    void initFabs() {
        if (mainFab != null) return;
        mainFab = (MyFloatingActionButton) findViewById(R.id.fab);
        appsFab = (MyFloatingActionButton) findViewById(R.id.fab_apps);
        bookmarksFab = (MyFloatingActionButton) findViewById(R.id.fab_bookmarks);
        contactsFab = (MyFloatingActionButton) findViewById(R.id.fab_contacts);
        taskerFab = (MyFloatingActionButton) findViewById(R.id.fab_tasker);
        httpFab = (MyFloatingActionButton) findViewById(R.id.fab_http);
        clockFab = (MyFloatingActionButton) findViewById(R.id.fab_clock);
        shortcutFab = (MyFloatingActionButton) findViewById(R.id.fab_shortcut);
        folderFab = (MyFloatingActionButton) findViewById(R.id.fab_folder);
        WidgetBubbleUtils.resetFab(appsFab);
        WidgetBubbleUtils.resetFab(bookmarksFab);
        WidgetBubbleUtils.resetFab(contactsFab);
        WidgetBubbleUtils.resetFab(folderFab);
        WidgetBubbleUtils.resetFab(httpFab);
        WidgetBubbleUtils.resetFab(clockFab);
        WidgetBubbleUtils.resetFab(shortcutFab);
        WidgetBubbleUtils.resetFab(taskerFab);
        uiHandler.postDelayed(hidePrimaryFabs, 800);
        uiHandler.postDelayed(hideSecondaryFabs, 800);
    }

    /**
     * With folders true, toggles the apps/bookmarks/contacts row and hides it 300 ms after
     * closing. With folders false, toggles the main menu: the main FAB rotates 45 degrees, the
     * grid fades to 0.1 alpha, and the http, clock, shortcut, folder and optional tasker buttons
     * animate. Closing posts the matching hide runnable.
     */
    private void toggleFabMenu(final boolean folders) {
        if (mainFab == null) return;
        if (folders) {
            secondaryFabsShown = !secondaryFabsShown;
            WidgetBubbleUtils.animateFab(appsFab, secondaryFabsShown);
            WidgetBubbleUtils.animateFab(bookmarksFab, secondaryFabsShown);
            WidgetBubbleUtils.animateFab(contactsFab, secondaryFabsShown);
            if (!secondaryFabsShown)
                uiHandler.postDelayed(hidePrimaryFabs, 300);
        } else {
            fabsExpanded = !fabsExpanded;
            mainFab.animate().rotation(fabsExpanded ? 45 : 0).setDuration(300).start();
            // Closing the main menu first closes the apps/bookmarks/contacts row through the
            // recursive call, so that row never stays open on its own.
            if (secondaryFabsShown && !fabsExpanded)
                toggleFabMenu(true);
            bubbleGrid.animate().setDuration(600).alpha(fabsExpanded ? 0.1f : 1).start();
            WidgetBubbleUtils.animateFab(httpFab, fabsExpanded);
            WidgetBubbleUtils.animateFab(clockFab, fabsExpanded);
            WidgetBubbleUtils.animateFab(shortcutFab, fabsExpanded);
            WidgetBubbleUtils.animateFab(folderFab, fabsExpanded);
            if (taskerIcon != null)
                WidgetBubbleUtils.animateFab(taskerFab, fabsExpanded);
            if (!fabsExpanded)
                uiHandler.postDelayed(hideSecondaryFabs, 300);
        }
        // The labels show only while the main menu is open and the apps/bookmarks/contacts row is
        // closed.
        findViewById(R.id.text_clock).animate().setDuration(500).alpha(fabsExpanded && !secondaryFabsShown ? 1 : 0).start();
        findViewById(R.id.text_shortcut).animate().setDuration(500).alpha(fabsExpanded && !secondaryFabsShown ? 1 : 0).start();
        findViewById(R.id.text_http).animate().setDuration(500).alpha(fabsExpanded && !secondaryFabsShown ? 1 : 0).start();
        findViewById(R.id.text_folders).animate().setDuration(300).alpha(fabsExpanded && !secondaryFabsShown ? 1 : 0).start();
        if (taskerIcon != null)
            findViewById(R.id.text_tasker).animate().setDuration(700).alpha((fabsExpanded && !secondaryFabsShown ? 1 : 0)).start();
    }

    /**
     * Posted with a delay by initFabs and toggleFabMenu, so these buttons leave the layout only
     * after that delay. It hides taskerFab whether or not taskerIcon is set.
     */
    Runnable hideSecondaryFabs = new Runnable() {
        @Override
        public void run() {
            httpFab.setVisibility(View.GONE);
            clockFab.setVisibility(View.GONE);
            shortcutFab.setVisibility(View.GONE);
            folderFab.setVisibility(View.GONE);
            taskerFab.setVisibility(View.GONE);
        }
    };
    Runnable hidePrimaryFabs = new Runnable() {
        @Override
        public void run() {
            appsFab.setVisibility(View.GONE);
            bookmarksFab.setVisibility(View.GONE);
            contactsFab.setVisibility(View.GONE);
        }
    };

    /**
     * Subclass hook, called on the worker thread for each item during a refresh. It returns
     * whether the bubble was applied, and that decides whether the refresh finishes the screen.
     */
    abstract boolean applyBubble(Bookmark bookmark, BookmarkDatabase bookmarks);

    /**
     * For slots below 99999, the check screen opens unless "looks_ok_first" is set and the stored
     * "sdk_int" matches the running SDK, so a system update brings the check back. Both widget
     * providers are enabled before it opens.
     */
    protected void checkLooksOk() {
        try {
            if (themeSlot < 99999) {
                boolean safe = prefs.getBoolean("looks_ok_first", false) && prefs.getInt("sdk_int", Build.VERSION.SDK_INT) == Build.VERSION.SDK_INT;
                if (!safe) {
                    setActivityEnabled(MyContactsWidgetProvider.class, true);
                    setActivityEnabled(MyWidgetProvider.class, true);
                    startActivity(new Intent(context, looksOK.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers three paths: a demo video opened at the time given by measure_time, a fresh
     * launcher-safe measurement, or turning launcher-safe mode off.
     */
    public void showLauncherSafeDialog() {
        final AlertDialog a = new AlertDialog.Builder(context)
                .setTitle(R.string.launcher_safe)
                .setView(LayoutInflater.from(context).inflate(R.layout.before_remeasure, null))
                .setNeutralButton(R.string.video_demo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri page = Uri.parse(BubbleSettingsActivity.this.getResources().getString(R.string.video_link) + "&t=" + BubbleSettingsActivity.this.getResources().getString(R.string.measure_time));
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, page));
                            prefs.edit().putString("youtube", prefs.getString("youtube", "") + "L").apply();
                        } catch (Exception e) {
                        }
                    }
                })
                .setPositiveButton(R.string.click_to_re_measure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepareMeasure();
                        resetBeforeMeasure();
                        final DisplayMetrics displayMetrics = BubbleSettingsActivity.this.getResources().getDisplayMetrics();
                        int minDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                        // launcher_safe turns on only when a stored "h" measurement exists for
                        // this slot, either size-specific or plain. Example: min dimension 1080
                        // and slot -7 check "h10807" and "h7".
                        if (prefs.contains("h" + minDimension + Math.abs(themeSlot)) ||
                                prefs.contains("h" + Math.abs(themeSlot)))
                            prefs.edit().putBoolean("launcher_safe", true).apply();
                        startMeasure(true);
                        finish();
                    }
                })
                .setNegativeButton(R.string.v977_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the flag now cleared, measureCloudRemoveAll takes its
                        // troubleshoot-dialog branch on N_MR1 and later for slots up to 99999.
                        prefs.edit().putBoolean("launcher_safe", false).apply();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                            measureCloudRemoveAll(null);
                    }
                }).setIcon(R.drawable.m_red_bubble)
                .create();
        a.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WidgetBubbleUtils.fitButtonRow(a.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        a.show();
    }

    /**
     * The order matters: the subclass prepares, the hook resets, the change is recorded, and only
     * then does the screen close.
     */
    public void finishWithRemeasure() {
        prepareMeasure();
        resetBeforeMeasure();
        onDataChanged(true);
        finish();
    }

    /**
     * The order is fixed: the slot is resolved first, then widgetId and the theme, then the
     * layout. The shared statics are reset before OrphanLoadTask uses them. Read-only screens
     * return after the grid setup, and sentinel slots return before the layout, caption, FAB and
     * stats setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clear the permanent menu key flag so the overflow menu shows in the action bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
        // Created here on the UI thread, before any of the delayed runnables below are posted to
        // it.
        uiHandler = new Handler();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && (intent.hasExtra("widget") || intent.hasExtra("appWidgetId"))) {
            // The "widget" extra wins. Its default is the "appWidgetId" extra, which itself
            // defaults to 1, and the inner assignment is overwritten by the outer one. Example: an
            // intent with only appWidgetId=17 yields 17.
            themeSlot = intent.getIntExtra("widget", themeSlot = intent.getIntExtra("appWidgetId", 1));
        } else {
            // Find next low id
            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
            themeSlot = bookmarks.nextLowWidgetId();
            bookmarks.close();
        }
        // Must follow the slot assignment, since it copies themeSlot into widgetId.
        initWidget();
        // setTheme has to come before setContentView to affect the inflated views.
        if (WidgetBubbleUtils.isSentinelId(themeSlot)) setTheme(R.style.NoActionTheme);
        else if (!isReadOnly()) {
            int huaweiXiaomi = prefs.getInt("huawei_xiaomi", 0);
            // Any nonzero bit left in the notice preference shows the notice dialog again.
            if (huaweiXiaomi > 0) showHuaweiXiaomiDialog();
        }
        // Four layouts: digital-only screens use the grid or the pager depending on read-only
        // mode; contact screens use the drawer layout for sentinel slots and the pager otherwise.
        setContentView(isDigitalOnly() ?
                (isReadOnly() ? R.layout.app_grid : R.layout.app_pager) :
                (WidgetBubbleUtils.isSentinelId(themeSlot) ? R.layout.wear_contact_drawer_activity : R.layout.contact_pager)
                );

        if (!isReadOnly()) {
            BubblePagerAdapter pagerAdapter = new BubblePagerAdapter();
            pager = (ViewPager) findViewById(R.id.pager);
            hintView = pager;
            pager.setAdapter(pagerAdapter);
        }
        allCategoryLabel = getResources().getString(R.string.all);
        // These statics outlive any one activity instance, so each creation resets them before
        // OrphanLoadTask and the spinners read them.
        selectedOrphanIndex = 0;
        defaultOrphanIndex = 0;
        allSelected = true;
        selectedCategory = previousCategory = "";
        orphanIds = new LinkedList<>();
        allCategoryCount = 0;
        lastSelectedOrphan = -2;
        photoToggle = (ToggleButton) findViewById(R.id.togglePhotoTime);
        try {
            // If reading the stored value throws, the key is removed so the next read falls back
            // to the default.
            photoToggle.setChecked(prefs.getBoolean("photo" + themeSlot, isDigitalOnly()));
        } catch (Exception e) {
            prefs.edit().remove("photo" + themeSlot).apply();
        }
        photoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("photo" + themeSlot, isChecked).apply();
                // In digital-only mode photo and phone are kept opposite. Setting the other toggle
                // fires its listener, which sets this one to the value it already has. That call
                // does not notify again, so the exchange stops after one round.
                if (isDigitalOnly()) {
                    prefs.edit().putBoolean("phone" + themeSlot, !isChecked).apply();
                    phoneToggle.setChecked(!isChecked);
                }
                applyOffset(100);
            }
        });
        phoneToggle = (ToggleButton) findViewById(R.id.togglePhoneABC);
        try {
            phoneToggle.setChecked(prefs.getBoolean("phone" + themeSlot, isDigitalOnly() ? false : false));
        } catch (Exception e) {
            prefs.edit().remove("phone" + themeSlot).apply();
        }
        phoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("phone" + themeSlot, isChecked).apply();
                if (isDigitalOnly()) {
                    prefs.edit().putBoolean("photo" + themeSlot, !isChecked).apply();
                    photoToggle.setChecked(!isChecked);
                }
                applyOffset(100);
            }
        });

        clearSearchButton = ((ImageView) findViewById(R.id.clearSearch));
        searchField = (EditText) findViewById(R.id.tSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Text edits call applyOffset with 500, where the toggles and spinners use 100.
                applyOffset(500);
            }
        });
        waitText = (TextView) findViewById(R.id.textWait);

        if (!isReadOnly()) {
            addAllButton = (ImageView) findViewById(R.id.addAll);
            nameField = (EditText) findViewById(R.id.editName);
            nameField.setText(prefs.getString("name" + themeSlot, ""));

            addFab = (MyFloatingActionButton) findViewById(R.id.add_add1);
            referenceFab = (MyFloatingActionButton) findViewById(R.id.refrence);
            dwarfsBox = (CheckBox) findViewById(R.id.cbDwarfs);
            // Checking shows the legend snackbar; the value is stored under "del_dwarfs" with true
            // as the default.
            dwarfsBox.setChecked(WidgetBubbleUtils.shouldDeleteDwarfs(themeSlot, prefs));
            dwarfsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    WidgetBubbleUtils.putBoolOrDefault(themeSlot, prefs, "del_dwarfs", true, isChecked);
                    if (isChecked)
                        WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.delete_dwarfs_legend), hintView);
                }
            });

            CheckBox c = findViewById(R.id.cbRandomize);
            if (c != null) {
                c.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "randomize", false));
                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        WidgetBubbleUtils.putBoolOrDefault(themeSlot, prefs, "randomize", false, isChecked);
                    }
                });
            }
            c = (CheckBox) findViewById(R.id.cbRecenter);
            if (c != null) {
                c.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "recenter", false));
                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        WidgetBubbleUtils.putBoolOrDefault(themeSlot, prefs, "recenter", false, isChecked);
                    }
                });
            }
            c = (CheckBox) findViewById(R.id.cbFreeze);
            c.setChecked(WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "freeze", false));
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    WidgetBubbleUtils.putBoolOrDefault(themeSlot, prefs, "freeze", false, isChecked);
                    if (isChecked)
                        WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.freeze_legend), hintView);
                }
            });
            // Sentinel slots skip the advanced controls entirely.
            if (!WidgetBubbleUtils.isSentinelId(themeSlot)) setupAdvancedOptions();
            colorBox = (ImageView) findViewById(R.id.colorBox);
            ((GradientDrawable) colorBox.getDrawable()).setColor(WidgetBubbleUtils.getBubbleColor(prefs, themeSlot));
        }
        // Started only after orphanIds was recreated above, since the task appends to it.
        new OrphanLoadTask().executeOnExecutor(executor);

        categorySpinner = (MultiSelectionSpinner) findViewById(R.id.spinCategories);
        categoriesButton = (Button) findViewById(R.id.bCategories);
        // The categories button is swapped for the spinner on contact screens, and on digital-only
        // screens once "downloaded_v895" is set.
        if (!isDigitalOnly() || prefs.getBoolean("downloaded_v895", false))
            showCategorySpinner();
        categorySpinner.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String category = filterCategory(categorySpinner.getSelectedItemsAsString());
                // Ignores empty strings and a repeat of previousCategory. allSelected holds when
                // every index is picked or when the text equals the "all" label. The chosen text
                // is saved under "categ"+slot.
                if (!category.isEmpty() && !category.equals(previousCategory)) {
                    selectedCategory = category;
                    allSelected = (categorySpinner.getSelectedIndicies().size() == allCategoryCount) || category.equals(allCategoryLabel);
                    applyOffset(100);
                    prefs.edit().putString("categ" + themeSlot, category).apply();
                }
            }
        });
        progressBox = (LinearLayout) findViewById(R.id.progressBox);
        progressBar = (ProgressBar) findViewById(R.id.progressLoad);
        bubbleGrid = (GridView) findViewById(R.id.gridView);
        bubbleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        bubbleGrid.setNumColumns(GridView.AUTO_FIT);
        bubbleGrid.setHorizontalSpacing(0);
        bubbleGrid.setVerticalSpacing(0);
        bubbleGrid.setGravity(Gravity.CENTER);
        // Each column is one icon plus one gap wide; AUTO_FIT then decides how many columns fit.
        bubbleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.icon_size) +
                getResources().getDimensionPixelSize(R.dimen.icon_gap));
        bubbleGrid.setPadding(10, 10, 10, 10);
        bubbleGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(BubbleSettingsActivity.this);
                // Returning false lets the grid still handle the touch after the keyboard is
                // hidden.
                return false;
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // pager stays null on read-only screens, which is why onUpHome checks isReadOnly before
        // touching it.
        if (isReadOnly()) {
            WidgetBubbleUtils.setupReadOnly(context, prefs, false);
            return;
        } else {
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (!WidgetBubbleUtils.isSentinelId(themeSlot)) try {
                        // The home-as-up arrow shows on every page except the first.
                        BubbleSettingsActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(position != 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (referenceFab == null) return;
                    // On the first switch to page 1 the screen size is unknown. The code waits a
                    // second, measures, then flips to page 0 and back to 1 so this method runs
                    // again with a known size.
                    if (screenSize == null && position == 1) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateScreenSize();
                                pager.setCurrentItem(0, false);
                                addingBubbles = false;
                                pager.setCurrentItem(1, false);
                            }
                        }, 1000);
                        return;
                    }
                    int[] add1pos = new int[2], refPos = new int[2];
                    addFab.getLocationOnScreen(add1pos);
                    referenceFab.getLocationOnScreen(refPos);
                    // yOffset converts the reference FAB's screen y into its parent's y. Example:
                    // screen y 300 and getY 220 give 80, so an addFab at screen y 900 places
                    // mainFab at y 820.
                    float yOffset = refPos[1] - referenceFab.getY();
                    if (position == 0) {
                        mainFab.setY(refPos[1] - yOffset);
                        if (fabsExpanded) toggleFabMenu(false);
                        updateScreenSize();
                        // When addFab lies above the top of the screen, mainFab slides off the
                        // right edge instead of moving onto it.
                        if (add1pos[1] < 0)
                            mainFab.animate().setDuration(1000).x(screenSize.x);
                        else {
                            mainFab.animate().setDuration(1000).y(add1pos[1] - yOffset);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int[] add1pos = new int[2];
                                    addFab.getLocationOnScreen(add1pos);
                                    if (add1pos[0] > 0)
                                        mainFab.animate().setDuration(400).x(add1pos[0]);
                                }
                            }, 500);
                        }
                        // After the one-second animation, mainFab and addFab swap visibility
                        // according to the page shown at that moment, in case the user paged again
                        // meanwhile.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pager.getCurrentItem() == 0) {
                                    mainFab.setVisibility(View.INVISIBLE);
                                    addFab.setVisibility(View.VISIBLE);
                                } else {
                                    mainFab.setVisibility(View.VISIBLE);
                                    addFab.setVisibility(View.INVISIBLE);
                                }
                                updateScreenSize();

                            }
                        }, 1000);
                        addingBubbles = false;
                    } else {
                        addFab.setVisibility(View.INVISIBLE);
                        if (addingBubbles) {
                            mainFab.setX(add1pos[0]);
                            mainFab.setY(add1pos[1] - yOffset);
                        } else {
                            // Without addingBubbles, mainFab enters from just past the right edge
                            // of the screen.
                            mainFab.setX(screenSize.x);
                            mainFab.setY(refPos[1] - yOffset);
                        }
                        mainFab.setVisibility(View.VISIBLE);
                        mainFab.animate().setDuration(1000).x(refPos[0]).y(refPos[1] - yOffset);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            final ViewTreeObserver vto = pager.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        Point size = new Point();
                        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
                        w.getDefaultDisplay().getSize(size);
                        // A width change, such as a rotation, resets layoutPasses, so the screen
                        // size is re-read.
                        if (size.x != screenWidth) layoutPasses = 0;
                        if (layoutPasses != 0) return;
                        updateScreenSize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        CheckBox autoColorBox = findViewById(R.id.cbAutoColor);
        autoColorBox.setChecked(prefs.getBoolean(isDigitalOnly() ? "auto_color_apps" : "auto_color_contacts", true));

        // Slots above 99999 that are not sentinels get other texts for the clear-all row and the
        // animation checkbox.
        if (themeSlot > 99999 && !WidgetBubbleUtils.isSentinelId(themeSlot)) {
            TextView t = findViewById(R.id.distorted_clear_all);
            t.setText(R.string.remove_all);
            CheckBox animated = findViewById(R.id.cbAnimated);
            animated.setText(R.string.widget_animated_folder);
        }

        if (WidgetBubbleUtils.isSentinelId(themeSlot)) return;

        switchLayout(null);
        if (themeSlot < 99999) {
            findViewById(R.id.showCaption).setVisibility(View.VISIBLE);
            ((GradientDrawable) ((ImageView) findViewById(R.id.captionColor)).getDrawable()).setColor(
                    WidgetBubbleUtils.getIntForId(themeSlot, prefs, "caption_color", Color.WHITE)
            );
        }
        // The first package name is checked before the second; whichever is installed supplies
        // taskerIcon. If neither is, both tasker cards are hidden.
        if (isPackageInstalled("net.dinglisch.android.taskerm", false)) try {
            taskerIcon = getPackageManager().getApplicationIcon("net.dinglisch.android.taskerm");
            ((ImageView) findViewById(R.id.tasker_icon)).setImageDrawable(taskerIcon);
        } catch (Exception ignored) {
        }
        else if (isPackageInstalled("net.dinglisch.android.tasker", false)) try {
            taskerIcon = getPackageManager().getApplicationIcon("net.dinglisch.android.tasker");
            ((ImageView) findViewById(R.id.tasker_icon)).setImageDrawable(taskerIcon);
        } catch (Exception ignored) {
        }
        else {
            findViewById(R.id.card_tasker).setVisibility(View.GONE);
            findViewById(R.id.card_tasker_div).setVisibility(View.GONE);
        }
        initFabs();
        setupControls(0L);
        new CloudStatsTask().executeOnExecutor(executor);
        // Only when the user has never touched an advanced control: the counter rises on each open
        // up to 3, and on the third open (count 2) the settings scroll to the bottom after 2.5 s.
        // Example: counts 0, 1, 2 give the hint once, then stop.
        int showAdvanced = prefs.getInt("show_advanced_count", 0);
        if (!prefs.getBoolean("show_advanced", false) && showAdvanced < 3) {
            prefs.edit().putInt("show_advanced_count", showAdvanced + 1).apply();
            if (showAdvanced == 2)
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final ScrollView b = findViewById(R.id.scrollView);
                            ValueAnimator animator = new ValueAnimator();
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    try {
                                        b.scrollTo(0, (Integer) animation.getAnimatedValue());
                                    } catch (Exception e) {
                                        animation.removeUpdateListener(null);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Scrolls from the current position to the ScrollView's bottom
                            // coordinate over one second.
                            animator.setIntValues(b.getScrollY(), b.getBottom());
                            animator.setDuration(1000).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2500);
        }
    }

    /**
     * Refuses an empty grid or one with more than twice the slot's max size; for example, with a
     * max of 47, up to 94 entries are accepted. Otherwise it confirms with a plural prompt and
     * starts AddBubblesTask in add mode.
     */
    public void addAll(View v) {
        int count;
        try {
            count = bubbleGrid.getAdapter().getCount();
        } catch (Exception e) {
            return;
        }
        if (count < 1 || count > 2 * WidgetBubbleUtils.getMaxSize(themeSlot, prefs)) {
            WidgetBubbleUtils.showSnackbarText(this, getString((count < 1) ? R.string.cant_add_all_0 : R.string.cant_add_all), hintView);
            return;
        }
        AlertDialog.Builder a = new AlertDialog.Builder(context);
        a.setTitle(R.string.add_all_title).setMessage(getResources().getQuantityString(
                R.plurals.add_all_prompt, count, count))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startAddAll(false);
                    }
                })
                .setIcon(R.drawable.select_all);
        a.create();
        a.show();
    }

    /**
     * Marks the switch so onPageSelected starts the main FAB at addFab, then pages to the list.
     */
    public void addBubbles(View view) {
        addingBubbles = true;
        updateScreenSize();
        pager.setCurrentItem(1, true);
    }

    /**
     * Creates a folder bubble that opens another widget slot. The clicked view picks the kind:
     * contacts views give 2, bookmark views give 0, anything else gives 1. A new low slot id is
     * reserved, a folder bookmark is stored for this slot, and the bubble editor opens with type 6
     * and the folder intent.
     */
    public void addFolder(View view) {
        int iType;
        switch (view.getId()) {
            case R.id.contacts_text:
            case R.id.folder_contacts:
            case R.id.fab_contacts:
                iType = 2;
                break;
            case R.id.fab_bookmarks:
            case R.id.folder_bookmarks:
            case R.id.links_text:
                iType = 0;
                break;
            default:
                iType = 1;
                break;
        }
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        int newId = bookmarks.nextLowWidgetId();
        final String folderName = ((EditText) findViewById(R.id.editName)).getText() + "/" + WidgetBubbleUtils.buildWidgetLabel(context, newId, iType);
        Intent folderIntent = WidgetBubbleUtils.createFolderIntentWithIcon(true, context, newId, folderName, iType + 10, null);

        Class prov = WidgetBubbleUtils.getWidgetActivityClass(iType);
        int kind = iType % 10;
        // The target is 99999 for kind 0, newId for kind 1 and -newId for kind 2. Example: newId
        // 12 and a contacts view give "folder:-12:" followed by the provider class name.
        long id = bookmarks.addBookmark("folder:" + (kind == 0 ? 99999 : ((kind == 1) ? newId : -newId)) + ":" + prov.getName(), themeSlot, false);

        onDataChanged(true);

        Bookmark bookmark = bookmarks.readBookmark(id);
        bookmarks.close();
        ResolveInfo i = packageManager.resolveActivity(new Intent(context, prov), 0);
        int rnd = (int) (Math.random() * 4);
        int options[] = {359423, 0, 645389, 15938914};
        // One of four fixed base colors is picked at random (index 0..3), and its top byte becomes
        // 255 minus getTransparency.
        final int color = options[rnd] | ((255 - getTransparency()) << 24);
        // Built only for what it does during construction; if an icon file for the new id exists
        // afterwards, it is used below, otherwise the stock icon for this kind.
        new BubbleIconBuilder(context, themeSlot, null, i,
                null, id, color,
                WidgetBubbleUtils.getBubbleColor(prefs, themeSlot), prefs);

        File dir = context.getFilesDir();
        Drawable d;
        if (new File(dir, "icon" + id + ".png").exists()) {
            d = Drawable.createFromPath(dir + "/icon" + id + ".png");
        } else
            d = getResources().getDrawable(WidgetBubbleUtils.folderIconIds[kind]);

        createBubble(
                (int) id,
                6,
                color,
                null,
                bookmark,
                folderName,
                null,
                d,
                folderIntent
        );
    }

    /**
     * Records the flag, then updates the menu through runOnUiThread, which runs at once on the UI
     * thread or queues the work from any other thread. The done item shows while dirty; the email
     * item shows only when clean and "loved" is not set. Editable, non-sentinel screens also rerun
     * CloudStatsTask.
     */
    @Override
    protected void onDataChanged(final boolean settingsChanged) {
        dirty = settingsChanged;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.done).setVisible(dirty);
                    MenuItem v = optionsMenu.findItem(R.id.action_email);
                    if (v != null)
                        v.setVisible(!dirty && !prefs.getBoolean("loved", false));
                }
                if (!WidgetBubbleUtils.isSentinelId(themeSlot) && !isReadOnly())
                    new CloudStatsTask().executeOnExecutor(executor);
            }
        });
    }

    /**
     * Subclass hook that adds the entry at index i of the current grid. AddBubblesTask calls it on
     * the UI thread with a null view and its own database handle.
     */
    abstract void refreshBubble(final int i, final View bubble, BookmarkDatabase bookmarks);

    /**
     * Slots above 99999 only get a confirm-and-delete of all their items. Otherwise, on N_MR1 and
     * later without launcher-safe mode, a troubleshoot dialog offers recalibration; a stored
     * "rescale" key adds a warning line and a launcher-safe button. All other cases go straight to
     * the launcher-safe dialog.
     */
    public void measureCloudRemoveAll(View v) {
        if (themeSlot > 99999) {
            WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.remove_all, R.string.remove_all_confirm,
                    (isDigitalOnly()) ? R.drawable.ic_apps : R.drawable.ic_contacts,
                    new Runnable() {
                        @Override
                        public void run() {
                            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                            bookmarks.deleteWidgetItems(new int[]{themeSlot});
                            bookmarks.close();
                            onDataChanged(true);
                        }
                    }
            );
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && !prefs.getBoolean("launcher_safe", false)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.remeasure, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            boolean apparentlyNotSafe = prefs.contains("rescale");
            ((TextView) view.findViewById(R.id.measure)).setVisibility(apparentlyNotSafe ? View.VISIBLE: View.GONE);
            builder.setTitle(R.string.action_trouble_shoot).setView(view)
                    .setPositiveButton(R.string.v977_calibrate_launcher, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishWithRemeasure();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            if (apparentlyNotSafe) builder.setNeutralButton(R.string.launcher_safe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLauncherSafeDialog();
                }
            });
            final AlertDialog a = builder.create();
            a.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    WidgetBubbleUtils.fitButtonRow(a.getButton(AlertDialog.BUTTON_POSITIVE));
                }
            });
            a.show();
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recalibration from the image or second button first requires the default
                    // launcher; requireDefaultLauncher runs the runnable, which dismisses and
                    // remeasures.
                    WidgetBubbleUtils.requireDefaultLauncher(context, new Runnable() {
                        @Override
                        public void run() {
                            a.dismiss();
                            finishWithRemeasure();
                        }
                    });

                }
            };
            view.findViewById(R.id.button2).setOnClickListener(l);
            view.findViewById(R.id.imageView).setOnClickListener(l);
            return;
        } else
            showLauncherSafeDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 713 is the request code configClick uses for PickShortcut. The result is ignored while
        // "ineditbubble" is set, or when the label, "intent64" extra or icon is missing.
        if (requestCode == 713) {
            if (resultCode == RESULT_OK && !prefs.getBoolean("ineditbubble", false)) {
                final String labelName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                final String intent = data.getStringExtra("intent64");
                final Bitmap iconBitmap = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                if (labelName == null || intent == null || iconBitmap == null) return;
                BookmarkDatabase bookmarks = new BookmarkDatabase(this);
                // Colons in the label become "=" because the link is colon-separated as
                // "shortcut:label:intent"; for example, "A:B" is stored as "A=B".
                final long id = bookmarks.addBookmark("shortcut:" + labelName.replace(":", "=") +
                        ":" + intent, themeSlot, true);
                Bookmark bookmark = bookmarks.readBookmark(id);
                bookmarks.close();
                int color = WidgetBubbleUtils.adjustColorForBackground(iconBitmap, -2);
                // Save icon
                File f = new File(context.getFilesDir(), "icon" + id + ".png");
                try {
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDataChanged(true);
                // Set before the editor opens; editBubble and this handler both refuse to start
                // while it is set.
                prefs.edit().putBoolean("ineditbubble", true).apply();
                try {
                    createBubble(
                            id,
                            10,
                            color,
                            null,
                            bookmark,
                            labelName + ":" + intent,
                            null,
                            new BitmapDrawable(getResources(), iconBitmap),
                            null
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes the apps/bookmarks/contacts row first if it is open, then the main menu, and
        // only then leaves the screen.
        if (secondaryFabsShown || fabsExpanded)
            toggleFabMenu(secondaryFabsShown);
        else super.onBackPressed();
    }

    /**
     * FAB clicks are handled here only while the main FAB is visible. The folder button toggles
     * the row and returns with the main menu still open; every other handled button closes the
     * main menu afterwards.
     */
    @Override
    public void configClick(View v) {
        if (mainFab != null && mainFab.getVisibility() == View.VISIBLE) {
            switch (v.getId()) {
                case R.id.fab_tasker:
                    addTasker(null);
                    break;
                case R.id.fab_folder:
                    toggleFabMenu(true);
                    return;
                case R.id.fab_apps:
                case R.id.fab_bookmarks:
                case R.id.fab_contacts:
                    addFolder(v);
                    break;
                case R.id.fab_shortcut:
                    startActivityForResult(new Intent(context, PickShortcut.class), 713);
                    break;
                case R.id.fab_clock:
                    startActivity(
                            new Intent(context, EditClockBubble.class)
                            .putExtra("widget_id", themeSlot)
                    );
                    break;
                case R.id.fab_http:
                    addHomeBubble();
                    break;
                default:
                    super.configClick(v);
                    break;
            }
            toggleFabMenu(false);
        } else
            super.configClick(v);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // An empty name field leaves any earlier stored name in place.
        if (!isReadOnly() && nameField.getText().length() > 0)
            prefs.edit().putString("name" + themeSlot, nameField.getText().toString()).apply();
        // When launched with appWidgetId, the launching intent is returned with RESULT_OK, which
        // the widget-configuration flow expects.
        if (getIntent() != null && getIntent().hasExtra("appWidgetId"))
            setResult(Activity.RESULT_OK, getIntent());
        super.onPause();
    }

    /**
     * Tries the first package's launch intent, then the second; if both fail, a snackbar reports
     * the error.
     */
    public void openTasker(View view) {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("net.dinglisch.android.taskerm"));
        } catch (Exception e1) {
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage("net.dinglisch.android.tasker"));
            } catch (Exception e2) {
                WidgetBubbleUtils.showSnackbarText(this, getString(R.string.tasker_error), hintView);
                e2.printStackTrace();
            }
        }
    }

    public void removeAll(View v) {
        WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.remove_all, R.string.remove_all_confirm,
                (isDigitalOnly()) ? R.drawable.ic_apps : R.drawable.ic_contacts,
                new Runnable() {
                    @Override
                    public void run() {
                        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                        bookmarks.deleteWidgetItems(new int[]{themeSlot});
                        bookmarks.close();
                        onDataChanged(true);
                    }
                }
        );
    }

    /**
     * The view's tag "reset" selects reset mode; anything else refreshes images. Reset clears the
     * stored sizes, prepares a measurement and finishes. Refresh pages to the list and starts
     * AddBubblesTask in refresh mode.
     */
    public void resetBubbles(View v) {
        resetMode = v.getTag().equals("reset");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resetMode ? R.string.reset_sizes_title : R.string.refresh_images_title)
                .setMessage(resetMode ? R.string.reset_sizes_prompt : (recolored ? R.string.refresh_images_prompt_recolor : R.string.refresh_images_prompt))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!resetMode) recolored = false;
                    }
                })
                .setPositiveButton(resetMode ? R.string.button_reset : R.string.button_refresh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (resetMode) {
                            resetBeforeMeasure();
                            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                            bookmarks.resetSize(themeSlot);
                            onDataChanged(true);
                            bookmarks.close();
                            prepareMeasure();
                            finish();
                        }
                        else {
                            resetBeforeMeasure();
                            pager.setCurrentItem(1, true);
                            startAddAll(true);
                        }
                    }
                })
                .setIcon(isDigitalOnly() ? R.drawable.ic_apps : R.drawable.ic_contacts);
        builder.create();
        builder.show();
    }

    /**
     * Runs an add-all or a refresh; params[0] picks refresh mode. Refresh applies stored items on
     * the worker thread through applyBubble. Add mode hands the loop to the UI thread, where
     * refreshBubble adds each grid entry and, on completion, settings may be copied from a chosen
     * orphan.
     */
    protected class AddBubblesTask extends AsyncTask<Boolean, Void, Void> {
        int totalCount, currentIndex, initialCount, requestedCount;
        Boolean refreshMode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background work. Add-all mode uses it as the
            // requested count.
            initialCount = bubbleGrid.getAdapter().getCount();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            final BookmarkDatabase bookmarks = new BookmarkDatabase(context);
            List<Bookmark> items;
            refreshMode = params[0];
            if (refreshMode) {
                items = bookmarks.buildLayoutItems(themeSlot, true, 4, WidgetBubbleUtils.getMaxSize(themeSlot, prefs), false);
                // One less than the item count, so only items at indices below totalCount are
                // applied. Example: 10 items give 9, and the tenth is not applied.
                totalCount = requestedCount = items.size() - 1;
            } else {
                requestedCount = initialCount;
                // totalCount is capped by the free slots, counted under this slot's id for
                // digital-only screens and under its negation otherwise.
                totalCount = Math.min(requestedCount, bookmarks.getFreeSlots(prefs, isDigitalOnly() ? themeSlot : -themeSlot));
                items = null;
            }
            final boolean refreshing = refreshMode;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: 30 grid entries with 20 free slots pick the "add some" message for
                    // 20; otherwise the refresh or add-all message is used.
                    waitText.setText(getResources().getQuantityString((requestedCount > totalCount) ?
                            R.plurals.add_some_feedback : (refreshing ? R.plurals.refresh_feedback : R.plurals.add_all_feedback),
                            totalCount, totalCount));
                    progressBar.setMax(totalCount);
                    progressBar.setProgress(0);
                }
            });
            if (refreshMode) {
                currentIndex = 0;
                // From here on the flag tells whether any bubble was applied
                refreshMode = false;
                if (items != null && !items.isEmpty()) {
                    for (Bookmark item : items) {
                        // "edit" items are skipped. refreshMode becomes true if any one apply
                        // succeeds.
                        if (currentIndex < totalCount && !item.link.equals("edit") && applyBubble(item, bookmarks))
                            refreshMode = true;
                        if (isCancelled()) break;
                        // The runnable reads the currentIndex field when it runs, so the bar may
                        // show a later index than the one at posting time.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(currentIndex);
                            }
                        });
                        currentIndex++;
                    }
                    // If nothing was applied and masking is disabled, the view returns to page 0
                    // with a no-masking snackbar.
                    if (!refreshMode && !maskingEnabled)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pager.setCurrentItem(0, true);
                                WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.v977_no_masking), hintView);
                            }
                        });
                }
                bookmarks.close();
            } else {
                bookmarks.close();
                // The add loop, and the copying of orphan settings, runs on the UI thread with
                // its own database handle.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                        currentIndex = 0;
                        while (currentIndex < totalCount && !isCancelled()) {
                            refreshBubble(currentIndex, null, bookmarks);
                            progressBar.setProgress(currentIndex);
                            currentIndex++;
                        }
                        try {
                            // Runs only when the name field is empty and every requested entry was
                            // added. A chosen orphan supplies name, category, color, dwarf setting
                            // and, on contact screens, photo and phone; a plain category selection
                            // other than "all" names the slot after the spinner summary.
                            if (nameField.getText().length() < 1 && currentIndex == totalCount) {
                                if (selectedOrphanIndex >= categoryCount) {
                                    final EditorWrapper e = prefs.edit();
                                    // Example: with 8 category names, spinner index 9 reads
                                    // orphanIds.get(1).
                                    int widget = Math.abs(orphanIds.get(selectedOrphanIndex - categoryCount));
                                    String name = prefs.getString("name" + widget, "");
                                    if (name.length() > 0)
                                        nameField.setText(name);
                                    e.putString("categ" + themeSlot, prefs.getString("categ" + widget, allCategoryLabel)).apply();
                                    if (!isDigitalOnly() || prefs.getBoolean("downloaded_v895", false))
                                        showCategorySpinner();
                                    if (prefs.contains("color" + widget)) {
                                        int color = prefs.getInt("color" + widget, 0x7f000000);
                                        e.putInt("color" + themeSlot, color).apply();
                                        ((GradientDrawable) (colorBox.getDrawable())).setColor(color);
                                    }
                                    boolean dwarfs = WidgetBubbleUtils.shouldDeleteDwarfs(widget, prefs);
                                    e.putBoolean("del_dwarfs" + themeSlot, dwarfs);
                                    dwarfsBox.setChecked(dwarfs);
                                    if (!isDigitalOnly()) {
                                        boolean photo = prefs.getBoolean("photo" + widget, false);
                                        e.putBoolean("photo" + themeSlot, photo);
                                        photoToggle.setChecked(photo);
                                        boolean phone = prefs.getBoolean("phone" + widget, false);
                                        e.putBoolean("phone" + themeSlot, phone);
                                        phoneToggle.setChecked(phone);
                                    }
                                    // Copied values stay under this slot; the orphan's per-item
                                    // keys are removed afterwards.
                                    for (String key: WidgetBubbleUtils.itemPrefKeys)
                                        e.remove(key + widget);
                                    e.apply();
                                    lastSelectedOrphan = -2;
                                    // Resetting to index 0 fires the spinner listener on the
                                    // default entry, which changes nothing.
                                    if (orphansSpinner != null) orphansSpinner.setSelection(selectedOrphanIndex = 0);
                                } else {
                                    if (!selectedCategory.equals(allCategoryLabel))
                                        nameField.setText(categorySpinner.buildSummary(getResources().getString(R.string.more)));
                                }
                            }
                            applyOffset(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bookmarks.close();
                    }
                });
            }
            // Posted after the add runnable, so the UI thread runs it only once all adds are done.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBox.setVisibility(View.GONE);
                    if (!WidgetBubbleUtils.isSentinelId(themeSlot))
                        new CloudStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            addTask = null;
            // The screen finishes only after a refresh that applied at least one bubble.
            if (refreshMode) finish();
            return null;
        }

    }

    protected AddBubblesTask addTask;

    /**
     * The task is created fresh on each call and kept in addTask; the progress box shows right
     * after it starts, and failures are only logged.
     */
    protected void startAddAll(Boolean refreshMode) {
        try {
            addTask = new AddBubblesTask();
            addTask.executeOnExecutor(executor, refreshMode);
            progressBox.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void taskerYoutube(View view) {
        playVideo(R.string.video_widget_tasker);
        prefs.edit().putString("youtube", prefs.getString("youtube", "") + "K").apply();
    }

    /**
     * Clears every selection, then selects index 0 alone.
     */
    protected void resetCategorySelection() {
        allSelected = true;
        categorySpinner.setSelection(false);
        categorySpinner.setSelection(0);
    }

    /**
     * Reads the slot's size statistics off the UI thread into cloudBubbleCount and the fields
     * minSize, maxSize and average, then formats them into the stats text with the configured max
     * count (default 47).
     */
    protected class CloudStatsTask extends AsyncTask<Void, Void, Void> {
        int usedSlots, freeSlots;
        float fillRatio;

        @Override
        protected Void doInBackground(Void... params) {
            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
            BookmarkDatabase.SizeStats stats = bookmarks.getSizeStats(themeSlot);
            cloudBubbleCount = stats.count;
            usedSlots = stats.minSize;
            freeSlots = stats.maxSize;
            fillRatio = stats.average;
            bookmarks.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!WidgetBubbleUtils.isSentinelId(themeSlot) && !isReadOnly()) {
                ((TextView) findViewById(R.id.stats))
                        .setText(Html.fromHtml(String.format(
                                getString(R.string.cloud_stats),
                                cloudBubbleCount, WidgetBubbleUtils.getIntForId(themeSlot, prefs, "max", 47),
                                usedSlots,
                                freeSlots,
                                fillRatio
                        )));
                // Warns once per screen when the bubble count reaches the max size, unless dwarf
                // deletion is on.
                if (!notFitWarned && cloudBubbleCount >= WidgetBubbleUtils.getMaxSize(themeSlot, prefs)
                        && !WidgetBubbleUtils.shouldDeleteDwarfs(themeSlot, prefs)) {
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.bubble_not_fit), hintView);
                    notFitWarned = true;
                }
            }
            super.onPostExecute(result);
        }
    }

    protected CheckBox extraBox;

    protected abstract void flushPending();

    /**
     * Serves exactly two pages, both already children of the pager in the layout; instantiateItem
     * returns the existing child instead of creating one.
     */
    protected class BubblePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            return pager.getChildAt(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    protected boolean allSelected;
    protected MultiSelectionSpinner categorySpinner;
    protected Button categoriesButton;

    /**
     * True when the bubble color is nearly transparent (alpha below 32) or its luminance exceeds
     * 128; for example, alpha 16 on any color gives true. It is the default for "dim_folder_back".
     */
    private boolean isBackgroundDark() {
        final int color = WidgetBubbleUtils.getBubbleColor(prefs, themeSlot);
        return Color.alpha(color) < 32 || WidgetBubbleUtils.getLuminance(color) > 128;
    }

    /**
     * Does nothing while currentBox is null, which is the case for slots below 99999.
     */
    private void setDimBackState() {
        if (currentBox != null)
            currentBox.setChecked(
                    WidgetBubbleUtils.getBoolForId(themeSlot, prefs, "dim_folder_back",
                            isBackgroundDark()));
    }

    /**
     * Passes -1, so saveBubble takes the size from the active editor.
     */
    void saveBubbleDefault(Bookmark bookmark, final int type)  {
        saveBubble(bookmark, type, -1);
    }

    protected void resetBeforeMeasure() {

    }

    protected String filterCategory(String category) {
        return category;
    }

    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Opens a type-9 editor; when it completes, a "home:name:fields:fg:bg" bookmark is stored for
     * this slot and its icons are saved under the new id.
     */
    public void addHomeBubble() {
        activeEditor = new BubbleEditor(9, this, "", 0, 0, 0, new Runnable() {
            @Override
            public void run() {
                final BubbleEditor be = activeEditor;
                if (be != null) {
                    final BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                    long bubbleId = bookmarks.addBookmark("home:" + be.getName() + ":" + be.serializeFields()
                            + ":" + activeEditor.foregroundColor + ":" + activeEditor.backgroundColor, themeSlot, false);
                    bookmarks.close();
                    be.saveIcons(bubbleId+"", true);
                    onDataChanged(true);
                }
            }
        }, 0, null, null, false, themeSlot, false, null, null);
    }

    // Opens the bubble editor for an existing app or link bubble
    protected void editBubble(int bubbleId) {
        // Opens the editor for an existing bubble unless another edit is under way. The link is
        // split on ":". "app:" links give the package and class in parts 1 and 2, whose label and
        // icon-pack icon are loaded. Other links take their label from part 2. The initial color
        // is derived from the saved icon file when one exists, otherwise 0.
        if (prefs.getBoolean("ineditbubble", false)) return;
        Context applicationContext = getApplicationContext();
        File filesDir = applicationContext.getFilesDir();
        int color = new File(filesDir, "icon" + bubbleId + ".png").exists()
                ? WidgetBubbleUtils.adjustColorForBackground(BitmapFactory.decodeFile(filesDir + "/icon" + bubbleId + ".png"), -2)
                : 0;
        BookmarkDatabase bookmarks = new BookmarkDatabase(this);
        long id = bubbleId;
        Bookmark bookmark = bookmarks.readBookmark(id);
        bookmarks.close();
        String label = "";
        String[] parts = bookmark.link.split(":");
        int type;
        ResolveInfo info = null;
        Drawable drawable = null;
        if (bookmark.link.startsWith("app:")) {
            try {
                PackageManager pm = getPackageManager();
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setClassName(parts[1], parts[2]);
                label = launchIntent.resolveActivityInfo(pm, 0).loadLabel(pm).toString();
                ImageView iconView = new ImageView(applicationContext);
                IconPackHelper iconPack = new IconPackHelper(applicationContext, themeSlot);
                info = pm.resolveActivity(launchIntent, 0);
                iconPack.loadActivityIcon(iconView, info);
                drawable = iconView.getDrawable();
                // The icon-pack helper changes display metrics while loading, so they are restored
                // right after.
                iconPack.restoreDisplayMetrics();
            } catch (Exception e) {
                e.printStackTrace();
            }
            type = 1;
        } else {
            label = parts.length > 2 ? parts[2] : "";
            type = 3;
        }
        onDataChanged(true);
        prefs.edit().putBoolean("ineditbubble", true).apply();
        try {
            createBubble(id, type, color, info, bookmark, label, parts[1], drawable, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending editor, then opens a new one for the bookmark. Its done runnable either
     * restarts the list screen, when applyRequested is set, or carries out the uninstall, info or
     * store action for packageName. The delete runnable removes the bookmark.
     */
    private void createBubble(
            final long id,
            final int type,
            final int color,
            final ResolveInfo ri,
            final Bookmark bookmark,
            final String value,
            final String packageName,
            final Drawable drawable,
            final Intent intent
    ) {
        cancelPendingTask();
        activeEditor = new BubbleEditor(type, BubbleSettingsActivity.this, value, color,
                0, (int) bookmark.id, new Runnable() {
            @Override
            public void run() {
                if (activeEditor.applyRequested) {
                    initWidget();
                    Intent listIntent = new Intent(context, isDigitalOnly() ? ListAppsActivity.class : ListContactsActivity.class);
                    try {
                        listIntent.putExtra("widget", themeSlot);
                        // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh list
                        // screen for this slot.
                        listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(listIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (activeEditor.selectedAction == R.id.uninstall) try {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                else if (activeEditor.selectedAction == R.id.info) {
                    Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.setData(Uri.fromParts("package", packageName, null));
                    startActivity(settingsIntent);
                } else if (activeEditor.selectedAction == R.id.store) try {
                    Uri packageUri = Uri.parse("market://details?id=" + packageName);
                    startActivity(new Intent(Intent.ACTION_VIEW, packageUri).setPackage("com.android.vending"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every outcome, so the bookmark is saved with the editor's size even
                // after an action; a folder intent from addFolder is started last.
                saveBubbleDefault(bookmark, type);
                if (intent != null) startActivity(intent);
            }
        }, bookmark.size, drawable, new Runnable() {
            @Override
            public void run() {
                BookmarkDatabase bookmarks2 = new BookmarkDatabase(context);
                // Pending subclass work is written out before the row is deleted; the "reusable"
                // flag is then cleared.
                flushPending();
                bookmarks2.deleteById(id);
                bookmarks2.close();
                prefs.edit().putBoolean("reusable", false).apply();
                onDataChanged(true);
            }
        }, false, themeSlot, true, ri, null);
    }

    /**
     * Subclass hook called before every measurement launch and before the reset and remeasure
     * paths.
     */
    abstract void prepareMeasure();

    /**
     * With a view, a click on a favourite-row pad while flag bit 1 is clear only records the
     * smart-layouts feature. Otherwise the matching FAV_IDS entry stores its shape from the
     * parallel DEFAULT_SHAPES array. Without a view, the stored layout (default 2) is read, and
     * the crown views hide when bit 1 is set. The chosen shape is then highlighted.
     */
    public void switchLayout(View v) {
        int layout = 2;
        if (v != null) {
            final int id = v.getId();
            if ((flags & 1) == 0)
                for (int padId : LauncherConstants.FAV_ROW_IDS)
                    if (id == padId) {
                        saveSetting(R.string.feature_smart_layouts, true);
                        return;
                    }
            for (int i = 0; i < LauncherConstants.DEFAULT_SHAPES.length; i++)
                if (LauncherConstants.FAV_IDS[i] == id) {
                    layout = LauncherConstants.DEFAULT_SHAPES[i];
                    WidgetBubbleUtils.putIntOrDefault(themeSlot, prefs, "layout", 2, layout);
                    onDataChanged(true);
                    break;
                }
        } else {
            layout = WidgetBubbleUtils.getIntForId(themeSlot, prefs, "layout", 2);
            try {
                if ((flags & 1) != 0)
                    for (int parentId: LauncherConstants.CROWN_IDS)
                        findViewById(parentId).setVisibility(View.GONE);
            } catch (Exception ignored) {
                // If a crown view is missing, the method returns before highlighting.
                return;
            }
        }
        for (int i = 0; i < LauncherConstants.DEFAULT_SHAPES.length; i++)
            findViewById(LauncherConstants.FAV_IDS[i])
                    .setBackgroundResource(LauncherConstants.DEFAULT_SHAPES[i] == layout ?
                            R.color.accentColor : R.drawable.ripple);
    }

    protected void showCategorySpinner() {
        categoriesButton.setVisibility(View.GONE);
        categorySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes any open welcome screen, then opens the help screen while "measure_help" is set
     * (the default) or, after 500 ms, the measuring screen. Both get the mode, slot and screen
     * kind, and the measuring screen gets start points from the open_tasker view minus the
     * activity margins. dirty is cleared before finishing.
     */
    void startMeasure(final boolean safeMode) {
        prepareMeasure();
        try {
            WelcomeActivity.redrawNeeded = false;
            WelcomeActivity.instance.finish();
        } catch (Exception e) {

        }
        if (prefs.getBoolean("measure_help", true)) {
            Intent measureHelp = new Intent(this, HelpMeasure.class);
            measureHelp.putExtra("name", safeMode ? R.string.launcher_safe : R.string.widget_animated_folder);
            measureHelp.putExtra("launcher_safe", safeMode);
            measureHelp.putExtra("widget_id", themeSlot);
            measureHelp.putExtra("who_am_i", isDigitalOnly() ? 1 : 2);
            measureHelp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(measureHelp);
        } else {
            final Intent b = new Intent(this, FloatlessMeasureActivity.class);
            int[] location = new int[2];
            findViewById(R.id.open_tasker).getLocationOnScreen(location);
            b.putExtra("red_x", location[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
            b.putExtra("red_y", location[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
            b.putExtra("green_x", location[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
            b.putExtra("green_y", location[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
            b.putExtra("launcher_safe", safeMode);
            b.putExtra("name", safeMode ? R.string.launcher_safe : R.string.widget_animated_folder);
            b.putExtra("widget_id", themeSlot);
            b.putExtra("who_am_i", isDigitalOnly() ? 1 : 2);
            uiHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            LauncherConstants.startActivitySafely(context, b);
                        }
                    }
                    , 500);
        }
        dirty = false;
        finish();
    }

    /**
     * Up flips between the two pager pages (1 - current); read-only screens have no pager and
     * finish instead.
     */
    @Override
    protected void onUpHome() {
        super.onUpHome();
        if (isReadOnly()) finish();
        else
            pager.setCurrentItem(1 - pager.getCurrentItem(), true);
    }

    /**
     * Editable normal slots hide the ad when flag bit 1 is set; read-only or sentinel slots hide
     * it when bit 2 is set.
     */
    @Override
    protected void updateAdVisibility() {
        if (adView == null) return;
        try {
            if (!isReadOnly() && !WidgetBubbleUtils.isSentinelId(themeSlot)) {
                if ((flags & 1) != 0) adView.setVisibility(View.GONE);
            } else if ((flags & 2) != 0) adView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ineligible when "instVer1st" is below 9777 or the screen is read-only; otherwise eligible
     * only while the flag bit for this kind of slot (2 for sentinel, 1 otherwise) is clear.
     */
    @Override
    protected boolean isEligible() {
        if (prefs.getInt("instVer1st", 0) < 9777) return false;
        return !isReadOnly() && (flags & (WidgetBubbleUtils.isSentinelId(themeSlot) ? 2 : 1)) == 0;
    }

    @Override
    public void onPurchaseUpdated() {
        super.onPurchaseUpdated();
        // Re-runs the stored-layout path so the crown views follow the updated flags.
        switchLayout(null);
    }

    @Override
    protected void initAd() {
        // Nothing happens before a fixed epoch-millisecond threshold. After it, adView is assigned
        // before the enabled check, so updateAdVisibility can act on the view even when ads stay
        // off.
        if (System.currentTimeMillis() < 1588456800000L) return;
        View view = findViewById(R.id.adView);
        adView = view;
        if (view == null) return;
        if (!adsEnabled) return;
        try {
            view.setVisibility(View.VISIBLE);
            loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands this slot and screen kind to the restore screen and closes this one; failures are only
     * logged.
     */
    public void restoreOrphans(View v) {
        Intent intent = new Intent(context, RestoreOrphansActivity.class);
        try {
            intent.putExtra("widget", themeSlot);
            intent.putExtra("iam", isDigitalOnly() ? 1 : 2);
            intent.putExtra("add", true);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirmation, the slot's advanced keys and the global "measure_help" flag are removed,
     * so the measurement help shows again. setupAdvancedOptions then reloads the controls.
     */
    public void restoreDefaults(View v) {
        WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.advanced_title, R.string.restore_defaults,
                (isDigitalOnly()) ? R.drawable.ic_apps : R.drawable.ic_contacts,
                new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().remove("max" + themeSlot)
                            .remove("gap" + themeSlot)
                            .remove("anim" + themeSlot)
                            .remove("variance" + themeSlot)
                            .remove("hidden_pencil" + themeSlot)
                            .remove("labels" + themeSlot)
                            .remove("dim_folder_back" + themeSlot)
                            .remove("caption" + themeSlot)
                            .remove("caption_color" + themeSlot)
                            .remove("recenter" + themeSlot)
                            .remove("randomize" + themeSlot)
                            .remove("margin" + themeSlot)
                            .remove("corner" + themeSlot)
                            .remove("measure_help")
                            .apply();
                        setupAdvancedOptions();
                        onDataChanged(true);
                    }
                });
    }

    public void you_tube_folder_bubble(View v) {
        playVideo(R.string.video_folder_bubble);
    }

    public void youtube_animation(View v) {
        // Slots at or above 99999 get the expert video, others the animation video.
        playVideo((themeSlot >= 99999) ? R.string.video_expert_folder : R.string.video_animation);
    }

    /**
     * Builds the video link with a "&t=" start offset: sentinel slots use video5 and its offset,
     * digital-only screens take the offset from the clicked view's tag, and contact screens use
     * video_contact.
     */
    public void v206_youtube(View view) {
        Uri page = Uri.parse(WidgetBubbleUtils.isSentinelId(themeSlot) ?
                getResources().getString(R.string.video5) +
                        "&t=" + getResources().getString(R.string.video5wc) :
                (isDigitalOnly() ? getResources().getString(R.string.v206_video_link) + "&t=" + view.getTag() :
                        getResources().getString(R.string.v206_video_link) + "&t=" + getResources().getString(R.string.video_contact)));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
            prefs.edit().putString("youtube", prefs.getString("youtube", "") + "+").apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void you_tube_widget_layouts(View v) {
        WidgetBubbleUtils.openYoutubeVideo(context, null, R.string.video_widget_layout, "m", prefs);
    }

    /**
     * Flips the auto-color flag for this screen kind, reading true when unset; the checkbox in
     * onCreate shows the same key.
     */
    public void autoColor(View v) {
        prefs.edit().putBoolean(isDigitalOnly() ? "auto_color_apps" : "auto_color_contacts",
                !prefs.getBoolean(isDigitalOnly() ? "auto_color_apps" : "auto_color_contacts", true)).apply();
    }

    /**
     * Replaces any pending editor. When it completes, a "task:label:fg:bg" bookmark is stored,
     * icons are saved under its id, and activeEditor is cleared.
     */
    public void addTasker(View v) {
        cancelPendingTask();
        activeEditor = new BubbleEditor(this, new Runnable() {
            @Override
            public void run() {
                final BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                long intentId = bookmarks.addBookmark("task:" + activeEditor.label + ":" + activeEditor.foregroundColor
                        + ":" + activeEditor.backgroundColor, themeSlot, false);
                bookmarks.close();
                activeEditor.saveIcons(intentId+"", true);
                onDataChanged(true);
                activeEditor = null;
            }
        });
    }

    public void clearSearch(View v) {
        // Setting empty text also runs afterTextChanged, which hides the button and reapplies the
        // filter.
        searchField.setText("");
        v.setVisibility(View.GONE);
    }

}
