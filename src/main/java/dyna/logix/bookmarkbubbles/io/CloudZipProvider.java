/*
 * Builds a zip backup on demand when a client opens a file through this content provider. openFile
 * sets the context, files directory, default preferences and a cleared editor over a separate
 * "cloud_prefs" store, then picks a backup kind from the requested file name. Each backup writer
 * adds images and a readme entry straight into the shared zipStream while copying chosen
 * preference values into that editor. The editor is then committed and its XML file is added as
 * "prefs.xml", so all copies must happen before that step, and the finished zip is returned
 * read-only.
 */
package dyna.logix.bookmarkbubbles.io;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cloud.AppConfig;
import app.cloud.Bookmark;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import app.cloud.StringCache;
import app.cloud.VibrationHelper;

import app.bubbles.ui.BubbleLayouts;
import app.bubbles.ui.LauncherConstants;

public class CloudZipProvider extends ContentProvider {

    /**
     * These fields are assigned at the start of each openFile call and read by every writer, so
     * the writers only work once openFile has set them.
     */
    private File filesDir;
    private PrefsWrapper sharedPrefs;
    private EditorWrapper prefsEditor;
    private String logTag = getClass().getSimpleName();
    private Context context;
    private ZipOutputStream zipStream;
    /**
     * Copy buffer shared by every writeEntry call; calls made from openFile run under its
     * synchronized lock, one export at a time.
     */
    byte[] buffer = new byte[2048];

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Query, insert, delete and update do nothing here; the provider's only real work is serving
     * the zip from openFile.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public void writeEntry(ZipOutputStream slavedDriver, File source, String fileName) throws IOException {
        // A named file that does not exist adds no entry at all, so absent icons are skipped
        // without error and the zip lists only files that were really there.
        if (source != null && !source.exists()) {
            return;
        }

        ZipEntry zipEntry = new ZipEntry(fileName);
        slavedDriver.putNextEntry(zipEntry);

        // A null source means "write the readme": the entry gets a short HTML link to the app's
        // store page instead of file contents.
        if (source == null) {
            String info = "Google Play Store: <a href=" +
                    "https://play.google.com/store/apps/details?id=" +
                    "dyna.logix.bookmarkbubbles.widgets>" +
                    getContext().getString(R.string.phone_app_name) + "</a> v10.26w";
            byte[] data;

            // StandardCharsets exists only from API 19 on; older releases fall back to the
            // platform default charset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                data = info.getBytes(StandardCharsets.UTF_8);
            else
                data = info.getBytes();

            slavedDriver.write(data, 0, data.length);
            return;
        }

        // The entry is left open after writing; the next putNextEntry or the stream's close
        // finishes it.
        FileInputStream fIn = new FileInputStream(source);
        BufferedInputStream origin = new BufferedInputStream(fIn, 2048);
        try {
            int count;

            // read returns -1 at end of file and may return fewer than 2048 bytes, so only count
            // bytes from the buffer are written each pass.
            while ((count = origin.read(buffer, 0, 2048)) != -1) {
                slavedDriver.write(buffer, 0, count);
            }
        } finally {
            origin.close();
            fIn.close();
        }
    }

    /**
     * Reads prefName+prefix but writes plain prefName, so a suffixed key is stored unsuffixed:
     * with prefix "5", "foo5" is copied to "foo". The type is picked from defValue's class name,
     * a Set default copies a string set, and a read that fails records "failed_<key>" with that
     * class name in the export.
     */
    public void copyTypedPref(String prefName, Object defValue, String prefix) {
        try {
            // An absent key writes nothing, so the export holds only keys the user has set. A
            // default whose class matches none of the four cases also writes nothing.
            if (sharedPrefs.contains(prefName+prefix))
                if (defValue.getClass().toString().contains("String"))
                    prefsEditor.putString(prefName, sharedPrefs.getString(prefName+prefix, ""));
                else if (defValue.getClass().toString().contains("Integer"))
                    prefsEditor.putInt(prefName, sharedPrefs.getInt(prefName+prefix, 0));
                else if (defValue.getClass().toString().contains("Boolean"))
                    prefsEditor.putBoolean(prefName, sharedPrefs.getBoolean(prefName+prefix, false));
                else if (defValue instanceof Set)
                    prefsEditor.putStringSet(prefName, sharedPrefs.getStringSet(prefName+prefix, new HashSet<String>()));
        } catch (Exception e) {
            prefsEditor.putString("failed_"+prefName+prefix,
                    defValue.getClass().toString());
            e.printStackTrace();
        }
    }

