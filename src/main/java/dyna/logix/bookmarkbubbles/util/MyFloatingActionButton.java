/*
 * Floating action button that reads which standard size it uses from its styled attributes and, on
 * API levels below 21, adjusts its margins after every size change. The constructor stores the
 * size choice, and getSizeDimension turns it into the mini or normal pixel size. onSizeChanged
 * compares that size with the actual width and height and takes half of each surplus off both
 * opposite margins.
 */
package dyna.logix.bookmarkbubbles.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dyna.logix.bookmarkbubbles.StyleableAttrIds;
import dyna.logix.bookmarkbubbles.widgets.R;

public class MyFloatingActionButton extends FloatingActionButton {
    protected String simpleName = this.getClass().getSimpleName();
    private int fabSize;


    public MyFloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("PrivateResource")
    public MyFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrIds.fabAttrs,
                defStyleAttr, R.style.Widget_Design_FloatingActionButton);

        // Reads index 7 of fabAttrs with a default of 0. Only the value 1 later selects the mini
        // dimension; every other value gives the normal one.
        fabSize = a.getInt(7, 0);
        a.recycle();
    }

    @SuppressLint("PrivateResource")
    private int getSizeDimension() {
        if (fabSize == 1) {
            return getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
        }
        return getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // android 4.x support
        int Version = Build.VERSION.SDK_INT;
        if(Version < 21)
        {
            //Calculate width and height margins
            final int sizeDimension = getSizeDimension();
            // Example: h = 88 px and a 56 px normal size give 16, so the top and bottom margins
            // each drop by 16. The layout params must be MarginLayoutParams or the cast below
            // fails.
            int heightMargin  = (h-sizeDimension)/2;
            int widthMargin = (w-sizeDimension)/2;
            ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) getLayoutParams();
            params.leftMargin -= widthMargin;
            params.rightMargin -= widthMargin;
            params.topMargin -= heightMargin;
            params.bottomMargin -= heightMargin;
            setLayoutParams(params);
        }

    }
}
