/*
 * Reports each selection change to two callbacks before the normal handling runs. An empty
 * selection, where start equals end, runs onCursorMoved, and a range runs onRangeSelected. Nothing
 * runs until setSelectionCallbacks has stored a non-null onRangeSelected.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectionWatchEditText extends EditText {
    Runnable onRangeSelected;
    Runnable onCursorMoved;

    public SelectionWatchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both callbacks are set together here.
     */
    public void setSelectionCallbacks(Runnable onRangeSelected, Runnable onCursorMoved) {
        this.onRangeSelected=onRangeSelected;
        this.onCursorMoved=onCursorMoved;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (onRangeSelected != null) {
            if (selStart == selEnd) {
                onCursorMoved.run();
            } else {
                onRangeSelected.run();
            }
        }
        super.onSelectionChanged(selStart,selEnd);
    }
}
