/*
 * Builds an AlertDialog in which seek bars edit an HSV copy of the starting colour and, when
 * supportsAlpha is set, its alpha byte; without supportsAlpha the colour is kept fully opaque.
 * Only moves made by the user change the colour and repaint the preview behind the icon. OK passes
 * the colour at that moment to the listener, the third button calls onReset, and both Cancel and
 * back call onCancel. Nothing appears until show() is called.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the AmbilWarna colour picker in the form the app calls (the served 2.0.1 lacks it):
 * an AlertDialog with hue, saturation, value (and alpha) bars over a preview, with OK, Cancel and a
 * third button (default label "Default").
 */
public class AmbilWarnaDialog {

    /** onOk gets the picked colour; onReset is the third button; onCancel is Cancel or back. */
    public interface OnAmbilWarnaListener {
        void onOk(AmbilWarnaDialog dialog, int color);

        void onReset(AmbilWarnaDialog dialog);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private final AlertDialog dialog;
    private final boolean supportsAlpha;
    private final ImageView preview;
    private final float[] hsv = new float[3];
    private int color;

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        this(context, color, supportsAlpha, null, listener, R.string.ambilwarna_default);
    }

    /** previewIcon (may be null) is shown over the colour being picked. */
    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, Drawable previewIcon,
                            OnAmbilWarnaListener listener) {
        this(context, color, supportsAlpha, previewIcon, listener, R.string.ambilwarna_default);
    }

    /** thirdButton: the string resource that labels the third button. */
    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener,
                            int thirdButton) {
        this(context, color, supportsAlpha, null, listener, thirdButton);
    }

    private AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, Drawable previewIcon,
                             final OnAmbilWarnaListener listener, int thirdButton) {
        this.supportsAlpha = supportsAlpha;
        this.color = supportsAlpha ? color : color | 0xFF000000;
        Color.colorToHSV(this.color, hsv);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        preview.setImageDrawable(previewIcon);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (64 * density)));
        addBar(layout, 0, 360, Math.round(hsv[0]));
        addBar(layout, 1, 100, Math.round(hsv[1] * 100));
        addBar(layout, 2, 100, Math.round(hsv[2] * 100));
        if (supportsAlpha) addBar(layout, 3, 255, Color.alpha(this.color));
        showColor();

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(AmbilWarnaDialog.this, AmbilWarnaDialog.this.color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setNeutralButton(thirdButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onReset(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    /** Bar 0 is the hue (0..360), 1 the saturation and 2 the value (0..100), 3 the alpha (0..255). */
    private void addBar(LinearLayout layout, final int which, int max, int progress) {
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                if (which == 3) {
                    color = (value << 24) | (color & 0x00FFFFFF);
                } else {
                    hsv[which] = which == 0 ? value : value / 100f;
                    int alpha = supportsAlpha ? Color.alpha(color) : 0xFF;
                    color = (alpha << 24) | (Color.HSVToColor(hsv) & 0x00FFFFFF);
                }
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void showColor() {
        preview.setBackground(new ColorDrawable(color));
    }

    public void show() {
        dialog.show();
    }
}
