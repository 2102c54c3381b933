package app.cloud;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One bubble circle of a widget's cloud (its centre relative to the widget's centre and its
 * radius), and the layout of a whole cloud: the static fields hold the area and the style of the
 * widget being drawn, and {@link #layout} fills {@link #circles}, one per bookmark, in order.
 */
public class CloudItem {
	/** The area to lay out, in pixels. */
	public static int width;
	public static int height;
	/** The gap between bubbles, in pixels. */
	public static float padding;
	/** The size of the tool (gear) button, in pixels. */
	public static int ringMode;
	/** The layout style: 5 is a grid, 6 a diagonal grid, the others a cloud. */
	public static int shapeType;
	/** The direction, in radians, in which a cloud grows from its first bubble. */
	public static float angle;
	public static List<CloudItem> circles = new ArrayList<>();

	private static final long MIN_PASS_INTERVAL = 200;
	private static long lastPass;

	public int posX;
	public int posY;
	public int radius;

	private double x, y, r;

	CloudItem(double x, double y, double r) {
		this.x = x;
		this.y = y;
		this.r = r;
	}

	/** Forgets the last layout. */
	public static void reset() {
		circles = new ArrayList<>();
	}

	/** Spaces drawing passes at least MIN_PASS_INTERVAL ms apart, so that a burst of updates does not redraw in a loop. */
	public static void throttle(String tag) {
		long wait = lastPass + MIN_PASS_INTERVAL - SystemClock.uptimeMillis();
		if (wait > 0) {
			Log.d(tag, "throttled " + wait + " ms");
			SystemClock.sleep(wait);
		}
		lastPass = SystemClock.uptimeMillis();
	}

	/**
	 * Lays out one circle per bookmark in {@link #circles}. A cached layout ("x,y,r#" per bubble)
	 * is reused when it holds a circle for every bookmark. The last bookmark is the tool button:
	 * with size 0 it goes to the bottom right corner with the tool size, and shift keeps that much
	 * room free below the cloud. Returns false when the task was cancelled.
	 */
	public static boolean layout(String cached, List<Bookmark> items, boolean measured, int shift, int lastOrder, AsyncTask<?, ?, ?> task) {
		reset();
		if (items == null || items.isEmpty()) return true;
		if (cached != null && readCached(cached, items.size())) return true;
		int count = items.size();
		boolean cornerTool = items.get(count - 1).getSize() <= 0;
		int areaWidth = Math.max(1, width);
		int areaHeight = Math.max(1, height - (cornerTool ? shift : 0));
		int cloudCount = cornerTool ? count - 1 : count;
		List<CloudItem> placed = new ArrayList<>();
		double[] sizes = new double[cloudCount];
		for (int i = 0; i < cloudCount; i++) sizes[i] = Math.max(1, items.get(i).getSize());
		// The gap is in pixels; the first pass finds the scale that turns it into size units.
		double scale = place(placed, sizes, 0, areaWidth, areaHeight, task);
		if (scale < 0) return false;
		if (padding > 0 && scale > 0) {
			scale = place(placed, sizes, padding / scale, areaWidth, areaHeight, task);
			if (scale < 0) return false;
		}
		double[] box = bounds(placed);
		double centerX = (box[0] + box[1]) / 2, centerY = (box[2] + box[3]) / 2;
		for (CloudItem item : placed) {
			item.posX = (int) Math.round((item.x - centerX) * scale);
			item.posY = (int) Math.round((item.y - centerY) * scale) - (cornerTool ? shift / 2 : 0);
			item.radius = (int) Math.round(item.r * scale);
			circles.add(item);
		}
		if (cornerTool) {
			CloudItem tool = new CloudItem(0, 0, 0);
			tool.radius = Math.max(1, ringMode / 2);
			tool.posX = width / 2 - tool.radius;
			tool.posY = height / 2 - tool.radius;
			circles.add(tool);
		}
		return task == null || !task.isCancelled();
	}

	private static boolean readCached(String cached, int count) {
		List<CloudItem> read = new ArrayList<>();
		try {
			for (String part : cached.split("#")) {
				if (part.isEmpty()) continue;
				String[] xyr = part.split(",");
				CloudItem item = new CloudItem(0, 0, 0);
				item.posX = Integer.parseInt(xyr[0]);
				item.posY = Integer.parseInt(xyr[1]);
				item.radius = Integer.parseInt(xyr[2]);
				read.add(item);
			}
		} catch (RuntimeException e) {
			return false;
		}
		if (read.size() < count) return false;
		circles = read;
		return true;
	}

	/**
	 * Places circles of the given sizes (in size units, gap apart) into placed and returns the
	 * scale that fits them into the area, or -1 when the task was cancelled.
	 */
	private static double place(List<CloudItem> placed, double[] sizes, double gap, int areaWidth, int areaHeight, AsyncTask<?, ?, ?> task) {
		placed.clear();
		if (sizes.length == 0) return 1;
		if (shapeType == 5 || shapeType == 6) {
			placeGrid(placed, sizes, gap, areaWidth, areaHeight, shapeType == 6);
		} else {
			double aspect = (double) areaWidth / areaHeight;
			for (double size : sizes) {
				if (task != null && task.isCancelled()) return -1;
				placed.add(nextInCloud(placed, size, gap, aspect));
			}
		}
		double[] box = bounds(placed);
		return Math.min(areaWidth / Math.max(1e-6, box[1] - box[0]), areaHeight / Math.max(1e-6, box[3] - box[2]));
	}

	/** The free spot next to the circles already placed that is closest to the centre, the area's aspect taken into account. */
	private static CloudItem nextInCloud(List<CloudItem> placed, double size, double gap, double aspect) {
		if (placed.isEmpty()) return new CloudItem(0, 0, size);
		CloudItem best = null;
		double bestDistance = Double.MAX_VALUE;
		for (CloudItem other : placed) {
			double reach = other.r + size + gap;
			for (int step = 0; step < 36; step++) {
				double a = angle + step * Math.PI / 18;
				double x = other.x + reach * Math.cos(a), y = other.y + reach * Math.sin(a);
				double distance = x * x / aspect + y * y * aspect;
				if (distance >= bestDistance || overlaps(placed, x, y, size, gap)) continue;
				bestDistance = distance;
				best = new CloudItem(x, y, size);
			}
		}
		if (best == null) best = new CloudItem(bounds(placed)[1] + size + gap, 0, size);
		return best;
	}

	private static boolean overlaps(List<CloudItem> placed, double x, double y, double size, double gap) {
		for (CloudItem other : placed) {
			double dx = other.x - x, dy = other.y - y, min = other.r + size + gap - 1e-6;
			if (dx * dx + dy * dy < min * min) return true;
		}
		return false;
	}

	/** Rows and columns of equal cells matching the area's aspect; a diagonal grid offsets every other row by half a cell. */
	private static void placeGrid(List<CloudItem> placed, double[] sizes, double gap, int areaWidth, int areaHeight, boolean diagonal) {
		double largest = 1;
		for (double size : sizes) largest = Math.max(largest, size);
		int columns = Math.max(1, (int) Math.ceil(Math.sqrt(sizes.length * (double) areaWidth / areaHeight)));
		double cell = 2 * largest + gap;
		for (int i = 0; i < sizes.length; i++) {
			int row = i / columns, column = i % columns;
			double x = column * cell + (diagonal && row % 2 == 1 ? cell / 2 : 0);
			placed.add(new CloudItem(x, row * cell, sizes[i]));
		}
	}

	/** minX, maxX, minY, maxY of the circles' outlines. */
	private static double[] bounds(List<CloudItem> placed) {
		double[] box = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (CloudItem item : placed) {
			box[0] = Math.min(box[0], item.x - item.r);
			box[1] = Math.max(box[1], item.x + item.r);
			box[2] = Math.min(box[2], item.y - item.r);
			box[3] = Math.max(box[3], item.y + item.r);
		}
		return box;
	}
}
