/*
 * A linear layout manager that swallows IndexOutOfBoundsException during child layout, so a
 * failing layout pass is dropped instead of crashing the app.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // layout errors from stale adapter data are ignored
        }
    }
}
