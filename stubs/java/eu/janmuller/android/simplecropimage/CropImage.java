package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the simple-crop-image library's CropImage activity (not served), with no UI: it
 * crops the image file named by "image-path" to the centred largest area of aspect aspectX:aspectY
 * (1:1 by default), masks it to a circle when "circleCrop" is given, writes it back to the same
 * file as PNG and returns RESULT_OK with "image-path" and the boolean "circleCrop";
 * RESULT_CANCELED when the file can't be read or written.
 */
public class CropImage extends Activity {

    private static final String IMAGE_PATH = "image-path";
    private static final String CIRCLE_CROP = "circleCrop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        // the callers ask for a circle with circleCrop="yes" and for a square with squareCrop="yes"
        boolean circle = intent.getStringExtra(CIRCLE_CROP) != null;
        Bitmap source = null;
        if (path != null && new File(path).canRead()) {
            try (FileInputStream in = new FileInputStream(path)) {
                source = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                source = null;
            }
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap cropped = crop(source, Math.max(1, intent.getIntExtra("aspectX", 1)),
                Math.max(1, intent.getIntExtra("aspectY", 1)), circle);
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path).putExtra(CIRCLE_CROP, circle));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The centred largest area of the given aspect; for a circle, what lies outside it is transparent. */
    private static Bitmap crop(Bitmap source, int aspectX, int aspectY, boolean circle) {
        int width = source.getWidth();
        int height = (int) ((long) width * aspectY / aspectX);
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = (int) ((long) height * aspectX / aspectY);
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        int left = (source.getWidth() - width) / 2;
        int top = (source.getHeight() - height) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (circle) {
            canvas.drawOval(0, 0, width, height, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(source, -left, -top, paint);
        return result;
    }
}
