/*
 * Gives full-screen, animator-driven activities a shared base. onCreate builds a screen-sized
 * FrameLayout as the content view, sets the full-screen window flag and window size, and registers
 * this activity on the shared ValueAnimator. It then calls setupContent so subclasses add their
 * views last. onResume compares getResult with the static resultCode and finishes on a mismatch,
 * and onDestroy stops the handler and animator before super runs.
 */
package dyna.logix.bookmarkbubbles.util;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import dyna.logix.bookmarkbubbles.PremiumActivity;

public class AnimatedActivity extends PremiumActivity implements ValueAnimator.AnimatorUpdateListener{
    /**
     * Swaps the default exit transition for a fade. It follows super.finish() so the fade applies
     * to this close.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected FrameLayout root;
    protected DisplayMetrics metrics;
    protected Point screenSize;
    protected String tag2 = this.getClass().getSimpleName();
    protected ValueAnimator animator = new ValueAnimator();
    protected static int defaultFlag = 1;
    protected boolean running = false;
    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static int resultCode = 0;
    protected Handler timerHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        timerHandler = new Handler();
        metrics = getResources().getDisplayMetrics();
        screenSize  = new Point(metrics.widthPixels, metrics.heightPixels);
        // A subclass that overrides onAnimationUpdate receives each animator frame through this
        // registration.
        animator.addUpdateListener(this);
        root = new FrameLayout(this);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);

        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(root, rootParams);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        window.setAttributes(params);

        // Runs after setContentView, so root is attached and metrics and screenSize are set before
        // subclasses build their views.
        setupContent();
    }
    /**
     * Ignores its arguments and returns resultCode. Unless a subclass overrides it, the check in
     * onResume never finishes the activity.
     */
    public int getResult(Intent intent, int flags, int startId)
    {
        return resultCode;
    }
    @Override
    public void onDestroy()
    {
        try {
            // Drops every pending post on timerHandler so none runs after destroy. Failures are
            // printed, so super.onDestroy always runs.
            timerHandler.removeCallbacksAndMessages(null);
            animator.cancel();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
    public void closeActivity()
    {
        finish();
    }

    public void setupContent()
    {
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        int result = getResult(getIntent(), 0, 0);
        if (result != resultCode)
            finish();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // no op
    }
}
