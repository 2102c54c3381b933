/*
 * Shows an in-app promotion that cycles one image set every 5 s and opens a store or web page when
 * tapped. The constructor inflates the house_ad layout, creates the handler and picks the ad type,
 * which getAdType always returns as 0. Attach, detach and visibility callbacks update the attached
 * and visibility flags and each calls startRotation, which restarts the cycle only while both
 * allow it and stops it otherwise. The image position is kept across stops, so a restart resumes
 * where it left off.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dyna.logix.bookmarkbubbles.widgets.R;

import app.bubbles.ui.LauncherConstants;

/**
 * Home grown ad view that flips through pictures.
 */

public class HouseAd extends FrameLayout {

    int imageIndex=0;
    /**
     * One row per ad type, indexed by adType; rows may differ in length, so the wrap uses the
     * current row's length.
     */
    int[][] imageIds=new int[][] {
            {R.drawable.en_dog1
            ,R.drawable.en_dog2
            ,R.drawable.en_dog3},
            {R.drawable.en_fat1
            ,R.drawable.en_fat2
            ,R.drawable.en_fat3
            ,R.drawable.en_fat4},
            {R.drawable.en_puck1
            ,R.drawable.en_puck2
            ,R.drawable.en_puck3
            ,R.drawable.en_puck4}
    };

    Handler handler;
    boolean attached=false;
    int visibility=VISIBLE;
    int adType=0;

    public HouseAd(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        try {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.house_ad, this, true);
            handler = new Handler();
            // Errors anywhere in setup are only printed, which can leave handler null.
            adType = getAdType(context);

            findViewById(R.id.top).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every branch swallows launch failures, so a missing store or browser does
                    // nothing.
                    switch (adType) {
                        case 0: {
                            Uri marketUri = Uri.parse("market://details?id=hu.dynalogix.mydogsage");
                            try {
                                // Restricting the intent to the store's package means it fails
                                // rather than opening another app.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri)
                                        .setPackage("com.android.vending"));
                            } catch (Exception fail) { }
                            break;
                        }
                        case 1: {
                            Uri marketUri = Uri.parse("https://apps.example/fat-finger-calculator-wear-os");
                            try {
                                // This branch shows a prompt, opens a web page, and also starts a
                                // store intent through the launcher helper.
                                Toast.makeText(context,R.string.missing_pack_prompt, Toast.LENGTH_LONG).show();
                                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                                LauncherConstants.startActivitySafely(context, new Intent(Intent.ACTION_VIEW)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .setData(Uri.parse("market://details?id=dyna.logix.fingercalc"))
                                        .setPackage("com.android.vending"));
                            } catch (Exception fail) { }
                            break;
                        }
                        case 2: {
                            Uri marketUri = Uri.parse("https://apps.example/ticpuck/");
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                            } catch (Exception fail) { }
                            break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRotation() {
        if (attached && visibility == VISIBLE) {
            final ImageView topView = findViewById(R.id.top);
            // Clearing pending posts first keeps repeated calls from running two cycles at once.
            if (handler!=null)
                handler.removeCallbacksAndMessages(null);

            // Runs the first step at once, then reposts itself every 5000 ms. With a 3-image row
            // the index goes 0, 1, 2, 0. Any exception, including a null handler, ends the cycle
            // silently.
            new Runnable() {
                public void run() {
                    try {
                        topView.setImageResource(imageIds[adType][imageIndex]);
                        imageIndex=(imageIndex+1)%(imageIds[adType].length);
                        handler.postDelayed(this,5000);
                    } catch (Exception fail) {}
                }
            }.run();
        } else {
            try {
                if (handler!=null)
                    handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached=true;
        startRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached=false;
        startRotation();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Stored so startRotation can tell whether the view itself is visible.
        this.visibility=visibility;
        startRotation();
    }

    public static int getAdType(Context context) {
        return 0;
    }
}
