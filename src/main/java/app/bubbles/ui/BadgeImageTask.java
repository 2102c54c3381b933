/*
 * Reads an image from a content Uri on a background thread and checks that it is a transparent
 * horizontal strip, its width a whole multiple of its height, sized for the screen density. It
 * then cuts the strip into square PNG frames named badges<n>.png in the app's files directory.
 * doInBackground returns null on success or an error message, and onPostExecute hands that result
 * to the BadgeCallback given to the constructor, passing the last frame cut on success.
 */
package app.bubbles.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

public class BadgeImageTask extends AsyncTask<Uri, Void, String> {
    Bitmap badgeBitmap = null;
    Context context;
    BadgeCallback callback;
    @Override
    protected String doInBackground(Uri... uris) {
        try {
            Uri uri = uris[0];
            InputStream is = context.getContentResolver().openInputStream(uri);
            Bitmap fullBitmap;
            try {
                fullBitmap = BitmapFactory.decodeStream(is);
            } finally {
                if (is != null) is.close();
            }
            int w = fullBitmap.getWidth();
            int h = fullBitmap.getHeight();
            // Pixel count of 160 dp: at density 2.0 this is 320, so each side must be at least 160
            // px and the height at most 640.
            int densityCoeff = (int) (160f * context.getResources().getDisplayMetrics().density);
            if (w < densityCoeff / 2 || h < densityCoeff / 2)
                return context.getString(R.string.v1002_image_too_small, w, h);
            if (w % h != 0)
                return context.getString(R.string.v1002_image_hw_bad_ratio);
            if (h > densityCoeff * 2) return context.getString(R.string.v1002_image_too_large, w, h);
            if(!fullBitmap.hasAlpha()) return context.getString(R.string.v1002_overlay_not_transparent);
            if (h > densityCoeff) {
                // Keeps the aspect ratio while bringing the height down to densityCoeff: 1200x400
                // at density 2.0 becomes 960x320.
                fullBitmap  = WidgetBubbleUtils.scaleBitmap(fullBitmap, densityCoeff * w / h, densityCoeff, true);
                w = fullBitmap.getWidth();
                h = fullBitmap.getHeight();
            }
            File localStorage = context.getFilesDir();
            // Removes any earlier badges0 to badges9, so frames left by a longer strip do not
            // remain beside the new ones.
            for(int i=0;i<10;i++)
            {
                File fil = new File(localStorage, "badges" + i + ".png");
                if (fil.exists()) fil.delete();
            }
            // the strip is cut into square frames; the last frame is stored as badges0
            for(int i=0;i<10;i++) {
                int offset = h * i;
                // For a 480x160 strip, i=0 writes badges1, i=1 writes badges2, and i=2 (offset 320
                // equals w-h) writes badges0; the offset < w test skips every later i.
                File fil = new File(localStorage, "badges" + (w - h == offset ? 0 : i+1) + ".png");
                if (offset < w) {
                    FileOutputStream fos = new FileOutputStream(fil);

                    try {
                        badgeBitmap = Bitmap.createBitmap(fullBitmap, offset, 0, h, h);
                        badgeBitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // A null result means every frame was written; badgeBitmap then holds the last frame cut.
        if(s==null) callback.onBadgeReady(badgeBitmap);
        else callback.onBadgeError(s);
        super.onPostExecute(s);
    }

    public BadgeImageTask(Context ctx, BadgeCallback cb) {
        context = ctx;
        callback = cb;
    }
    public interface BadgeCallback {
        void onBadgeReady(Bitmap badge);
        void onBadgeError(String error);
    }
}
