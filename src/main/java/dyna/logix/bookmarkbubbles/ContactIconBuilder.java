/*
 * Builds round contact icons and stores them as PNG files named by prefix plus bookmark id in the
 * app files directory. The constructor resolves or registers the contact and may take a dominant
 * colour from a saved icon. It then calls renderIcon up to three times: a link image, a 199-pixel
 * icon whose ring colour it keeps, and for non-compact contacts a 400-pixel ringless raw_ image.
 * renderIcon draws the contact photo clipped to a circle with an optional ring, or an initials
 * badge when no photo stream opens. A null contact gets id Integer.MAX_VALUE and the sample
 * drawable, which is drawn for the preview but never written.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.bubbles.ui.CachedItem;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Random;

public class ContactIconBuilder
{
    private String tag = getClass().getSimpleName();
    /**
     * Taken from the constructor's bubbleRingColor argument, or 0 when compact; the raw_ pass
     * resets it to 0.
     */
    private int     ringWidth;
    /**
     * True for instance ids at most Integer.MIN_VALUE + 101.
     */
    private boolean compact;

    /**
     * Returns the ring colour actually used. This is the argument unless it was −1, in which case
     * it is derived from the palette or the photo. The constructor passes its dominantColor as
     * ringColor and position as dominantColor.
     */
    private int renderIcon(Context context, long id, CachedItem contact, View preview, int size, String prefix, int ringColor, int dominantColor)
    {
        FileOutputStream out = null;
        InputStream img = null;
        try
        {
            File filesDir = context.getFilesDir();
            File dstFile = new File(filesDir, prefix + id + ".png");
            if (dstFile.exists())
            {
                dstFile.delete();
            }
            // Integer.MAX_VALUE marks a preview-only render, so no file is opened or written.
            if (id < Integer.MAX_VALUE)
            {
                out = new FileOutputStream(dstFile);
            }
            Bitmap bitmap;
            // A non-zero timestamp is treated as a photo id; the photo is opened by lookup URI
            // built from the title.
            if (contact != null && contact.timestamp != 0)
            {
                Uri contactURI = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + contact.title);
                img = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactURI, true);
            }
            if (img == null && contact != null)
            {
                LayoutInflater vi = LayoutInflater.from(context);
                // Sizes below 200 use the short initials layout. A size of exactly 200 uses the
                // full layout but, by the test below, shows no last name.
                View v = vi.inflate(size < 200 ? R.layout.text_initials : R.layout.text_full, null);
                TextView name = v.findViewById(R.id.firstname);
                try
                {
                    String username = contact.url;
                    String[] names = username.split(" ");
                    // With no ring colour given, the palette entry is chosen from the letters of
                    // the second name, or the first if there is only one.
                    if (ringColor == -1)
                    {
                        int[] colormap = WidgetBubbleUtils.paletteColors;
                        ringColor = colormap[0] | 0xff000000;
                        GradientDrawable gradientDrawable = (GradientDrawable) v.findViewById(R.id.background).getBackground();
                        gradientDrawable.setColor(ringColor);
                        try
                        {
                            String cut = names.length > 1 ? names[1] : names[0];
                            // A random letter is appended so the filtered string is never empty.
                            // For a name with no letters, such as "123", the colour is random.
                            char c = (char) ('a' + new Random().nextInt('z' - 'a' + 1));
                            cut += c;
                            // NFD splits accents off, and non-letters are then stripped. For
                            // example, "Ñuñez" plus "q" gives "nunezq", so 'n' selects palette
                            // index 14.
                            char init = Normalizer.normalize(cut, Normalizer.Form.NFD).toLowerCase().replaceAll("[^a-z]", "").charAt(0);
                            ringColor = colormap[(init - 'a' + 1)] | 0xff000000;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    GradientDrawable gradientDrawable = (GradientDrawable) v.findViewById(R.id.background).getBackground();
                    gradientDrawable.setColor(ringColor);
                    String first = names[0];
                    // Two letters when the name is longer than one letter and either the icon is
                    // small or there is only one name. For "Ann Lee", size 199 gives "An"; size
                    // 400 gives "A" plus "Lee" below.
                    first = first.substring(0, first.length() > 1 && (size < 200 || names.length < 2) ? 2 : 1);
                    name.setText(first);
                    // Dark rings get white text (−1) and light rings get opaque black.
                    name.setTextColor(WidgetBubbleUtils.getLuminance(ringColor) < 128 ? -1 : -16777216);
                    // the first name is set; later failures must not replace it with "?"
                    name = null;
                    if (size > 200 && names.length > 1)
                    {
                        TextView lastname = v.findViewById(R.id.lastname);
                        String last = names[1];

                        // The last name is cut to at most 7 characters.
                        lastname.setText(last.substring(0, Math.min(last.length(), 7)));
                        lastname.setVisibility(View.VISIBLE);
                        lastname.setTextColor(WidgetBubbleUtils.getLuminance(ringColor) < 128 ? -1 : -16777216);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (name != null) name.setText("?");
                }
                v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                v.draw(c);
            }
            else
            {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                Bitmap bm = contact == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.sample) :
                        BitmapFactory.decodeStream(img);
                int width = bm.getWidth();
                int height = bm.getHeight();

                // Cropped to a square. A wide 300×200 image keeps the centred x range 50..250; a
                // tall image keeps its top square.
                if (width > height)
                {
                    bm = Bitmap.createBitmap(bm, (width - height) / 2, 0, height, height);
                    width = height;
                }
                else if (height > width)
                {
                    bm = Bitmap.createBitmap(bm, 0, 0, width, width);
                    height = width;
                }
                // Small icons with a thin ring, outside compact mode, zoom to the central 6/8. For
                // a 200-pixel square, that is a 150-pixel square at offset 25.
                if (size < 200 && ringWidth < 5 && !compact)
                    bm = Bitmap.createBitmap(bm, width / 8, height / 8, width * 6 / 8, height * 6 / 8);
                Bitmap outline = Bitmap.createScaledBitmap(bm, size, size, true);
                Paint paint = new Paint();
                Paint paintring = new Paint();
                // The ring colour is derived from the scaled photo when none was given.
                if (ringColor == -1)
                    ringColor = WidgetBubbleUtils.adjustColorForBackground(outline, dominantColor);
                if (ringWidth > 0)
                {
                    paintring.setColor(ringColor);
                    c.drawCircle(size / 2, size / 2, size / 2, paintring);
                }
                BitmapShader shader = new BitmapShader(outline, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                // The photo circle is inset by the ring width, doubled for sizes of 200 and above.
                // Size 400 with ring 3 gives a radius of 194.
                c.drawCircle(size / 2, size / 2, size / 2 - ringWidth * (size >= 200 ? 2 : 1), paint);
            }
            if (preview != null) WidgetBubbleUtils.setPreviewBitmap((ImageView) preview, bitmap);
            if (id < Integer.MAX_VALUE)
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A partly written file is deleted so no broken PNG stays behind.
            if (out != null) new File(context.getFilesDir(), prefix + id + ".png").delete();
        }
        finally
        {
            try
            {
                if (out != null) out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if (img != null) img.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // When the photo path derives a colour, that derived colour is returned to the caller.
        return ringColor;
    }

    public ContactIconBuilder(Context context, int instanceId, CachedItem contact, View preview, int bubbleColor, int dominantColor, int position, boolean usePosition)
    {
        // Delegates with id 0; the id changes only if the contact is null or gets a bookmark row.
        this(context, instanceId, contact, preview, bubbleColor, dominantColor, 0, position, usePosition);
    }

    public ContactIconBuilder(Context context, int instanceId, CachedItem contact, View preview, int bubbleRingColor, int dominantColor, long id, int position, boolean usePosition)
    {
        BookmarkDatabase dbHelper = new BookmarkDatabase(context);
        try
        {
            compact = instanceId <= (Integer.MIN_VALUE + 101);
            ringWidth = compact ? 0 : bubbleRingColor;
            // A null contact switches every render to preview-only.
            if (contact == null)
            {
                id = Integer.MAX_VALUE;
            }
            else if (contact.timestamp < 0)
            {
                Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                                ContactsContract.CommonDataKinds.Phone._ID},
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "= ?", new String[]{contact.title}, null);
                if (cursor.moveToFirst())
                {
                    contact.timestamp = cursor.getLong(0);
                    contact.url = cursor.getString(1);
                }
                cursor.close();
            }
            else
            {
                // Other contacts get a bookmark row keyed by title and name, and its id names the
                // files.
                id = dbHelper.addBookmark("contact:" + contact.title + ":" + contact.url, instanceId, true);
            }
            // A −1 dominant colour is taken from an existing icon file. The value −2 stands in for
            // position when usePosition is false.
            if (dominantColor == -1)
            {
                try
                {
                    File filesDir = context.getFilesDir();
                    String dstName = "/icon" + id + ".png";
                    File dstFile = new File(filesDir, dstName);
                    if (dstFile.exists())
                    {
                        Bitmap savedIcon = BitmapFactory.decodeFile(filesDir + dstName);
                        dominantColor = WidgetBubbleUtils.adjustColorForBackground(savedIcon, !usePosition ? -2 : position);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The link image is always rendered, at 400 pixels, or 199 in compact mode.
            if (!compact)
                renderIcon(context, id, contact, preview, 400, "link", dominantColor, position);
            else
                renderIcon(context, id, contact, preview, 199, "link", dominantColor, position);
            int iconColor = 0;
            if (id < Integer.MAX_VALUE)
            {
                iconColor = renderIcon(context, id, contact, preview, 199, "icon", dominantColor, position);
                if (!compact && contact != null)
                {
                    // Zeroing ringWidth makes the raw_ image a ringless photo; the field stays 0
                    // afterwards.
                    ringWidth = 0;
                    renderIcon(context, id, contact, preview, 400, "raw_", dominantColor, position);
                }
            }
            // Compact entries are sorted by icon colour; the value is 0 when nothing was written.
            if (compact)
                dbHelper.setSortOrder(id, iconColor);
        }
        catch (Exception e)
        {
            // Failures are printed and swallowed, and the database helper is closed regardless.
            e.printStackTrace();
        }
        dbHelper.close();
    }
}
