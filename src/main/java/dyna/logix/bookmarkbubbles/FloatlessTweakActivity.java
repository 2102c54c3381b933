/*
 * Shows a panel of sliders, step buttons and a checkbox that tune how widget bubbles are laid out,
 * saving each change to shared preferences and refreshing widgets shortly after. setupContent
 * inflates the panel, hides controls that do not apply here, loads saved values and wires
 * listeners; getResult needs the view built there. getResult places the panel at a starting margin
 * and attaches it to root, then runs a 1500 ms animation. onAnimationUpdate slides the panel into
 * the bottom 40% of a portrait screen or the right 40% of a landscape one. Changes call
 * scheduleProgressHide, which shows a spinner and debounces one widget refresh.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.util.AnimatedActivity;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.enableFloat;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Locale;

public class FloatlessTweakActivity extends AnimatedActivity implements View.OnClickListener {
    private View tweakView;
    private FrameLayout.LayoutParams cardParams;
    private ProgressBar progressBar;
    int startLeftMargin, startTopMargin;
    private String tag3 = getClass().getSimpleName();
    /**
     * Refreshes every widget and hides the spinner, but only once the deadline set by
     * scheduleProgressHide has passed, so a run that fires before the latest deadline does
     * nothing.
     */
    Runnable hideProgressTask=new Runnable() {
        @Override
        public void run() {
            if(System.currentTimeMillis()>progressHideTime){
                WidgetBubbleUtils.refreshWidgets(context, -1, 0);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };
    long progressHideTime=0l;
    /**
     * Debounces refreshes: cancelling the pending task before reposting means rapid changes
     * produce a single refresh 500 ms after the last one. The deadline is 1 ms earlier than the
     * delay, so the posted run passes its time check.
     */
    private void scheduleProgressHide() {
        timerHandler.removeCallbacks(hideProgressTask);
        progressBar.setVisibility(View.VISIBLE);
        progressHideTime=System.currentTimeMillis()+499;
        timerHandler.postDelayed(hideProgressTask,500);
    }

    /**
     * Shows a padding slider value as an offset from its neutral point 51: for example, 48 shows
     * "-3", 51 shows "0" and 55 shows "+4". It returns progress unchanged so the call can be
     * nested inside setProgress.
     */
    private int setPaddingLabel(int progress, int compatx) {
        try {TextView text= ((TextView)tweakView.findViewById(compatx));
            text.setText(""+(progress==51?"0":(progress<51?""+(progress-51): "+"+(progress-51))));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Shows the stretch slider as a divide or multiply factor around neutral 41. For example, 31
     * gives "/" plus (51-31)/10f, which is "/2.0"; 40 gives "/1.1"; 42 gives "*1.1"; and 51 gives
     * "*2.0".
     */
    private int setStretchLabel(int progress) {
        try {
            ((TextView)tweakView.findViewById(R.id.compats)).setText(""+
                    (progress==41?"1":(progress<41?"/"+((51-progress)/10f): "*"+(progress-31)/10f)));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Applies the visibility to every other child of the view's parent, skipping children tagged
     * "symbol".
     */
    void setSiblingsVisibility(View myself, int visibility)
    {
        ViewGroup parent=(ViewGroup)myself.getParent();
        for(int sibling=0; sibling<parent.getChildCount(); sibling++){
            View view=parent.getChildAt(sibling);
            if(view.equals(myself)||"symbol".equals(view.getTag()))continue;
            view.setVisibility(visibility);
        }


    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The panel takes full width and 40% of the height in portrait, or 40% of the width and
        // full height in landscape.
        cardParams.width=screenSize.x<screenSize.y?screenSize.x:screenSize.x*4/10;
        cardParams.height=screenSize.x<screenSize.y?screenSize.y*4/10:screenSize.y;
        // Interpolates from the start margin to the docked margin, which is (0, y/2) in portrait
        // or (x/2, 0) in landscape. For example, on a 1080x1920 screen with a start top of 1920,
        // half-way gives 1920 + (960-1920)*0.5 = 1440.
        cardParams.leftMargin=startLeftMargin+(int)(((screenSize.x<screenSize.y?0:screenSize.x/2)-startLeftMargin)*animation.getAnimatedFraction());
        cardParams.topMargin=startTopMargin+(int)(((screenSize.x<screenSize.y?screenSize.y/2:0)-startTopMargin)*animation.getAnimatedFraction());
        try {
            root.updateViewLayout(tweakView, cardParams);
        }
        catch (Exception e)
        {
            // If the panel can no longer be laid out in root, it stops the animation and starts
            // enableFloat instead.
            animation.cancel();
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }
    @Override
    public void onClick(View v) {
        // Step buttons only set a slider id and a step of -1 or +1. The pady cases keep the
        // default padding_y id.
        int differential=0;
        int tweakViewId=R.id.padding_y;
        switch (v.getId()){
            case R.id.open_tasker:
            case R.id.green_bubble:
                // measure_help defaults to true, so the help screen is shown until the preference
                // is set to false.
                if( prefs.getBoolean("measure_help", true)) {
                    Intent help=new Intent(this, HelpMeasure.class);
                    help.putExtra("name",R.string.launcher_safe);
                    help.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(help);
                }
                else {
                    Intent intent = new Intent(this, FloatlessMeasureActivity.class);
                    int[] location = new int[2];
                    // Passes the on-screen positions of the red and green bubbles, minus the
                    // activity margins, so the measuring screen can line up with them.
                    tweakView.findViewById(R.id.open_tasker).getLocationOnScreen(location);
                    intent.putExtra("red_x", location[0]-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    intent.putExtra("red_y", location[1]-getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    tweakView.findViewById(R.id.green_bubble).getLocationOnScreen(location);
                    intent.putExtra("green_x", location[0]-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    intent.putExtra("green_y", location[1]-getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    intent.putExtra("name", R.string.launcher_safe);
                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME));
                }
                closeActivity();
                return;
            case R.id.buttonFloat2:

                closeActivity();
                return;
            // Each setProgress call fires its slider's listener, which stores the neutral value;
            // the checkbox listener stores false. The removes then drop those flags, so
            // measure_help reads as true again.
            case R.id.restoreDefaults:
                ((SeekBar)tweakView.findViewById(R.id.stretch)).setProgress(41);
                ((SeekBar)tweakView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar)tweakView.findViewById(R.id.padding_y)).setProgress(51);
                ((CheckBox)tweakView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox)tweakView.findViewById(R.id.cbRotate)).setChecked(false);
                prefs.edit().remove("measure_help").remove("launcher_safe").remove("launcher_rotate").apply();
                scheduleProgressHide();
                return;
            case R.id.recommended_stretch:
                ((SeekBar)tweakView.findViewById(R.id.stretch)).setProgress((int)(51-prefs.getFloat("recommended_stretch", 1f)*10));
                scheduleProgressHide();
                return;
            case R.id.guideLauncherTweaks:
                Uri packageURI = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
                // If no app can open the link, the exception is ignored and the panel stays open.
                try{startActivity(new Intent(Intent.ACTION_VIEW, packageURI)); closeActivity();}catch (Exception e){}

                return;
            case R.id.padx_m2:
            case R.id.padx_m:
                tweakViewId=R.id.padding_x;
                differential=-1;
                break;
            case R.id.compatx:
            case R.id.padx_p:
                tweakViewId=R.id.padding_x;
                differential=1;
                break;
            case R.id.pady_m2:
            case R.id.pady_m:
                differential=-1;
                break;
            case R.id.compaty:
            case R.id.pady_p:
                differential=1;
                break;
            case R.id.stretch_m2:
            case R.id.stretch_m:
                differential=-1;
                tweakViewId=R.id.stretch;
                break;
            case R.id.compats:
            case R.id.stretch_p:
                differential=1;
                tweakViewId=R.id.stretch;
                break;
            default:
                return;
        }

        try{
        ((SeekBar)tweakView.findViewById(tweakViewId)).setProgress(((SeekBar)tweakView.findViewById(tweakViewId)).getProgress()+differential);
            scheduleProgressHide();
        }
        catch (Exception e){}

    }

    @Override
    public void setupContent() {
        super.setupContent();
        // With a non-null root, View.inflate attaches the layout to the new LinearLayout and
        // returns it. tweakView is therefore a parentless wrapper that getResult can add to root.
        tweakView= View.inflate(new ContextThemeWrapper(this, R.style.AppTheme), R.layout.float_tweak, new LinearLayout(this));
        tweakView.findViewById(R.id.title_tweaks).setClickable(false);
        setSiblingsVisibility((View)tweakView.findViewById(R.id.title_tweaks).getParent(), View.VISIBLE);
        tweakView.findViewById(R.id.buttonFloat).setVisibility(View.GONE);
        tweakView.findViewById(R.id.youtube_launcher).setVisibility(View.GONE);
        try {
            tweakView.findViewById(R.id.yt_advanced).setVisibility(View.GONE);
        }catch (Exception e){}
        try {
            tweakView.findViewById(R.id.buttonFloat3).setVisibility(View.GONE);
        }catch (Exception e){}
        tweakView.findViewById(R.id.cb2xTap).setVisibility(View.GONE);
        tweakView.findViewById(R.id.widget_lock).setVisibility(View.GONE);
        tweakView.findViewById(R.id.widget_lock_hint).setVisibility(View.GONE);
        // The calibrate control is hidden on API 25 (N_MR1) and later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1) {
            tweakView.findViewById(R.id.calibrate).setVisibility(View.GONE);
        }
        ((CheckBox)tweakView.findViewById(R.id.cbRotate)).setVisibility(View.GONE);
        CheckBox cb=((CheckBox)tweakView.findViewById(R.id.cbLauncherSafe));
        cb.setChecked(prefs.getBoolean("launcher_safe", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("launcher_safe",isChecked).apply();
                scheduleProgressHide();
            }
        });
        // The label is set and the saved value is applied before the listener is attached, so
        // loading does not write the preference back. onProgressChanged saves every change, but
        // the refresh waits for the touch to end.
        SeekBar seekBar = tweakView.findViewById(R.id.stretch);
        //noinspection ConstantConditions
        seekBar.setProgress(setStretchLabel(prefs.getInt("stretch",41)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("stretch",progress).apply();

                setStretchLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();

            }
        });
        SeekBar paddingXBar = tweakView.findViewById(R.id.padding_x);
        paddingXBar.setProgress(setPaddingLabel(prefs.getInt("pad_x",51), R.id.compatx));
        paddingXBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_x",progress).apply();
                setPaddingLabel(progress, R.id.compatx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();

            }
        });

        SeekBar paddingYBar = tweakView.findViewById(R.id.padding_y);
        paddingYBar.setProgress( setPaddingLabel(prefs.getInt("pad_y",51), R.id.compaty));
        paddingYBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_y",progress).apply();

                setPaddingLabel(progress, R.id.compaty);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();

            }
        });

        try {
            // Adding 0.01 before cutting to four characters keeps printouts such as 1.4999999 from
            // showing "/1.4". For example, 1.5 becomes "/1.51", which is cut to "/1.5". A missing
            // resource leaves the default texts.
            float stretch=prefs.getFloat("recommended_stretch", 1f)+0.01f;
            ((TextView) tweakView.findViewById(R.id.widget_no_show)).setText(R.string.widget_no_show_float);
            ((Button)tweakView.findViewById(R.id.recommended_stretch)).setText(String.format(Locale.US,getResources().getString(R.string.recommended_stretch),
                    ("/"+stretch).substring(0,4)));
        }
        catch (Resources.NotFoundException e){

        }
        SeekBar sb= tweakView.findViewById(R.id.sbGapFloat);
        // The gap slider ranges from zero to four times the circle_gap dimension, in pixels. Only
        // changes made by the user are saved.
        sb.setMax(4*(int)getResources().getDimension(R.dimen.circle_gap));
        sb.setProgress(prefs.getInt("gap", (int)getResources().getDimension(R.dimen.circle_gap)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) prefs.edit().putInt("gap", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(context, seekBar.getProgress()+"", Toast.LENGTH_SHORT).show();
                scheduleProgressHide();

            }
        });
        (tweakView.findViewById(R.id.bubbleSpacing)).setVisibility(View.VISIBLE);
        // The spinner must be found here, because every listener and onClick path reaches
        // scheduleProgressHide, which shows and hides it.
        progressBar=(ProgressBar)tweakView.findViewById(R.id.waitNow);
        int[]buttons={R.id.open_tasker,R.id.green_bubble, R.id.buttonFloat2,R.id.recommended_stretch, R.id.restoreDefaults,
                R.id.guideLauncherTweaks, R.id.stretch_m2, R.id.stretch_m, R.id.compats, R.id.stretch_p,R.id.padx_m2,R.id.padx_m,
                R.id.compatx,R.id.padx_p,R.id.pady_m2,R.id.pady_m,R.id.compaty,R.id.pady_p
        };
        // One click handler serves all of these ids and chooses its action by view id.
        for (int btn:buttons)tweakView.findViewById(btn).setOnClickListener(this);

    }

    @Override
    public int getResult(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // The card starts from the cardTopX/cardTopY extras; without them it starts at its
                // docked spot, and the animation does not move it.
                startLeftMargin = intent.getIntExtra("cardTopX", screenSize.x < screenSize.y ? 0 : screenSize.x / 2);
                startTopMargin = intent.getIntExtra("cardTopY", screenSize.x < screenSize.y ? screenSize.y / 2 : 0);
            } else {
                startLeftMargin = screenSize.x < screenSize.y ? 0 : screenSize.x / 2;
                startTopMargin = screenSize.x < screenSize.y ? screenSize.y / 2 : 0;
            }
            cardParams = new FrameLayout.LayoutParams(screenSize.x < screenSize.y ? screenSize.x : screenSize.x * 4 / 10, screenSize.x < screenSize.y ? screenSize.y * 4 / 10 : screenSize.y);
            cardParams.leftMargin = startLeftMargin;
            cardParams.topMargin = startTopMargin;
            cardParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The first call attaches the panel; later calls only re-lay it out, so the same view
            // is never added twice.
            if (!running) {
                root.addView(tweakView, cardParams);
                running = true;
            } else {
                root.updateViewLayout(tweakView, cardParams);
            }
            // The range 0 to 100 only provides a timeline; onAnimationUpdate reads the animated
            // fraction, not the value.
            animator.setIntValues(0, 100);
            animator.setDuration(1500).start();
            return resultCode;
        }
        catch (Exception e)
        {
            // Any failure while placing the panel starts enableFloat, closes this activity and
            // returns defaultFlag instead of resultCode.
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            closeActivity();
            return defaultFlag;
        }
    }
}
