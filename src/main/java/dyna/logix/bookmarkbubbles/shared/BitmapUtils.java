package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

import app.cloud.KeyValue;
import watchlink.standin.WatchLink;

/**
 * Drawable to bitmap conversion, and, as an instance, the settings and images that the phone
 * syncs to the watch: puts and removals are collected and reach the watch link's data items on
 * flush (send flushes first, then sends its message path).
 */
public class BitmapUtils extends WearMessenger {
	/** The data item key prefix of a bubble image on the watch. */
	private static final String BITMAP_PREFIX = "bitmap/";

	private final Map<String, Object> pending = new LinkedHashMap<>();

	public BitmapUtils(Context context) {
		super(context);
	}

	/** The drawable's bitmap, or the drawable drawn into a new bitmap of its size (1x1 at least). */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public void putValue(KeyValue keyValue) {
		pending.put(keyValue.key, keyValue.value);
	}

	public void putInt(String key, int value) {
		pending.put(key, value);
	}

	public void putLong(String key, long value) {
		pending.put(key, value);
	}

	public void putFloat(String key, float value) {
		pending.put(key, value);
	}

	public void putString(String key, String value) {
		pending.put(key, value);
	}

	/** Removes a bubble's image from the watch on the next flush. */
	public void removeBitmap(String id) {
		pending.put(BITMAP_PREFIX + id, null);
	}

	/** Hands the collected settings and removals to the watch link. */
	public void flush() {
		for (Map.Entry<String, Object> entry : pending.entrySet()) {
			if (entry.getValue() == null) WatchLink.removeDataItem(entry.getKey());
			else WatchLink.putDataItem(entry.getKey(), entry.getValue());
		}
		pending.clear();
	}

	/** Flushes, then sends the message path; a callback marks that the watch is to answer. */
	public boolean send(String path, WearSettingsCallback callback) {
		flush();
		return sendPath(path);
	}
}
