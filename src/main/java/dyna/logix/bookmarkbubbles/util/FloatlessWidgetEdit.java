/*
 * Runs a floating toolbar over one home-screen widget that lets the user rotate it, change its gap
 * and layout shape, toggle swap mode, move the bar between top and bottom, and open the measure or
 * app-picker screens. setupContent inflates the bar and wires every button, but the bar is
 * attached to the root and slid in only when getResult first receives an intent carrying a
 * widget_id; until then widgetId stays -1 and notifyWidgetChanged does nothing. Each edit is
 * written to the shared preferences under keys that include the widget id, then
 * notifyWidgetChanged asks for a widget refresh, and scheduleAutoClose restarts a two-minute timer
 * that finishes the activity. The inherited animator drives the bar's position through
 * onAnimationUpdate, which writes each animated value into the bar's top margin.
 */
package dyna.logix.bookmarkbubbles.util;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import dyna.logix.bookmarkbubbles.FloatlessMeasureActivity;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Arrays;
import java.util.HashSet;

import app.bubbles.ui.LauncherConstants;

public class FloatlessWidgetEdit extends AnimatedActivity {
    /**
     * Edge of one toolbar button in pixels, set in setupContent to an eighth of the shorter screen
     * side; the bar is one button tall, and its bottom resting place is two buttons above the
     * screen's bottom edge.
     */
    int buttonSize;
    private int widgetId = -1;
    private View editView;
    private ImageView settingsView;
    private FrameLayout.LayoutParams layoutParams;
    private SeekBar gapSeekBar;
    /**
     * Whether the bar rests at the top; getResult reloads it from the "widet_tool_top" preference
     * (default false) before the first slide, and the down button flips and stores it.
     */
    private boolean toolTop = true;
    /**
     * Value of the "who_am_i" extra, -1 when absent; 0 turns the add button into the animation and
     * measure control, other values open the app picker, with 2 passing true and falling back to a
     * feature dialog unless isDeleteExpired holds.
     */
    private int whoAmI;
    /**
     * Posted five seconds after each rotation; it calls setHandlesVisible(true), which hides the
     * left rotate button and shows the swap button again.
     */
    private Runnable hideHandlesTask = new Runnable() {
        @Override
        public void run() {
            setHandlesVisible(true);
        }
    };
    /**
     * Finishes the activity when the inactivity timer armed by scheduleAutoClose runs out.
     */
    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Set by refreshLayout when the current layout value is one of LauncherConstants.BADGE_SIZES;
     * a rotate tap then adds a toast about long-press rotation.
     */
    private boolean showSettingsHint = false;

    /**
     * Cleared by the down button so that moving the bar keeps it opaque; while true, each frame
     * sets alpha to the animated fraction, fading the bar in during the entrance slide.
     */
    boolean fadeEnabled = true;

    // rotates by count steps of 5 degrees, wraps into [0, 2*PI) and snaps to a multiple of count steps
    public static float snapRotation(int id, int count, float rad) {
        // PI4 is one step, PI/36; callers pass count 1 for a tap and 9 for a long press, a 45
        // degree turn.
        double PI4 = Math.PI / 36;
        // Only the rotateRight id subtracts the steps; every other id, including the swap button's
        // long press, adds them.
        rad = (float) (rad + count * (id == R.id.rotateRight ? -PI4 : PI4));
        // Wraps by whole turns: -0.1 adds one 2*PI to give about 6.18, and 7.0 subtracts one 2*PI
        // to give about 0.72.
        if (rad < 0)
            rad += (Math.PI * 2 * ((int) (-rad / (Math.PI * 2)) + 1));
        else if (rad >= Math.PI * 2)
            rad -= (Math.PI * 2 * (int) (rad / (Math.PI * 2)));
        if (count > 1) {
            // Whole steps below the angle; rad is non-negative here, so the cast floors it.
            int steps = (int) (rad / PI4);
            // Nearest multiple of count steps, e.g. 11 steps with count 9 rounds 1.22 to 1 and
            // gives 9.
            int snapped = count * Math.round(steps * 1f / count);
            // Offset past the last whole step, in [0, PI4); once it reaches half a step it is
            // negated, so the fine offset is kept, mirrored when large, instead of being dropped.
            double div4 = rad - steps * PI4;
            if (Math.abs(div4) >= PI4 / 2)
                div4 = -div4;
            // Tracing 0.2 rad with count 9 to the left: 0.9854 gives 11 steps, snapped 9, offset
            // about 0.0255, under half a step, so the result is 9*PI/36 + 0.0255, about 0.811.
            rad = (float) (div4 + snapped * PI4);
        }
        return rad;
    }

