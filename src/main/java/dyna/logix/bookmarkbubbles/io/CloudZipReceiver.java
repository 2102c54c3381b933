/*
 * Imports shared zip archives into the app. onCreate starts ZipImportTask, whose background pass
 * reads each stream URI from the launching intent, checks the leading readme entry to choose
 * bubble, wear or settings mode, and extracts the other entries either to import-prefixed files or
 * to preference files. After each archive that carries a prefs.xml, the matching restore method
 * copies its keys through one shared editor and renames the files it claims into place; any file
 * still listed in pendingFiles when the loop ends is deleted. Progress and a running text report
 * reach the screen through publishProgress, and onPostExecute waits progressDelay milliseconds
 * before opening the welcome screen and finishing.
 */
package dyna.logix.bookmarkbubbles.io;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.drawer.WidgetSettingsFragment;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import app.cloud.AppConfig;
import app.cloud.Bookmark;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import app.bubbles.ui.BadgeRenderTask;
import app.bubbles.ui.BubbleLayouts;
import app.bubbles.ui.LauncherConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Screen that shows import progress and runs a single ZipImportTask for the intent it was started
 * with.
 */
public class CloudZipReceiver extends PremiumActivity {

    Intent importIntent;
    private ZipImportTask importTask;

    TextView statusText;
    ProgressBar progressBar;
    private String tag4 = getClass().getSimpleName();
    private String errorMessage;
    private String importLabel;
    /**
     * Milliseconds the follow-up waits after the task ends, so the report stays readable. Each
     * failed archive adds to it: the first failure sets 5000 and each later one adds 1000, so two
     * failures give 6000.
     */
    int progressDelay = 0;
    private Handler followUpHandler = null;

    @Override
    public void onBackPressed() {
        // followUpHandler is set only in onPostExecute. While it is null the task may still be running
        // and is cancelled. Otherwise the delayed follow-up is dropped, so nothing is launched
        // after leaving.
        if (followUpHandler == null)
            importTask.cancel(true);
        else {
            followUpHandler.removeCallbacksAndMessages(null);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_progress);

        statusText = (TextView) findViewById(R.id.pack_list);
        progressBar = (ProgressBar) findViewById(R.id.progressLoad);
        // Both strings are loaded once here so the background task can build report lines without
        // further lookups.
        errorMessage = getString(R.string.import_error);
        importLabel = getString(R.string.import_bubbles);


        importIntent = getIntent();

        // The task is created after the views and strings above are set, because its progress
        // updates and report lines use them.
        importTask = new ZipImportTask();
        importTask.execute();

    }

    /**
     * Does the extraction and restore work off the UI thread, then schedules the follow-up on the
     * UI thread; its fields carry state across all archives of one import.
     */
    public class ZipImportTask extends AsyncTask<Void, Integer, Void> {

