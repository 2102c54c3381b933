/*
 * Serves image files from the app's private files directory to other processes through openFile
 * and creates placeholder images when a requested file is missing. The other ContentProvider
 * methods are stubs that return null or 0. A missing blank.* name gets a generated transparent
 * bitmap, optionally with a white rounded rectangle, of the size given in the name. A missing
 * badges* name falls back to a stored badge image, and any other name falls back to a missing_pic
 * image, which is generated as a 1x1 image if absent. The static usingBadgeFallback flag tells
 * whether the latest request was served a badge fallback.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.bubbles.ui.LauncherConstants;

import java.io.File;
import java.io.FileOutputStream;

public class BubbleImageProvider extends ContentProvider {

    /**
     * Shared by all callers and rewritten by each openFile call that passes the path check, so it
     * describes only the latest request.
     */
    public static boolean usingBadgeFallback;

    @Override
    public boolean onCreate() {
        // The provider needs no setup; only openFile does real work.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            Context context = getContext();
            File directory = context.getFilesDir();
            // Only the last path segment of the URI is used as the file name.
            File pictureFile = new File(directory, uri.getLastPathSegment());
            // Canonical paths resolve .. and links, so a name that leads outside the files
            // directory is rejected; the exception is caught and the call returns null.
            if(!pictureFile.getCanonicalPath().startsWith(directory.getCanonicalPath()))
                throw new java.lang.IllegalArgumentException();

            usingBadgeFallback = false;
            if (!pictureFile.exists()) {
                String name = pictureFile.getName();
                // These defaults give a 1x1 image with square corners for every fallback file.
                int x = 1, y = 1, r = 0;
                // Pattern blank.<x>.<y>.<r>.<ext>: blank.40.30.8.png gives a 40x30 image with
                // corner radius 8, saved under that same name so later requests find it.
                // Non-numeric parts throw and the call returns null.
                if (name.startsWith("blank.")){
                    String[] parts = name.split("\\.");
                    x = Integer.parseInt(parts[1]);
                    y = Integer.parseInt(parts[2]);
                    r = Integer.parseInt(parts[3]);
                }else {
                    if (name.startsWith("badges")) {
                        // The character at that index is compared with '2'; the index comes from
                        // LauncherConstants.
                        int i = name.charAt(LauncherConstants.badgeDigitIndex);
                        // For '2', badges1.png is preferred; in every other case, or if
                        // badges1.png is absent, badges0.png is tried and then the missing
                        // picture.
                        if (i == '2' && (pictureFile = new File(directory, "badges1.png")).exists()) {
                            usingBadgeFallback = true;
                        } else {
                            pictureFile = new File(directory, "badges0.png");
                            if (pictureFile.exists())
                                usingBadgeFallback = true;
                            else
                                pictureFile = new File(directory, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "missing_pic.png" : "missing_pic.webp");
                        }
                    }else
                        pictureFile = new File(directory, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "missing_pic.png" : "missing_pic.webp");
                }

                // Reached only when the chosen file still does not exist: either the blank file
                // itself or the final missing_pic fallback.
                if (!pictureFile.exists()) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(pictureFile);
                        // A new ARGB_4444 bitmap starts fully transparent.
                        Bitmap scaledBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_4444);
                        // drawRoundRect with separate float coordinates needs Lollipop; older
                        // versions keep the transparent image.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && r>0){
                            Canvas canvas = new Canvas(scaledBitmap);
                            Paint p=new Paint();
                            p.setColor(0xffffffff);
                            canvas.drawRoundRect(0,0,x,y,r,r,p);
                        }
                        // PNG below API 23 and WEBP from then on, matching the missing_pic
                        // extension chosen above; PNG ignores the quality value of 0. A false
                        // result is turned into an exception so the cleanup below runs.
                        if (!scaledBitmap.compress(Build.VERSION.SDK_INT<Build.VERSION_CODES.M? Bitmap.CompressFormat.PNG: Bitmap.CompressFormat.WEBP, 0, out))
                            throw new java.io.IOException();
                        out.flush();
                        out.close();
                        scaledBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (out != null) try { out.close(); } catch (java.io.IOException ignored) {}
                        // Deleting the partial file lets a later request try again; the open below
                        // then fails and null is returned.
                        pictureFile.delete();
                    }
                }
            }
            // Callers get a read-only descriptor to the stored, fallback or newly generated file.
            return ParcelFileDescriptor.open(pictureFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