    /**
     * Removing the pending task first keeps only one close pending, so every user action pushes
     * the close back by a full two minutes.
     */
    private void scheduleAutoClose() {
        timerHandler.removeCallbacks(closeTask);
        timerHandler.postDelayed(closeTask, 120000);
    }

    private void rotateWidget(int id, ImageView swapView, int rotation) {
        // A widget with no stored angle starts from a random angle in [0, 2*PI), which is saved
        // once rotated.
        float rad = prefs.getFloat("rad" + widgetId, (float) (Math.random() * 2 * Math.PI));
        rad = snapRotation(id, rotation, rad);
        prefs.edit().putFloat("rad" + widgetId, rad).apply();
        // For five seconds after a rotation the left rotate button is shown and swap is hidden;
        // each new rotation cancels and re-posts the restore task, so the window starts over.
        setHandlesVisible(false);
        timerHandler.removeCallbacks(hideHandlesTask);
        timerHandler.postDelayed(hideHandlesTask, 5000);
        // Rotating also leaves swap mode: the shared id goes back to -1 and the swap icon to
        // white, the same state a second swap tap sets.
        MyWidgetProvider.swapWidgetId = -1;
        swapView.setColorFilter(0xff_ff_ff_ff);
        notifyWidgetChanged(true);
        scheduleAutoClose();
    }