        private EditorWrapper editor;
        /**
         * Running multi-line report, one line per archive, redrawn on every progress update.
         */
        String report = "";
        /**
         * Counts archives read through to their last entry; a value of zero suppresses navigation
         * in the follow-up.
         */
        int importedCount = 0;
        Set<String> orphans = new HashSet<>();
        /**
         * Set while entries are extracted; prefsFile is reset for each archive, while
         * wearPrefsFile keeps the last one seen.
         */
        File wearPrefsFile = null, prefsFile = null;
        /**
         * Read when the task object is constructed, which happens inside onCreate.
         */
        File filesDir = context.getFilesDir();
        /**
         * One copy buffer reused for every extracted entry.
         */
        byte[] buffer = new byte[2048];
        /**
         * Set only by the feature check in doInBackground; non-zero makes onPostExecute skip
         * navigation.
         */
        private int errorRes = 0;
        /**
         * Mode of the archive: 1 bubbles, 2 wear, 7 settings, 0 before any archive is recognised.
         * It is shared across archives, so the last recognised archive decides the navigation
         * target.
         */
        int mode = 0;
        /**
         * Files written during the import that no restore step has claimed yet; claimed files are
         * removed from the list, and the rest are deleted at the end or on cancel.
         */
        List<File> pendingFiles = new LinkedList<>();
        boolean wear = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            importTask = null;
            // A feature-check failure passes its message resource to saveSetting and closes the
            // screen with no follow-up.
            if (errorRes != 0) {
                saveSetting(errorRes, false);
                finish();
            } else if (isCancelled()) {
                finish();
            } else {
                try {
                    followUpHandler = new Handler();

                    // Wear imports also close the ad prompt if one is active, ignoring any
                    // failure, and give the wear key cf_dimage the value 3 only when it is absent.
                    if (wear) {
                        try {
                            AdPromptActivity.activeInstance.finish();
                        } catch (Exception e) {
                        }
                        try {
                            PrefsWrapper prefs = PrefsWrapper.wearPrefs(context);
                            if (!prefs.contains("cf_dimage"))
                                prefs.edit()
                                        .remove("cf_dimage")
                                        .putInt("cf_dimage", 3)
                                        .apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The follow-up picks a target from the flags: wear opens the cloud editor,
                    // mode 1 the cloud list, and any other mode the widget page. Example: an
                    // intent without an action returns early, so importedCount is 0 and the delay
                    // is 0; the screen then only refreshes widgets and finishes.
                    followUpHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (importedCount > 0) {
                                outerActivity()
                                        .startActivity(new Intent(context, WelcomeActivity.class)
                                                .putExtra("go", wear ? R.id.nav_cloud_edit : mode == 1 ? R.id.nav_cloud_list : R.id.nav_widget));
                            }
                            if (!wear) {
                                WidgetBubbleUtils.refreshWidgets(outerActivity().context, -1, 0);
                            }
                            finish();
                        }
                    }, progressDelay);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A negative value sets the maximum to its magnitude and resets the bar to 0. A
            // non-negative value v shows max minus v: with max 24, publishing 24 shows 0 and
            // publishing 23 shows 1.
            if (values[0] < 0)
                progressBar.setMax(-values[0]);
            progressBar.setProgress(values[0] >= 0 ? progressBar.getMax() - values[0] : 0);
            statusText.setText(report);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stored orphan ids are loaded first, so restoreBubbles and the final save start from
            // the saved set.
            orphans.addAll(prefs.getStringSet("orphans", new HashSet<>()));

            if (importIntent == null || importIntent.getAction() == null) {
                return null;
            }

            ArrayList<Uri> uris = new ArrayList<>();
            // ACTION_SEND carries a single stream; any other action is read as a list of streams.
            // A missing list ends the task before an editor or database is opened.
            if (Intent.ACTION_SEND.equals(importIntent.getAction()))
                uris.add((Uri) importIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            else
                uris = importIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null)
                return null;

            // All preference changes of the import go through this single editor. It is applied
            // after the loop and also inside restoreGeneralSettings.
            editor = prefs.edit();

            BookmarkDatabase db = new BookmarkDatabase(context);
            // Next free widget id; each bubble archive uses one and restoreBubbles returns the
            // next.
            int highId = db.nextHighWidgetId();

            int fileno = 1;
            zipLoop:
            for (Uri uri : uris) {
                // Cleared for each archive so a prefs.xml from an earlier archive is not restored
                // twice.
                prefsFile = null;
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(uri);
                    ZipInputStream zipIn = new ZipInputStream(inputStream);
                    ZipEntry entry = zipIn.getNextEntry();
                    // Stays -1 until the readme name yields a count, which tells the catch block
                    // below whether to add an error line.
                    int mod = -1;
                    try {
                        // The first entry must be the readme; its name gives the kind and the
                        // count. Example: readme_Pack_12.html splits to Pack and 12, so mode 1 and
                        // mod 12; readme_WearLauncher_4.html gives mode 2; readme_Settings.html
                        // gives mode 7 and mod 1. An empty archive makes entry null and fails here
                        // too.
                        if (!entry.getName().startsWith("readme_")) {
                            throw new RuntimeException();
                        }
                        String modifier[] = entry.getName().replace("readme_", "").replace(".html", "").split("_");
                        if (modifier[0].equals("Settings")) {
                            mode = 7;
                            mod = 1;
                        } else {
                            mod = Integer.parseInt(modifier[1]);

                            if (!modifier[0].equals("WearLauncher")) {
                                mode = 1;
                            } else {
                                mode = 2;
                                wear = true;
                            }

                            // mode is used as a bit, 1 or 2, against flags. A Settings
                            // archive skips this check.
                            if ((flags & mode) == 0) {
                                errorRes = R.string.feature_import_settings;
                                throw new RuntimeException();
                            }
                        }

                        report = report + (report.isEmpty() ? "" : "\n") + "BubbleCloud " + modifier[0] + ".zip: " + mod + " " + importLabel;
                        // Doubling sets the bar's maximum and counts down once per entry. Example:
                        // mod 12 becomes 24, the maximum is set to 24, and each closed entry moves
                        // the bar up by one.
                        mod *= 2;
                        publishProgress(-mod); // show max progress magnitude

                        while (true)
                        {
                            entry = zipIn.getNextEntry();
                            // Reaching the end of the archive is the only place an archive counts
                            // as imported.
                            if (entry == null) {
                                importedCount++;
                                break;
                            }
                            // Cancellation is checked between entries, and cancelImport ends the
                            // whole task, not just this archive.
                            if (isCancelled()) {
                                return cancelImport(db, zipIn);
                            }
                            String entryName = entry.getName();
                            if (!entryName.startsWith("readme_")) {
                                File f;
                                // The wear preferences file is written straight to its final
                                // shared_prefs name. prefs.xml gets a timestamp prefix, so it is
                                // opened as a separate preference store below. Every other entry
                                // goes to the files directory with an import prefix until a
                                // restore step renames it.
                                if ("dyna.logix.bookmarkbubbles_wear_apps_prefs.xml".equals(entryName)) {
                                    f = new File(filesDir.getParent() + "/shared_prefs", "dyna.logix.bookmarkbubbles_wear_apps_prefs.xml");
                                    wearPrefsFile = f;
                                } else if ("prefs.xml".equals(entryName)) {
                                    f = new File(filesDir.getParent() + "/shared_prefs", System.currentTimeMillis() + "prefs.xml");
                                    prefsFile = f;
                                } else {
                                    f = new File(filesDir, "import" + entryName);
                                    // skip entries that would be written outside the files directory
                                    if (!isInside(filesDir, f))
                                        f = null;
                                }
                                if (f != null) {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    // Listed before writing, so even a partly written file is
                                    // removed later.
                                    pendingFiles.add(f);

                                    BufferedOutputStream bos = new BufferedOutputStream(fos,
                                            buffer.length);
                                    try {
                                        int count;
                                        while ((count = zipIn.read(buffer, 0, buffer.length)) != -1) {
                                            bos.write(buffer, 0, count);
                                        }
                                        bos.flush();
                                    } finally {
                                        bos.close();
                                        fos.close();
                                    }
                                }
                            }

                            zipIn.closeEntry();
                            publishProgress(mod--);
                        }

                    } catch (Exception ex) {
                        // An error line is added only when the failure came before a count was
                        // parsed: a missing or odd readme, a bad number, or an empty archive. A
                        // failed feature check already set mod, so it adds no line but still
                        // lengthens the delay.
                        if (mod < 0) {
                            report = report + (report.isEmpty() ? "" : "\n") + "File " + fileno + ": " + errorMessage;
                        }
                        progressDelay += progressDelay == 0 ? 5000 : 1000;
                        // Publishing 0 fills the bar to its maximum and redraws the report.
                        publishProgress(0);
                    }

                    zipIn.close();
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileno++;

                    // Without a prefs.xml nothing is restored; this archive's extracted files stay
                    // pending and are deleted after the loop unless a later restore claims them.
                    if (prefsFile == null || !prefsFile.exists())
                        continue zipLoop;

                    // The store is opened by the file's name without .xml, which matches the file
                    // written into shared_prefs above; its count key gives the number of bubbles.
                    PrefsWrapper restored = new PrefsWrapper(context.getSharedPreferences(prefsFile.getName().replace(".xml", ""), Context.MODE_PRIVATE));
                    int imported = restored.getInt("count", 0);
                    if (mode == 1)
                        highId = restoreBubbles(db, highId, restored, imported);
                    else if (mode == 7) {
                        restoreGeneralSettings(restored);
                    } else if (mode == 2) {
                        if (imported > 0) {
                            // Wear bubbles are kept under the sentinel widget id: the old ones are
                            // deleted first, and the returned id is ignored because the sentinel
                            // is never advanced.
                            db.deleteWidgetItems(new int[]{WidgetBubbleUtils.SENTINEL_ID});
                            restoreBubbles(db, WidgetBubbleUtils.SENTINEL_ID, restored, imported);
                        }
                        restoreWearSettings(restored);
                        // restore_watch records 2 when bubbles came with the wear archive and 1
                        // when only settings did.
                        editor.remove("restore_watch").putInt("restore_watch", imported > 0 ? 2 : 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A null stream means the URI could not be opened; that failure is reported
                    // and counted here. Failures after the stream is opened are only printed.
                    if (inputStream == null) {
                        report = report + (report.isEmpty() ? "" : "\n") + "File " + fileno + ": " + errorMessage;
                        progressDelay += progressDelay == 0 ? 5000 : 1000;
                        publishProgress(0);
                        fileno++;
                    }
                }
            }
            // delete any left-over images
            for (File here : pendingFiles) {
                if (here.exists())
                    here.delete();
            }
            db.close();
            editor.remove("orphans").putStringSet("orphans", orphans).apply();

            // forward imported blacklist settings to the plugin
            PrefsWrapper blackPrefs = wear ? PrefsWrapper.wearPrefs(context) : PrefsWrapper.defaultPrefs(context);
            if (blackPrefs.contains("blacklist")) {
                context.sendBroadcast(new Intent("dynalogix.blacklist")
                        .putExtra("command", "toPlugin")
                        .putExtra("blacklist", new ArrayList<>(blackPrefs.getStringSet("blacklist", new HashSet<>())))
                        .putExtra("whitephrase", new ArrayList<>(blackPrefs.getStringSet("whitephrase", new HashSet<>())))
                        .putExtra("blackphrase", new ArrayList<>(blackPrefs.getStringSet("blackphrase", new HashSet<>())))
                        .putExtra("wear", wear)
                        .setPackage("dynalogix.bubblecloud.themepack11")
                );
                // The keys are dropped once forwarded, so a later import without them sends
                // nothing.
                blackPrefs.edit().remove("blacklist").remove("whitephrase").remove("blackphrase").apply();
            }
            return null;
        }

        /**
         * Copies the settings-archive keys into unsuffixed preference keys, refreshes the badge
         * state, moves imported badge and clock layout files into place, and merges custom clock
         * lists.
         */
        private void restoreGeneralSettings(PrefsWrapper restored) {
            // The clock set is saved before copying so it can be merged back into the imported set
            // at the end.
            Set<String> current = new HashSet<>(prefs.getStringSet("custom_clocks", new HashSet<>()));

            for (int key = 0; key < WidgetBubbleUtils.itemPrefKeys.length; key++)
                copyPref(restored, WidgetBubbleUtils.itemPrefKeys[key], WidgetBubbleUtils.itemPrefDefaults[key], "");
            for (int key = 0; key < WidgetBubbleUtils.globalPrefKeys.length; key++)
                copyPref(restored, WidgetBubbleUtils.globalPrefKeys[key], WidgetBubbleUtils.globalPrefDefaults[key], "");
            copyPref(restored, "blacklist", new HashSet(), "");
            copyPref(restored, "blackphrase", new HashSet(), "");
            copyPref(restored, "whitephrase", new HashSet(), "");
            try {
                // An empty badge list is broadcast to this app before the badge state is rebuilt.
                context.sendBroadcast(new Intent("dynalogix.badges")
                        .putStringArrayListExtra("badges", new ArrayList<>())
                        .setPackage(context.getPackageName()));

                // A negative first badge-shape value marks a legacy archive whose badges come as
                // image files, not rendered ones.
                boolean legacy = restored.getInt(LauncherConstants.BADGE_SHAPE_ATTRS[0], 0) < 0;
                // Badges stay on only when notification access is granted; otherwise showbadges is
                // written as false, and rendering runs only for non-legacy archives.
                if (restored.getBoolean("showbadges", false)) {
                    if (WidgetSettingsFragment.isNotificationAccessGranted(AdPromptActivity.activeInstance)) {
                        if (!legacy)
                            new BadgeRenderTask(context, null, prefs).execute();
                    } else
                        editor.putBoolean("showbadges", false);
                }
                editor.apply();

                if (legacy) {//  import badges (and delete them)
                    // Legacy badges occupy the fixed slots 0 to 9: any existing badgesN.png is
                    // deleted and importbadgesN.png, if present, takes its name and leaves the
                    // pending list.
                    for (int n = 0; n < 10; n++) {
                        File dest = new File(filesDir, "badges" + n + ".png");
                        File dup = dest;
                        if (dest.exists())
                            dest.delete();
                        dest = new File(filesDir, "importbadges" + n + ".png");
                        if (dest.exists()) {
                            pendingFiles.remove(dest);
                            dest.renameTo(dup);
                        }
                    }
                }

                // if badges are enabled, activate the plugin widget
                if (prefs.getBoolean("showbadges", false)) {
                    context.sendBroadcast(new Intent("dynalogix.activate.widget")
                            .setPackage("dynalogix.bubblecloud.themepack11")
                            .putExtra("package_name", context.getPackageName())
                            .putExtra("ongoing_widget", prefs.getBoolean("ongoing_widget", true))
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Taken after the editor is applied, so the imported clock list decides which layout
            // files are moved.
            Set<String> restored_clocks = new HashSet<>(prefs.getStringSet("custom_clocks", new HashSet<>()));
            for (String clock_pkg : restored_clocks) {
                try {
                    // The package name is the part after the colon minus its first four
                    // characters. Example: x:abcdName gives Name. A malformed entry throws and is
                    // skipped without affecting the others.
                    final String pname = clock_pkg.split(":")[1].substring(4);

                    for (String pattern : BubbleLayouts.LAYOUT_FILE_PATTERNS) {
                        String clockLayoutFileName = "import" + String.format(pattern, pname);
                        File patternedFile = new File(filesDir, clockLayoutFileName);
                        if (patternedFile.exists()) {
                            // Any existing layout file under the final name is replaced by the
                            // imported one.
                            File dupClockLayout = new File(filesDir, String.format(pattern, pname));
                            if (dupClockLayout.exists())
                                dupClockLayout.delete();
                            pendingFiles.remove(patternedFile);
                            patternedFile.renameTo(dupClockLayout);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Previously saved clocks are added back, so the stored set is the union of old and
            // imported.
            restored_clocks.addAll(current);
            editor.putStringSet("custom_clocks", restored_clocks);
        }

        /**
         * Moves extracted wear files into place and copies the wear launcher, loved, widget, theme
         * and per-city watch keys from the imported store.
         */
        private void restoreWearSettings(PrefsWrapper restored) {
            // Both preference files are taken off the list first so the loop below moves only data
            // files.
            pendingFiles.remove(wearPrefsFile);
            pendingFiles.remove(prefsFile);

            // Each remaining file, including any left over from earlier archives in this import,
            // loses its six-character import prefix. Names starting with myth turn dashes into
            // path separators. Example: importmyth-1-a.png moves to myth/1/a.png, with the parent
            // folders created.
            for (File u : pendingFiles) {
                String fname = u.getName().substring(6);
                File v;
                if (fname.startsWith("myth")) {
                    v = new File(filesDir, fname.replace("-", "/"));
                    // skip files that would be moved outside the files directory
                    if (!isInside(filesDir, v))
                        continue;
                    if (!v.getParentFile().exists()) {
                        v.getParentFile().mkdirs();
                    }
                } else v = new File(filesDir, fname);

                if (v.exists())
                    v.delete();
                u.renameTo(v);
            }
            // The list is reset to just the temporary prefs.xml, so it is deleted after the loop
            // while the moved files remain.
            pendingFiles.clear();
            pendingFiles.add(prefsFile);


            for (int key = 0; key < AppConfig.prefNames.length; key++) {
                // The key stand is the one launcher key that is not taken from the import.
                if (!"stand".equals(AppConfig.prefNames[key]))
                    copyPref(restored, AppConfig.prefNames[key], AppConfig.prefDefaults[key], "");
            }

            for (int key = 0; key < AppConfig.lovedKeys.length; key++)
                copyPref(restored, AppConfig.lovedKeys[key], AppConfig.lovedDefaults[key], "");
            for (int key = 0; key < WidgetBubbleUtils.widgetPrefKeys.length; key++)
                copyPref(restored, WidgetBubbleUtils.widgetPrefKeys[key], WidgetBubbleUtils.widgetPrefDefaults[key], "");


            // drop current keys containing ']' before importing
            Map<String, ?> current = prefs.getAll();
            for (String k : current.keySet()) {
                if (k.contains("]"))
                    editor.remove(k);
            }

            Map<String, ?> imported = restored.getAll();
            for (String k : imported.keySet()) {
                if (k.contains("]")) {
                    if (k.startsWith("bg_"))
                        copyPref(restored, k, 0, "");
                    else
                        copyPref(restored, k, false, "");
                }
            }

            for (String iconName : VibrationHelper.cbIconNames) {
                copyPiece(restored, iconName);
            }
            // An empty id copies the bare key piece_.
            copyPiece(restored, "");
            copyPiece(restored, "bg_fav.png");
            copyPiece(restored, "bg_arc.png");

            if (restored.contains("mythorder")) {
                copyPref(restored, "mythorder", "", "");
                // mythorder is a comma list of theme numbers, and each one names a key. Example:
                // 1,3 copies mytheme1 and mytheme3.
                String[] mm = restored.getString("mythorder", "").split(",");
                for (String thNo : mm)
                    copyPref(restored, "mytheme" + thNo, "", "");
            }


            // Watch keys are stored per city index by appending it. Example: with three city
            // codes, each watch key is copied as key0, key1 and key2.
            for (int w = 0; w < AppConfig.cityCodes.length; w++) {
                for (int wi = 0; wi < WidgetBubbleUtils.watchPrefKeys.length; wi++)
                    copyPref(restored, WidgetBubbleUtils.watchPrefKeys[wi] + w, WidgetBubbleUtils.watchPrefDefaults[wi], "");
            }

            // Keys are chosen by prefix from the imported store: border and transparency keys that
            // contain a dot are copied as ints, and theme_live_ keys as booleans.
            for (String p : imported.keySet()) {
                if (p.startsWith("border") && p.contains("."))
                    copyPref(restored, p, 0, "");
                else if (p.startsWith("transparency") && p.contains("."))
                    copyPref(restored, p, 0, "");
                else if (p.startsWith("theme_live_")) {
                    copyPref(restored, p, true, "");
                }
            }
        }

        /**
         * Inserts the archive's bubbles under widget id highId, moves their images into place, and
         * returns the next free widget id.
         */
        private int restoreBubbles(BookmarkDatabase db, int highId, PrefsWrapper restored, int imported) {
            // Item keys are stored with the widget id appended, so each widget keeps its own copy.
            for (int pref = 0; pref < WidgetBubbleUtils.itemPrefKeys.length; pref++)
                copyPref(restored, WidgetBubbleUtils.itemPrefKeys[pref], WidgetBubbleUtils.itemPrefDefaults[pref], "" + highId);

            for (int n = 0; n < imported; n++) {
                // Missing values fall back to the link edit with size 1 and order 1.
                long id = db.insertBookmark(new Bookmark(
                        restored.getString("link" + n, "edit")
                        , restored.getInt("size" + n, 1)
                        , restored.getInt("order" + n, 1)
                        , highId
                ));
                for (String imagePrefix : WidgetBubbleUtils.prefixKeys) {
                    // The archive names images by bubble position, while installed images use the
                    // database row id. Example: importX3.png becomes X42.png when bubble 3 gets
                    // row 42.
                    File dest = new File(filesDir, "import" + imagePrefix + n + ".png");
                    if (dest.exists()) {
                        File dup = new File(filesDir, imagePrefix + id + ".png");
                        if (dup.exists())
                            dup.delete();
                        pendingFiles.remove(dest);
                        dest.renameTo(dup);
                    }
                }
            }

            // A real widget id is recorded in orphans in its plain form, replacing any
            // minus-prefixed entry, and then advanced. Example: 5 adds 5 and returns 6; the
            // sentinel is returned unchanged.
            if (highId != WidgetBubbleUtils.SENTINEL_ID) {
                orphans.remove("" + highId);
                orphans.remove("-" + highId);
                orphans.add("" + highId);
                highId++;
            }
            return highId;
        }

        final CloudZipReceiver outerActivity() {
            return CloudZipReceiver.this;
        }

        /**
         * Closes the archive and database, saves the orphan ids, deletes every pending file, and
         * zeroes the counters that the follow-up reads for its delay and navigation.
         */
        private Void cancelImport(BookmarkDatabase db, ZipInputStream zipIn) throws IOException {
            // delete any left-over images and update orphan widget Ids list
            zipIn.close();
            db.close();
            editor.remove("orphans").putStringSet("orphans", orphans).apply();
            for (File here : pendingFiles) {
                if (here.exists())
                    here.delete();
            }
            progressDelay = 0;
            importedCount = 0;
            return null;
        }

        // true if the file resolves to a location inside dir
        private boolean isInside(File dir, File file) {
            try {
                return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The key is written as pref followed by subId. Example: subId 7 copies p into p7.
         */
        private void copyPref(PrefsWrapper restored, String pref, Object def, String subId) {
            if (restored.contains(pref)) {
                // The default only chooses the type. Values are read with their own fallbacks. A
                // Set default, as passed for the blacklist keys, copies a string set. A default of
                // any other type matches no branch, so the key is neither copied nor removed. A
                // key missing from the import is removed under pref + subId.
                if (def.getClass().toString().contains("String"))
                    editor.remove(pref + subId).putString(pref + subId, restored.getString(pref, ""));
                else if (def.getClass().toString().contains("Integer"))
                    editor.remove(pref + subId).putInt(pref + subId, restored.getInt(pref, 0));
                else if (def.getClass().toString().contains("Boolean"))
                    editor.remove(pref + subId).putBoolean(pref + subId, restored.getBoolean(pref, false));
                else if (def instanceof Set)
                    editor.remove(pref + subId).putStringSet(pref + subId, restored.getStringSet(pref, new HashSet<>()));
            } else
                editor.remove(pref + subId);
        }

        /**
         * Copies a piece_ entry as a long, only when the import has it; unlike copyPref, an absent
         * key is left untouched.
         */
        private void copyPiece(PrefsWrapper restored, String id) {
            String key = "piece_" + id;
            if (restored.contains(key)) {
                editor.remove(key).putLong(key, restored.getLong(key, 0));
            }
        }
    }
}
