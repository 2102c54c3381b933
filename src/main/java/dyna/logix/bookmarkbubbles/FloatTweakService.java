/*
 * Shows a floating overlay panel of launcher tweak controls and saves each change to the default
 * preferences at once. onCreate inflates the panel, loads saved values into the seek bars and
 * check box, and wires their listeners. onStartCommand adds the window at the card position from
 * the intent, then the animator slides it toward the bottom 40% in portrait or a 40%-wide strip
 * from mid-width in landscape. After an edit, restartHideTimer shows a progress bar and, about
 * half a second after the last edit, the widgets are refreshed and the bar hidden. If the window
 * cannot be added or moved, the enableFloat activity is opened instead.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.bubbles.ui.LauncherConstants;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.enableFloat;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Locale;

/**
 * The service is only started, never bound, and it is its own animation listener and click handler
 * for the panel buttons.
 */
public class FloatTweakService extends Service implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener {
    /**
     * Window position at the start of the slide, set in onStartCommand from the intent extras or
     * from the same default the slide ends at.
     */
    int posX;
    int posY;
    private String tag = getClass().getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Point screenSize;
    private View rootView;

    private ValueAnimator animator = new ValueAnimator();
    /**
     * Keeps a second start command from adding the same view to the window manager twice.
     */
    private boolean viewAdded = false;
    /**
     * Foreground state handed to the WidgetBubbleUtils helpers, which return the new value to
     * store.
     */
    boolean serviceActive = false;
    private Context context;
    private PrefsWrapper prefs;
    private Handler handler;
    private ProgressBar progressBar;
    /**
     * Runs about 500 ms after the last edit; only then are the widgets refreshed with the saved
     * values and the spinner hidden.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            // The time check skips the refresh if the deadline has moved past the current time.
            if (System.currentTimeMillis()>hideAtMillis){
                WidgetBubbleUtils.refreshWidgets(context, -1, 0);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    long hideAtMillis = 0;
    /**
     * Each call cancels the pending run and posts a new one, so quick edits in a row cause one
     * refresh after the last edit.
     */
    private void restartHideTimer() {
        handler.removeCallbacks(hideProgressTask);
        progressBar.setVisibility(View.VISIBLE);
        // The deadline is 1 ms shorter than the post delay, so the posted run normally passes its
        // time check.
        hideAtMillis = System.currentTimeMillis() + 499;
        handler.postDelayed(hideProgressTask, 500);
    }