    /**
     * Reads the widget's layout value (default 2) and finds it in
     * LauncherConstants.DEFAULT_SHAPES; with apply the next entry is stored, and in both cases the
     * hint flag and settings icon follow the resulting index. A value not in the array leaves
     * everything unchanged.
     */
    void refreshLayout(boolean apply) {
        int radius = WidgetBubbleUtils.getIntForId(widgetId, prefs, "layout", 2);
        for (int i = 0; i < LauncherConstants.DEFAULT_SHAPES.length; i++) {
            if (LauncherConstants.DEFAULT_SHAPES[i] == radius) {
                if (apply) {
                    i++;
                    // Wraps over the whole array only when isDeleteExpired holds, otherwise over
                    // all but the last FAV_ROW_IDS.length entries: with 6 shapes and 2 row ids,
                    // index 3 moves to 4 % 4 = 0.
                    i %= MyWidgetProvider.isDeleteExpired(prefs) ? LauncherConstants.DEFAULT_SHAPES.length : (LauncherConstants.DEFAULT_SHAPES.length - LauncherConstants.FAV_ROW_IDS.length);
                    WidgetBubbleUtils.putIntOrDefault(widgetId, prefs, "layout", 2, LauncherConstants.DEFAULT_SHAPES[i]);
                }
                // Checked against the stored value, so after apply it reflects the new layout.
                showSettingsHint = new HashSet<>(Arrays.asList(LauncherConstants.BADGE_SIZES)).contains(WidgetBubbleUtils.getIntForId(widgetId, prefs, "layout", 2));
                // Uses the same index i as DEFAULT_SHAPES.
                settingsView.setImageResource(LauncherConstants.FAV_DRAWABLES[i]);
                return;
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator's int values are top margins in pixels, set in getResult and by the down
        // button.
        layoutParams.topMargin = (int) animation.getAnimatedValue();
        if (fadeEnabled)
            editView.setAlpha(animation.getAnimatedFraction());
        try {
            root.updateViewLayout(editView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the foreground clears the tools-open flag and refreshes the widget without a
        // restart.
        MyWidgetProvider.toolsOpen = false;
        notifyWidgetChanged(false);
        super.onPause();
    }

    @Override
    public void setupContent() {
        super.setupContent();
        // A positive shared swap id shows the swap2 hint as soon as the bar is set up.
        if (MyWidgetProvider.swapWidgetId > 0)
            Toast.makeText(context, R.string.swap2, Toast.LENGTH_SHORT).show();
        // A tap on the root outside the bar calls finish() directly, so closeActivity's "wedit"
        // reset is skipped.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        buttonSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 8;
        LinearLayout v = new LinearLayout(this);
        // With a non-null root, View.inflate returns that root, so editView is the wrapping
        // LinearLayout holding the inflated bar, styled through the themed context.
        editView = View.inflate(new ContextThemeWrapper(this, R.style.DialogNoTitleTheme), R.layout.widget_edit_top, v);
        gapSeekBar = editView.findViewById(R.id.sbGap);
        // Gap range is 0 to four times the default circle gap in pixels, e.g. 0 to 32 with an 8
        // pixel default.
        gapSeekBar.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
        gapSeekBar.setKeyProgressIncrement(0);
        gapSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The gap is saved only when the drag ends, not on each progress change, so one
                // drag causes one refresh; putIntOrDefault receives the default circle gap
                // alongside the new value.
                int gap = seekBar.getProgress();
                WidgetBubbleUtils.putIntOrDefault(widgetId, prefs, "gap", (int) getResources().getDimension(R.dimen.circle_gap), gap);
                notifyWidgetChanged(true);
                scheduleAutoClose();
            }
        });
        final ImageView swap = editView.findViewById(R.id.swap);
        // 0 marks swap mode armed and -1 off; a 0 found at setup is reset to off, while a positive
        // id is kept and draws the icon in the accent colour.
        if (MyWidgetProvider.swapWidgetId == 0)
            MyWidgetProvider.swapWidgetId = -1;
        swap.setColorFilter(MyWidgetProvider.swapWidgetId < 0 ? 0xff_ff_ff_ff : getResources().getColor(R.color.accentColor));
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap turns one step; the long-press listener below turns nine.
                rotateWidget(view.getId(), swap, 1);
                if (showSettingsHint)
                    Toast.makeText(context, R.string.v972_long_press_rotate, Toast.LENGTH_SHORT).show();
            }
        };
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                rotateWidget(view.getId(), swap, 9);
                return true;
            }
        };
        editView.findViewById(R.id.rotateLeft).setOnClickListener(onClickListener);
        editView.findViewById(R.id.rotateRight).setOnClickListener(onClickListener);
        editView.findViewById(R.id.rotateRight).setOnLongClickListener(onLongClickListener);
        editView.findViewById(R.id.rotateLeft).setOnLongClickListener(onLongClickListener);
        // Long-pressing swap also rotates by nine steps, in the same direction as rotateLeft,
        // because its id is not rotateRight.
        editView.findViewById(R.id.swap).setOnLongClickListener(onLongClickListener);
        editView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // This long press exists only on API 25 and later; it runs requireDefaultLauncher before
        // closing when "autofit_widgets" is on, whose default is the result of isSamsungLauncher,
        // and otherwise a toast points to the setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            editView.findViewById(R.id.done).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (prefs.getBoolean("autofit_widgets", LauncherConstants.isSamsungLauncher(context)))
                        WidgetBubbleUtils.requireDefaultLauncher(context, new Runnable() {
                            @Override
                            public void run() {
                                closeActivity();
                            }
                        });
                    else
                        Toast.makeText(context, getString(R.string.v977_setting_off_see, getString(R.string.v977_autofit_widget), getString(R.string.compatibility_label)), Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
        swap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles swap mode between off (-1, white icon) and armed (0, accent icon); the
                // refresh does not restart the widget.
                if (MyWidgetProvider.swapWidgetId < 0) {
                    MyWidgetProvider.swapWidgetId = 0;
                    swap.setColorFilter(getResources().getColor(R.color.accentColor));
                    Toast.makeText(context, R.string.swap1, Toast.LENGTH_SHORT).show();
                } else {
                    MyWidgetProvider.swapWidgetId = -1;
                    swap.setColorFilter(0xff_ff_ff_ff);
                }
                notifyWidgetChanged(false);
            }
        });
        editView.findViewById(R.id.add).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ImageView) editView.findViewById(R.id.add)).setImageResource(R.drawable.ic_animation);
                openMeasure();
                return true;
            }
        });
        editView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For whoAmI 0, a stored center for this widget, keyed with or without the shorter
                // screen side, means a tap toggles its animation instead of opening the measure
                // screen.
                if (whoAmI == 0) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int min = Math.min(metrics.widthPixels, metrics.heightPixels);
                    if (prefs.contains("centerX" + min + widgetId) || prefs.contains("centerX" + widgetId)) {
                        // A widget without its own value reads the negated global duration: with a
                        // global of 300 it reads -300, so the tap stores 300 and shows the on
                        // toast; a positive value is replaced by -1.
                        int anim = prefs.getInt("anim" + widgetId, -prefs.getInt("anim", LauncherConstants.defaultAnimMillis));
                        Toast.makeText(context, anim > 0 ? R.string.off : R.string.animation_on, Toast.LENGTH_SHORT).show();
                        // Turning on stores the absolute global duration, at least 1, so a zero or
                        // negative global still yields a positive per-widget value.
                        prefs.edit().putInt("anim" + widgetId, (anim > 0 ? -1 : Math.max(1, Math.abs(prefs.getInt("anim", LauncherConstants.defaultAnimMillis))))).apply();
                        WidgetBubbleUtils.refreshWidgets(context, 0, 0);
                        // Returning before closeActivity keeps the bar open after a toggle.
                        return;
                    }
                    openMeasure();
                } else if (MyWidgetProvider.isDeleteExpired(prefs) || whoAmI != 2)
                    MyWidgetProvider.openAppPicker(widgetId, context, whoAmI == 2);
                else
                    MyWidgetProvider.showFeatureDialog(R.string.feature_contact_bubbles, context);
                closeActivity();
            }
        });
        editView.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // running is set in getResult once the bar has been added; before that a tap only
                // resets the timer.
                if (running) {
                    fadeEnabled = false;
                    if (toolTop) {
                        // Slides between topMargin 0 and the screen height minus two buttons over
                        // one second; the arrow flips to point where the bar can move next.
                        animator.setIntValues(0, metrics.heightPixels - buttonSize * 2);
                        ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_up);
                    } else {
                        animator.setIntValues(metrics.heightPixels - buttonSize * 2, 0);
                        ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_down);
                    }
                    toolTop = !toolTop;
                    // Stored so the next opening restores the side chosen here.
                    prefs.edit().putBoolean("widet_tool_top", toolTop).apply();
                    animator.setDuration(1000).start();
                }
                scheduleAutoClose();
            }
        });
        settingsView = editView.findViewById(R.id.settings);
        settingsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Marking "wstw" as shown stops the tap toast below; WelcomeActivity then opens in
                // a fresh task with standAlone false and the bar closes.
                WidgetBubbleUtils.markWarningShown(prefs, "wstw");
                Intent intent = new Intent(context, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("standAlone", false);
                startActivity(intent);
                closeActivity();
                return true;
            }
        });
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WidgetBubbleUtils.hasShownWarning(prefs, "wstw"))
                    Toast.makeText(context, R.string.v972_long_press_setting, Toast.LENGTH_SHORT).show();
                // Each tap advances to the next layout shape and restarts the widget with it.
                refreshLayout(true);
                notifyWidgetChanged(true);
                scheduleAutoClose();
            }
        });
    }

    @Override
    public int getResult(Intent result, int position, int count) {
        // Every incoming result restarts the inactivity timer, even one without a widget id.
        scheduleAutoClose();
        if (result != null && result.hasExtra("widget_id")) {
            // Loading the id first lets refreshLayout, the gap bar and the add icon read this
            // widget's stored values.
            widgetId = result.getIntExtra("widget_id", 0);
            whoAmI = result.getIntExtra("who_am_i", -1);
            refreshLayout(false);
            gapSeekBar.setProgress(WidgetBubbleUtils.getIntForId(widgetId, prefs, "gap", (int) getResources().getDimension(R.dimen.circle_gap)));
            ((ImageView) editView.findViewById(R.id.add)).setImageResource(whoAmI == 0 ? R.drawable.ic_animation : R.drawable.ic_circle_plus);
            // The bar is attached and slid in only on the first result; later results just switch
            // the widget being edited.
            if (!running) {
                // Full screen width and one button tall, anchored top-left so topMargin alone
                // positions it.
                layoutParams = new FrameLayout.LayoutParams(metrics.widthPixels, buttonSize);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                try {
                    root.addView(editView, layoutParams);
                } catch (Exception e) {
                    // If the bar cannot be added, enableFloat is started in a new task and this
                    // activity finishes; running is still set afterwards.
                    startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                    e.printStackTrace();
                }
                running = true;
                toolTop = prefs.getBoolean("widet_tool_top", false);
                // The entrance slide covers one button over 500 ms: from buttonSize to 0 at the
                // top, or from height minus three buttons to height minus two at the bottom, the
                // same end point the down button uses.
                if (toolTop) {
                    animator.setIntValues(buttonSize, 0);
                    ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_down);
                } else {
                    animator.setIntValues(metrics.heightPixels - buttonSize * 3, metrics.heightPixels - buttonSize * 2);
                    ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_up);
                }
                animator.setDuration(500).start();
            }
        }
        // resultCode comes from AnimatedActivity and is returned unchanged.
        return resultCode;
    }

    @Override
    public void closeActivity() {
        // Writes -1 to "wedit" before the inherited close runs; the finish() calls elsewhere here
        // skip this.
        prefs.edit().putInt("wedit", -1).apply();
        super.closeActivity();
    }

    void openMeasure() {
        // While "measure_help" is unset or true, HelpMeasure opens first; otherwise
        // FloatlessMeasureActivity opens directly with the extra launcher_safe flag. Both get the
        // widget id, whoAmI and the same name resource, and stay out of history.
        if (prefs.getBoolean("measure_help", true)) {
            Intent intent = new Intent(context, HelpMeasure.class);
            intent.putExtra("name", R.string.widget_animated_folder);
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("who_am_i", whoAmI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, FloatlessMeasureActivity.class);
            intent.putExtra("launcher_safe", prefs.getBoolean("launcher_safe", false));
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("who_am_i", whoAmI);
            intent.putExtra("name", R.string.widget_animated_folder);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
        }
    }

    public void setHandlesVisible(boolean visible) {
        // The two views trade places: true hides rotateLeft and shows swap, false does the
        // reverse.
        editView.findViewById(R.id.rotateLeft).setVisibility(visible ? View.GONE : View.VISIBLE);
        editView.findViewById(R.id.swap).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void notifyWidgetChanged(boolean restart) {
        // Nothing is refreshed until getResult has set a widget id.
        if (widgetId == -1)
            return;
        MyWidgetProvider.lastSwapTime = 0;
        // A restart is requested by negating the id: widget 42 is sent as -42 when restart is
        // true.
        WidgetBubbleUtils.refreshWidgets(this, whoAmI, restart ? -widgetId : widgetId);
    }
}
