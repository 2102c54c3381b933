package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the DiscreteSeekBar library's seek bar (not served): a horizontal seek bar from min
 * to max (negative values too) whose thumb grows into a bubble showing the value while dragged.
 */
public class DiscreteSeekBar extends View {

    /** Told of a drag (start, changes, stop) and of every real change of the value. */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** Turns the value into the number that the indicator shows. */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);
    }

    private int min;
    private int max;
    private int value;
    private OnProgressChangeListener listener;
    private NumericTransformer transformer;
    private String indicatorFormatter;
    private boolean dragging;
    private final ColorStateList colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float indicatorRadius;
    private final float trackHeight;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.discreteSeekBarStyle);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 6 * density;
        indicatorRadius = 16 * density;
        trackHeight = 2 * density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar, defStyleAttr,
                R.style.Widget_DiscreteSeekBar);
        // Only the indicator colour and text appearance are read from the style; min 0, max 100
        // and value 0 hold whatever dsb_min, dsb_max or dsb_value the layout sets, unlike the
        // library, which reads them.
        max = 100;
        ColorStateList indicatorColors = a.getColorStateList(R.styleable.DiscreteSeekBar_dsb_indicatorColor);
        colors = indicatorColors != null ? indicatorColors : ColorStateList.valueOf(0xFF3F51B5);
        int textAppearance = a.getResourceId(R.styleable.DiscreteSeekBar_dsb_indicatorTextAppearance,
                R.style.Widget_DiscreteIndicatorTextAppearance);
        a.recycle();

        TypedArray text = context.obtainStyledAttributes(textAppearance,
                new int[] {android.R.attr.textSize, android.R.attr.textColor});
        textPaint.setTextSize(text.getDimension(0, 14 * getResources().getDisplayMetrics().scaledDensity));
        textPaint.setColor(text.getColor(1, Color.WHITE));
        text.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the lowest value (negative allowed); the value is clamped into the new range. */
    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        setValue(value, false);
    }

    /** Sets the highest value; the value is clamped into the new range. */
    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        setValue(value, false);
    }

    /** Sets the value, clamped to min..max; the listener hears of a real change with fromUser false. */
    public void setProgress(int progress) {
        setValue(progress, false);
    }

    public int getProgress() {
        return value;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /** The indicator shows String.format(formatter, transformed value). */
    public void setIndicatorFormatter(String formatter) {
        indicatorFormatter = formatter;
        invalidate();
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        invalidate();
    }

    private int clamp(int progress) {
        return Math.max(min, Math.min(max, progress));
    }

    private void setValue(int progress, boolean fromUser) {
        progress = clamp(progress);
        if (progress != value) {
            value = progress;
            if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    private float trackLeft() {
        return getPaddingLeft() + indicatorRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - indicatorRadius;
    }

    private int valueAt(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) return value;
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(fraction * ((long) max - min));
    }

    private String indicatorText() {
        int shown = transformer != null ? transformer.transform(value) : value;
        return indicatorFormatter != null ? String.format(indicatorFormatter, shown) : String.valueOf(shown);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                setPressed(true);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                setValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) setValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) setValue(valueAt(event.getX()), true);
                    dragging = false;
                    setPressed(false);
                    if (listener != null) listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height holds the whole value bubble because it is drawn inside this view, where the
        // library shows it in a popup window above the bar.
        int width = (int) (indicatorRadius * 8) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(indicatorRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = Math.max(left, trackRight());
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = max > min ? left + (right - left) * (value - min) / (float) ((long) max - min) : left;
        int color = colors.getColorForState(getDrawableState(), colors.getDefaultColor());

        // the track in the colour at 40 % alpha, then the part up to the thumb in full colour
        paint.setColor((color & 0x00FFFFFF) | 0x66000000);
        canvas.drawRect(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2, paint);
        // Track, progress and thumb all take the indicator colour here; the library colours them
        // by dsb_trackColor and dsb_progressColor.
        paint.setColor(color);
        canvas.drawRect(left, centerY - trackHeight, x, centerY + trackHeight, paint);
        if (dragging) {
            canvas.drawCircle(x, centerY, indicatorRadius, paint);
            canvas.drawText(indicatorText(), x, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        } else {
            canvas.drawCircle(x, centerY, thumbRadius, paint);
        }
    }
}
