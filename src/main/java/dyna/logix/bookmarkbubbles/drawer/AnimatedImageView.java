/*
 * An image view that passes each view visibility change it receives to an optional listener, then
 * lets the base class handle it. The listener is set through setVisibilityListener and may stay
 * null, in which case changes go straight to the base class.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AnimatedImageView extends AppCompatImageView {
    interface VisibilityListener{
        void onVisibility(int v);
    };
    VisibilityListener visibilityListener;

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if(visibilityListener!=null)visibilityListener.onVisibility(visibility);
        super.onVisibilityChanged(changedView, visibility);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Window visibility changes are not passed to the listener; only onVisibilityChanged
        // reaches it.
        super.onWindowVisibilityChanged(visibility);
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }
}
