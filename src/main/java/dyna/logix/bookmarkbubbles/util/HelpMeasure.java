/*
 * Plays a looping animated tutorial over the help_measure layout, then, when the screen is paused,
 * saves whether to show the help again and may relaunch the measure screen. onCreate waits one
 * second, reads the ok button's window position into okLocation, adds green, red, arrow and hand
 * images to the frame, and starts runTutorial. runTutorial schedules every step on demoHandler and
 * reschedules itself, so all timed steps share that one handler. Most positions are midpoints
 * between a layout view and okLocation, so okLocation must be filled before any placement runs.
 * onDestroy clears demoHandler, which ends the loop.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.FloatlessMeasureActivity;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import app.bubbles.ui.LauncherConstants;

public class HelpMeasure extends PremiumActivity {

    private FrameLayout bubbleContainer;
    private ImageView greenView, redView, okView;
    private ImageView greenBubble, redBubble, arrowView, handView;
    private Handler demoHandler;
    private int accentColor;
    /**
     * Window coordinates of the ok button, read once after the first delay; until then both
     * entries are 0 and every midpoint calculation would aim at the window origin.
     */
    int[] okLocation=new int[2];
    private DisplayMetrics displayMetrics;

    /**
     * One 22 s cycle on demoHandler. At 0 the bubbles are placed; at 3000 red rises; at 4500 and 6000
     * the hand and green move; then come up taps (9000), right taps (14000) and the ok tap
     * (20500); at 22000 the cycle restarts.
     */
    private void runTutorial() {
        // A gap of 0 puts each bubble halfway between its layout marker and the ok button; the
        // hand's positive gap makes it fly in from the right edge instead.
        placeBubble(greenBubble, greenView,0);
        placeBubble(redBubble, redView,0);
        placeBubble(handView,redView,okView.getWidth());

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBubblesAbove(redBubble, redView);
            }
        },3000);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveHandToView(greenView);
            }
        },4500);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBubblesBelow(greenBubble, greenView);
            }
        },6000);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveHandToTarget(findViewById(R.id.up));
            }
        },7500);

        // Six taps spaced 500 ms apart from 9000 ms; each moves the green bubble 2 px up, 12 px in
        // total.
        for (int i=0;i<6;i++)
            animateTap(9000,i,findViewById(R.id.up),0,-2);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveHandToTarget(findViewById(R.id.right));
            }
        },12500);

        // Nine taps from 14000 to 18000 ms, each moving the green bubble 2 px right, 18 px in
        // total.
        for (int i=0;i<9;i++)
            animateTap(14000,i,findViewById(R.id.right),2,0);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveHandToTarget(findViewById(R.id.ok));
                placeBubble(arrowView, greenView,-arrowView.getHeight());
            }
        },19000);

        // A dx and dy of 0 flashes and presses the ok button without moving the green bubble.
        animateTap(20500,0,findViewById(R.id.ok),0,0);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cycle reschedules itself, so it repeats until demoHandler's callbacks are
                // removed.
                runTutorial();
            }
        },22000);
    }

    /**
     * Moves the bubble so its left edge sits half its width right of the marker and its bottom
     * edge rests on the marker's top. The hand moves with it, offset by half the ok button's width
     * on both axes, so it appears to drag the bubble.
     */
    private void animateBubblesAbove(ImageView animationTarget, ImageView where) {
        int[] position=new int[2];
        where.getLocationInWindow(position);
        animationTarget.animate()
                .setDuration(1000)
                .x(position[0] + animationTarget.getWidth() / 2)
                .y(position[1] - animationTarget.getHeight())
                .start();
        handView.animate()
                .setDuration(1000)
                .x(position[0] + animationTarget.getWidth() / 2+okView.getWidth()/2)
                .y(position[1] - animationTarget.getHeight()+okView.getWidth()/2)
                .start();
    }

    /**
     * Mirrors animateBubblesAbove, but shifts the bubble left by half its width plus 18 px and
     * down by 12 px, with the hand again offset by half the ok width.
     */
    private void animateBubblesBelow(ImageView animationTarget, ImageView where) {
        int[] position=new int[2];
        where.getLocationInWindow(position);
        animationTarget.animate()
                .setDuration(1000)
                .x(position[0] - animationTarget.getWidth() / 2 - 18)
                .y(position[1] + 12)
                .start();
        handView.animate()
                .setDuration(1000)
                .x(position[0] - animationTarget.getWidth() / 2+okView.getWidth()/2- 18)
                .y(position[1]+okView.getWidth()/2+12)
                .start();
    }

    /**
     * Schedules one tap of the hand at delay + 500 × delay2 ms. The hand presses 20 px up-left
     * over 150 ms, the target turns the accent colour at +150, and at +350 the tint clears, the
     * hand returns and the green bubble shifts by (dx, dy). Example: delay 9000, delay2 2 gives
     * press 10000, tint 10150, release 10350. The cast needs view to be an ImageView.
     */
    private void animateTap(final int delay, final int delay2, final View view, final int dx, final int dy) {
        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handView.animate()
                        .setDuration(150)
                        .yBy(-20)
                        .xBy(-20)
                        .start();
            }
        }, delay + 500 * delay2);

        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ImageView)view).setColorFilter(accentColor);
            }
        }, delay + 150+500 * delay2);
        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ImageView)view).clearColorFilter();
                handView.animate()
                        .setDuration(150)
                        .yBy(20)
                        .xBy(20)
                        .start();
                greenBubble.animate()
                        .setDuration(100)
                        .xBy(dx)
                        .yBy(dy)
                        .start();
            }
        }, delay + 350+ 500 * delay2);
    }

    /**
     * Sizes the image square in both dimensions and adds it on top of the frame's existing
     * children.
     */
    ImageView addBubbleView(int id, int size) {
        ImageView greenBubble = new ImageView(this);
        greenBubble.setImageResource(id);
        bubbleContainer.addView(greenBubble,new FrameLayout.LayoutParams(size, size));
        return greenBubble;
    }

    /**
     * With gap 0 the view goes to the midpoint of where and okLocation, e.g. where (100, 400) and
     * ok (300, 800) give (200, 600). A positive gap starts it at the right edge at half screen
     * height and animates it to that midpoint shifted by gap/2. A negative gap sets x to the
     * marker minus half of |gap| and y to gap, which places the view above the top of the window.
     */
    void placeBubble(View bubble, ImageView where, int gap) {
        int[] position=new int[2];
        where.getLocationInWindow(position);

        if (gap<0) {
            bubble.setX(position[0]+gap/2);
            bubble.setY(gap);
        } else if (gap>0) {
            bubble.setX(displayMetrics.widthPixels);
            bubble.setY(displayMetrics.heightPixels/2);
            bubble.animate().setDuration(1000)
                    .x((position[0]+okLocation[0]+gap)/2)
                    .y((position[1]+okLocation[1]+gap)/2)
                    .start();
        } else {
            bubble.setX((position[0]+okLocation[0])/2);
            bubble.setY((position[1]+okLocation[1])/2);
        }
    }


    /**
     * Targets the midpoint between the marker and the ok button's far corner, because the ok width
     * and height are added before halving.
     */
    void moveHandToView(ImageView where) {
        int[] position=new int[2];
        where.getLocationInWindow(position);

        handView.animate().setDuration(1000)
                .x((position[0]+okLocation[0]+okView.getWidth())/2)
                .y((position[1]+okLocation[1]+okView.getHeight())/2)
                .start();
    }

    /**
     * Lands the hand a third of the way across and a fifth of the way down the target. Only the up
     * target also brings the arrow down from above the window to just over the green marker, over
     * 2 s.
     */
    void moveHandToTarget(View where) {
        int[] position=new int[2];
        where.getLocationInWindow(position);

        handView.animate()
                .setDuration(1000)
                .x(position[0] + where.getWidth()/3)
                .y(position[1]+where.getHeight()/5)
                .start();

        if (where.getId()==R.id.up){
            int[] gv = new int[2];
            greenView.getLocationInWindow(gv);
            arrowView.animate()
                    .setDuration(2000)
                    .y(gv[1] - arrowView.getHeight())
                    .start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_measure);

        bubbleContainer=findViewById(R.id.frame);
        greenView = findViewById(R.id.green);
        redView = findViewById(R.id.red);
        okView = findViewById(R.id.ok);

        // Tapped targets take this colour for the 200 ms between press and release.
        accentColor = getResources().getColor(R.color.accentColor);
        findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);
        // The name extra holds a string resource id, not text; without it the title falls back to
        // the video demo string.
        if (getIntent()!=null) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getIntExtra("name",R.string.video_demo));
        }
        displayMetrics = getResources().getDisplayMetrics();
        demoHandler = new Handler();
        // Waits one second so the layout has been positioned before locations are read; reading
        // them earlier would give zeros.
        demoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                okView.getLocationInWindow(okLocation);

                greenBubble=addBubbleView(R.drawable.m_green_bubble,ViewGroup.LayoutParams.WRAP_CONTENT);
                redBubble=addBubbleView(R.drawable.m_red_bubble,ViewGroup.LayoutParams.WRAP_CONTENT);
                arrowView=addBubbleView(R.drawable.arrow_down,ViewGroup.LayoutParams.WRAP_CONTENT);
                arrowView.setColorFilter(getResources().getColor(R.color.black_text));
                // The hand's size is half the ok button's x coordinate, so it scales with where
                // the ok button sits.
                handView=addBubbleView(R.drawable.ic_hand,okLocation[0]/2);
                handView.setColorFilter(getResources().getColor(R.color.black_text));

                runTutorial();
                // Placed again 200 ms later, by which time the newly added arrow has a measured
                // height to lift it out of view by.
                demoHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        placeBubble(arrowView, greenView,-arrowView.getHeight());
                    }
                }, 200);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The help keeps showing unless the never box is ticked; any failure in this block is
            // only printed.
            prefs.edit().putBoolean("measure_help", !((CheckBox) findViewById(R.id.never)).isChecked()).apply();

            // Only a launch carrying widget_id continues to the measure screen. The intent
            // defaults are widget_id 0, who_am_i -1 and flower false, and launcher_safe falls back
            // to the stored preference.
            if (getIntent()!=null && getIntent().hasExtra("widget_id")) {
                final Intent mySetup = new Intent(context, FloatlessMeasureActivity.class);
                mySetup.putExtra("launcher_safe",getIntent().getBooleanExtra("launcher_safe",prefs.getBoolean("launcher_safe",false)));

                mySetup.putExtra("widget_id", getIntent().getIntExtra("widget_id", 0));
                mySetup.putExtra("who_am_i", getIntent().getIntExtra("who_am_i", -1));
                mySetup.putExtra("flower", getIntent().getBooleanExtra("flower", false));
                if (getIntent().hasExtra("name")) {
                    mySetup.putExtra("name", getIntent().getIntExtra("name", R.string.video_demo));
                }

                // The relaunch runs 500 ms later on a fresh handler, so onDestroy clearing
                // demoHandler does not cancel it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LauncherConstants.startActivitySafely(context, mySetup);
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Drops all pending tutorial steps, including the self-rescheduling restart.
        demoHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Finishing pauses the activity, so onPause still saves the checkbox and may relaunch.
     */
    public void done(View view) {
        finish();
    }
}