    /**
     * Shows a seek bar value as an offset around the center 51, for example 40 as "-11", 51 as "0"
     * and 60 as "+9". Returns the progress so it can be passed straight into setProgress.
     */
    private int showOffsetLabel(int progress, int viewId){
                try {
                    ((TextView) rootView.findViewById(viewId))
                            .setText(""+(progress==51?"0":((progress<51)?(progress-51)+"":("+"+(progress-51)))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return progress;
            }
    /**
     * Shows the stretch factor with 41 as "1". Lower values divide, for example 31 gives "/2.0".
     * Higher values multiply, for example 51 gives "*2.0". The steps next to 41 give "/1.1" and
     * "*1.1".
     */
    private int showStretchLabel(int progress){
    try{
        ((TextView)rootView.findViewById(R.id.compats))
                .setText("" + (progress==41?"1":((progress<41)?("/"+((51-progress)/(10f))):("*"+((progress-31)/(10f))))));
    } catch (Exception e) {
        e.printStackTrace();
    }
        return progress;
    }

    /**
     * The child must sit inside a ViewGroup, or the cast fails.
     */
    void setSiblingsVisibility(View child, int visibility){
        ViewGroup parent = (ViewGroup) child.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            // Views tagged "symbol" keep their current visibility, as does the child itself.
            if (!v.equals(child) && !"symbol".equals(v.getTag())) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Each frame moves the window in a straight line from (posX, posY) toward the docked position
     * by the animated fraction. For example, on a 1080x1920 portrait screen starting at (200,
     * 300), the halfway frame puts it at x = 200 - 200*0.5 = 100 and y = 300 + (960 - 300)*0.5 =
     * 630.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The screen size is read again on every frame, so a rotation during the slide changes
        // both the size and the target.
        windowManager.getDefaultDisplay().getSize(screenSize);
        layoutParams.width = screenSize.x < screenSize.y ? screenSize.x : screenSize.x * 4 / 10;
        layoutParams.height = screenSize.x < screenSize.y ? screenSize.y * 4 / 10 : screenSize.y;;
        layoutParams.x = posX + (int) ((0 - posX + (screenSize.x < screenSize.y ? 0 : screenSize.x / 2)) * animation .getAnimatedFraction());
        layoutParams.y = posY + (int) ((0 - posY + (screenSize.x < screenSize.y ? screenSize.y / 2 : 0)) * animation.getAnimatedFraction());
        try {
            windowManager.updateViewLayout(rootView, layoutParams);
        } catch (Exception e) {
            // If the window cannot be moved, the animation stops so it won't keep failing on each
            // frame, and the overlay-permission activity is opened.
            animation.cancel();
            startActivity(new Intent(FloatTweakService.this, enableFloat.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public FloatTweakService() {
        this.screenSize = new Point();
    }


    /**
     * Step buttons fall through to set only a direction and a target seek bar. The shared code at
     * the end then moves that bar by one step. Other buttons act and return early.
     */
    @Override
    public void onClick(View v) {
        // The default -1 serves the minus buttons. Each plus button and each value label sets +1
        // and then falls through.
        int dir = -1;
        int viewId = 0;
        switch (v.getId()){
            case R.id.open_tasker:
            case R.id.green_bubble:
                // On the first use, which is the default, a help screen is shown in place of the
                // measuring overlay.
                if(prefs.getBoolean("measure_help", true)){
                    Intent y = new Intent(this, HelpMeasure.class);
                    y.putExtra("name", R.string.launcher_safe);
                    y.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(y);
                } else {
                    // Passes the screen positions of the red and green bubbles, less the activity
                    // margins, to the measuring service.
                    Intent i = new Intent(FloatTweakService.this, FloatMeasureService.class);
                    int[] loc = new int[2];
                    rootView.findViewById(R.id.open_tasker).getLocationOnScreen(loc);
                    int pad = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                    i.putExtra("red_x", loc[0] - pad);
                    int verticalMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                    i.putExtra("red_y", loc[1] - verticalMargin);
                    rootView.findViewById(R.id.green_bubble).getLocationOnScreen(loc);
                    i.putExtra("green_x", loc[0] - pad);
                    i.putExtra("green_y", loc[1] - verticalMargin);
                    i.putExtra("name", R.string.launcher_safe);
                    VibrationHelper.startServiceCompat(context, i);
                }
            // Both measure paths fall through to here, so the tweak panel closes itself after
            // starting the help screen or the measuring service.
            case R.id.buttonFloat2:

                stopSelf();
                return;
            case R.id.guideLauncherTweaks:
                Uri webUri = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
                // The panel stops only if a browser activity was started. If startActivity throws,
                // it stays open.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, webUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    stopSelf();
                } catch (Exception e) {
                }
                return;
            case R.id.recommended_stretch:
                SeekBar stretch = rootView.findViewById(R.id.stretch);
                // Turns the stored factor into a stretch bar position on the divide side. For
                // example, 1.5 gives 51 - 15 = 36, which the label shows as "/1.5".
                float value = prefs.getFloat("recommended_stretch", 1) * 10f;
                stretch.setProgress((int) (51f - value));
                restartHideTimer();
                return;
            // Setting the bars writes their preferences through their change listeners, because
            // those listeners save even on programmatic changes. The keys removed here have no
            // such listener.
            case R.id.restoreDefaults:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress(41);
                ((SeekBar) rootView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar) rootView.findViewById(R.id.padding_y)).setProgress(51);
                ((CheckBox) rootView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox) rootView.findViewById(R.id.cbRotate)).setChecked(false);
                prefs.edit().remove("measure_help").remove("launcher_safe").remove("launcher_rotate").apply();
                restartHideTimer();
                return;
            // SeekBar clamps progress to its range, so stepping past either end has no effect.
            case R.id.stretch_p:
                dir = 1;
            case R.id.stretch_m:
            case R.id.stretch_m2:
                viewId = R.id.stretch;
                break;
            case R.id.compats:
                dir = 1;
                viewId = R.id.stretch;
                break;
            case R.id.padx_p:
                dir = 1;
            case R.id.padx_m:
            case R.id.padx_m2:
                viewId = R.id.padding_x;
                break;
            case R.id.compatx:
                dir = 1;
                viewId = R.id.padding_x;
                break;
            case R.id.pady_p:
                dir = 1;
            case R.id.pady_m:
            case R.id.pady_m2:
                viewId = R.id.padding_y;
                break;
            case R.id.compaty:
                dir = 1;
                viewId = R.id.padding_y;
                break;
        }
        // For a click not handled above, viewId stays 0, and any failure to find or move a seek
        // bar is swallowed here.
        try{
            ((SeekBar) rootView.findViewById(viewId))
                    .setProgress(((SeekBar) rootView.findViewById(viewId)).getProgress() + dir);
            restartHideTimer();
        } catch (Exception e){}

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        prefs = PrefsWrapper.defaultPrefs(context);
        handler = new Handler();
        WidgetBubbleUtils.applyLanguage(context, prefs);
        this.animator.addUpdateListener(this);
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without a window manager the panel is never built, so a later onStartCommand fails into
        // its catch and opens enableFloat.
        if (this.windowManager == null) return;
        this.windowManager.getDefaultDisplay().getSize(this.screenSize);
        Context wrapper = new ContextThemeWrapper(this, R.style.AppTheme);
        // View.inflate with a non-null root attaches the layout to the new LinearLayout and
        // returns that root. rootView is therefore the wrapper.
        this.rootView = View.inflate(wrapper, R.layout.float_tweak, new LinearLayout(this));

        this.rootView.findViewById(R.id.title_tweaks).setClickable(false);
        // Makes visible all siblings of the title's container, except views tagged "symbol".
        setSiblingsVisibility((View) rootView.findViewById(R.id.title_tweaks).getParent(), View.VISIBLE);
        this.rootView.findViewById(R.id.buttonFloat).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.youtube_launcher).setVisibility(View.GONE);
        try {this.rootView.findViewById(R.id.yt_advanced).setVisibility(View.GONE);
        } catch (Exception e){}
        try{this.rootView.findViewById(R.id.buttonFloat3).setVisibility(View.GONE);
        } catch (Exception e){}
        this.rootView.findViewById(R.id.cb2xTap).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.widget_lock).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.widget_lock_hint).setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1){
            this.rootView.findViewById(R.id.calibrate).setVisibility(View.GONE);
        }
        ((CheckBox)this.rootView.findViewById(R.id.cbRotate)).setVisibility(View.GONE);
        // Its state is saved on every change and starts a widget refresh.
        final CheckBox
                launcherSafe = ((CheckBox)this.rootView.findViewById(R.id.cbLauncherSafe));
                launcherSafe.setChecked(prefs.getBoolean("launcher_safe", false));
        launcherSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("launcher_safe", isChecked).apply();
                restartHideTimer();
            }
        });
        final SeekBar stretchBar = this.rootView.findViewById(R.id.stretch);
        // Defaults are 41 for a stretch of 1 and 51 for a zero offset. The label helpers return
        // the value they are given, so one line both sets the bar and fills its label.
        stretchBar.setProgress( showStretchLabel(prefs.getInt("stretch", 41)) );
        stretchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves even when fromUser is false. restoreDefaults and the step buttons rely on
                // this to persist their changes.
                prefs.edit().putInt("stretch", progress).apply();
                showStretchLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartHideTimer();
            }
        });

        final SeekBar paddingX = this.rootView.findViewById(R.id.padding_x);
        paddingX.setProgress(showOffsetLabel(prefs.getInt("pad_x", 51), R.id.compatx));
        paddingX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_x", progress).apply();
                showOffsetLabel(progress, R.id.compatx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartHideTimer();
            }
        });

        final SeekBar paddingY = this.rootView.findViewById(R.id.padding_y);
        paddingY.setProgress(showOffsetLabel(prefs.getInt("pad_y", 51), R.id.compaty));
        paddingY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_y", progress).apply();
                showOffsetLabel(progress, R.id.compaty);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartHideTimer();
            }
        });

        try {
            // Adding 0.01 before cutting the text to four characters keeps a stored factor such as
            // 1.4999999 from showing as "/1.4". It then shows as "/1.5".
            float value = prefs.getFloat("recommended_stretch", 1) + 0.01f;
            ((TextView)this.rootView.findViewById(R.id.widget_no_show)).setText(R.string.widget_no_show_float);
            ((Button)this.rootView.findViewById(R.id.recommended_stretch)).setText
                    (String.format(Locale.US, getResources().getString(R.string.recommended_stretch), ("/"+value).substring(0,4)));
        } catch (Resources.NotFoundException e){

        }
        final SeekBar gap = this.rootView.findViewById(R.id.sbGapFloat);
        // The gap range runs from 0 to four times the default circle gap in pixels.
        gap.setMax((int) getResources().getDimension(R.dimen.circle_gap)*4);
        gap.setProgress(prefs.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap)));
        gap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other bars, only user drags are saved, so the initial setProgress
                // writes nothing.
                if(fromUser){
                    prefs.edit().putInt("gap", progress).apply();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shows the chosen gap value when the drag ends.
                Toast.makeText(context, ""+seekBar.getProgress(), Toast.LENGTH_SHORT).show();
                restartHideTimer();
            }
        });
        rootView.findViewById(R.id.bubbleSpacing).setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.waitNow);

        // Every control in this list routes its clicks to onClick.
        int[] clicks = new int[] {
          R.id.open_tasker, R.id.green_bubble, R.id.buttonFloat2,
                R.id.recommended_stretch, R.id.restoreDefaults, R.id.guideLauncherTweaks,
                dyna.logix.bookmarkbubbles.widgets.R.id.stretch_m2, dyna.logix.bookmarkbubbles.widgets.R.id.stretch_m, dyna.logix.bookmarkbubbles.widgets.R.id.compats, dyna.logix.bookmarkbubbles.widgets.R.id.stretch_p,
                dyna.logix.bookmarkbubbles.widgets.R.id.padx_m2, dyna.logix.bookmarkbubbles.widgets.R.id.padx_m, dyna.logix.bookmarkbubbles.widgets.R.id.compatx, dyna.logix.bookmarkbubbles.widgets.R.id.padx_p,
                dyna.logix.bookmarkbubbles.widgets.R.id.pady_m2, dyna.logix.bookmarkbubbles.widgets.R.id.pady_m, dyna.logix.bookmarkbubbles.widgets.R.id.compaty, R.id.pady_p
        };
        for (int click:clicks) {
            this.rootView.findViewById(click).setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops further frames from calling updateViewLayout on a view that is
        // being removed.
        this.animator.cancel();
        try {
            this.windowManager.removeView(this.rootView);
        } catch (Exception e){}
        // Ends the foreground state that onStartCommand may have started.
        serviceActive = WidgetBubbleUtils.stopForegroundNotice(serviceActive, this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Must run before the window work so the service is in the foreground on newer
            // platforms.
            serviceActive = WidgetBubbleUtils.ensureApi26Foreground(serviceActive, this);
            // A sticky restart can deliver a null intent. The panel then starts at its docked
            // position, so the slide does not move it.
            if (intent != null) {
                this.posX = intent.getIntExtra("cardTopX", screenSize.x<screenSize.y?0:screenSize.x/2);
                this.posY = intent.getIntExtra("cardTopY", screenSize.x<screenSize.y?screenSize.y/2:0);
            } else {
                this.posX = screenSize.x<screenSize.y?0:screenSize.x/2;
                this.posY = screenSize.x<screenSize.y?screenSize.y/2:0;
            }
            this.layoutParams = new WindowManager.LayoutParams(
                    screenSize.x < screenSize.y ? screenSize.x : screenSize.x * 4 / 10,
                    screenSize.x < screenSize.y ? screenSize.y * 4 / 10 : screenSize.y,
                    this.posX, this.posY, LauncherConstants.OVERLAY_WINDOW_TYPE,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // A repeated start reuses the window and only resets its position and size.
            if (!this.viewAdded) {
                this.windowManager.addView(this.rootView, this.layoutParams);
                this.viewAdded = true;
            } else {
                this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
            }
            // Only the animated fraction is read in onAnimationUpdate. The values 0 to 100 just
            // drive the 1.5 second slide, which starts over on each start command.
            this.animator.setIntValues(0, 100);
            this.animator.setDuration(1500).start();
            return START_STICKY;
        } catch (Exception e) {
            startActivity(new Intent(FloatTweakService.this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
