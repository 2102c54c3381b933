/*
 * Seek bar whose thumb can only be dragged, not jumped to by touching elsewhere on the track. A
 * touch that starts off the thumb shows a hint toast and is consumed, and its moves are ignored.
 * On release the bar steps once toward the touch through a synthetic D-pad key press, whose step
 * size comes from the key increment attribute. Touches that start on the thumb set dragging and go
 * to the normal seek bar handling until release or cancel.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import dyna.logix.bookmarkbubbles.StyleableAttrIds;
import dyna.logix.bookmarkbubbles.widgets.R;

public class NoSkipSeekBar extends AppCompatSeekBar {

    /**
     * True only between a down on the thumb and the matching up or cancel; it decides whether
     * moves and the release reach the default handler.
     */
    private boolean dragging;
    Context context;

    public NoSkipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            applyKeyIncrement(context, attrs);
        }
        this.context = context;
    }

    /**
     * A negative difference sends D-pad left and a positive one D-pad right, so progress changes
     * by one key increment. Zero does nothing.
     */
    private void nudge(int difference) {
        if (difference != 0)
            onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, difference < 0 ?
                            KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT)
                    .getKeyCode(),
                    new KeyEvent(KeyEvent.ACTION_DOWN, difference < 0 ?
                            KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private void applyKeyIncrement(Context context, AttributeSet attrs) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
                StyleableAttrIds.noSkipSeekBarAttrs, 0, 0);
        try {
            // Attribute index 0 with a default step of 1; this is skipped in the layout editor.
            int incrementValue = arr.getInteger(0, 1);
            setKeyProgressIncrement(incrementValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getThumb()== null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnThumb(event)){
                    Toast.makeText(context, R.string.drag_bar,Toast.LENGTH_SHORT).show();
                    return true;
                }
                dragging = true;
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                } else {
                    Rect bounds = getThumb().getBounds();
                    // Example: thumb bounds 180..220 give a center of 200, so releasing at x = 260
                    // yields 60 and one step to the right.
                    int nudge = (int) event.getX() - (bounds.left + bounds.right) / 2;
                    nudge(nudge);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!dragging){
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnThumb(MotionEvent event) {
        return getThumb().getBounds().contains((int) event.getX(), (int) event.getY());
    }

}
