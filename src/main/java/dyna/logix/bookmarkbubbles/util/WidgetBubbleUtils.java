package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.bubbles.ui.LauncherConstants;
import app.bubbles.ui.PinShortcutHelper;
import app.bubbles.ui.ShortcutIntentHelper;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The app's shared widget and bubble logic: per-cloud settings, id conventions, folder shortcuts,
 * widget refreshes, colours and bitmaps, and the small dialogs and hints the screens share.
 */
public class WidgetBubbleUtils {

	/** The watch (wear) contacts cloud. */
	public static final int SENTINEL_ID = 2147483547;
	/** Folder clouds start here; 99999 itself is the default bookmark folder. */
	public static final int FOLDER_BASE = 99999;
	/** The largest number of bubbles a cloud can hold. */
	public static final int MAX_BUBBLES = 47;
	/** The "max" default when nothing is stored. */
	public static final int DEFAULT_MAX = 30;
	/** The bubble colour when nothing is stored. */
	public static final int DEFAULT_COLOR = 0x7F000000;

	/** Providers by widget type: 0 links, 1 apps, 2 contacts. */
	private static final Class<?>[] PROVIDERS = {MyWidgetProvider.class, MyAppsWidgetProvider.class, MyContactsWidgetProvider.class};
	/** Folder shortcut activities by folder type: 0 bookmarks, 1 apps, 2 contacts. */
	private static final Class<?>[] FOLDER_ACTIVITIES = {CreateBookmarkFolder.class, CreateAppsFolder.class, CreateContactsFolder.class};
	private static final String COMPANION_PACKAGE = "dyna.logix.summary";
	private static final int FOREGROUND_NOTIFICATION_ID = 77;
	private static final int HOME_SETTINGS_REQUEST = 7310;

	/** Link prefixes of bubble taps; a tap on one of them plays the click sound. */
	public static final String[] actionNames = {"http", "app:", "contact:", "folder:", "home:", "task:", "shortcut:", "clock"};

	/** Folder icons by folder type (type % 10): bookmarks, apps, contacts. */
	public static final int[] folderIconIds = {R.drawable.ic_http_bubble, R.drawable.ic_apps, R.drawable.ic_contacts};
	/** Icons by widget type: links, apps, contacts. */
	public static final int[] tabIconIds = {R.drawable.ic_http_bubble, R.drawable.ic_apps, R.drawable.ic_contacts};
	/** Icons by category * 3 + type; categories: widget, orphan, folder, high folder. */
	public static final int[] typeIconIds = {
			R.drawable.ic_http_bubble, R.drawable.ic_apps, R.drawable.ic_contacts,
			R.drawable.ic_http_bubble, R.drawable.ic_apps, R.drawable.ic_contacts,
			R.drawable.folder_folder, R.drawable.folder_folder, R.drawable.folder_folder,
			R.drawable.folder_folder, R.drawable.folder_folder, R.drawable.folder_folder};
	/** Format patterns (one %s, the type name) by category: widget, orphan, folder, high folder. */
	public static final int[] typeLabelIds = {R.string.type_label_widget, R.string.type_label_orphan,
			R.string.type_label_folder, R.string.type_label_cloud};
	/** Type names by type: links, apps, contacts. */
	public static final int[] typeNameIds = {R.string.type_name_links, R.string.type_name_apps, R.string.type_name_contacts};
	/**
	 * Icons by bubble type as EditBubbleTask sets it: 0 task, 1 app, 2 web link, 3 contact, 4 and 5
	 * clock parts, 6 folder, 9 home, 10 shortcut.
	 */
	public static final int[] shortcutIconIds = {R.drawable.circle_tasker, R.drawable.ic_apps, R.drawable.ic_http_bubble,
			R.drawable.ic_contacts, R.drawable.ic_clock, R.drawable.ic_analog, R.drawable.folder_folder,
			R.drawable.ic_help, R.drawable.ic_help, R.drawable.ic_main, R.drawable.ic_open};
	/** Entry 0 is the default contact colour, entries 1 to 26 go with the initials a to z. */
	public static final int[] paletteColors = {
			0x607D8B,
			0xF44336, 0xE91E63, 0x9C27B0, 0x673AB7, 0x3F51B5, 0x2196F3, 0x03A9F4, 0x00BCD4, 0x009688,
			0x4CAF50, 0x8BC34A, 0xCDDC39, 0xFBC02D, 0xFFA000, 0xFF9800, 0xFF5722, 0x795548, 0x9E9E9E,
			0xD32F2F, 0xC2185B, 0x7B1FA2, 0x512DA8, 0x303F9F, 0x1976D2, 0x0097A7, 0x388E3C};

	/** Image files kept per bookmark id in filesDir: prefix + id + ".png". */
	public static final String[] prefixKeys = {"icon", "link", "raw_"};

	/** Per-cloud settings, stored as key + cloud id; the bare key holds the global value. */
	public static final String[] itemPrefKeys = {"color", "caption_color", "hidden_pencil", "flower", "labels", "caption",
			"margin", "close_folder", "dim_folder_back", "corner", "max", "gap", "variance", "anim", "layout",
			"del_dwarfs", "randomize", "recenter", "freeze", "revised_contact_action", "transparency"};
	public static final Object[] itemPrefDefaults = {DEFAULT_COLOR, Color.WHITE, false, true, false, false,
			0, false, false, 0, DEFAULT_MAX, 0, 4, 700, 2,
			true, false, false, false, 9, 0};

	/**
	 * Placement of one widget on the home screen (its measured size, rotation and animation
	 * centre), stored as key + widget id; they go with the widget, not with its cloud.
	 */
	public static final String[] widgetPrefKeys = {"samsung", "rad", "h", "w", "hl", "wl",
			"centerX", "centerY", "centerXl", "centerYl"};
	public static final Object[] widgetPrefDefaults = {0, 0f, 0f, 0f, 0f, 0f,
			-1, -1, -1, -1};

