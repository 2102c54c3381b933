/*
 * Shows red and green markers and a control panel as views in the activity's root layout, and
 * animates the markers from start positions given in the intent to targets computed by
 * FloatMeasureService. The user then drags the markers or nudges the active one with the arrow
 * buttons. Each drag release, each nudge and the end of the glide store the marker margins through
 * FloatMeasureService.storeMeasurement. getResult adds the views and turns measure mode on only
 * once, guarded by running, and onDestroy turns measure mode off only when that happened.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.util.AnimatedActivity;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The measuring screen without an overlay, in place of FloatMeasureService: the red and green
 * markers are dragged onto opposite corners of the widget and their positions are stored as that
 * service stores them. Its ok hands the measurement to the widget's own "editok" step, which
 * keeps it for the widget and redraws the widgets.
 */
public class FloatlessMeasureActivity extends AnimatedActivity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Indexed by whoAmI; onClick checks the range before indexing, so an unknown whoAmI sends no
     * broadcast.
     */
    private static final Class<?>[] PROVIDERS = {MyWidgetProvider.class, MyAppsWidgetProvider.class, MyContactsWidgetProvider.class};
    private View redView, greenView, panelView;
    private FrameLayout.LayoutParams redParams, greenParams, panelParams;
    /**
     * The plain X/Y fields are glide start positions from the intent, and the Target fields are
     * where the glide ends.
     */
    int redX, redY, greenX, greenY, redTargetX, redTargetY, greenTargetX, greenTargetY, measureSize, widgetId, whoAmI;
    /**
     * Raw screen coordinates at touch-down, paired with the view's margins at that moment, so a
     * drag moves the view by the finger's offset wherever in the view the touch began.
     */
    float touchDownRawX, touchDownRawY;
    int touchStartX, touchStartY;
    private Integer widgetName = null;
    /**
     * redActive picks the marker the arrow buttons move, and only a touch on a marker changes it.
     */
    boolean launcherSafe = true, flower = false, redActive = true;

    /** As in FloatMeasureService: leaving measure mode flushes deferred updates, then the widgets are refreshed. */
    private void setMeasureMode(boolean bOn) {
        FloatMeasureService.setMeasureMode(context, prefs, bOn, whoAmI, widgetId, launcherSafe);
    }

    @Override
    public void setupContent() {
        redView = View.inflate(this, R.layout.measure_red, new LinearLayout(this));
        redView.setOnTouchListener(this);
        greenView = View.inflate(this, R.layout.measure_green, new LinearLayout(this));
        greenView.setOnTouchListener(this);
        panelView = View.inflate(this, R.layout.measure_float, new LinearLayout(this));
        panelView.setOnTouchListener(this);
        for (int id : new int[]{R.id.ok, R.id.cancel, R.id.help, R.id.cbLauncherSafe, R.id.up, R.id.right, R.id.down, R.id.left})
            panelView.findViewById(id).setOnClickListener(this);
        ((CheckBox) panelView.findViewById(R.id.cbLauncherSafe)).setChecked(prefs.getBoolean("launcher_safe", false));
        measureSize = getResources().getDimensionPixelSize(R.dimen.measure_size);
        // Saving at the end of the glide stores a measurement even if the user never drags a
        // marker.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                saveMeasurement();
            }
        });
    }

    @Override
    public int getResult(Intent intent, int flags, int startId) {
        // The "l" suffix marks landscape, when width exceeds height, and goes to markerTargets.
        String orientation = screenSize.x > screenSize.y ? "l" : "";
        // Default starts on a 1080x1920 screen put red at (540, 480) and green at (540, 960).
        redX = intent.getIntExtra("red_x", screenSize.x / 2);
        redY = intent.getIntExtra("red_y", screenSize.y / 4);
        greenX = intent.getIntExtra("green_x", screenSize.x / 2);
        greenY = intent.getIntExtra("green_y", screenSize.y / 2);
        launcherSafe = intent.getBooleanExtra("launcher_safe", true);
        flower = intent.getBooleanExtra("flower", false);
        widgetId = intent.getIntExtra("widget_id", 0);
        whoAmI = intent.getIntExtra("who_am_i", -1);
        if (intent.hasExtra("name"))
            widgetName = intent.getIntExtra("name", 0);
        if (!launcherSafe)
            panelView.findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);

        // The markers glide to the same targets as in FloatMeasureService.
        int[] targets = FloatMeasureService.markerTargets(context, prefs, screenSize,
                Math.min(metrics.widthPixels, metrics.heightPixels), orientation, widgetId, measureSize);
        redTargetX = targets[0];
        redTargetY = targets[1];
        greenTargetX = targets[2];
        greenTargetY = targets[3];

        redParams = markerParams(redParams, measureSize, measureSize, redX, redY);
        greenParams = markerParams(greenParams, measureSize, measureSize, greenX, greenY);
        // Portrait 1080x1920 gives a panel 810 wide, 576 high, left 135. Landscape 1920x1080 gives
        // 640 wide, 540 high, left 1280.
        panelParams = markerParams(panelParams, screenSize.x < screenSize.y ? screenSize.x * 3 / 4 : screenSize.x / 3,
                screenSize.x < screenSize.y ? screenSize.y * 3 / 10 : screenSize.y / 2,
                screenSize.x < screenSize.y ? screenSize.x / 8 : screenSize.x * 4 / 6, 0);
        // Repeated calls only reset positions and restart the glide, without adding the views
        // twice or entering measure mode again.
        if (!running) {
            root.addView(panelView, panelParams);
            root.addView(redView, redParams);
            root.addView(greenView, greenParams);
            running = true;
            setMeasureMode(true);
        }
        animator.setIntValues(0, 100);
        animator.setDuration(1500).start();
        return resultCode;
    }

    /**
     * Reuses the existing params object so a view already added with it moves after requestLayout.
     * Top-left gravity makes the margins plain offsets from the root's corner.
     */
    private FrameLayout.LayoutParams markerParams(FrameLayout.LayoutParams params, int width, int height, int x, int y) {
        if (params == null)
            params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    void saveMeasurement() {
        // The last argument is true only when launcherSafe and flower are both false.
        FloatMeasureService.storeMeasurement(prefs, redParams.leftMargin, redParams.topMargin,
                greenParams.leftMargin, greenParams.topMargin, measureSize, !launcherSafe && !flower);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float f = animator.getAnimatedFraction();
        // With redX 540, redTargetX 100 and f 0.5, the left margin is 540 + (int) -220 = 320. The
        // cast truncates toward zero.
        markerParams(redParams, measureSize, measureSize, redX + (int) ((redTargetX - redX) * f), redY + (int) ((redTargetY - redY) * f));
        markerParams(greenParams, measureSize, measureSize, greenX + (int) ((greenTargetX - greenX) * f), greenY + (int) ((greenTargetY - greenY) * f));
        // The integer product is taken first, so on a 1920-high screen the panel slides from 0 to
        // 1097 as f goes to 1.
        panelParams.topMargin = (int) (screenSize.y * 4 / 7 * f);
        root.requestLayout();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ok stores the current margins before broadcasting. The action carries widgetId twice,
        // and the activity closes even when no broadcast is sent.
        if (id == R.id.ok) {
            saveMeasurement();
            // The widget's own ok step keeps the measurement for this widget and redraws it.
            if (widgetId != 0 && whoAmI >= 0 && whoAmI < PROVIDERS.length)
                sendBroadcast(new Intent(context, PROVIDERS[whoAmI]).setAction("editok<>" + widgetId + "<>" + widgetId).putExtra("widgetId", widgetId));
            closeActivity();
        } else if (id == R.id.cancel) {
            // Cancel stores nothing more; it only refreshes all widgets before closing.
            WidgetBubbleUtils.refreshWidgets(context, -1, 0);
            closeActivity();
        } else if (id == R.id.help) {
            // Help clears the measure_help flag and forwards the widget extras to HelpMeasure
            // before closing this screen.
            prefs.edit().remove("measure_help").apply();
            Intent intent = new Intent(context, HelpMeasure.class);
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("who_am_i", whoAmI);
            if (widgetName != null)
                intent.putExtra("name", widgetName);
            intent.putExtra("flower", flower);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            closeActivity();
        } else if (id == R.id.cbLauncherSafe) {
            // The toggle flips the stored preference, not the checkbox's own state. measure_mode
            // and ignoredWidgetId are set before the refresh runs.
            boolean b = !prefs.getBoolean("launcher_safe", false);
            prefs.edit().putBoolean("launcher_safe", b).putBoolean("measure_mode", true).apply();
            ((CheckBox) v).setChecked(b);
            MyWidgetProvider.ignoredWidgetId = widgetId;
            WidgetBubbleUtils.refreshWidgets(context, -1, 0);
        } else {
            // The arrows nudge the active marker by one pixel.
            FrameLayout.LayoutParams params = redActive ? redParams : greenParams;
            // Right and left change the horizontal margin by ±1, and down and up change the
            // vertical one. Any other id adds 0.
            params.leftMargin += id == R.id.right ? 1 : id == R.id.left ? -1 : 0;
            params.topMargin += id == R.id.down ? 1 : id == R.id.up ? -1 : 0;
            root.requestLayout();
            WidgetBubbleUtils.playTestSound(context, prefs.getInt("click", 0));
            saveMeasurement();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any view that is neither marker is treated as the panel.
        FrameLayout.LayoutParams params = view == redView ? redParams : view == greenView ? greenParams : panelParams;
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownRawX = motionEvent.getRawX();
            touchDownRawY = motionEvent.getRawY();
            touchStartX = params.leftMargin;
            touchStartY = params.topMargin;
            // Touching the panel keeps the current active marker for the arrows.
            if (view != panelView)
                redActive = view == redView;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // A start margin of 300 with touch-down raw X 500 and current raw X 540 gives 340.
            params.leftMargin = touchStartX + (int) (motionEvent.getRawX() - touchDownRawX);
            params.topMargin = touchStartY + (int) (motionEvent.getRawY() - touchDownRawY);
            root.requestLayout();
            // Only marker drags change the measurement.
            if (action == MotionEvent.ACTION_UP && view != panelView)
                saveMeasurement();
            return true;
        }
        // Other actions, such as cancel, are not consumed.
        return false;
    }

    @Override
    public void onDestroy() {
        // Measure mode is left only if getResult entered it.
        if (running)
            setMeasureMode(false);
        super.onDestroy();
    }
}
