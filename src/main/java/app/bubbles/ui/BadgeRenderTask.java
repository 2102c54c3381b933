/*
 * Draws a badge onto a transparent square bitmap 160 dp wide: a tinted filled shape, an optional
 * outline and optional text. Shape, size, corner and colors come from the PrefsWrapper, and the
 * task writes one or ten PNG frames as badges0 to badges9 in the files directory. The first frame
 * is also sent through publishProgress, so onProgressUpdate shows it in the preview ImageView on
 * the UI thread. A negative shape index ends the task before any file is deleted or drawn.
 */
package app.bubbles.ui;

import static app.bubbles.ui.LauncherConstants.BADGE_ATTRIBUTE_NAMES;
import static app.bubbles.ui.LauncherConstants.BADGE_COLORS;
import static app.bubbles.ui.LauncherConstants.BADGE_SHAPE_ATTRS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.cloud.PrefsWrapper;

public class BadgeRenderTask extends AsyncTask<Void, Bitmap, Void> {
    Context context;
    PrefsWrapper settings;
    ImageView imageView;
    /**
     * Row 0 holds filled shapes and row 1 outlines in the same column order, so one shape index
     * from settings selects a matching pair.
     */
    int[][] shapeResIds = new int[][] { {
            R.drawable.shape_circle,
            R.drawable.shape_box,
            R.drawable.shape_rombus,
            R.drawable.shape_star} , {
            R.drawable.outline_circle,
            R.drawable.outline_box,
            R.drawable.outline_rombus,
            R.drawable.outline_star
    }
    };
    public BadgeRenderTask(Context ctx, ImageView preview, PrefsWrapper prefs) {
        imageView = preview;
        context = ctx;
        settings = prefs;
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        super.onProgressUpdate(values);
        imageView.setImageBitmap(values[0]);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int shapeIdx = settings.getInt(BADGE_SHAPE_ATTRS[0], 0);
        if(shapeIdx<0) return null;
        int densityCoeff = (int) (160f * context.getResources().getDisplayMetrics().density);
        Bitmap baseBitmap = Bitmap.createBitmap(densityCoeff, densityCoeff, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(baseBitmap);
        File fd = context.getFilesDir();
        // badgeSize is a percentage of the canvas, 25 by default: at density 2.0 this gives 320 *
        // 25 / 100 = 80 px.
        int badgeSize = densityCoeff * settings.getInt("badgeSize", 25) / 100;
        // Dividing by 2.8284, about 2√2, gives the x and y distance from the centre to the 45°
        // point on a circle spanning the canvas; at 320 px this is 113.
        int yOffset = (int) (densityCoeff / 2.8284F);
        int h = densityCoeff;
        // Top-left placement by default: 160 - 113 - 40 = 7 at 320 px with an 80 px badge, clamped
        // at 0 so the badge stays on the canvas.
        int xStart = Math.max(0, h / 2 - yOffset - badgeSize / 2);
        int yStart = Math.max(0, h / 2 - yOffset - badgeSize / 2);
        int badgePosition = settings.getInt(BADGE_SHAPE_ATTRS[2], 0);
        // Position 0 moves the badge to the top right (xStart 233 in the example), 1 to the bottom
        // right and 2 to the bottom left; any other value keeps the top left.
        switch (badgePosition) {
            case 0:
                xStart = Math.min(h - badgeSize, h / 2 + yOffset - badgeSize / 2);
                break;
            case 1:
                xStart = Math.min(h - badgeSize, h / 2 + yOffset - badgeSize / 2);
                yStart = Math.min(h - badgeSize, h / 2 + yOffset - badgeSize / 2);
                break;
            case 2:
                yStart = Math.min(h - badgeSize, h / 2 + yOffset - badgeSize / 2);
                break;
        }
        int badgeBgColor = settings.getInt(BADGE_ATTRIBUTE_NAMES[0], BADGE_COLORS[0]);
        int badgeOutlineColor = settings.getInt(BADGE_ATTRIBUTE_NAMES[1], BADGE_COLORS[1]);
        int badgeTextColor = settings.getInt(BADGE_ATTRIBUTE_NAMES[2], BADGE_COLORS[2]);
        int badgeNumbers = settings.getInt(BADGE_SHAPE_ATTRS[1], 0);

        Drawable icon = context.getResources().getDrawable(shapeResIds[0][shapeIdx]);
        icon.setColorFilter(badgeBgColor, PorterDuff.Mode.SRC_ATOP);
        icon.setBounds(
                xStart,
                yStart,
                xStart + badgeSize,
                yStart + badgeSize);

        // The outline is left out when its color matches the fill, since it would not show.
        Drawable outline = (badgeOutlineColor==badgeBgColor) ? null : context.getResources().getDrawable(shapeResIds[1][ settings.getInt(BADGE_SHAPE_ATTRS[0], 0)]);
        if(outline!=null) {
                outline.setColorFilter(badgeOutlineColor, PorterDuff.Mode.SRC_ATOP);
            outline.setBounds(
                    xStart,
                    yStart,
                    xStart + badgeSize,
                    yStart + badgeSize);
        }
                int fontSize = badgeSize * 2 / 3;
                Paint textPaint = new Paint();
                textPaint.setColor(badgeTextColor);
                textPaint.setTextSize(fontSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setFakeBoldText(true);

        for(int i=0;i<10;i++)
        {
            File fil = new File(fd, "badges" + i + ".png");
            if (fil.exists()) fil.delete();
        }
        // A setting above 2 produces ten frames, one per count; otherwise only badges0 is written.
        int cachedCount = 1;
        if(badgeNumbers>2) cachedCount=10;
        for(int i=0;i<cachedCount;i++) {

                // The canvas is cleared first, so each pass starts from an empty frame.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                icon.draw(canvas);
                if(outline!=null)
                    outline.draw(canvas);

                if (badgeTextColor != badgeBgColor && badgeNumbers != 0) {
                    // Setting 1 shows "!"; in the ten-frame set, frame 0 gets a full-width plus
                    // and frames 1 to 9 their digit, and setting 2 also yields the plus in its
                    // single frame.
                    String text = (badgeNumbers == 1) ? ("!") : ((i == 0) ? ("＋") : ("" + i));
                    // Ascent is negative and descent positive, so subtracting their average
                    // centres the glyphs vertically on the badge's middle.
                    int yPos = (int) (yStart + badgeSize / 2f - ((textPaint.descent() + textPaint.ascent()) / 2));
                    canvas.drawText(text, xStart + badgeSize / 2f,
                            yPos, textPaint);
                }

                // An immutable copy is posted because baseBitmap is cleared and redrawn on the
                // next pass while the UI thread may still show it.
                if(i==0 && imageView!=null)
                publishProgress(baseBitmap.copy(Bitmap.Config.ARGB_8888, false));

                // Cancelling stops before the current frame is written; frames already saved stay
                // on disk.
                if(isCancelled()) return null;
                try {
                    FileOutputStream fos = new FileOutputStream(new File(fd, "badges" + i + ".png"));
                    try {
                        baseBitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


        }
        return null;
    }
}