    public void writeWearLauncherBackup() throws IOException {
        PrefsWrapper watchPrefs = PrefsWrapper.wearPrefs(context);

        List<String> phoneAppsToFetch = new LinkedList<String>();

        for (String key: watchPrefs.getAll().keySet()) {
            // A key "color.abc" adds "abc", unless the character right after the dot is one of the
            // four in that literal.
            if (key.startsWith("color.") && !"!)]@".contains(
                    String.valueOf(key.charAt(6)))) {
                phoneAppsToFetch.add(key.substring(6));
            }
        }
        // The list can hold duplicates. Its raw size goes into the readme name below, and the
        // LinkedHashSet in the icon loop drops repeats while keeping insertion order.
        phoneAppsToFetch.addAll(watchPrefs.getStringSet("phone_apps", new HashSet<String>()));
        phoneAppsToFetch.addAll(watchPrefs.getStringSet("folders", new HashSet<String>()));
        phoneAppsToFetch.addAll(sharedPrefs.getStringSet("setThemeBubbles", new HashSet<String>()));

        writeEntry(zipStream, null, "readme_WearLauncher_"+
                phoneAppsToFetch.size() + ".html");

        try {
            // The contacts export writes its own readme and item keys into the same zip and
            // editor; a failure there is logged and the launcher backup goes on.
            if (sharedPrefs.getBoolean("export_contacts", true))
                writeBubbleBackup(0x7FFFFF9B);  // back up favorite contacts AS well
        } catch (Exception e) { e.printStackTrace(); }

        // The watch app's preference XML is read directly from the shared_prefs folder beside the
        // files directory.
        writeEntry(zipStream, new File(filesDir.getParent() + "/shared_prefs",
                "dyna.logix.bookmarkbubbles_wear_apps_prefs.xml"),
                "dyna.logix.bookmarkbubbles_wear_apps_prefs.xml");



        for (String thisApp: new LinkedHashSet<String>(phoneAppsToFetch)) {
            if (thisApp.isEmpty())
                continue;
            // A leading '-' marks a shortcut, stored as "raw_" plus the part before the first
            // colon: "-x:y" gives "raw_-x.png". Other names, such as "]abc", give "icon]abc.png"
            // and "link]abc.png", plus "wear_]abc.png" when the first character is ']' or '='.
            char iconCode = thisApp.charAt(0);
            boolean shortcut = (iconCode=='-');
            String filePng = (shortcut?
                    "raw_"+thisApp.split(":")[0]
                    :"icon"+thisApp)+".png";
            File fileIcon = new File(filesDir, filePng);
            writeEntry(zipStream, fileIcon, filePng);
            if (!shortcut) {
                filePng = "link"+thisApp+".png";
                File fileLink = new File(filesDir, filePng);
                writeEntry(zipStream, fileLink, filePng);
                if (iconCode==']' || iconCode=='=') {
                    filePng = "wear_"+thisApp+".png";
                    fileIcon = new File(filesDir, filePng);
                    writeEntry(zipStream, fileIcon, filePng);
                }
            }
        }

        // Names and defaults are parallel arrays matched by index, so each default array must line
        // up with its name array in order and length.
        for (int i=0; i<AppConfig.prefNames.length; ++i)
            copyTypedPref(AppConfig.prefNames[i], AppConfig.prefDefaults[i], "");
        for (int i=0; i<AppConfig.lovedKeys.length; ++i)
            copyTypedPref(AppConfig.lovedKeys[i], AppConfig.lovedDefaults[i], "");

        for (int i = 0; i< WidgetBubbleUtils.widgetPrefKeys.length; ++i)
            copyTypedPref(WidgetBubbleUtils.widgetPrefKeys[i],
                    WidgetBubbleUtils.widgetPrefDefaults[i], "");

        // The folder name is appended without a separator. Cached names starting "bg_" are copied
        // as ints, those starting "cf_" are skipped, and the rest are copied as booleans.
        for (String folderName: watchPrefs.getStringSet("folders", new HashSet<String>()))  // same applies to folders too
            for (String prefName: VibrationHelper.cachedNames) {
                if (prefName.startsWith("bg_"))
                    copyTypedPref(prefName+folderName, 0, "");
                else if (!prefName.startsWith("cf_"))
                    copyTypedPref(prefName+folderName, false, "");
            }

        for (String fileName: VibrationHelper.cbIconNames)
            copyPieceLong(fileName);
        // An empty category copies the plain key "piece_".
        copyPieceLong("");
        copyPieceLong("bg_fav.png");
        copyPieceLong("bg_arc.png");

        // "mythorder" is a comma-separated list of theme ids. Each id contributes its
        // "mytheme<id>" string, its cover image and files from the "myth<id>/" folder. One failure
        // ends the theme loop but not the backup.
        if (sharedPrefs.contains("mythorder")) {
            copyTypedPref("mythorder", "", "");
            try {
                String[] backupThemes = sharedPrefs.getString("mythorder", "").split(",");
                for (String selTheme : backupThemes) {
                    copyTypedPref("mytheme"+selTheme, "", "");

                    String coverFile = "mytheme" + selTheme + ".jpg";
                    File themeFile = new File(filesDir, coverFile);
                    writeEntry(zipStream, themeFile, coverFile);

                    for (String fileName : VibrationHelper.cbIconNames) {
                        String iconFile = "myth" + selTheme + "/" + fileName;
                        File iconThemFile = new File(filesDir, iconFile);
                        // Slashes become dashes so the zip stays flat: "myth3/a.png" is stored as
                        // "myth3-a.png".
                        writeEntry(zipStream, iconThemFile, iconFile.replace("/", "-"));
                    }

                    for (String fileName : StringCache.cachedNames) {
                        String iconName = "myth" + selTheme + "/" + fileName;
                        File stringThemFile = new File(filesDir, iconName);
                        writeEntry(zipStream, stringThemFile, iconName.replace("/", "-"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the number of city codes is used. Each watch key is copied once per index, as
        // "<key>0", "<key>1" and so on.
        for (int j=0; j<AppConfig.cityCodes.length; ++j)
            for (int i = 0; i< WidgetBubbleUtils.watchPrefKeys.length; ++i)
                copyTypedPref(WidgetBubbleUtils.watchPrefKeys[i]+j,
                        WidgetBubbleUtils.watchPrefDefaults[i], "");

        // Scans every default-pref key. "border" and "transparency" keys containing a dot are
        // copied as ints, and "theme_live_" keys as booleans.
        for (String key: sharedPrefs.getAll().keySet()) {
            if (key.startsWith("border") && key.contains(".")) {
                copyTypedPref(key, 0, "");
            } else if (key.startsWith("transparency") && key.contains(".")) {
                copyTypedPref(key, 0, "");
            } else if (key.startsWith("theme_live_")) {
                copyTypedPref(key, true, "");
            }
        }

        for (String fileName: VibrationHelper.cbIconNames) {
            File iconFile = new File(filesDir, fileName);
            writeEntry(zipStream, iconFile, fileName);
        }

        for (String fileName: WidgetBubbleUtils.liveIconFiles) {
            File iconFile = new File(filesDir, fileName);
            writeEntry(zipStream, iconFile, fileName);
        }
    }

    /**
     * Copies "piece_<category>" as a long. If the read throws, it records
     * "failed_piece_<category>" with the value "long".
     */
    private void copyPieceLong(String category) {
        String prefName = "piece_"+category;
        try {
            if (sharedPrefs.contains(prefName))
                prefsEditor.putLong(prefName, sharedPrefs.getLong(prefName, 0L));
        } catch (Exception e) {
            prefsEditor.putString("failed_"+prefName, "long");
            e.printStackTrace();
        }
    }

    public void writeBubbleBackup(int bubType) throws IOException {

        // The database is closed before any zip writing, so its handle is not held through file
        // I/O.
        BookmarkDatabase dbSet = new BookmarkDatabase(context);
        List<Bookmark> iconsList = dbSet.getItems(bubType);
        dbSet.close();

        // The readme name carries the type and item count: type 5 with 3 items gives
        // "readme_5_3.html".
        writeEntry(zipStream, null, "readme_"+bubType+"_"+iconsList.size() + ".html");

        // Item settings are read with the type appended and stored without it, so a restore sees
        // plain key names.
        for (int i=0; i< WidgetBubbleUtils.itemPrefKeys.length; ++i)
            copyTypedPref(WidgetBubbleUtils.itemPrefKeys[i],
                    WidgetBubbleUtils.itemPrefDefaults[i], ""+bubType);

        int i = 0;
        // Bookmarks are renumbered 0..n-1 in list order. Images are found by database id but
        // stored by position, so the bookmark at index 1 with id 42 turns "P42.png" into entry
        // "P1.png".
        for (Bookmark bookmark : iconsList) {
            prefsEditor
                    .putString("link" + i, bookmark.getLink())
                    .putInt("size" + i, bookmark.getSize())
                    .putInt("order" + i, bookmark.getOrder());
            for (String prefix: WidgetBubbleUtils.prefixKeys) {
                File fileImg = new File(filesDir, prefix + bookmark.getId() + ".png");
                writeEntry(zipStream, fileImg, prefix + i + ".png");
            }

            ++i;
        }

        // "count" equals the number of bookmarks written, and is 0 when the list is empty.
        prefsEditor.putInt("count", i);

    }


    public void writeSettingsBackup() throws IOException {
        writeEntry(zipStream, null, "readme_Settings.html");

        for (int i=0; i< WidgetBubbleUtils.itemPrefKeys.length; ++i)
            copyTypedPref(WidgetBubbleUtils.itemPrefKeys[i],
                    WidgetBubbleUtils.itemPrefDefaults[i], "");
        for (int i=0; i< WidgetBubbleUtils.globalPrefKeys.length; ++i)
            copyTypedPref(WidgetBubbleUtils.globalPrefKeys[i],
                    WidgetBubbleUtils.globalPrefDefaults[i], "");

        // The ten badge images badges0..badges9 are exported only when the first badge shape value
        // is negative.
        if (sharedPrefs.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[0], 0) < 0) {
            for (int i = 0; i < 10; ++i) {
                String badgeName = "badges" + i + ".png";
                File fileImg = new File(filesDir, badgeName);
                writeEntry(zipStream, fileImg, badgeName);
            }
        }

        copyTypedPref("blacklist", new HashSet<String>(), "");
        copyTypedPref("blackphrase", new HashSet<String>(), "");
        copyTypedPref("whitephrase", new HashSet<String>(), "");

        for (String clock: sharedPrefs.getStringSet(
                "custom_clocks", new HashSet<String>())) {
            try {
                // The name is the second colon-separated part minus its first four characters:
                // "x:abcdname" gives "name". A malformed entry throws, is logged, and only that
                // clock is skipped.
                String name = clock.split(":")[1].substring(4);
                for (String picture : BubbleLayouts.LAYOUT_FILE_PATTERNS) {
                    picture = String.format(picture, name);
                    writeEntry(zipStream,
                            new File(filesDir, picture),
                            picture);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) {

        try {
            // Fields are reassigned on every call, so each export starts from current state.
            context = getContext();
            filesDir = context.getFilesDir();
            sharedPrefs = PrefsWrapper.defaultPrefs(context);
            prefsEditor = new PrefsWrapper(
                    context.getSharedPreferences("cloud_prefs", 0)).edit();
            // Clearing first leaves cloud_prefs holding only this export's values plus the version
            // number.
            prefsEditor
                    .clear()
                    .putInt("version", 10262);

            // The kind is the second space-separated word of the name without ".zip": "backup
            // 12.zip" gives "12". A name with no space throws and the call returns null.
            String appName = uri.getLastPathSegment().replace(".zip", "").split(" ")[1];
            File ftmp = new File(filesDir, uri.getLastPathSegment());
            // reject names that resolve outside the files directory
            if (!ftmp.getCanonicalPath().startsWith(filesDir.getCanonicalPath()))
                throw new IllegalArgumentException();
            zipStream =
                    new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(ftmp)));

            switch (appName) {
                case "Settings":
                    writeSettingsBackup();
                    break;
                case "WearLauncher":
                    writeWearLauncherBackup();
                    break;
                default:
                    // Any other word must parse as an integer bubble type; a non-numeric word
                    // throws and null is returned.
                    writeBubbleBackup(Integer.parseInt(appName));
                    break;
            }

            // commit writes synchronously, so cloud_prefs.xml on disk holds this export's values
            // before it is copied into the zip.
            prefsEditor.commit();
            writeEntry(zipStream, new File(filesDir.getParent() + "/shared_prefs",
                    "cloud_prefs.xml"),
                    "prefs.xml");

            // Closing writes the zip's central directory, so the file is complete before it is
            // handed out.
            zipStream.close();

            WidgetBubbleUtils.clearExportState();
            // The client gets a read-only descriptor to the finished zip.
            return ParcelFileDescriptor.open(ftmp, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) { e.printStackTrace();}
        finally {
            // The stream is closed again whether the export succeeded or not; any failure in the
            // try block is logged and leads to the null return below.
            if (zipStream != null)
                try { zipStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return null;
    }
}