	/** Global settings; the badge look runs from initialKeyIndex to lastGlobalKeyIndex (excluded). */
	public static final String[] globalPrefKeys = {"double_tap", "poolExecutor", "autofit_widgets", "widget_lock",
			"contact_border", "showbadges", "ongoing_widget",
			LauncherConstants.BADGE_ATTRIBUTE_NAMES[0], LauncherConstants.BADGE_ATTRIBUTE_NAMES[1], LauncherConstants.BADGE_ATTRIBUTE_NAMES[2],
			LauncherConstants.BADGE_SHAPE_ATTRS[0], LauncherConstants.BADGE_SHAPE_ATTRS[1], LauncherConstants.BADGE_SHAPE_ATTRS[2]};
	public static final Object[] globalPrefDefaults = {true, false, false, false,
			3, false, true,
			Color.RED, Color.BLACK, Color.WHITE, 0, 0, 0};
	public static int initialKeyIndex = 7;
	public static int lastGlobalKeyIndex = 13;

	/** Watch clock settings, stored as key + city index. */
	public static final String[] watchPrefKeys = {"info_color", "info_ambient_color", "info_content"};
	public static final Object[] watchPrefDefaults = {Color.WHITE, Color.GRAY, "h:mm a"};

	/** The live icon images the watch launcher backup carries. */
	public static final String[] liveIconFiles = {"live_battery.png", "live_date.png", "live_steps.png"};

	private static String cachedLauncherPackage;
	private static long exportRequestedAt;
	private static Runnable pendingLauncherAction;
	private static Context pendingLauncherContext;

	// ---- ids and per-cloud settings ----

	public static boolean isSentinelId(int id) {
		return Math.abs(id) == SENTINEL_ID;
	}

	/** Key + abs(id) for a cloud, the bare key for id 0. */
	private static String idKey(String key, int id) {
		return key + (id == 0 ? "" : Math.abs(id));
	}

	/** The cloud's own value, else the global one, else def. */
	public static int getIntForId(int id, PrefsWrapper prefs, String key, int def) {
		return prefs.getInt(idKey(key, id), id == 0 ? def : prefs.getInt(key, def));
	}

	public static boolean getBoolForId(int id, PrefsWrapper prefs, String key, boolean def) {
		return prefs.getBoolean(idKey(key, id), id == 0 ? def : prefs.getBoolean(key, def));
	}

	/** Stores the cloud's value, or drops it when it equals what the cloud would read without it. */
	public static void putIntOrDefault(int id, PrefsWrapper prefs, String key, int def, int value) {
		int fallback = id == 0 ? def : prefs.getInt(key, def);
		if (value == fallback)
			prefs.edit().remove(idKey(key, id)).apply();
		else
			prefs.edit().putInt(idKey(key, id), value).apply();
	}

	public static void putBoolOrDefault(int id, PrefsWrapper prefs, String key, boolean def, boolean value) {
		boolean fallback = id == 0 ? def : prefs.getBoolean(key, def);
		if (value == fallback)
			prefs.edit().remove(idKey(key, id)).apply();
		else
			prefs.edit().putBoolean(idKey(key, id), value).apply();
	}

	/** key + suffix, else the bare key, else def. */
	public static int getIntWithSuffix(PrefsWrapper prefs, String key, String suffix, int def) {
		return prefs.getInt(key + suffix, prefs.getInt(key, def));
	}

	public static boolean getBoolWithSuffix(PrefsWrapper prefs, String key, String suffix, boolean def) {
		return prefs.getBoolean(key + suffix, prefs.getBoolean(key, def));
	}

	/** Null prefs give the hard limit; otherwise the cloud's "max", at most the hard limit. */
	public static int getMaxSize(int id, PrefsWrapper prefs) {
		if (prefs == null) return MAX_BUBBLES;
		return Math.min(MAX_BUBBLES, getIntForId(id, prefs, "max", DEFAULT_MAX));
	}

	/** True when the smallest bubbles give way to new ones instead of the cloud being full. */
	public static boolean shouldDeleteDwarfs(int id, PrefsWrapper prefs) {
		return getBoolForId(id, prefs, "del_dwarfs", true);
	}

	/** The cloud's colour; folders fall back to the folder colour, then to the global colour. */
	public static int getBubbleColor(PrefsWrapper prefs, int id) {
		int global = prefs.getInt("color", DEFAULT_COLOR);
		if (id == 0) return global;
		int fallback = Math.abs(id) > FOLDER_BASE && !isSentinelId(id) ? prefs.getInt("color" + FOLDER_BASE, global) : global;
		return prefs.getInt("color" + Math.abs(id), fallback);
	}

	/** Default colour of watch folder i. */
	public static int defaultFolderColor(int i) {
		return paletteColors[Math.abs(i + 1) % paletteColors.length];
	}

	/**
	 * Size and folder in one int, as "size." prefs and the Tasker bundle keep them: folder * 10
	 * plus the weight (a single digit), the weight taking the folder's sign. decodeFolder gives the
	 * folder back and abs(value) % 10 the weight.
	 */
	public static int encodeSize(int folder, int weight) {
		return folder * 10 + (folder < 0 ? -weight : weight);
	}

	public static int decodeFolder(int value) {
		return value / 10;
	}

	/** The watch cloud an encoded size points at: favorites, hidden, archive or a folder. */
	public static String describeCloud(int encoded, Context context, PrefsWrapper prefs) {
		int folder = decodeFolder(encoded);
		if (folder > 0) return context.getString(R.string.wf_favorites);
		if (folder == 0) return context.getString(R.string.hidden);
		if (folder == -1) return context.getString(R.string.wf_archive);
		return "\uD83D\uDCC2 " + prefs.getString("title]" + -folder, context.getString(R.string.folder_label) + (-folder));
	}

	public static void removeWidgetPrefs(PrefsWrapper prefs, EditorWrapper editor, int id) {
		for (String key : widgetPrefKeys)
			editor.remove(key + Math.abs(id));
	}

