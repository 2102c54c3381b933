/*
 * Shows two draggable square markers, red and green, plus a control panel as overlay windows over
 * other apps, so the user can frame a home-screen widget and have its size and centre stored in
 * preferences. onStartCommand reads start positions and widget identity from the intent, adds or
 * updates the three windows and switches measure mode on. It then asks markerTargets where the
 * markers belong and glides them there over 1.5 seconds. Drags, arrow nudges and the end of the
 * glide all write the marker positions through storeMeasurement. Two minutes without interaction
 * stop the service, and onDestroy turns measure mode off again.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.enableFloat;
import dyna.logix.bookmarkbubbles.widgets.R;
import app.bubbles.ui.LauncherConstants;

public class FloatMeasureService extends Service implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, View.OnTouchListener{

    private WindowManager windowManager;
    private View redView;
    private View greenView;
    private View panelView;
    private WindowManager.LayoutParams redParams;
    private WindowManager.LayoutParams greenParams;
    private WindowManager.LayoutParams panelParams;
    private Context context;
    private Handler handler;
    private String tag = getClass().getSimpleName();
    /**
     * Glide destinations from markerTargets; onAnimationUpdate interpolates from redX/redY and
     * greenX/greenY toward these.
     */
    private int redTargetX;
    private int redTargetY;
    private int greenTargetX;
    private int greenTargetY;
    private Point screenSize = new Point();
    /**
     * Drives only the initial glide; its int values are never read, just its animated fraction.
     */
    private ValueAnimator animator= new ValueAnimator();
    /**
     * Guards against adding the windows twice when onStartCommand runs again for the same service
     * instance.
     */
    private boolean viewsAdded = false;
    /**
     * Absolute time after which a pending timeout check may stop the service.
     */
    private long deadline = 0;
    private PrefsWrapper prefs;
    /**
     * redX..greenY are the glide start positions from the intent, not the live marker positions,
     * which sit in redParams and greenParams.
     */
    int redX, redY, greenX, greenY, measureSize, widgetId, whoAmI;
    /**
     * Raw screen coordinates at ACTION_DOWN, paired with the window position in touchStartX/Y, so
     * each move is applied as a delta.
     */
    float touchDownRawX, touchDownRawY;
    int touchStartX, touchStartY;
    private Integer widgetName = null;
    /**
     * redActive picks which marker the arrow buttons move; it defaults to red until the green
     * marker is touched.
     */
    boolean launcherSafe = true, flower = false, started = false, redActive = true;
    /**
     * "l" in landscape and empty otherwise; it prefixes the preference keys in markerTargets.
     */
    String orientation;

    // Stops the service after two minutes without interaction
    private void resetTimeout(){
        // One millisecond less than the delay, so the check posted below, which runs at 120000 ms,
        // finds the current time past the deadline.
        deadline = System.currentTimeMillis() + 120000 -1;
        // The handler carries only these timeout checks, so clearing it drops the previous one and
        // only the latest reset counts.
        handler.removeCallbacksAndMessages( null );
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDestroy pushes the deadline four minutes ahead, so a check that still fires
                // after that does nothing.
                if (System.currentTimeMillis() > deadline) {
                    stopSelf();
                }
            }
        }, 120000);
    }

    private void setMeasureMode(boolean bOn){
        setMeasureMode(context, prefs, bOn, whoAmI, widgetId, launcherSafe);
    }

    /** Also the measure mode of FloatlessMeasureActivity, which measures without an overlay. */
    static void setMeasureMode(Context context, PrefsWrapper prefs, boolean bOn, int whoAmI, int widgetId, boolean launcherSafe){
        // Clears rescale in the same edit that sets the measure flag, so both changes land
        // together.
        prefs.edit().putBoolean("measure_mode",bOn)
                .putBoolean("rescale",false)
                .apply();
        if (!bOn){
            // On leaving measure mode, deferred widget updates are flushed before the refresh
            // below.
            WidgetBubbleUtils.flushDeferredWidgetUpdates(context, prefs);
        }
        // The widget id is passed negated, as in the other refresh calls here.
        WidgetBubbleUtils.refreshWidgets(context,whoAmI, -widgetId);
        // An extra refresh with 0 as the first argument happens only when not launcher-safe and
        // whoAmI is 1 or 2.
        if (!launcherSafe && (whoAmI == 1 || whoAmI == 2))
            WidgetBubbleUtils.refreshWidgets(context,0, -widgetId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as a field so the anonymous listeners and the static helpers can use the service as
        // their Context.
        context = this;
        prefs = PrefsWrapper.defaultPrefs(this);
        handler = new Handler();

        WidgetBubbleUtils.applyLanguage(context,prefs);

        animator.addUpdateListener(this);
        animator.addListener(this);

        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager nothing is inflated; onStartCommand checks the same null and
        // stops the service.
        if (windowManager == null)
            return;

        // With a non-null root, View.inflate attaches the layout to that new LinearLayout and
        // returns it, so redView is the wrapper that is added as a window.
        redView = View.inflate(this, R.layout.measure_red, new LinearLayout(this));
        redView.setOnTouchListener(this);

        greenView = View.inflate(this, R.layout.measure_green, new LinearLayout(this));
        greenView.setOnTouchListener(this);

        panelView = View.inflate(this, R.layout.measure_float, new LinearLayout(this));
        panelView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel refreshes with -1 and 0, then stopSelf leads to onDestroy, which removes
                // the windows and switches measure mode off.
                WidgetBubbleUtils.refreshWidgets(context,-1, 0);
                stopSelf();
            }
        });
        panelView.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the stored measure_help entry, then passes the same widget identity
                // extras this service received on to the help activity.
                prefs.edit().remove("measure_help").apply();
                Intent intent = new Intent(context, HelpMeasure.class);
                intent.putExtra("widget_id", widgetId);
                intent.putExtra("who_am_i", whoAmI);
                if (widgetName!=null)
                    intent.putExtra("name", widgetName);
                intent.putExtra("flower",flower );
                // NEW_TASK is needed because the activity is started from a service, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
                WidgetBubbleUtils.refreshWidgets(context,-1, 0);
                stopSelf();
            }
        });

        CheckBox cb = panelView.findViewById(R.id.cbLauncherSafe);
        cb.setChecked(prefs.getBoolean("launcher_safe", false));
        panelView.findViewById(R.id.cbLauncherSafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value comes from the stored preference rather than the checkbox state.
                // Measure mode stays on while measuring.
                boolean b = !prefs.getBoolean("launcher_safe", false);
                prefs.edit().putBoolean("launcher_safe", b).apply();
                ((CheckBox)view).setChecked(b);
                prefs.edit().putBoolean("measure_mode", true ).apply();
                // The current widget id is stored in the provider's static field before every
                // widget is refreshed with -1 and 0.
                MyWidgetProvider.ignoredWidgetId = widgetId;
                WidgetBubbleUtils.refreshWidgets(context,-1, 0);
            }
        });


        // The order here does not matter; the switch below maps each id to its one-pixel step.
        int[] ids = new int[]{
                R.id.up,
                R.id.right,
                R.id.down,
                R.id.left};

        // Arrow buttons nudge the active marker by one pixel
        for (int id : ids) {
            panelView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float dx = 0,dy = 0;
                    switch(v.getId()){
                        case R.id.up:dx=0;dy=-1;break;
                        case R.id.right:dx=1;dy=0;break;
                        case R.id.down:dx=0;dy=1;break;
                        case R.id.left:dx=-1;dy=0;break;

                    }
                    if (redActive){
                        // The compound assignment narrows the float sum back into the int field,
                        // so a step of 1 moves exactly one pixel.
                        redParams.x +=dx;
                        redParams.y +=dy;
                        windowManager.updateViewLayout(redView, redParams);
                    }
                    else {
                        greenParams.x +=dx;
                        greenParams.y +=dy;
                        windowManager.updateViewLayout(greenView, greenParams);
                    }
                    // Plays the sound selected by the stored click preference, which defaults to
                    // 0.
                    WidgetBubbleUtils.playTestSound(context,prefs.getInt("click", 0));
                    // Each nudge stores the measurement at once, so nothing is lost if the service
                    // stops right after.
                    saveMeasurement();
                    resetTimeout();
                }
            });
        }

        // The panel can be dragged too; onTouch handles it in its final else branches.
        panelView.setOnTouchListener(this);
    }

    @Override
    public void onDestroy() {
        // If one removeView throws, for instance because the windows were never added, the
        // remaining removals are skipped, and the catch only prints the error.
        try{
            // Cancelled first so no animation frame updates a window after it has been removed.
            animator.cancel();
            deadline = System.currentTimeMillis() + 240000;
            handler.removeCallbacksAndMessages( null );
            setMeasureMode(false);
            windowManager.removeView(panelView);
            windowManager.removeView(redView);
            windowManager.removeView(greenView);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns the new value of the started flag after the foreground notice is dropped.
        started = WidgetBubbleUtils.stopForegroundNotice(started,this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs before any early return so the foreground state is set up on every start command.
        started = WidgetBubbleUtils.ensureApi26Foreground(started,this);

        if (windowManager == null){
            stopSelf();
            return START_NOT_STICKY;
        }

        // Screen size is re-read on every start, so a restart after rotation lays everything out
        // for the new orientation.
        windowManager.getDefaultDisplay().getSize(screenSize);
        orientation = screenSize.x > screenSize.y?"l":"";

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Restart with the same intent if the orientation changed meanwhile
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.getDefaultDisplay().getSize(screenSize);
                    // When the orientation changed within the second, the same intent is sent
                    // again; if that delivers a new start command, it takes the update branch
                    // because viewsAdded is already set.
                    if (!orientation.equals(screenSize.x > screenSize.y ? "l":""))
                        VibrationHelper.startServiceCompat(context,intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

        // A null intent arrives when the system restarts the sticky service; on 1080x1920 the
        // defaults give red at (540,480) and green at (540,960). launcherSafe, flower and
        // widgetName then keep their previous values.
        if (intent!=null) {
            redX = intent.getIntExtra("red_x", screenSize.x / 2);
            redY = intent.getIntExtra("red_y", screenSize.y / 4);
            greenX = intent.getIntExtra("green_x", screenSize.x / 2);
            greenY = intent.getIntExtra("green_y", screenSize.y / 2);
            launcherSafe = intent.getBooleanExtra("launcher_safe", true);
            flower = intent.getBooleanExtra("flower", false);
            widgetId = intent.getIntExtra("widget_id",0);
            whoAmI = intent.getIntExtra("who_am_i",-1);
            // Only set when the extra exists; otherwise the value from an earlier start stays.
            if (intent.hasExtra("name"))
                widgetName = intent.getIntExtra("name", 0);
        } else{
            redX = screenSize.x / 2;
            redY = screenSize.y / 4;
            greenX = screenSize.x / 2;
            greenY = screenSize.y / 2;
            widgetId = 0;
            whoAmI = -1;
        }

        if (!launcherSafe)
            panelView.findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);

        measureSize = getResources().getDimensionPixelSize(R.dimen.measure_size);
        // The constructor takes width, height, x, y, type, flags and format. FLAG_NOT_FOCUSABLE
        // leaves key input to the app behind, and FLAG_LAYOUT_NO_LIMITS lets a marker extend past
        // the screen edge.
        redParams = new WindowManager.LayoutParams(measureSize, measureSize, redX, redY,
                LauncherConstants.OVERLAY_WINDOW_TYPE,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the raw-coordinate drag arithmetic relies on.
        redParams.gravity = Gravity.TOP | Gravity.LEFT;

        greenParams = new WindowManager.LayoutParams(measureSize, measureSize, greenX, greenY, LauncherConstants.OVERLAY_WINDOW_TYPE,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        greenParams.gravity = Gravity.TOP | Gravity.LEFT;

        // In portrait the panel is 3/4 of the width by 3/10 of the height at x = width/8, which
        // centres it: 1080x1920 gives 810x576 at x=135. In landscape it is a third of the width at
        // x = 4/6 of it. It starts at y=0 and the glide slides it down.
        panelParams = new WindowManager.LayoutParams(
                screenSize.x < screenSize.y ? screenSize.x * 3 / 4 : screenSize.x / 3,
                screenSize.x < screenSize.y ? screenSize.y * 3 / 10 : screenSize.y / 2,
                screenSize.x < screenSize.y ? screenSize.x / 8 : screenSize.x * 4 /6, 0, LauncherConstants.OVERLAY_WINDOW_TYPE,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        panelParams.gravity = Gravity.TOP | Gravity.LEFT;

        try {
            if (!viewsAdded) {
                windowManager.addView(panelView, panelParams);
                windowManager.addView(redView, redParams);
                windowManager.addView(greenView, greenParams);
                viewsAdded = true;
                setMeasureMode(true);
            }else {
                windowManager.updateViewLayout(panelView, panelParams);
                windowManager.updateViewLayout(redView, redParams);
                windowManager.updateViewLayout(greenView, greenParams);
            }
        }
        catch (Exception ignored){
            try {
                startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
            }
        }

        // The shorter display side is part of the screen-size-specific preference keys.
        int minScreen = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int[] targets = markerTargets(context, prefs, screenSize, minScreen, orientation, widgetId, measureSize);
        redTargetX = targets[0];
        redTargetY = targets[1];
        greenTargetX = targets[2];
        greenTargetY = targets[3];

        // The 0–100 range is arbitrary; onAnimationUpdate uses only the fraction.
        animator.setIntValues(0, 100);
        animator.setDuration(1500).start();

        resetTimeout();

        // Sticky, so the system may restart the service with a null intent, which is handled
        // above.
        return START_STICKY;
    }

    /**
     * Where the red (top-right) and green (bottom-left) markers glide to, as
     * {redTargetX, redTargetY, greenTargetX, greenTargetY}: around the widget's stored centre and
     * measured size, or at fixed screen fractions before it was ever measured.
     */
    static int[] markerTargets(Context context, PrefsWrapper prefs, Point screenSize, int minScreen, String orientation,
                               int widgetId, int measureSize) {
        int redTargetX, redTargetY, greenTargetX, greenTargetY;
        // Landscape with widget 42 on a 1080-pixel short side gives commonId "l42" and specificId
        // "1080l42".
        String commonId = orientation + widgetId;
        String specificId = minScreen + commonId;
        // With no stored centre, on 1080x1920 with measureSize 100, red goes to (760,430) and
        // green to (220,910).
        if (!prefs.contains("centerX" + specificId) && !prefs.contains("centerX" + commonId)){
            redTargetX = screenSize.x * 3 / 4 - measureSize / 2;
            redTargetY = screenSize.y / 4 - measureSize / 2;
            greenTargetX = screenSize.x / 4 - measureSize / 2;
            greenTargetY = screenSize.y / 2 - measureSize / 2;
        } else {
            int centerX = screenSize.x/2, centerY = screenSize.y/2;
            if (prefs.contains("centerX" + specificId) ) {
                centerX = prefs.getInt("centerX" + specificId, centerX);
                centerY = prefs.getInt("centerY" + specificId, centerY);
            }
            else {
                // Copy the orientation-wide values to the screen-size specific keys
                centerX = prefs.getInt("centerX" + commonId, centerX);
                centerY = prefs.getInt("centerY" + commonId, centerY);
                prefs.edit()
                        .putInt("centerX" + specificId, centerX)
                        .putInt("centerY" + specificId, centerY).apply();
            }
            // The negated widget id is the fallback for the width and height when no value is
            // stored.
            float space = -widgetId;
            float spaceY = space;
            // Values copied from the common keys are not read back in this call, so space and
            // spaceY keep the fallback here; only a specific key present beforehand changes them.
            try {
                if (prefs.contains("w" + specificId)) {
                    space = prefs.getFloat("w" + specificId, space);
                    spaceY = prefs.getFloat("h" + specificId, spaceY);
                }
                else if (prefs.contains("w" + commonId))
                    prefs.edit().putFloat("w" + specificId, prefs.getFloat("w" + commonId, space))
                            .putFloat("h" + specificId, prefs.getFloat("h" + commonId, spaceY)).apply();
            } catch (Exception e) {
               e.printStackTrace();
            }

            BookmarkDatabase wd = new BookmarkDatabase(context);

            // A result of zero or less falls back to the preference values or to the default.
            int w = wd.getMeasured("w"+orientation,(int)space,minScreen);
            int h = wd.getMeasured("h"+orientation,(int)spaceY,minScreen);
            if (w<=0)
                w = (int) space;
            if (h<=0)
                h = (int) spaceY;
            wd.close();

            // Red's centre lands on the top-right corner and green's on the bottom-left; with
            // centre (540,960), w 400, h 200 and measureSize 100, red is (690,810) and green
            // (290,1010).
            redTargetX = centerX + w / 2 - measureSize / 2;
            redTargetY = centerY - h / 2 - measureSize / 2;
            greenTargetX = centerX - w / 2 - measureSize / 2;
            greenTargetY = centerY + h / 2 - measureSize / 2;
        }

        // A marker with more than a quarter of its size past the right or bottom edge is reset to
        // a fixed fraction, which, unlike the defaults above, does not subtract half the marker
        // size.
        if (redTargetX > screenSize.x - measureSize/4 )
            redTargetX = screenSize.x*3/4;
        if (redTargetY > screenSize.y - measureSize/4 )
            redTargetY = screenSize.y/4;

        if (greenTargetX > screenSize.x - measureSize/4 )
            greenTargetX = screenSize.x/4;
        if (greenTargetY > screenSize.y - measureSize/4 )
            greenTargetY = screenSize.y/2;

        // A marker more than three quarters off the left or top edge snaps to 0; with measureSize
        // 100 the threshold is -75.
        if (redTargetX<-3*measureSize/4)
            redTargetX = 0;
        if (redTargetY<-3*measureSize/4)
            redTargetY = 0;

        if (greenTargetX<-3*measureSize/4)
            greenTargetX = 0;
        if (greenTargetY<-3*measureSize/4)
            greenTargetY = 0;
        return new int[]{redTargetX, redTargetY, greenTargetX, greenTargetY};
    }

    void saveMeasurement(){
        // The forAnimation flag is true only when the service is neither launcher-safe nor in
        // flower mode.
        storeMeasurement(prefs, redParams.x, redParams.y, greenParams.x, greenParams.y, measureSize, !launcherSafe && !flower);
    }

    /** Stores the markers' positions as the measurement; FloatlessMeasureActivity stores its markers' the same way. */
    static void storeMeasurement(PrefsWrapper prefs, int redX, int redY, int greenX, int greenY, int measureSize, boolean forAnimation){
        // The width and height are the distances between the markers' top-left corners, and X and
        // Y the midpoint of their centres; red (690,810) and green (290,1010) with size 100 store
        // W 400, H 200, X 540, Y 960, the inputs of the markerTargets example.
        prefs.edit().putInt("measured_W", Math.abs(redX - greenX))
                .putInt("measured_H", Math.abs(redY - greenY))
                .putInt("measured_X", (redX + greenX + measureSize) / 2)
                .putInt("measured_Y", (redY + greenY + measureSize) / 2)
                .putBoolean("for_animation", forAnimation)
                .apply();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Screen size is re-read each frame for the panel's slide distance.
        windowManager.getDefaultDisplay().getSize(screenSize);

        // Linear interpolation from the fixed start toward the target; at fraction 0.5, going from
        // 540 to 690 gives 615.
        redParams.x = redX + (int) ((redTargetX-redX) * animator.getAnimatedFraction());
        redParams.y = redY + (int) ((redTargetY-redY) * animator.getAnimatedFraction());
        greenParams.x = greenX + (int) ((greenTargetX-greenX) * animator.getAnimatedFraction());
        greenParams.y = greenY + (int) ((greenTargetY-greenY) * animator.getAnimatedFraction());
        // The slide target is computed in ints before scaling: 1920*4/7 is 1097, and the panel
        // ends at that y.
        panelParams.y = (int) (screenSize.y*4/7 * animator.getAnimatedFraction());
        try {
            windowManager.updateViewLayout(redView, redParams);
            windowManager.updateViewLayout(greenView, greenParams);
            windowManager.updateViewLayout(panelView, panelParams);
        } catch (Exception e) {
            // A failed layout update stops the glide and opens the enableFloat activity instead of
            // retrying on every frame.
            animator.cancel();
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // Also runs when a running glide is cancelled, because ValueAnimator.cancel calls
        // onAnimationEnd after onAnimationCancel.
        saveMeasurement();
    }
    @Override
    public void onAnimationCancel(Animator animator) {

    }
    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        // Raw screen coordinates are used because the window moves under the finger, which would
        // shift view-local coordinates.
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownRawX = motionEvent.getRawX();
            touchDownRawY = motionEvent.getRawY();
            if (view == redView) {
                touchStartX = redParams.x;
                touchStartY = redParams.y;
                // Touching a marker makes it the arrow buttons' target; touching the panel leaves
                // the choice unchanged.
                redActive = true;
            }
            else if (view == greenView) {
                touchStartX = greenParams.x;
                touchStartY = greenParams.y;
                redActive = false;
            }
            else {
                touchStartX = panelParams.x;
                touchStartY = panelParams.y;
            }

            resetTimeout();
            // Consuming DOWN is required to receive the following MOVE and UP events.
            return true;
        }
        else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            try {
                if (view == redView) {
                    // New position = start + finger delta: a start of 690 with the finger moving
                    // from raw 700 to 760 gives 750.
                    redParams.x = touchStartX +(int) (motionEvent.getRawX() - touchDownRawX);
                    redParams.y = touchStartY +(int) (motionEvent.getRawY() - touchDownRawY);
                    windowManager.updateViewLayout(redView, redParams);
                }
                else if (view == greenView) {
                    greenParams.x = touchStartX +(int) (motionEvent.getRawX() - touchDownRawX);
                    greenParams.y = touchStartY +(int) (motionEvent.getRawY() - touchDownRawY);
                    windowManager.updateViewLayout(greenView, greenParams);
                }
                else {
                    panelParams.x = touchStartX +(int) (motionEvent.getRawX() - touchDownRawX);
                    panelParams.y = touchStartY +(int) (motionEvent.getRawY() - touchDownRawY);
                    windowManager.updateViewLayout(panelView, panelParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a released marker changes the measurement; a panel drag saves nothing, though
            // its DOWN already reset the timeout.
            if (action == MotionEvent.ACTION_UP && view!= panelView) {
                saveMeasurement();
                resetTimeout();
            }
            return true;
        }
        // Other actions, such as a cancelled gesture, are not consumed and leave the windows where
        // they are.
        return false;
    }
}
