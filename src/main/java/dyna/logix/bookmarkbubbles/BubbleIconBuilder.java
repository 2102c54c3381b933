/*
 * Renders an app shortcut as a round bubble icon and saves it as icon<id>.png in the app files
 * directory. The constructor does all the work: it inflates the favicon layout, sizes the app icon
 * inside the bubble by the border width, tints the bubble, draws the view to a bitmap and cuts it
 * with a circle mask. Transparency and border width are looked up for each widget instance. When
 * an instance has no value, the lookup falls back to the instance's icon pack, then to the default
 * pack.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.bubbles.ui.IconPackHelper;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;

public class BubbleIconBuilder
{
    private String tag = getClass().getSimpleName();

    public BubbleIconBuilder(final Context context, int instanceId, String activityName, ResolveInfo info, ImageView preview, long id, int bubbleColor, int dominantColor, PrefsWrapper prefs)
    {
        BookmarkDatabase dbHelper = new BookmarkDatabase(context);
        try
        {
            // A negative id means there is no bookmark row yet; a new row is added and its id
            // names the file.
            if (id < 0)
            {
                id = dbHelper.addBookmark(activityName, instanceId, true);
            }
            File filesDir = context.getFilesDir();
            File dstFile = new File(filesDir, "icon" + id + ".png");
            // When an icon already exists, it steers the new bubble colour. Alpha is 255 minus the
            // transparency, so a transparency of 55 gives 200. The RGB part comes from
            // adjustColorForBackground. The old file is then deleted and rewritten.
            if (dstFile.exists())
            {
                Bitmap savedIcon = BitmapFactory.decodeFile(filesDir + "/icon" + id + ".png");
                bubbleColor = (255 - getTransparency(instanceId, prefs)) << 24 | (WidgetBubbleUtils.adjustColorForBackground(savedIcon, dominantColor) & 0x00ffffff);
                dstFile.delete();
            }
            FileOutputStream out = new FileOutputStream(dstFile);

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.favicon, null);

            ImageView bubbleView = v.findViewById(R.id.bubble);
            ImageView imageView = v.findViewById(R.id.icon);
            ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();
            ViewGroup.LayoutParams iconParams = imageView.getLayoutParams();
            int borderSize = getBorderWidth(instanceId, prefs, context);
            // The icon shrinks by the border's share of the gap between bubble and icon. With
            // bubble 100, icon 80, diameter 50 and border 10, the icon is 100 − 10·20/50 = 96. A
            // border equal to the diameter keeps 80, and a border of 0 gives the full 100.
            iconParams.width = iconParams.height = layoutParams.height - borderSize * (layoutParams.height - iconParams.height) / getCircleDiameter(context);

            imageView.setLayoutParams(iconParams);
            IconPackHelper iconPackHelper = new IconPackHelper(context, instanceId);
            iconPackHelper.loadActivityIcon(imageView, info);
            GradientDrawable gradientDrawable = (GradientDrawable) bubbleView.getDrawable();
            gradientDrawable.setColor(bubbleColor);

            // Unspecified measure specs let the layout take its own declared sizes before it is
            // drawn off-screen.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.draw(c);
            bitmap.setHasAlpha(true);
            Bitmap crop = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_crop);
            Paint paint = new Paint();
            // With DST_OUT, only the rendered pixels lying under transparent parts of circle_crop
            // are kept; the mask's opaque parts are erased.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(crop, null, new Rect(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight()), paint);
            crop.recycle();
            if (preview != null)
            {
                preview.setImageBitmap(bitmap);
                preview.setTag("set");
            }
            // The finally block closes the stream even when compress or flush throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
            iconPackHelper.restoreDisplayMetrics();
        }
        catch (Exception e)
        {
            // Failures are printed and swallowed; the database helper is still closed below.
            e.printStackTrace();
        }
        dbHelper.close();
    }

    public static int getTransparency(int instanceId, PrefsWrapper prefs)
    {
        String transparencyInstance = "transparency"+instanceId;
        // Lookup order for instance 5: transparency5, then transparency plus the pack name, then
        // 0. The pack name is read from pack5, then pack_def, then the empty string.
        return prefs.getInt(transparencyInstance,prefs.getInt("transparency"+prefs.getString("pack"+instanceId,prefs.getString("pack_def","")),0));
    }

    int getBorderWidth(int instanceId, PrefsWrapper prefs, Context context)
    {
        String borderinstance = "border"+instanceId;
        // Same chain as getTransparency, but with border keys; the default is the circle diameter,
        // which leaves the icon at its layout size.
        return prefs.getInt(borderinstance,prefs.getInt("border"+prefs.getString("pack"+instanceId,prefs.getString("pack_def","")),getCircleDiameter(context)));
    }

    int getCircleDiameter(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
    }
}