	/** Moves the cloud settings and the name of cloud from onto cloud to; the caller applies. */
	public static EditorWrapper migrateItemPrefs(PrefsWrapper prefs, int to, int from) {
		EditorWrapper editor = prefs.edit();
		int target = Math.abs(to), source = Math.abs(from);
		if (target == source) return editor;
		Map<String, ?> all = prefs.getAll();
		List<String> keys = new ArrayList<>();
		Collections.addAll(keys, itemPrefKeys);
		keys.add("name");
		for (String key : keys) {
			Object value = all.get(key + source);
			editor.remove(key + target);
			if (value instanceof Integer) editor.putInt(key + target, (Integer) value);
			else if (value instanceof Boolean) editor.putBoolean(key + target, (Boolean) value);
			else if (value instanceof String) editor.putString(key + target, (String) value);
			else if (value instanceof Float) editor.putFloat(key + target, (Float) value);
			editor.remove(key + source);
		}
		return editor;
	}

	/** The licence flags the purchase flow stored (bit 0 widgets), or 0 when none is in force. */
	public static int getLicenseStatus(PrefsWrapper prefs) {
		try {
			return prefs.getLong("delete", 0) > 1412275802777L ? prefs.getInt("fajta", 0) : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static boolean isLicenseActive(PrefsWrapper prefs) {
		return prefs.getBoolean("pro", false) && getLicenseStatus(prefs) != 0;
	}

	/** Installed before version 9777, the first version with in-app purchases. */
	public static boolean isLegacyInstall(PrefsWrapper prefs) {
		return prefs.getInt("instVer1st", 0) < 9777;
	}

	/** True when the Tasker key names an on/off toggle. */
	public static boolean isToggleKey(String key) {
		return key != null && (key.endsWith("_bubble") || key.startsWith("toggle"));
	}

	/** True when a tap on this contact bubble opens the contact flower. */
	public static boolean isFlowerHidden(String action, PrefsWrapper prefs, int id) {
		return action != null && action.startsWith("contact:")
				&& getIntForId(id, prefs, "revised_contact_action", 9) == 8
				&& getBoolForId(id, prefs, "flower", true);
	}

	public static Class<?> getWidgetActivityClass(int type) {
		return FOLDER_ACTIVITIES[Math.abs(type) % 10 % FOLDER_ACTIVITIES.length];
	}

	// ---- shown-once flags, kept as "key," in the "warnings" pref ----

	public static boolean hasShownWarning(PrefsWrapper prefs, String key) {
		return prefs.getString("warnings", "").contains(key + ",");
	}

	public static void markWarningShown(PrefsWrapper prefs, String key) {
		if (!hasShownWarning(prefs, key))
			prefs.edit().putString("warnings", prefs.getString("warnings", "") + key + ",").apply();
	}

	/** Marks the flag and returns whether it was set before. */
	public static boolean markWarningAndCheck(PrefsWrapper prefs, String key) {
		boolean shown = hasShownWarning(prefs, key);
		markWarningShown(prefs, key);
		return shown;
	}

	public static void markLongPressShown(PrefsWrapper prefs, boolean editor) {
		markWarningShown(prefs, editor ? "lpe" : "lpl");
	}

	/** Tells once that a long press on an icon shows its name. */
	public static void maybeShowLongPressHint(Activity activity, PrefsWrapper prefs, boolean editor) {
		if (!hasShownWarning(prefs, editor ? "lpe" : "lpl"))
			Toast.makeText(activity, R.string.long_press_icon_hint, Toast.LENGTH_SHORT).show();
	}

	// ---- labels ----

	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) return text;
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}

	/** Default name of a cloud: its kind and type, and its number. */
	public static String buildWidgetLabel(Context context, int id, int type) {
		int abs = Math.abs(id);
		int category = abs >= 2 * FOLDER_BASE ? 3 : (abs >= FOLDER_BASE ? 2 : 0);
		String label = capitalize(String.format(context.getString(typeLabelIds[category]),
				context.getString(typeNameIds[Math.abs(type) % 10 % typeNameIds.length])));
		int number = abs >= FOLDER_BASE ? abs % FOLDER_BASE : abs;
		return number == 0 ? label : label + " " + number;
	}

	/** The cloud's name (or default name) with its bubble count. */
	public static String buildItemTitle(Context context, PrefsWrapper prefs, int id, int absId, int count) {
		int type = id < 0 ? 2 : (absId == 0 || absId == FOLDER_BASE ? 0 : 1);
		return prefs.getString("name" + absId, buildWidgetLabel(context, absId, type)) + " (" + count + ")";
	}

	/** Shortens a home link's address to its host. */
	public static String shortenUrl(String fields) {
		if (fields == null) return "";
		String url = fields.split("\u2592")[0].replace("\u2591", ":");
		int scheme = url.indexOf("://");
		if (scheme >= 0) url = url.substring(scheme + 3);
		if (url.startsWith("www.")) url = url.substring(4);
		int slash = url.indexOf('/');
		return slash > 0 ? url.substring(0, slash) : url;
	}

	// ---- cloud lists ----

	/** Every cloud in the database, links widget and default folder first. */
	private static List<Integer> allClouds(Context context) {
		List<Integer> clouds = new ArrayList<>();
		clouds.add(0);
		clouds.add(FOLDER_BASE);
		BookmarkDatabase db = new BookmarkDatabase(context);
		List<Integer> others = new ArrayList<>();
		for (String value : db.getWidgetsNotIn(new HashSet<String>(), new HashSet<String>())) {
			try {
				int id = Integer.parseInt(value);
				if (Math.abs(id) < Integer.MAX_VALUE - 100 && Math.abs(id) != FOLDER_BASE && !others.contains(id))
					others.add(id);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		db.close();
		Collections.sort(others);
		clouds.addAll(others);
		return clouds;
	}

	/**
	 * The clouds a bubble can move to: names, the widget values to store and, for each, the size
	 * to give (-1 keeps the bubble's size). The current cloud is left out; unpaid, only app widget
	 * clouds are offered (the links widget, contact clouds and folders are pro targets).
	 */
	public static void collectWidgetEntries(Context context, PrefsWrapper prefs, boolean pro, List<String> names,
											List<Integer> keys, List<Integer> sizes, int current) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		for (int id : allClouds(context)) {
			if (id == current || isSentinelId(id) || (!pro && (id <= 0 || id >= FOLDER_BASE))) continue;
			names.add(buildItemTitle(context, prefs, id, Math.abs(id), db.countWidgetItems(id)));
			keys.add(id);
			sizes.add(-1);
		}
		db.close();
	}

	/** Clouds for the Tasker screen: "name [count]", their ids and, apart, the folder ids. */
	public static void loadClouds(Activity activity, PrefsWrapper prefs, boolean withFolders, List<String> names,
								  List<Integer> ids, List<Integer> folderIds, int exclude) {
		BookmarkDatabase db = new BookmarkDatabase(activity);
		for (int id : allClouds(activity)) {
			if (id == exclude || isSentinelId(id)) continue;
			boolean folder = Math.abs(id) >= FOLDER_BASE;
			if (folder && !withFolders) continue;
			String title = prefs.getString("name" + Math.abs(id), buildWidgetLabel(activity, id, id < 0 ? 2 : (folder || id == 0 ? 0 : 1)));
			names.add(title + " [" + db.countWidgetItems(id) + "]");
			ids.add(id);
			if (folder) folderIds.add(id);
		}
		db.close();
	}

	/** Drops empty orphans (below the folder range) and returns how many orphans hold bubbles. */
	public static int cleanOrphanWidgets(PrefsWrapper prefs, Context context) {
		Set<String> kept = new HashSet<>();
		int count = 0;
		BookmarkDatabase db = new BookmarkDatabase(context);
		for (String value : prefs.getStringSet("orphans", new HashSet<String>())) {
			try {
				int id = Integer.parseInt(value);
				int items = db.countWidgetItems(id);
				if (items > 0) count++;
				if (items > 0 || Math.abs(id) >= FOLDER_BASE) kept.add(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.close();
		prefs.edit().putStringSet("orphans", kept).apply();
		return count;
	}

	// ---- folder shortcuts ----

	/**
	 * The intent that opens a folder cloud, carrying the home-screen shortcut extras (name, icon,
	 * intent) so it also serves as a CREATE_SHORTCUT result. type is 0 bookmarks, 1 apps,
	 * 2 contacts; 10 added means it is returned as such a result and nothing is pinned. Otherwise
	 * install true asks the launcher to add the folder's shortcut, install false removes it. A null
	 * icon uses the type's folder icon.
	 */
	public static Intent createFolderIntentWithIcon(boolean install, Context context, int folderId, String title, int type, Bitmap icon) {
		int kind = Math.abs(type) % 10;
		int widget = kind == 0 ? FOLDER_BASE : (kind == 1 ? Math.abs(folderId) : -Math.abs(folderId));
		if (title == null) title = buildWidgetLabel(context, folderId, kind);
		Intent launch = new Intent(context, FolderDialog.class).setAction(Intent.ACTION_MAIN)
				.putExtra("widget", widget).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent result = new Intent(launch)
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		if (icon != null)
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		else
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, folderIconIds[kind]));
		String shortcutId = "folder" + widget;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager == null) return result;
			try {
				if (!install) {
					manager.disableShortcuts(Collections.singletonList(shortcutId));
					return result;
				}
				ShortcutInfo info = new ShortcutInfo.Builder(context, shortcutId)
						.setShortLabel(title.isEmpty() ? " " : title)
						.setIcon(icon != null ? Icon.createWithBitmap(icon) : Icon.createWithResource(context, folderIconIds[kind]))
						.setIntent(launch)
						.build();
				if (type >= 10) {
					Intent platformResult = ShortcutIntentHelper.createResultIntent(manager, info);
					if (platformResult != null && platformResult.getExtras() != null)
						result.putExtras(platformResult.getExtras());
				} else if (manager.isRequestPinShortcutSupported()) {
					PinShortcutHelper.requestPin(manager, info, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type < 10 || !install) {
			Intent broadcast = new Intent(install ? "com.android.launcher.action.INSTALL_SHORTCUT" : "com.android.launcher.action.UNINSTALL_SHORTCUT");
			broadcast.putExtras(result);
			context.sendBroadcast(broadcast);
		}
		return result;
	}

	// ---- widget refreshes ----

	/**
	 * Redraws widgets: type -1 all three kinds, else 0 links, 1 apps, 2 contacts. widgetId 0 redraws
	 * every widget of the kind; a widget id redraws that widget only, and negative forces a new
	 * layout. An id that is no widget of the kind (a folder) redraws all of them, with a new layout
	 * when negative.
	 */
	public static void refreshWidgets(Context context, int type, int widgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int t = 0; t < PROVIDERS.length; t++) {
			if (type >= 0 && type != t) continue;
			ComponentName provider = new ComponentName(context, PROVIDERS[t]);
			int[] ids = manager.getAppWidgetIds(provider);
			if (ids == null || ids.length == 0) continue;
			if (widgetId != 0) {
				boolean found = false;
				for (int id : ids)
					if (id == Math.abs(widgetId)) found = true;
				if (found)
					ids = new int[]{widgetId};
				else if (widgetId < 0)
					for (int i = 0; i < ids.length; i++) ids[i] = -Math.abs(ids[i]);
			}
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setComponent(provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		}
	}

	/**
	 * Redraws the widgets that show the given clouds (as the bookmarks table stores them). While a
	 * widget is being measured or rescaled the clouds are kept in "deferred_updates" for
	 * flushDeferredWidgetUpdates.
	 */
	public static void updateWidgets(Context context, Set<Integer> clouds, boolean newLayout, PrefsWrapper prefs) {
		if (clouds == null || clouds.isEmpty()) return;
		if (prefs.getBoolean("measure_mode", false) || prefs.getBoolean("rescale", false)) {
			Set<String> deferred = new HashSet<>(prefs.getStringSet("deferred_updates", new HashSet<String>()));
			for (int cloud : clouds) deferred.add("" + cloud);
			prefs.edit().putStringSet("deferred_updates", deferred).apply();
			return;
		}
		for (int cloud : clouds) {
			int abs = Math.abs(cloud);
			if (cloud == 0)
				refreshWidgets(context, 0, 0);
			else if (abs >= FOLDER_BASE)
				refreshWidgets(context, -1, newLayout ? -abs : 0);
			else
				refreshWidgets(context, cloud < 0 ? 2 : 1, newLayout ? -abs : abs);
		}
	}

	public static void flushDeferredWidgetUpdates(Context context, PrefsWrapper prefs) {
		Set<String> deferred = prefs.getStringSet("deferred_updates", new HashSet<String>());
		if (deferred.isEmpty()) return;
		Set<Integer> clouds = new HashSet<>();
		for (String value : deferred) {
			try {
				clouds.add(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		prefs.edit().remove("deferred_updates").apply();
		updateWidgets(context, clouds, false, prefs);
	}

	/**
	 * After a swap or a size change, a cloud whose sizes are frozen keeps its stored layout; the
	 * returned warning (or null) tells the user so.
	 */
	public static String applyFreezeState(Context context, PrefsWrapper prefs, int widget) {
		if (!getBoolForId(Math.abs(widget), prefs, "freeze", false)) return null;
		String name = prefs.getString("name" + Math.abs(widget), buildWidgetLabel(context, widget, widget < 0 ? 2 : 1));
		return name + ": " + context.getString(R.string.freeze_legend);
	}

	/** Serial unless the pool executor is switched on. */
	public static Executor getSerialExecutor(PrefsWrapper prefs) {
		return prefs != null && prefs.getBoolean("poolExecutor", false) ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
	}

	// ---- files and caches ----

	/** Deletes the generated blank.* images of BubbleImageProvider; they are drawn again on demand. */
	public static void deleteStaleBlankFiles(Context context) {
		File[] files = context.getFilesDir().listFiles();
		if (files == null) return;
		for (File file : files)
			if (file.getName().startsWith("blank."))
				file.delete();
	}

	public static void clearCaches(Context context) {
		deleteStaleBlankFiles(context);
		File[] files = context.getCacheDir().listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile()) file.delete();
	}

	/** Forgets what was cached about the surroundings (the default launcher). */
	public static void resetState() {
		cachedLauncherPackage = null;
	}

	/** Called once an export zip is written; a new export may then be started. */
	public static void clearExportState() {
		exportRequestedAt = 0;
	}

	/** Shares the export zip of name ("Settings", "WearLauncher" or a cloud id). */
	public static void shareBackup(Activity activity, String name) {
		if (System.currentTimeMillis() - exportRequestedAt < 5000) return;
		exportRequestedAt = System.currentTimeMillis();
		Intent send = new Intent(Intent.ACTION_SEND)
				.setType("application/zip")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.cloud/BubbleCloud " + name + ".zip"))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)));
		} catch (Exception e) {
			e.printStackTrace();
			exportRequestedAt = 0;
		}
	}

	// ---- language ----

	/** Applies the stored "language" to the context's resources and returns the language in use. */
	public static String applyLanguage(Context context, PrefsWrapper prefs) {
		String language = prefs.getString("language", "");
		if (language == null || language.isEmpty())
			return Locale.getDefault().getLanguage();
		String[] parts = language.split("[-_]r?");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return language;
	}

	// ---- packages, launchers, permissions ----

	public static boolean isAppVersionAtLeast(Context context, String packageName, int versionCode) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode >= versionCode;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInstalledFromStore(Context context) {
		try {
			return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (Exception e) {
			return false;
		}
	}

	/** The watch companion app (Wear OS or Galaxy Wearable) is installed. */
	public static boolean isWearAppInstalled(PackageManager packageManager) {
		for (String packageName : new String[]{"com.google.android.wearable.app", "com.samsung.android.app.watchmanager"}) {
			try {
				packageManager.getPackageInfo(packageName, 0);
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/** The stored watch model is a Galaxy watch, which pairs through Galaxy Wearable. */
	public static boolean usesGalaxyWearable(PrefsWrapper prefs) {
		String model = prefs.getString("wearmodel", "");
		model = model == null ? "" : model.toUpperCase(Locale.US);
		return model.startsWith("SM-R") || model.contains("GALAXY");
	}

	/** Opens the watch companion app, or its store page when it is missing. */
	public static void openWearCompanion(Context context, String wearModel) {
		String model = wearModel == null ? "" : wearModel.toUpperCase(Locale.US);
		String packageName = model.startsWith("SM-R") || model.contains("GALAXY")
				? "com.samsung.android.app.watchmanager" : "com.google.android.wearable.app";
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The default home app's package, "" when there is none (cached until resetState). */
	public static String getDefaultLauncherPackage(Context context) {
		if (cachedLauncherPackage != null) return cachedLauncherPackage;
		String packageName = "";
		try {
			ResolveInfo info = context.getPackageManager().resolveActivity(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null && info.activityInfo != null && info.activityInfo.packageName != null)
				packageName = info.activityInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedLauncherPackage = packageName;
	}

	public static boolean isSamsungLauncher(String packageName) {
		return packageName != null && packageName.toLowerCase(Locale.US).startsWith("com.sec.android.app.");
	}

	/** Launchers that can lock their home screen layout. */
	public static boolean isLockableLauncher(String packageName) {
		if (packageName == null) return false;
		String name = packageName.toLowerCase(Locale.US);
		return isSamsungLauncher(name) || name.equals("com.teslacoilsw.launcher") || name.equals("com.microsoft.launcher")
				|| name.equals("com.huawei.android.launcher") || name.equals("com.miui.home");
	}

	/**
	 * Runs action once a default launcher is set; without one the user is sent to the home app
	 * settings and action runs when that screen returns with one chosen (see handleActivityResult).
	 */
	public static void requireDefaultLauncher(Context context, Runnable action) {
		resetState();
		String launcher = getDefaultLauncherPackage(context);
		if (!launcher.isEmpty() && !"android".equals(launcher)) {
			action.run();
			return;
		}
		Toast.makeText(context, R.string.default_launcher_needed, Toast.LENGTH_LONG).show();
		Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
		try {
			if (context instanceof Activity) {
				pendingLauncherAction = action;
				pendingLauncherContext = context.getApplicationContext();
				((Activity) context).startActivityForResult(settings, HOME_SETTINGS_REQUEST);
			} else
				context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Takes the results of the screens started here; true when the result was one of them. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != HOME_SETTINGS_REQUEST || pendingLauncherAction == null) return false;
		Runnable action = pendingLauncherAction;
		Context context = pendingLauncherContext;
		pendingLauncherAction = null;
		pendingLauncherContext = null;
		resetState();
		String launcher = getDefaultLauncherPackage(context);
		if (!launcher.isEmpty() && !"android".equals(launcher)) action.run();
		return true;
	}

	/**
	 * Names without the "android." prefix ("permission.READ_CALL_LOG") are the permissions of the
	 * call-log and SMS companion app.
	 */
	private static String fullPermission(String permission) {
		return permission.startsWith("permission.") ? COMPANION_PACKAGE + "." + permission : permission;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, fullPermission(permission)) == PackageManager.PERMISSION_GRANTED;
	}

	/** Contacts can be read for this group; call-log groups (-2, -3, -4) need the call log too. */
	public static boolean hasContactsPermission(Context context, String contactGroup) {
		if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) return false;
		boolean callLog = contactGroup != null && (contactGroup.contains("|-2|") || contactGroup.contains("|-3|") || contactGroup.contains("|-4|"));
		return !callLog || hasPermission(context, "permission.READ_CALL_LOG");
	}

	/**
	 * Explains why the permissions are needed; OK requests them under requestCode (the activity
	 * takes the result), declining runs onDeclined.
	 */
	public static void showPermissionDialog(final Activity activity, int messageId, int iconId, String[] permissions,
											final int requestCode, final Runnable onDeclined) {
		final String[] names = new String[permissions.length];
		for (int i = 0; i < permissions.length; i++) names[i] = fullPermission(permissions[i]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.permission)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, names, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (onDeclined != null) onDeclined.run();
					}
				});
		if (iconId != 0) builder.setIcon(iconId);
		builder.show();
	}

	/** Asks for consent; agreeing runs onAgree, declining or cancelling runs onCancel. */
	public static void showConsentDialog(Context context, int titleId, String message, DialogInterface.OnClickListener onAgree,
										 DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onAgree)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(onCancel)
				.show();
	}

	// ---- starting things ----

	/** Opens the go-pro screen on the feature that asked for it. */
	public static void openProPage(Context context, boolean manualCheck, int featureId) {
		Intent intent = new Intent(context, GoProActivity.class).putExtra("feature", featureId).putExtra("manual", manualCheck);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens the store on the clock theme packs, or on the named one. */
	public static void openThemePackPage(Activity activity, String name, long bubbleId) {
		String query = name == null || name.isEmpty() ? "search?q=dynalogix.bubblecloud.themepack" : "details?id=dynalogix.bubblecloud.themepack" + name;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
		try {
			if (activity != null)
				activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + query)));
			} catch (Exception ignored) {
			}
		}
	}

	/** Asks an installed clock theme pack to hide or show its launcher icon. */
	public static void setThemePackHidden(Context context, boolean hide, String packageName) {
		context.sendBroadcast(new Intent("dynalogix.themepack.HIDE_ICON").setPackage(packageName)
				.putExtra("hide", hide).putExtra("package_name", context.getPackageName()));
	}

	/**
	 * Stores the hide-icons box. Hiding the packs' icons is no longer possible from here on Android
	 * 10 and later, so ThemePackCheck offers to open the packs instead. Returns 1 when the clock
	 * icons must be loaded again, else 0.
	 */
	public static int applyThemeIconsSetting(CheckBox box, PrefsWrapper prefs, PremiumActivity activity, int themeSlot) {
		boolean before = prefs.getBoolean("hide_theme_icons", false);
		prefs.edit().putBoolean("hide_theme_icons", box.isChecked()).apply();
		if (box.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			new ThemePackCheck(activity.getPackageManager(), prefs, box, activity).run();
		return prefs.getBoolean("hide_theme_icons", false) != before ? 1 : 0;
	}

	/** Opens the link a string resource holds. */
	public static void openWebResource(Context context, int linkId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(linkId)));
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.open_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** Plays a help video; anchor and code name where it was asked for and are not needed here. */
	public static void openYoutubeVideo(Context context, Object anchor, int videoId, String code, PrefsWrapper prefs) {
		openWebResource(context, videoId);
	}

	public static void showPrivacyPolicyDialog(Context context, Object onShown, Object onDismissed) {
		openWebResource(context, R.string.privacy_policy_link);
	}

	/** The licence check's message with what it found, and a link to the troubleshooting page. */
	public static void showTroubleshootDialog(final Context context, Object source, int messageId, String extra, PrefsWrapper prefs) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.troubleshoot_license)
				.setMessage(context.getString(messageId) + (extra == null ? "" : "\n\n" + extra))
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openWebResource(context, R.string.trouble_shoot_link);
					}
				})
				.show();
	}

	/**
	 * Runs a contact action on the contact link in data[0] ("contact:lookupKey:name"; data[1] is the
	 * bubble id): 1 dial, 2 call, 3 email, 4 SMS, 5 WhatsApp, anything else opens the contact.
	 * target is the number or address to use, null for the contact's first one. The bubble grows
	 * and the cloud it is in is returned (0 when unknown).
	 */
	public static int runContactAction(BookmarkDatabase db, String[] data, int intentFlags, PrefsWrapper prefs, Context context,
									   int action, String target) {
		String[] link = data[0].split(":");
		String lookupKey = link.length > 1 ? link[1] : "";
		Intent intent;
		if (action >= 1 && action <= 5) {
			if (target == null || target.isEmpty()) target = readContactData(context, lookupKey, action == 3);
			if (target == null) {
				intent = contactCard(lookupKey);
			} else switch (action) {
				case 1:
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(target)));
					break;
				case 2:
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(target)));
					break;
				case 3:
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + target));
					break;
				case 4:
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(target)));
					break;
				default:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + target.replaceAll("[^0-9]", "")))
							.setPackage("com.whatsapp");
					break;
			}
		} else
			intent = contactCard(lookupKey);
		try {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | intentFlags));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.open_error, Toast.LENGTH_SHORT).show();
		}
		try {
			if (data.length > 1)
				return db.bumpItemSize(Long.parseLong(data[1]), prefs, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static Intent contactCard(String lookupKey) {
		return new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
	}

	/** The contact's first phone number, or e-mail address; null when it has none. */
	private static String readContactData(Context context, String lookupKey, boolean email) {
		Uri uri = email ? ContactsContract.CommonDataKinds.Email.CONTENT_URI : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String column = email ? ContactsContract.CommonDataKinds.Email.ADDRESS : ContactsContract.CommonDataKinds.Phone.NUMBER;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column},
				ContactsContract.Data.LOOKUP_KEY + " = ?", new String[]{lookupKey},
				ContactsContract.Data.IS_PRIMARY + " DESC")) {
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The click feedback of a bubble tap, as the "click" pref stores it: the click volume (0 to 40)
	 * plus 100 when touch vibration is on.
	 */
	public static void playTestSound(Context context, int click) {
		int volume = click % 100;
		if (volume > 0) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio != null) audio.playSoundEffect(AudioManager.FX_KEY_CLICK, volume / 40f);
		}
		if (click >= 100) VibrationHelper.vibrate(context, 20);
	}

	// ---- install watching and foreground services ----

	/**
	 * Tells the companion app, which relays package installs, whether they are wanted. Returns true
	 * when no install watcher is needed: nothing is auto-added, or the companion relays.
	 */
	public static boolean broadcastInstallState(Context context, boolean addNewEmpty) {
		boolean relay = isAppVersionAtLeast(context, COMPANION_PACKAGE, 0);
		if (relay)
			context.sendBroadcast(new Intent("dyna.ins").setPackage(COMPANION_PACKAGE)
					.putExtra("package_name", context.getPackageName()).putExtra("wanted", !addNewEmpty));
		return addNewEmpty || relay;
	}

	/** Starts the install watcher when apps are auto-added and nothing else reports installs. */
	public static void ensureInstallWatcher(Context context, PrefsWrapper prefs) {
		if (!LauncherConstants.isSdkAbove25) return;
		if (broadcastInstallState(context, prefs.getStringSet("addnew", new HashSet<String>()).isEmpty())) return;
		try {
			context.startForegroundService(new Intent(context, AppInstallWatcherService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void runStartupChecks(Context context, PrefsWrapper prefs) {
		ensureInstallWatcher(context, prefs);
	}

	/** From API 26 a started service shows its notice; returns whether it is in the foreground. */
	public static boolean ensureApi26Foreground(boolean started, Service service) {
		if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return started;
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = "service";
		if (manager != null)
			manager.createNotificationChannel(new NotificationChannel(channel, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
		Notification notification = new Notification.Builder(service, channel)
				.setSmallIcon(R.drawable.ic_main)
				.setContentTitle(service.getString(R.string.app_name))
				.build();
		try {
			service.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean stopForegroundNotice(boolean started, Service service) {
		if (started) service.stopForeground(true);
		return false;
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) manager.cancel(id);
	}

	/** A read-only list opens no bubble editor: the editor-open flag is set to editing. */
	public static void setupReadOnly(Context context, PrefsWrapper prefs, boolean editing) {
		prefs.edit().putBoolean("ineditbubble", editing).apply();
	}

	// ---- search and replace in the bubble editor ----

	/** Keeps the texts for the next search; true when there is something to replace. */
	public static boolean applySearchReplace(Activity activity, PrefsWrapper prefs, String search, String replace) {
		prefs.edit().putString("sr_search", search).putString("sr_replace", replace).apply();
		return search != null && !search.isEmpty() && !search.equals(replace);
	}

	/** Swaps the kept texts, so the next replace turns the last one back. */
	public static void undoSearchReplace(Activity activity, PrefsWrapper prefs) {
		String search = prefs.getString("sr_search", "");
		prefs.edit().putString("sr_search", prefs.getString("sr_replace", "")).putString("sr_replace", search).apply();
	}

	// ---- colours and bitmaps ----

	public static int getLuminance(int color) {
		return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
	}

	public static int randomColor() {
		return paletteColors[1 + new Random().nextInt(paletteColors.length - 1)] | 0xFF000000;
	}

	/**
	 * The bitmap's dominant opaque colour, leaving out pixels close to the background colour
	 * (-2: no background). A bitmap with no such pixel gives the background (grey without one).
	 */
	public static int adjustColorForBackground(Bitmap bitmap, int background) {
		int fallback = background == -2 ? 0xFF808080 : background | 0xFF000000;
		if (bitmap == null) return fallback;
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int step = Math.max(1, Math.max(width, height) / 64);
		Map<Integer, int[]> buckets = new HashMap<>();
		int best = -1, bestCount = 0;
		for (int y = 0; y < height; y += step)
			for (int x = 0; x < width; x += step) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) < 128) continue;
				if (background != -2 && Math.abs(Color.red(pixel) - Color.red(background)) + Math.abs(Color.green(pixel) - Color.green(background))
						+ Math.abs(Color.blue(pixel) - Color.blue(background)) < 48) continue;
				int key = (Color.red(pixel) >> 4) << 8 | (Color.green(pixel) >> 4) << 4 | Color.blue(pixel) >> 4;
				int[] sum = buckets.get(key);
				if (sum == null) buckets.put(key, sum = new int[4]);
				sum[0] += Color.red(pixel);
				sum[1] += Color.green(pixel);
				sum[2] += Color.blue(pixel);
				if (++sum[3] > bestCount) {
					bestCount = sum[3];
					best = key;
				}
			}
		if (best < 0) return fallback;
		int[] sum = buckets.get(best);
		return Color.rgb(sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]);
	}

	/** Average colour of the region's opaque pixels, def when it has none. */
	public static int sampleRegionColor(Bitmap bitmap, int left, int top, int width, int height, int def) {
		if (bitmap == null) return def;
		long r = 0, g = 0, b = 0, n = 0;
		int right = Math.min(bitmap.getWidth(), left + width), bottom = Math.min(bitmap.getHeight(), top + height);
		for (int y = Math.max(0, top); y < bottom; y++)
			for (int x = Math.max(0, left); x < right; x++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) < 128) continue;
				r += Color.red(pixel);
				g += Color.green(pixel);
				b += Color.blue(pixel);
				n++;
			}
		return n == 0 ? def : Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
	}

	public static boolean isBitmapEmpty(Bitmap bitmap) {
		if (bitmap == null) return true;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) return false;
		return true;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		if (bitmap == null) return null;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), filter);
	}

	/** Scales and recycles the source when a new bitmap was made. */
	public static Bitmap scaleBitmapRecycle(Bitmap bitmap, int width, int height) {
		if (bitmap == null) return null;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}

	public static void setPreviewBitmap(ImageView view, Bitmap bitmap) {
		if (view == null) return;
		if (bitmap == null)
			view.setImageDrawable(null);
		else
			view.setImageBitmap(bitmap);
	}

	/** Colours a colour swatch and remembers the colour in its tag. */
	public static void setBoxColor(ImageView box, int color) {
		Drawable drawable = box.getDrawable();
		if (drawable instanceof GradientDrawable)
			((GradientDrawable) drawable.mutate()).setColor(color);
		else
			box.setBackgroundColor(color);
		box.setTag(color);
	}

	public static int getBoxColor(View box) {
		Object tag = box.getTag();
		return tag instanceof Integer ? (Integer) tag : Color.WHITE;
	}

	// ---- views, dialogs and hints ----

	/** Lets the buttons of a dialog's row wrap their text, so a long label no longer clips. */
	public static void fitButtonRow(Button button) {
		if (button == null) return;
		if (!(button.getParent() instanceof ViewGroup)) return;
		ViewGroup row = (ViewGroup) button.getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setSingleLine(false);
				((TextView) child).setMaxLines(2);
			}
		}
		row.requestLayout();
	}

	/** Widens the activity's window to percent of the screen width and hides the expand control. */
	public static void expandView(Activity activity, View view, int percent) {
		int width = percent >= 100 ? WindowManager.LayoutParams.MATCH_PARENT
				: activity.getResources().getDisplayMetrics().widthPixels * percent / 100;
		activity.getWindow().setLayout(width, activity.getWindow().getAttributes().height);
		if (view != null) view.setVisibility(View.GONE);
	}

	/** Resting state of a menu button: hidden, shrunk to nothing. */
	public static void resetFab(View fab) {
		if (fab == null) return;
		fab.setScaleX(0);
		fab.setScaleY(0);
		fab.setAlpha(0);
		fab.setClickable(false);
	}

	/** Grows a menu button in, or shrinks it away. */
	public static void animateFab(View fab, boolean show) {
		if (fab == null) return;
		if (show) fab.setVisibility(View.VISIBLE);
		fab.setClickable(show);
		fab.animate().scaleX(show ? 1 : 0).scaleY(show ? 1 : 0).alpha(show ? 1 : 0).setDuration(300).start();
	}

	/** A confirmation; OK runs action. An icon of 0 shows none. */
	public static void showConfirmDialogWithTitle(Context context, int titleId, int messageId, int iconId, final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setMessage(messageId)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (action != null) action.run();
					}
				});
		if (iconId != 0) builder.setIcon(iconId);
		builder.show();
	}

	/** Confirms fitting the widgets to the launcher (all are measured again). */
	public static void confirmMeasure(Context context, Runnable action) {
		showConfirmDialogWithTitle(context, R.string.v977_autofit_widget, R.string.measure_confirm, R.drawable.ic_help, action);
	}

	/**
	 * The backup dialog: the instructions, export when canExport, restore defaults when onReset is
	 * given, and the go-pro action (importing is a pro feature) when onGoPro is given.
	 */
	public static void showBackupDialog(Activity activity, boolean canExport, int instructionsId,
										DialogInterface.OnClickListener onExport, DialogInterface.OnClickListener onReset,
										final Runnable onGoPro) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.export)
				.setIcon(R.drawable.ic_export)
				.setMessage(instructionsId);
		if (canExport) builder.setPositiveButton(R.string.export, onExport);
		if (onReset != null) builder.setNeutralButton(R.string.restore_defaults, onReset);
		if (onGoPro != null)
			builder.setNegativeButton(R.string.action_go_pro, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onGoPro.run();
				}
			});
		else
			builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * A message: a snackbar on the anchor while it is on screen, else a toast.
	 */
	public static void showSnackbarText(Context context, String text, View anchor) {
		if (text == null) return;
		if (anchor != null && anchor.isShown()) {
			try {
				Snackbar.make(anchor, text, Snackbar.LENGTH_LONG).show();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (context != null || anchor != null)
			Toast.makeText(context != null ? context : anchor.getContext(), text, Toast.LENGTH_LONG).show();
	}

	/** Hands its input back unchanged: no decoder for the strings the code keeps hidden is written here. */
	public static String removeFilteredChars(String text) {
		return text;
	}
}
