/*
 * A home-screen widget provider that turns taps on bubble widgets into edits, measurements, tool
 * actions and item launches, and redraws the widgets on a background pass. Each redraw request
 * from onUpdate or a size change goes through scheduleUpdate. scheduleUpdate runs one UpdateTask
 * at a time on a serial executor and polls with retryRunnable while a pass is still running. The
 * pass reads sizes, scales and items, lays out the bubbles with CloudItem, and pushes RemoteViews
 * for one or both orientations. Receiver code and pass share the static fields and the default
 * prefs, whose per-widget keys combine the widget id, the screen's short side and an "l" for
 * landscape.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.util.TypedValue;

import dyna.logix.bookmarkbubbles.util.AnimationFloatlessActivity;
import dyna.logix.bookmarkbubbles.util.BadgeReceiver;
import dyna.logix.bookmarkbubbles.util.FloatlessWidgetEdit;
import dyna.logix.bookmarkbubbles.util.Flower;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.LaunchTask;
import dyna.logix.bookmarkbubbles.util.RestoreOrphansActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.util.looksOK;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import app.cloud.Bookmark;
import app.cloud.CloudItem;
import app.cloud.EditorWrapper;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import app.bubbles.ui.BubbleLayouts;
import app.bubbles.ui.CachedItem;
import app.bubbles.ui.ContactMatcher;
import app.bubbles.ui.LauncherConstants;


/**
 * Broadcast receiver for bubble widgets whose type comes from getWidgetType (0 here); the type
 * checks below branch on 0, 1 and 2. A new instance may receive each broadcast, so state that must
 * outlive one broadcast is static or kept in prefs.
 */
public class MyWidgetProvider extends AppWidgetProvider {

   /**
    * Display metrics, set by onReceive and again by UpdateTask.doInBackground; both compare width
    * and height to tell landscape from portrait.
    */
   DisplayMetrics metrics;

   /**
    * -1 means no widget is in measure mode. 0 together with the "measure_mode" pref makes every
    * widget draw the measure layout; a positive id makes only that widget draw it. The "editok"
    * branch resets it to -1.
    */
   public static int measuringWidgetId = -1;

   /**
    * The update loop skips this id once and then resets it to 0. The compare happens after a
    * negative id has been made positive.
    */
   public static int ignoredWidgetId;
   PrefsWrapper prefs;
   /**
    * When true, onUpdate draws no wait placeholder; the settings tool sets it around its own
    * onUpdate call so the layout change shows without a flash.
    */
   public static boolean skipPlaceholder;
   private String logTag = getClass().getSimpleName();
   /**
    * Result from goAsync, held while an UpdateTask runs and finished by UpdateTask.onPostExecute;
    * at most one is held at a time.
    */
   private BroadcastReceiver.PendingResult pendingResult = null;
   /**
    * -1 means no swap is under way; the swap button sets 0. While it is at least 0 and differs
    * from an item's id, edit mode draws that item with the swap layout.
    */
   public static long swapWidgetId  = -1;
   /**
    * Ids, as strings, of widgets that show the empty "first" layout. The empty branch adds an id
    * and every other drawn layout removes it. An id in this set lets an "edit" tap open the picker
    * even when the widget is not in edit mode.
    */
   static Set<String> setupPendingIds = new HashSet<>();

   /**
    * The pass now running, or null when none runs. retryRunnable and cancelUpdateTask both poll
    * for null, so every exit of the pass must clear it while it still holds that pass.
    */
   static UpdateTask updateTask = null;
   Context context;
   /**
    * Timestamps and a counter for double-tap detection; they are static so the values survive
    * between broadcasts.
    */
   private static long lastTweakTap = 0;
   private static long lastHiddenTap = 0;
   private static int hiddenTapCount = 0;
   static long lastFolderTap = 0;
   /**
    * Order matters: the toolbar loop hides buttons from the end of this array when the widget is
    * too narrow, so later entries go first.
    */
   static int[] toolButtonIds = {R.id.tools, R.id.down, R.id.swap, R.id.done, R.id.cbAnimated, R.id.add, R.id.rotateRight,
         R.id.settings};
   /**
    * Set when the tools button opens the editor; while true the pass draws no in-widget toolbar.
    * Nothing in this class sets it back to false.
    */
   public static boolean toolsOpen = false;
   /**
    * Per widget id, the time of the last resize event seen while resizing was locked; 0 marks no
    * recent event.
    */
   static SparseArray<Long> lastResizeTimes = new SparseArray<>();
   String launcherPackage = null;
   /**
    * The next three fields, with forceRefresh, hold the latest request that scheduleUpdate
    * deferred; retryRunnable reads them when it finally starts the pass.
    */
   AppWidgetManager widgetManager;
   int[] widgetIds;
   int retryCount;
   Handler handler = null;
   boolean forceRefresh;
   private Executor executor;
   /**
    * Polls with a growing delay until the running pass clears updateTask. The first post comes 12
    * ms after scheduleUpdate. Each run then waits retryCount*12 ms: 12, 24 … up to 900 ms at the
    * 75th try. That makes about 34 s in all (12 + 12×2850 ms) before the 76th run cancels the
    * stuck pass and starts the deferred one anyway.
    */
   Runnable retryRunnable = new Runnable() {
      @Override
      public void run() {
         int delay = ++retryCount * 12;
         if (updateTask != null && retryCount <= 75) {
            handler.postDelayed(retryRunnable,delay);
            return; //don't restart it when still running
         } else {
            // Past the retry limit the old pass is cancelled with interruption, and this
            // main-thread run blocks while cancelUpdateTask waits for it to clear updateTask.
            if (updateTask != null) {
               cancelUpdateTask(true);
            }
            updateTask = new UpdateTask(context, widgetManager, widgetIds, forceRefresh);
            // Reuses a held pending result so only one goAsync result stays open; the new pass
            // finishes it.
            if (pendingResult == null) {
               pendingResult = goAsync();
            }
            updateTask.executeOnExecutor(executor);
         }
         // Dropping the handler makes the next getHandler build a fresh one. The early return
         // above skips this, so the polling handler stays in use while it waits.
         handler = null;
      }
   };
   public static long lastSwapTime = 0;
   /**
    * True only when bit 0 of "fajta" (default 1) is set and the stored "delete" value lies past
    * the fixed threshold. Any failure reading either pref gives false. clearEditKeys removes the
    * "delete" keys, which turns this back to false until they are written again.
    */
   static public boolean isDeleteExpired(PrefsWrapper prefs) {
      try {
         return ((prefs.getInt("fajta",1)&1)>0 && prefs.getLong("delete", 0) > 1412275802777L);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }
   /**
    * With "measure_help" on (the default), shows the HelpMeasure guide. Otherwise it opens the
    * measure activity with both markers at the screen centre. For example, a 1080×2400 display
    * gives red and green at (540, 1200).
    */
   private void openMeasure(Context context, int width, int height, int widgetID) {
      if (prefs.getBoolean("measure_help",true)) {
         Intent intent = new Intent(context, HelpMeasure.class);
         intent.putExtra("name", R.string.launcher_safe);
         intent.putExtra("widget_id", widgetID);
         intent.putExtra("who_am_i", getWidgetType());
         intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
      } else {
         Intent intent = new Intent(context, FloatlessMeasureActivity.class);
         intent.putExtra("red_x", width / 2);
         intent.putExtra("red_y", height / 2);
         intent.putExtra("green_x", width / 2);
         intent.putExtra("green_y", height / 2);
         intent.putExtra("widget_id", widgetID);
         intent.putExtra("who_am_i", getWidgetType());
         intent.putExtra("name", R.string.launcher_safe);
         LauncherConstants.startActivitySafely(context, intent);
      }
   }
   /**
    * Starts a pass at once when none is running. If one is running, the arguments are stored and
    * retryRunnable restarts its polling from count 0. A later call overwrites the stored ids, so
    * only the newest deferred request is drawn once the running pass ends.
    */
   private void scheduleUpdate(final AppWidgetManager appWM, final int[] ids, final boolean forceRefresh) {
      if (executor == null )
         executor = WidgetBubbleUtils.getSerialExecutor(prefs);
      if (updateTask != null)
         try {
            widgetManager = appWM;
            widgetIds = ids;
            this.forceRefresh = forceRefresh;
            retryCount = 0;
            // getHandler removes every pending callback, so an earlier poll chain is replaced
            // rather than doubled.
            getHandler().postDelayed(retryRunnable,12);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            cancelUpdateTask(false);
            cancelUpdateTask(true);
         }
      updateTask = new UpdateTask(context, appWM, ids, forceRefresh);
      // goAsync keeps the broadcast alive after onReceive returns, and UpdateTask.onPostExecute
      // (onCancelled for a cancelled pass) finishes it. Only one pending result is held at a time.
      if (pendingResult == null) {
         pendingResult = goAsync();
      }
      updateTask.executeOnExecutor(executor);
   }

   /**
    * Opens the contact list when contacts is true and the app list otherwise, passing the widget
    * id as "widget". CLEAR_TASK starts the picker in a fresh task, and a failed start is only
    * logged.
    */
   public static void openAppPicker(int i, Context context, boolean contacts) {
      Intent intent = new Intent(context, contacts?ListContactsActivity.class:ListAppsActivity.class);
      try {
         intent.putExtra("widget", i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         context.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * Returns false without starting anything for a type-2 widget when isExpired is false, and when
    * cleanOrphanWidgets reports no orphans (result 0 or less). Otherwise it opens
    * RestoreOrphansActivity for this widget and returns true. A start that fails returns false, so
    * the caller falls back to the app or contact picker.
    */
   private boolean tryRestoreOrphans(int wid) {
      if ((!isExpired() && isWidgetType(2)) ||  WidgetBubbleUtils.cleanOrphanWidgets(prefs, context)<=0)
         return false;
      Intent intent = new Intent(context, RestoreOrphansActivity.class);
      try {
         intent.putExtra("widget", wid);
         intent.putExtra("iam",getWidgetType());
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         context.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }

   /**
    * With force, cancels the pass with thread interruption. Then, with or without force, it sleeps
    * in steps of 12, 24 … 360 ms until updateTask becomes null. After 30 steps (at most 5580 ms,
    * 12×465) it returns even if the pass still runs. It blocks the calling thread, which is the
    * main thread when called from the receiver callbacks.
    */
   private void cancelUpdateTask(boolean force) {
      if (updateTask==null)
         return;
      if (force)
         updateTask.cancel(true);
      try {
         for (int i = 1; i<=30 && updateTask != null; i++)
            Thread.sleep(i*12);
      } catch (InterruptedException ignored) {}
   }

   /**
    * The first call builds a Handler on the current thread's looper and falls back to the main
    * looper when the constructor throws. Later calls remove all pending callbacks and messages of
    * the existing handler, including a waiting retryRunnable or the delayed redraw after a
    * rotation.
    */
   private Handler getHandler() {
      if (handler==null)
         try {
            handler = new Handler();
         } catch (Exception e) {
            handler = new Handler(Looper.getMainLooper());
         }
      else
         handler.removeCallbacksAndMessages(null);
      return handler;
   }


   /**
    * Runs its cleanup only once: while a "wedit" key exists it returns at once. Otherwise it
    * removes every key starting with "wedit" or "delete" and writes "wedit" = -1, the value the
    * rest of the class reads as no widget in edit mode.
    */
   public static void clearEditKeys(PrefsWrapper prefs) {
      if (prefs.contains("wedit"))
         return;
      EditorWrapper edit = prefs.edit();
      for (String key : prefs.getAll().keySet()) {
         if (key.startsWith("wedit")||key.startsWith("delete"))
            edit.remove(key);
      }
      edit.putInt("wedit", -1).apply();
   }



   /**
    * The pref removals go into the caller's editor, so they take effect only when the caller
    * applies it; the "<id>.dat" file in the files dir is deleted at once. Each failure is only
    * logged, so deleting the other ids goes on.
    */
   private void deleteWidgetFile(Context context, EditorWrapper edits, int i) {
      //delete prefs
      try {
         WidgetBubbleUtils.removeWidgetPrefs(prefs, edits, i);
         File d = context.getFilesDir();
         try {
            File old = new File(d, i + ".dat");
            if (old.exists())
               old.delete();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * True only when the lower-cased model string starts with "lg" and contains one of the listed
    * model fragments.
    */
   private boolean isLgDevice() {
      String deviceModel = (Build.MODEL).toLowerCase();
      if (!deviceModel.startsWith("lg"))
         return false;
      if (deviceModel.contains("h50") || deviceModel.contains("h525")|| deviceModel.contains("h522")|| deviceModel.contains("h340")|| deviceModel.contains("h326")
            || deviceModel.contains("ms345")|| deviceModel.contains("h345"))
         return true;
      return false;
   }

   /**
    * Shows the re-measure toast only when "remind_after_resize" is on and more than 30 s have
    * passed since the last one. It writes the new time into the caller's editor, so the 30 s gate
    * holds only after the caller applies it.
    */
   public void showRemeasureHint(EditorWrapper edits) {
      if (prefs.getBoolean("remind_after_resize",true) && System.currentTimeMillis() - prefs.getLong("remeasure_toast", 0) > 30000) {
         try {
            Toast.makeText(context, context.getString(R.string.v984_widget_remeasure, context.getString(R.string.compatibility_label), context.getString(R.string.advanced_title)), Toast.LENGTH_LONG).show();
         } catch (Exception e) {
            e.printStackTrace();
         }
         try {
            edits.putLong("remeasure_toast", System.currentTimeMillis());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The sign of "anim<id>" carries the direction and its magnitude the duration. The magnitude
    * comes from the per-widget value, else the global "anim", else the default, and is at least 1.
    * For example, a stored -300 with forward gives 300, and a stored 0 gives 1 or -1.
    */
   void setAnimationDirection(int widgetId, boolean forward) {
      prefs.edit().putInt("anim" + widgetId,
            (forward ? 1 : -1) * Math.max(1, Math.abs(prefs.getInt("anim" + widgetId, prefs.getInt("anim", LauncherConstants.defaultAnimMillis))))).apply();
   }

   /**
    * Keeps per-orientation widget sizes when the host reports new options. When resizing is locked
    * on an already set-up widget, it only shows toasts. It then records which orientations were
    * seen, blocks until a running pass ends and schedules a forced redraw of this widget.
    */
   @Override
   public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
      this.context = context;
      prefs = PrefsWrapper.defaultPrefs(context);
      DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
      boolean landscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
      EditorWrapper edits = prefs.edit();
      boolean samsung = LauncherConstants.isSamsungLauncher(context);
      boolean locked = prefs.getBoolean("widget_lock", false);
      // Size keys start with the display's short side. For example, a 1080×2400 display and widget
      // 42 give "108042" and "1080l42", so the sizes stored under "h"/"w" plus these keys are per
      // resolution and orientation.
      String key = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) + "" + appWidgetId;
      String keyLand = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) + "l" + appWidgetId;
      // The widget counts as set up only when no widget is in edit mode, its bubble angle is
      // stored and a height exists for the current orientation.
      boolean notSetup = !(prefs.getInt("wedit", -1) == -1 && prefs.contains("rad" + appWidgetId)
            && prefs.contains("h" + (landscape ? keyLand : key)));
      if (locked && !notSetup) {
         // An id with no entry yields 0, so the elapsed time is huge and the first event falls
         // into the else branch.
         long lastTime = System.currentTimeMillis() - lastResizeTimes.get(appWidgetId, 0L);
         // Two locked resize events within 200 ms show the reminder and reset the time to 0, so
         // the next event starts a new count. An event between 200 ms and 2 s after the last shows
         // the lock toast; every event outside 200 ms stores the current time.
         if (lastTime < 200) {
            try {
               Toast.makeText(this.context, R.string.v1015_resize_lock_reminder,Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
               e.printStackTrace();
            }
            lastResizeTimes.put(appWidgetId, 0L);
         } else {
            if (lastTime < 2000)
               try {
                  Toast.makeText(this.context, R.string.v1015_resize_lock,Toast.LENGTH_SHORT).show();
               } catch (Resources.NotFoundException e) {
                  e.printStackTrace();
               }
            lastResizeTimes.put(appWidgetId, System.currentTimeMillis());
         }
      } else {
         // width/height: landscape size, widthP/heightP: portrait size
         float width = 0, height = 0,  widthP = 0, heightP = 0;
         boolean sameSize = false;
         int samsungOff = prefs.getInt("samsung" + appWidgetId, 0);
         // From Android 12 the host lists sizes in dp, converted here to px minus 2. A single
         // entry means both orientations share one size.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<SizeF> list;
            list = newOptions.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (list != null) {
               // One entry is used transposed for the other orientation. For example, 200×100 dp
               // at density 2 in landscape gives a landscape size of 398×198 px and a portrait
               // size of 198×398 px.
               if (list.size() == 1) {
                  if (landscape) {
                     height = list.get(0).getHeight() * displayMetrics.density - 2;
                     heightP = list.get(0).getWidth() * displayMetrics.density - 2;
                  } else {
                     height = list.get(0).getWidth() * displayMetrics.density - 2;
                     heightP = list.get(0).getHeight() * displayMetrics.density - 2;
                  }
                  width = heightP;
                  widthP = height;
                  samsungOff = 0;
                  sameSize = true;
               } else if (list.size() == 2) {
                  if (list.get(0).getWidth() > list.get(1).getWidth()) {
                     height = list.get(0).getHeight() * displayMetrics.density - 2;
                     width = list.get(0).getWidth() * displayMetrics.density - 2;
                     heightP = list.get(1).getHeight() * displayMetrics.density - 2;
                     widthP = list.get(1).getWidth() * displayMetrics.density - 2;
                  } else {
                     height = list.get(1).getHeight() * displayMetrics.density - 2;
                     width = list.get(1).getWidth() * displayMetrics.density - 2;
                     heightP = list.get(0).getHeight() * displayMetrics.density - 2;
                     widthP = list.get(0).getWidth() * displayMetrics.density - 2;
                  }
                  sameSize = height == heightP;
               }
            }
         }
         // When the list gave no usable sizes (either height is 0), it uses the older option
         // bounds. Portrait takes min width and max height, landscape max width and min height,
         // without the 2 px trim.
         if (heightP * height == 0) {
            heightP = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * displayMetrics.density;
            widthP = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * displayMetrics.density;
            height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * displayMetrics.density;
            width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) * displayMetrics.density;
            sameSize = heightP == height;
         }

         // Before Android 12, a same-size report on a device that passes the manufacturer and
         // launcher check gets a 48 px offset stored under "samsung"+id. Any other launcher on
         // such a device has the offset cleared.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && sameSize && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if ("com.sec.android.app.launcher".equalsIgnoreCase(getLauncherPackage())) {
               if (samsungOff == 0) {
                  samsungOff = 48;
                  edits.putInt("samsung" + appWidgetId, 48);
               }
            } else {
               edits.putInt("samsung" + appWidgetId, 0);
               samsungOff = 0;
            }
         }

         // Sizes below 40 dp on either side are ignored; at density 2.75 that is 110 px.
         int minSize = (int) (displayMetrics.density * 40);
         // The portrait size is updated when the screen is portrait, or in either orientation when
         // the host reported distinct sizes.
         if (!landscape || !sameSize) {
            float newH = heightP + samsungOff;
            float newW = widthP + samsungOff;
            if (newH >= minSize && newW >= minSize) {
               // Falls back to the older id-only keys, then to -100/-400. These never equal a
               // valid size of at least minSize, so a first report always counts as changed.
               float wasH = prefs.getFloat("h" + key, prefs.getFloat("h" + appWidgetId, -100));
               float wasW = prefs.getFloat("w" + key, prefs.getFloat("w" + appWidgetId, -400));
               if (wasH != newH || wasW != newW) {
                  // keep the old size when only the proportions stayed about the same
                  boolean similar = false;
                  // Only when set up, on the launcher checked above, with both sides changed and
                  // an old size known does it test whether the shape stayed about the same. Old
                  // 400×200 and new 440×220 give ratio change 0 and scale factors 1.1 and 1.1, so
                  // the sum 0 < .25 keeps the old size. New 400×300 gives a ratio change of 0.25
                  // and is stored.
                  if (!notSetup && samsung && wasH != newH && wasW != newW && wasH >= 0 && wasW >= 0) {
                     float ratioDiff = Math.abs((newW == 0 ? 999 : newH / newW) - (wasW == 0 ? 999 : wasH / wasW));
                     float wRatio = wasW > newW ? (newW != 0 ? wasW / newW : 999) : (wasW != 0 ? newW / wasW : 999);
                     float hRatio = wasH > newH ? (newH != 0 ? wasH / newH : 999) : (wasH != 0 ? newH / wasH : 999);
                     similar = ratioDiff + Math.abs(hRatio - wRatio) < .25;
                  } else if (prefs.contains("centerX" + key)) {
                     showRemeasureHint(edits);
                  }
                  // The new size is written under the resolution key and the legacy id-only keys
                  // are dropped, so later reads cannot fall back to stale values.
                  if (!similar) {
                     edits.remove("h" + appWidgetId).remove("w" + appWidgetId).
                           putFloat("h" + key, newH).putFloat("w" + key, newW);
                  }
               }
            }
         }

         // Same as the portrait block, for the landscape size and the "l" keys.
         if (landscape || !sameSize) {
            float newH = height + samsungOff;
            float newW = width + samsungOff;
            if (newH >= minSize && newW >= minSize) {
               float wasH = prefs.getFloat("h" + keyLand, prefs.getFloat("hl" + appWidgetId, -100));
               float wasW = prefs.getFloat("w" + keyLand, prefs.getFloat("wl" + appWidgetId, -400));
               if (wasH != newH || wasW != newW) {
                  boolean similar = false;
                  if (!notSetup && samsung && wasH != newH && wasW != newW && wasH >= 0 && wasW >= 0) {
                     float ratioDiff = Math.abs((newW == 0 ? 999 : newH / newW) - (wasW == 0 ? 999 : wasH / wasW));
                     float wRatio = wasW > newW ? (newW != 0 ? wasW / newW : 999) : (wasW != 0 ? newW / wasW : 999);
                     float hRatio = wasH > newH ? (newH != 0 ? wasH / newH : 999) : (wasH != 0 ? newH / wasH : 999);
                     similar = ratioDiff + Math.abs(hRatio - wRatio) < .25;
                  } else if (prefs.contains("centerX" + keyLand)) {
                     showRemeasureHint(edits);
                  }
                  if (!similar) {
                     edits.remove("hl" + appWidgetId).remove("wl" + appWidgetId).
                           putFloat("h" + keyLand, newH).putFloat("w" + keyLand, newW);
                  }
               }
            }
         }
         // Dropping the cached bubble positions makes the next pass lay the bubbles out for the
         // new size.
         edits.remove("circle" + appWidgetId);
         edits.remove("circleland" + appWidgetId);
      }
      // Records each orientation seen. Once both are recorded and "launcher_rotate" is unset, the
      // block below turns it on unless the launcher check holds and the lock is off. With it on,
      // the pass builds both orientations.
      edits.putBoolean(landscape ? "landscape" : "portrait", true);
      edits.putFloat("dmw", displayMetrics.widthPixels);
      edits.putFloat("dmh", displayMetrics.heightPixels);
      if (!prefs.getBoolean("launcher_rotate", false)) {
         if (prefs.getBoolean("portrait", false) && prefs.getBoolean("landscape", false)) {
            if (!samsung || locked) {
               try {
                  Toast.makeText(this.context, R.string.consider_rotation, Toast.LENGTH_LONG).show();
               } catch (Exception e) {}
               edits.putBoolean("launcher_rotate", true);
            }
            // The install marker is written only if absent, so an existing value is kept.
            if (!prefs.contains("instVer1st"))
               edits.putInt("instVer1st", 10262);
         }
      }
      edits.apply();
      // Blocks up to about 5.6 s for the running pass to end before scheduling the forced redraw
      // of this widget.
      cancelUpdateTask(true);
      refreshWidgets(this.context, appWidgetManager, new int[]{appWidgetId});
   }


   /**
    * Frees a deleted widget's data. Its sizes shrink in the database, its prefs and file go, and
    * its id in either sign leaves "widgets". Type 1 ids become orphans and leave "addnew"; type 2
    * ids become orphans as "-id" and leave "autocontacts". Type 0 only leaves "widgets".
    */
   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      this.context=context;
      EditorWrapper edits = (prefs = PrefsWrapper.defaultPrefs(context)).edit();
      try {
         BookmarkDatabase db = new BookmarkDatabase(this.context);
         db.shrinkSizes(appWidgetIds);
         db.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Each set is copied into a new HashSet before it is changed, and the copies are written
      // back together below.
      Set<String> widgets = new HashSet<>(prefs.getStringSet("widgets", new HashSet<>()));
      Set<String> orphans = new HashSet<>(prefs.getStringSet("orphans", new HashSet<>()));
      Set<String> addnew = new HashSet<>(prefs.getStringSet("addnew", new HashSet<>()));
      Set<String> contactWidgets = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<>()));
      for (int id : appWidgetIds) {
         try {
            deleteWidgetFile(this.context, edits, id);
         } catch (Exception e) {
            e.printStackTrace();
         }
         try {
            widgets.remove("" + id);
            widgets.remove("" + -id);
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (isWidgetType(1))
            try {
               orphans.add("" + id);
               addnew.remove("" + id);
            } catch (Exception e) {
               e.printStackTrace();
            }
         else if (isWidgetType(2))
            try {
               orphans.add("-" + id);
               contactWidgets.remove("" + id);
            } catch (Exception e) {
               e.printStackTrace();
            }

      }
         // Removing "clean_up_time" lets the next non-forced pass run its orphan cleanup at once
         // instead of waiting out the 60 s gate.
         edits.putStringSet("orphans", orphans).
               putStringSet("widgets", widgets).
               putStringSet("addnew", addnew).
               putStringSet("autocontacts", contactWidgets).
               remove("clean_up_time").apply();
      // The content cleanup activity gets the widget type and the deleted ids as extras.
      Intent intent = new Intent(this.context, DeleteWidgetContent.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("iam",getWidgetType());
      intent.putExtra("ids", appWidgetIds);
      this.context.startActivity(intent);
      super.onDeleted(this.context, appWidgetIds);
   }

   /**
    * Dispatches taps by action prefix. The actions come from createActionIntent as
    * "<action><>myid<>widgetId", so prefixes are matched with startsWith. Branches that neither
    * return nor throw end in super.onReceive.
    */
   @Override
   public void onReceive(Context context, Intent intent) {
      // Any action containing "APPWIDGET_UPDATE" goes straight to the base class, which calls
      // onUpdate.
      if (intent.getAction()!=null && intent.getAction().contains("APPWIDGET_UPDATE")) {
         super.onReceive(context, intent);
         return;
      }
      this.context = context;
      // Taps carry the widget id as an extra; other broadcasts without it get 0.
      int id = intent.getIntExtra("widgetId", 0);

      metrics=context.getResources().getDisplayMetrics();
      boolean landscape = metrics.widthPixels > metrics.heightPixels;
      long time = System.currentTimeMillis();
      String suffix = "";
      prefs = PrefsWrapper.defaultPrefs(context);
      try {
         // The display size is stored so the pass, which reads "dmw"/"dmh", lays out for the size
         // seen at the last broadcast.
         prefs.edit().putFloat("dmw", metrics.widthPixels).putFloat("dmh", metrics.heightPixels).apply();
         if (landscape)
            suffix = "l";
      } catch (Exception e) {
         e.printStackTrace();
      }
      String action = intent.getAction();
      // A nonzero "click" pref plays that sound once for any action starting with one of the
      // listed names.
      int clickType = prefs.getInt("click", 0);
      if (clickType>0) {
         for (String prefix : WidgetBubbleUtils.actionNames) {
            if (action.startsWith(prefix)) {
               WidgetBubbleUtils.playTestSound(this.context, clickType);
               break;
            }
         }
      }

      // This deletion broadcast is handled like the platform's own through onDeleted with the
      // single widget id.
      if (action.contentEquals("com.sec.android.widgetapp.APPWIDGET_DELETED")) {
         try {
            onDeleted(context, new int[]{id});
         } catch (Exception e) {
            e.printStackTrace();
         }
         super.onReceive(context, intent);
         return;

      }
      else if (action.startsWith("tool")) {
         boolean redraw = true;
         try {
            // The tool id is the myid field. The toolbar builds "tool<id><>id<>widget", so
            // "tool123<>123<>7" yields 123. A non-numeric field skips the switch but still
            // redraws.
            int toolId = Integer.parseInt(action.split("<>")[1]);
            switch (toolId) {

               case  R.id.tools :
                  toolsOpen = true;
                  // Opening the full editor also leaves swap mode, and toolsOpen stops the pass
                  // from drawing the in-widget toolbar.
                  swapWidgetId = -1;
                  try {
                     this.context.startActivity(new Intent(this.context, FloatlessWidgetEdit.class).putExtra("widget_id",id).putExtra("who_am_i", getWidgetType()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  break;
               case  R.id.down:
                  // Toggles whether the toolbar is drawn at the top or the bottom; the redraw
                  // below applies it.
                  prefs.edit().putBoolean("widet_tool_top",!prefs.getBoolean("widet_tool_top",false)).apply();
                  break;
               case R.id.tool_swap:
                  swapWidgetId = -1;
                  break;
               // Type 0 opens measuring, a type-2 widget with isExpired false shows the feature
               // page, and other cases open the picker. No redraw follows.
               case R.id.add:
                  redraw = false;
                  if (isWidgetType(0))
                     openMeasure(this.context, metrics.widthPixels, metrics.heightPixels, id);
                  else if (!isExpired() && isWidgetType(2))
                     showFeatureDialog(R.string.feature_contact_bubbles, this.context);
                  else
                     openAppPicker(id, this.context, isWidgetType(2));
                  break;
               case R.id.rotateLeft:
               case R.id.rotateRight:
                  // The stored angle, or a random one when none exists, is snapped by one step in
                  // the tool's direction and saved.
                  float rad = FloatlessWidgetEdit.snapRotation(toolId,1,prefs.getFloat("rad" + id,(float)(Math.random()*2*Math.PI)));
                  prefs.edit().putFloat( "rad" + id ,rad).apply();
                  swapWidgetId = -1;
                  // The toolbar hides the swap button for 5 s after this time and shows
                  // rotate-left in its place; the delayed redraw after 5001 ms brings it back.
                  lastSwapTime = System.currentTimeMillis();
                  getHandler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          try {
                              // The edited widget comes from "wedit" and is passed negated so the
                              // redraw skips the placeholder and recomputes positions.
                              int wId = Math.abs(prefs.getInt("wedit", -1));
                              if (wId != 0)
                                  onUpdate(MyWidgetProvider.this.context, AppWidgetManager.getInstance(MyWidgetProvider.this.context), new int[]{-wId});
                          } catch (Exception e) {
                          e.printStackTrace();
                          }
                      }
                  }, 5001);
                  break;

               case R.id.swap:
                  // 0 marks swap mode with no item picked yet; the redraw draws the swap layouts.
                  swapWidgetId = 0;
                  Toast.makeText(this.context, R.string.swap1, Toast.LENGTH_SHORT).show();
                  break;
               case R.id.cbAnimated:
                  // Same choice as openMeasure, labelled for the animated folder. The non-help
                  // path sends "launcher_safe" instead of the screen-centre markers.
                  if (prefs.getBoolean("measure_help",true)) {
                     Intent measureIntent = new Intent(this.context, HelpMeasure.class);
                     measureIntent.putExtra("name", R.string.widget_animated_folder);
                     measureIntent.putExtra("widget_id", id);
                     measureIntent.putExtra("who_am_i", getWidgetType());
                     measureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
                     this.context.startActivity(measureIntent);
                  } else {
                     Intent measureIntent = new Intent(this.context, FloatlessMeasureActivity.class);
                     measureIntent.putExtra("launcher_safe", prefs.getBoolean("launcher_safe", false));
                     measureIntent.putExtra("widget_id", id);
                     measureIntent.putExtra("who_am_i", getWidgetType());
                     measureIntent.putExtra("name", R.string.widget_animated_folder);
                     measureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
                     this.context.startActivity(measureIntent);
                  }
                  break;
               case R.id.done:
                  // Leaves edit mode for all widgets; the redraw below draws this one in normal
                  // mode.
                  prefs.edit().putInt("wedit", -1).apply();
                  break;
               case R.id.settings:
                  // Moves the widget to the next shape in DEFAULT_SHAPES, wrapping at the end.
                  // When isExpired is false, the cycle stops before the last FAV_ROW_IDS.length
                  // shapes; with 6 shapes and 2 of those it cycles over the first 4. A layout not
                  // in the list changes nothing and the plain redraw runs.
                  int oldLayout = WidgetBubbleUtils.getIntForId(id, prefs, "layout", 2);
                  for (int i=0; i<LauncherConstants.DEFAULT_SHAPES.length; i++)
                     if (LauncherConstants.DEFAULT_SHAPES[i] == oldLayout) {
                        int newLayout = LauncherConstants.DEFAULT_SHAPES[(i + 1) % (isExpired()?LauncherConstants.DEFAULT_SHAPES.length:(LauncherConstants.DEFAULT_SHAPES.length-LauncherConstants.FAV_ROW_IDS.length))];
                        WidgetBubbleUtils.putIntOrDefault(id, prefs, "layout", 2, newLayout);
                        // The redraw uses the positive id, so it starts a pass without the wait
                        // placeholder and without a forced re-layout.
                        skipPlaceholder = true;
                        onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{id});
                        skipPlaceholder = false;
                        redraw = false;
                        break;
                     }
                  break;
               default:
                  redraw = false;
                  break;
            }
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }
         // A negative id redraws without the placeholder. Because the pass sees ids[0] < -1, it
         // also ignores the cached bubble positions.
         if (redraw)
            onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{-id});

      }
      else if (action.startsWith("puzzle")) {
         // Scale factors are stored per launcher package, with an "l" suffix in landscape. They
         // start at 1 from API 25 and at the display density before.
         String key = getLauncherPackage();
         float defaultScale = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1 ? 1: metrics.density;
         boolean redraw = true;
         VibrationHelper.vibrate(this.context, 10L);
         // The character after "puzzle" selects the step: "puzzleup" gives 'u', "puzzleleft" gives
         // 'l', "puzzlecancel" gives 'c', and so on.
         switch (action.charAt("puzzle".length())) {
            case 'u':
               // Up multiplies by 1.03 and down divides by 1.035, so one up then one down leaves
               // about 0.995 of the start (1.03/1.035).
               prefs.edit().putFloat("scale_y_"+key+suffix,prefs.getFloat("scale_y_"+key+suffix, defaultScale)*1.03f).apply();
               break;
            case 'd':
               prefs.edit().putFloat("scale_y_"+key+suffix,prefs.getFloat("scale_y_"+key+suffix, defaultScale)/1.035f).apply();
               break;
            case 'l':
               prefs.edit().putFloat("scale_x_"+key+suffix,prefs.getFloat("scale_x_"+key+suffix, defaultScale)*1.03f).apply();
               break;
            case 'r':
               prefs.edit().putFloat("scale_x_"+key+suffix,prefs.getFloat("scale_x_"+key+suffix, defaultScale)/1.035f).apply();
               break;
            case 'c': //clear
               // Also removes the launcher-independent keys, so the pass falls back to its
               // built-in defaults.
               prefs.edit().remove("scale_x_"+key+suffix).remove("scale_y_"+key+suffix).
                     remove("scale_x_").remove("scale_y_").apply();
               break;
            case 'o': //ok
               // Finishing the puzzle leaves manual rescale mode and turns autofit on. After the
               // redraw, a background task deletes stale blank files and refreshes every widget a
               // second later.
               prefs.edit().putBoolean("rescale",false).putBoolean("autofit_widgets",true).apply();
               onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{id});
               redraw = false;
               executor = WidgetBubbleUtils.getSerialExecutor(prefs);
               new RedrawTask().executeOnExecutor(executor);
               WidgetBubbleUtils.flushDeferredWidgetUpdates(this.context, prefs);

               break;
            case 'h': //help
               redraw = false;
               WidgetBubbleUtils.openYoutubeVideo(this.context, null, R.string.video_autofit_rescale, "v", prefs);
            }
         if (redraw)
            onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{id});
      }
      else if (action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
         // This resize broadcast only stores a size offset for the widget.
         handleResizeIntent(this.context, intent);
      }
      else if (action.startsWith("edit")) {
         // A changed SDK level opens the looksOK screen once a level has been recorded. The first
         // time, the level is only stored. The stored level is not updated in the else branch.
         int prefOldVer   = prefs.getInt("sdk_int", 0);
         if (prefOldVer!=Build.VERSION.SDK_INT) {
            if (prefOldVer==0)
               prefs.edit().putInt("sdk_int", Build.VERSION.SDK_INT).apply();
            else {
               this.context.startActivity(new Intent(this.context, looksOK.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
         }
         int widget_edit= prefs.getInt("wedit", -1);
         // Outside edit mode, a tap on a widget background counts only as the second of two taps
         // within 800 ms. The first tap records the time; a hidden clock also asks to tap again.
         // With "double_tap" off, a quick second tap is ignored and every third one shows a hint.
         if (widget_edit==-1 && action.startsWith("edithidden")) {
            if (time-lastHiddenTap>800) {
               if (action.startsWith("edithiddenclock"))
                  Toast.makeText(this.context, R.string.v977_tap_again_to_edit, Toast.LENGTH_SHORT).show();
               lastHiddenTap=time;
               return;
            } else if (!prefs.getBoolean("double_tap", true)) {
               if (++hiddenTapCount % 3 == 0)
                  Toast.makeText(this.context, R.string.hide_pencil_no2x, Toast.LENGTH_LONG).show();
               return;
            }
         }
         boolean canEdit = widget_edit == id;
         int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
         // In landscape on a 1080-px short side, widget 42 gets widgetKey "l42" and resKey
         // "1080l42", the keys the size code writes.
         String widgetKey = suffix + id;
         String resKey = "" + minSize + widgetKey;
         if (action.startsWith("editmeasure")) {
            openMeasure(this.context, metrics.widthPixels, metrics.heightPixels, id);
            return;
         }
         else if (action.startsWith("editok")) {
            // When measuring was started from this class and the tap is not a remote check, the OK
            // button only leaves measure mode and redraws.
            if (measuringWidgetId > -1 && !intent.getBooleanExtra("remotecheck",false)) {
               measuringWidgetId =-1;
               prefs.edit().putBoolean("measure_mode", false).putInt("wedit", -1).apply();
               onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{-id});
               return;
            }

            BookmarkDatabase db = new BookmarkDatabase(this.context);
            // -id stands for an unknown size when no size is stored.
            int h = -id, w = -id;
            try {
               if (prefs.contains("w" + resKey)) {
                  w = (int) prefs.getFloat("w" + resKey, -id);
                  h = (int) prefs.getFloat("h" + resKey, -id);
               } else if (prefs.contains("w" + widgetKey)) {
                  // copy the size stored before resolution keys were used
                  EditorWrapper edits = prefs.edit();
                  w = (int) prefs.getFloat("w" + widgetKey, -id);
                  edits.putFloat("w" + resKey, w);
                  h = (int) prefs.getFloat("h" + widgetKey, -id);
                  edits.putFloat("h" + resKey, h).apply();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Each stored widget size is paired with the size measured on screen, per orientation
            // and short side.
            db.recordMeasure("w" + suffix, w, prefs.getInt("measured_W", -1), minSize);
            db.recordMeasure("h" + suffix, h, prefs.getInt("measured_H", -1), minSize);
            measuringWidgetId = -1;
            // The measured centre is saved under the resolution key; the pass treats a widget as
            // animated only when such a centre exists.
            prefs.edit().putBoolean("measure_mode", false)
                  .putInt("centerY" + resKey, prefs.getInt("measured_Y", -1))
                  .putInt("centerX" + resKey, prefs.getInt("measured_X", -1))
                  .apply();
            WidgetBubbleUtils.flushDeferredWidgetUpdates(this.context, prefs);
            db.close();

            // A type-0 widget drops its own duration so the global one applies, and the sign is
            // then set positive to turn the animation on.
            if (prefs.getBoolean("for_animation",false)) {
               if (isWidgetType(0)) {
                  prefs.edit().remove("anim" + id).apply();
               }
               setAnimationDirection(id, true);
               Toast.makeText(this.context, R.string.widget_animation_reminder,Toast.LENGTH_LONG).show();
            }
            return;
         } else if (action.startsWith("edittweak")) {
            // Only a second tap within 700 ms opens the tweak screen; every tap updates the time.
            if (time-lastTweakTap < 700) {
               try {
                  Intent tweakIntent = new Intent(this.context, FloatlessTweakActivity.class);
                  tweakIntent.putExtra("cardTopX", 0);
                  tweakIntent.putExtra("cardTopY", 0);
                  LauncherConstants.startActivitySafely(this.context, tweakIntent);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            lastTweakTap =time;
            return;
         } else if (action.startsWith("editredraw")) {
            try {
               // The placeholder's myid is the time it was drawn. After more than 15 s every
               // widget is refreshed; before that the toast shows the seconds left, so 6 s elapsed
               // shows 9.
               long t = (time - intent.getLongExtra("myid", 0))/1000;
               if (t>15) {
                  WidgetBubbleUtils.refreshWidgets(this.context, -1,0);
               } else {
                  Toast.makeText(this.context,this.context.getString(R.string.try_again).replace("%d",""+(15-t)),Toast.LENGTH_LONG).show();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            return;
         } else if (action.startsWith("editbuy")) {
            // "editbuy2" shows the more-widgets page for type 1 and the contacts page otherwise;
            // plain "editbuy" shows the hide reminder page.
            int msg = action.startsWith("editbuy2") ? isWidgetType(1) ? R.string.feature_more_widgets : R.string.feature_contact_bubbles : R.string.v9778_hide_reminder_intro;
            showFeatureDialog(msg, this.context);

         } else if (!isWidgetType(0) && (canEdit || action.startsWith("editconfig") || action.startsWith("edithiddenclock") || action.startsWith("editzero") || setupPendingIds.contains("" + id))) {
            // A zero tap first tries to restore orphaned widgets and opens the picker only if that
            // started nothing.
            if (!action.startsWith("editzero") || !tryRestoreOrphans(id)) {
               if (!isExpired() && isWidgetType(2))
                  showFeatureDialog(R.string.feature_contact_bubbles, this.context);
               else
                  openAppPicker(id, this.context, isWidgetType(2));
            }
         } else if (isWidgetType(0) && action.startsWith("editzero")) {
            // An empty type-0 widget shows the help video the first time, marked by "Z" in the
            // "youtube" pref, and a web page afterwards.
            Toast.makeText(this.context, R.string.no_links, Toast.LENGTH_LONG).show();
            try {
               if (!prefs.getString("youtube", "").contains("Z"))
                  WidgetBubbleUtils.openYoutubeVideo(this.context, null, R.string.video_bookmark, "Z", prefs);
               else
                  this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (!canEdit) {
            // Enters edit mode for this widget. The previously edited widget is redrawn too, so it
            // loses its edit layout.
            prefs.edit().putInt("wedit", id).apply();

            onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{-id});
            Toast.makeText(this.context, R.string.edit_delete_hint, Toast.LENGTH_SHORT).show();
            if (widget_edit != -1) {
               onUpdate(this.context, AppWidgetManager.getInstance(this.context), new int[]{-widget_edit});
            }
         }
      } else if (time-lastFolderTap>800) {
         lastFolderTap = time;
            executor = WidgetBubbleUtils.getSerialExecutor(prefs);
               long id2 = intent.getLongExtra("myid", 0);
               boolean isFolder = action.startsWith("folder");
               // Links, taps without a position and folders (unless "poolExecutor" is on) get 0.
               // Others get half the widget's duration, falling back to the negated global one.
               // "anim42" = 600 gives 300; unset with a global 400 gives -200, so no animation
               // plays.
               int dur = (isFolder && !prefs.getBoolean("poolExecutor",false)) ||  action.startsWith("link") || !intent.hasExtra("x") ? 0 : prefs.getInt("anim" + id, -prefs.getInt("anim", LauncherConstants.defaultAnimMillis))/2;
               if (WidgetBubbleUtils.isFlowerHidden(action, prefs, id)) {
                  Intent flowerIntent = new Intent(this.context, Flower.class);
                  flowerIntent.putExtra("x", intent.getIntExtra("x",0));
                  flowerIntent.putExtra("y", intent.getIntExtra("y",0));
                  flowerIntent.putExtra("r", intent.getIntExtra("r",0));
                  flowerIntent.putExtra("action", action);
                  flowerIntent.putExtra("amI", getWidgetType());
                  flowerIntent.putExtra("widgetid", id);
                  flowerIntent.putExtra("id", id2);
                  flowerIntent.putExtra("widget", suffix+id);
                  flowerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  this.context.startActivity(flowerIntent);
                  return;
               }
               else if (dur > 0) {
                  // Type 0 uses the full global duration instead of the halved per-widget value.
                  if (isWidgetType(0))
                     dur = prefs.getInt("anim", LauncherConstants.defaultAnimMillis);
                  Intent animationIntent = new Intent(this.context, AnimationFloatlessActivity.class);
                  animationIntent.putExtra("x", intent.getIntExtra("x", 0));
                  animationIntent.putExtra("y", intent.getIntExtra("y", 0));
                  animationIntent.putExtra("r", intent.getIntExtra("r", 0));
                  // A folder reaches here only with "poolExecutor" on, and its animation still
                  // gets duration 0.
                  animationIntent.putExtra("duration", isFolder?0:dur);
                  animationIntent.putExtra("id", id2);
                  animationIntent.putExtra("widget", suffix + id);
                  animationIntent.putExtra("action", action);
                  animationIntent.putExtra("amI", getWidgetType());
                  animationIntent.putExtra("widgetid", id);
                  animationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  LauncherConstants.startActivitySafely(this.context, animationIntent);
                  return;
               }
               // The launch runs on the serial executor under its own goAsync result, so the
               // receiver can return before the item opens.
               LaunchTask task = new LaunchTask(this.context, prefs, id2, id, action, dur, getWidgetType(), this, null, goAsync());
               task.executeOnExecutor(executor);
            }
      super.onReceive(this.context, intent);
   }

   /**
    * Shows the wait layout on real widgets before the pass, unless the first id is 0 or negative,
    * skipPlaceholder is set or manual rescale is active. Its tap sends "editredraw" with the
    * drawing time as myid, which the receiver uses for its 15 s check.
    */
   @Override
   public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
      this.context = context;
      if (prefs==null)
         prefs=PrefsWrapper.defaultPrefs(context);
      WidgetBubbleUtils.applyLanguage(this.context, prefs);
      if (widgetIds!=null && widgetIds.length>0 && widgetIds[0]>0 && !skipPlaceholder && !prefs.getBoolean("rescale", false)) {
         RemoteViews widgetView = new RemoteViews(this.context.getPackageName(),
               R.layout.widget_wait);
         widgetView.setOnClickPendingIntent(R.id.bubble,
               createActionIntent(0, System.currentTimeMillis(), this.context, "editredraw"));
         widgetManager.updateAppWidget(widgetIds, widgetView);
      }
      scheduleUpdate(widgetManager, widgetIds, false);
   }

   /**
    * The default launcher package is looked up once per receiver instance and cached.
    */
   String getLauncherPackage() {
      if (launcherPackage == null)
         launcherPackage = WidgetBubbleUtils.getDefaultLauncherPackage(context);
      return  launcherPackage;
   }

   /**
    * The myid and widget id are part of the action string. Broadcasts with the same request code 0
    * then still give distinct PendingIntents per bubble, since actions take part in intent
    * matching. For example, "edithit", 42, 42 gives "edithit<>42<>42".
    */
   protected PendingIntent createActionIntent(int widgetId, long myid, Context context, String action) {
      Intent intent;
      intent = new Intent(context, getClass());
      intent.setAction(action + "<>" + myid + "<>" + widgetId);
      intent.putExtra("myid", myid);
      intent.putExtra("widgetId", widgetId);
      return PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
   }
   /**
    * The tap position goes into the action without separators, so x=1,y=23 and x=12,y=3 give the
    * same text. FLAG_UPDATE_CURRENT replaces the extras of such a match, so the latest coordinates
    * are delivered.
    */
   protected PendingIntent createPositionedIntent(int widgetId, long myid, Context context, String action, int x, int y, int r) {
      Intent intent = new Intent(context, getClass());
      intent.setAction(action + "<>" + myid + "<>" + widgetId +"<>"+x+""+y+""+r);
      intent.putExtra("x", x);
      intent.putExtra("y", y);
      intent.putExtra("r", r);
      intent.putExtra("myid", myid);
      intent.putExtra("widgetId", widgetId);
      return PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
   }


   /**
    * A valid resize (positive id and spans) stores an offset of 16 dp capped at 48 px: 32 px at
    * density 2 and 48 px at density 3.5. The option-change code adds it to the stored size.
    */
   protected void handleResizeIntent(Context context, Intent intent) {
      int widgetId = intent.getIntExtra("widgetId", 0);
      int widgetspanx = intent.getIntExtra("widgetspanx", 0);
      int widgetspany = intent.getIntExtra("widgetspany", 0);

      if (widgetId > 0 && widgetspanx > 0 && widgetspany > 0) {

         DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
         prefs = PrefsWrapper.defaultPrefs(context);
         prefs.edit().putInt("samsung" + widgetId, (int) Math.min(48f, 16 * displayMetrics.density)).apply();
      }
   }

   private boolean isWidgetType(int who) {
      return (getWidgetType()==who);
   }

   public static void showFeatureDialog(int resId, Context context) {
      WidgetBubbleUtils.openProPage(context,false, resId);
   }
   /**
    * Size changes always use the forced path.
    */
   private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] ids) {
      refreshWidgetsForced(context, appWidgetManager, ids, true);
   }
   private void refreshWidgetsForced(Context context, AppWidgetManager appWidgetManager, int[] ids, boolean forcereload) {
         scheduleUpdate(appWidgetManager, ids, forcereload);
   }
   /**
    * 0 selects bookmark behaviour in all type checks; 1 and 2 select the app and contact paths.
    */
   protected int getWidgetType()  {
      return 0;
   }

   protected boolean isExpired() {
      return isDeleteExpired(prefs);
   }

   /**
    * Deletes stale blank files off the main thread. onPostExecute then asks every widget to
    * refresh after one second, using a Handler built on the main thread where onPostExecute runs.
    */
   private class RedrawTask extends AsyncTask {
         @Override
         protected void onPostExecute(Object o) {
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  WidgetBubbleUtils.refreshWidgets(context, -1, 0);
               }
            }, 1000);
            super.onPostExecute(o);
         }

         @Override
         protected Object doInBackground(Object[] objects) {
            WidgetBubbleUtils.deleteStaleBlankFiles(context);
            return null;
         }
      }

   /**
    * One update pass over the given ids. It clears updateTask at every exit while updateTask still
    * holds this pass, and cancelUpdateTask and retryRunnable rely on that.
    */
   public class UpdateTask extends AsyncTask<Void, Void, Void> {

      /**
       * Per-pass copies of the request. The pass's database and package manager are set inside
       * doInBackground, and edit holds the "edit" string read there.
       */
      Context context;
      AppWidgetManager manager;
      boolean forceRefresh;
      int[] ids;
      private PackageManager packageManager;
      BookmarkDatabase database;
      String edit;


      /**
       * Also reloads the outer prefs, which the receiver and this pass share.
       */
      public UpdateTask(Context context, AppWidgetManager manager, int[] ids, boolean forceRefresh) {
         super();
         this.context = context;
         this.manager = manager;
         this.ids = ids;
         this.forceRefresh = forceRefresh;
         prefs = PrefsWrapper.defaultPrefs(this.context);
      }

      /**
       * Syncs the contact list into the widget and schedules the next sync. Items marked with
       * timestamp -1 are deleted first and counted as negative additions. New contacts are added
       * until the widget's maximum. Past it, the smallest item is dropped when allowed; otherwise
       * adding stops. Returns true when anything changed, else the passed flag.
       */
      private boolean addContacts(int wid, boolean skipDrawing, String saveWithoutCount) {
         String all = this.context.getResources().getString(R.string.all);
         String contactGroup = prefs.getString("categ" + wid, all);
         if (WidgetBubbleUtils.hasContactsPermission(this.context, contactGroup)) {
            ContactMatcher contacts = new ContactMatcher(this.context, contactGroup, all, wid, this, prefs.getBoolean("photo" + wid, false), prefs.getBoolean("phone" + wid, false));
            if (contacts.getResults() != null && contacts.size() > 0) {
               int added = 0;
               for (CachedItem item : contacts.getResults()) {
                  if (item.timestamp == -1) {
                     database.deleteFirstLinkMatch("contact:" + item.title, -wid);
                     added--;
                     skipDrawing = true;
                  }
               }
               for (CachedItem item : contacts.getResults()) {
                  if (item.timestamp != -1) {
                     // added starts below 0 by the number of deletions, so those removals leave
                     // room for as many new contacts.
                     if (added > WidgetBubbleUtils.getMaxSize(wid, prefs)) {
                        if (WidgetBubbleUtils.shouldDeleteDwarfs(wid,prefs)) {
                           database.deleteSmallestItem(wid);
                           skipDrawing = true;
                        } else
                           break;
                     }
                     if (!database.hasContact(item.title, saveWithoutCount)) {
                        // The icon builder is created only for its effect of storing the contact
                        // under the negated widget id; the object is not kept.
                        new ContactIconBuilder(this.context, -wid, item, null, prefs.getInt("contact_border", 3), Color.WHITE, WidgetBubbleUtils.getBubbleColor(prefs, wid), true);
                        added++;
                        skipDrawing = true;
                     }
                  }
               }
            }
         }
         // The sync interval is one day divided by "update_freq"; the default 4 gives 21,600,000
         // ms, or 6 hours.
         long interval = 86400000 / prefs.getInt("update_freq", 4);
         // Newer SDKs use a job that waits until the battery is not low; older ones use a one-shot
         // RTC alarm that starts the updater service.
         if (LauncherConstants.isSdkAbove25) {
            JobInfo.Builder builder = new JobInfo.Builder(
                  ContactUpdaterJobService.JOB_ID,
                  new ComponentName(this.context, ContactUpdaterJobService.class)
            ).setRequiresBatteryNotLow(true).setMinimumLatency(interval);

            JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
         }

         else {
            AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            if (am == null)
               return skipDrawing;

            Intent intent = new Intent(this.context, ContactUpdaterService.class);
            PendingIntent pi = PendingIntent.getService(this.context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pi);
         }
         return skipDrawing;
      }

      @Override
      protected Void doInBackground(Void... params) {
         File filesDir = this.context.getFilesDir();
         metrics=this.context.getResources().getDisplayMetrics();
         // maxGap is 80 dp and padding 20 dp; at density 2 these are 160 and 40 px. maxGap is also
         // the smallest drawn widget size.
         final int maxGap = (int)(8 * 10 * metrics.density);
         final int padding = maxGap/4;
         packageManager = this.context.getPackageManager();
         String pkg = this.context.getPackageName();
         Map<String, String> items = BadgeReceiver.getBadges(this.context);
         String launcher = getLauncherPackage();
         boolean manualRescale = prefs.getBoolean("rescale", false);
         boolean bSamsung = LauncherConstants.isSamsungLauncher(this.context);
         // Flags a launcher match by package on Android 12 and above when the direct launcher
         // check fails. Both flags skip the stretch and minimum-size handling below.
         boolean bSamsungGuess = !bSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && "com.sec.android.app.launcher".equalsIgnoreCase(launcher);
         boolean autofit = prefs.getBoolean("autofit_widgets", bSamsung);
         // Index 0 holds portrait and index 1 landscape scales. Each side takes the launcher's
         // stored pair, then the launcher-independent pair, then a default of 1, 0.95 with the
         // launcher flag, or 0 before API 25. A 0 makes the draw step use the older layouts.
         float[] scalex = {0, 0}, scaley = {0, 0};
         if (manualRescale || autofit) {
            String key = launcher;
            for (int i = 0; i< 2; i++) {
               scaley[i] = scalex [i] = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1 ? 1: metrics.density;
               if (prefs.contains("scale_x_"+key)|| prefs.contains("scale_y_"+key) ) {
                  scalex [i] = prefs.getFloat("scale_x_"+key, scalex[i]);
                  scaley[i] = prefs.getFloat("scale_y_"+key, scaley[i]);
               } else if (prefs.contains("scale_x_")|| prefs.contains("scale_y_")) {
                  scalex [i] = prefs.getFloat("scale_x_", scalex[i]);
                  scaley[i] = prefs.getFloat("scale_y_", scaley[i]);
               } else
                  scalex [i] = scaley[i] = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1 ? (bSamsung ? 0.95f : 1): 0;
               key = key+"l";
            }
         }
         // An early cancel still clears updateTask, which the poll loops wait for.
         if (isCancelled()) {
            CloudItem.reset();
            if (updateTask == this)
               updateTask = null;
            return null;
         }
         database = new BookmarkDatabase(this.context);
         clearEditKeys(prefs);
         edit = prefs.getString("edit", null);
         // Layout uses the display size stored by the receiver rather than the current metrics.
         int maxSizeW = (int) prefs.getFloat("dmw", metrics.widthPixels) ;
         int maxSizeH = (int) prefs.getFloat("dmh", metrics.heightPixels) ;
         boolean launcherSafe = prefs.getBoolean("launcher_safe", false );
         int minPhysical = Math.min(maxSizeW,maxSizeH);
         boolean doResize;
         try {
            // Resize mode, which ignores cached bubble positions, is on when all widgets are
            // redrawn (null) or the first id is below -1. The receiver's negated ids give that; -1
            // does not.
            doResize = this.ids == null || this.ids[0] < -1;
         } catch (Exception e) {
            e.printStackTrace();
            doResize = false;
         }
         int[] appWidgets;
         // A forced pass skips listing the other types' widgets and leaves those arrays null. The
         // cleanup below, which sorts all three, runs only when not forced.
         if (forceRefresh && !isWidgetType(1)) {
            appWidgets = null;
         } else {
            appWidgets= this.manager.getAppWidgetIds(new ComponentName(this.context, MyAppsWidgetProvider.class));
            // With no ids given, the pass redraws every widget of its own type.
            if (ids == null && isWidgetType(1)) {
               ids=appWidgets;
            }
         }
         int[] programWidgets;
         if (forceRefresh && !isWidgetType(0)) {
            programWidgets = null;
         } else {
            programWidgets = this.manager.getAppWidgetIds(new ComponentName(this.context, MyWidgetProvider.class));
            if (ids == null && isWidgetType(0)) {
               ids=programWidgets;
            }
         }
         int[] contactWidgets;
         if (forceRefresh && !isWidgetType(2)) {
            contactWidgets = null;
         } else {
            contactWidgets = this.manager.getAppWidgetIds(new ComponentName(this.context, MyContactsWidgetProvider.class));
            if (ids == null && isWidgetType(2))
               ids=contactWidgets;
         }
         // "widgets" holds app and contact ids as positive and bookmark-widget ids as negative
         // strings.
         Set<String> widgetsDB = prefs.getStringSet("widgets", new HashSet<>());
         Set<String> grownUps = new HashSet<>(widgetsDB);
         Set<String> contactWidgetsDB = prefs.getStringSet("autocontacts", new HashSet<>());
         Set<String> autoWidgets = new HashSet<>(contactWidgetsDB);
         // Before the loop, a non-forced type-2 pass runs the contact sync for the special id. If
         // it changed anything, every widget is marked for invalidation and the Marker service is
         // started.
         if (isWidgetType(2) && !forceRefresh && autoWidgets.contains("2147483547") && addContacts(WidgetBubbleUtils.SENTINEL_ID, false, "2147483547")) {
            try {
               prefs.edit().putBoolean("invalidate_all",true).apply();
               VibrationHelper.startServiceCompat(this.context, new Intent(this.context,Marker.class).putExtra("message","/dial_send"));
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         Set<String> orphans = prefs.getStringSet("orphans", new HashSet<>());
         orphans = new HashSet<>(orphans);
         // The orphan cleanup runs on non-forced passes at most once every 60 s.
         if (!forceRefresh) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - prefs.getLong("clean_up_time", 0) > 60000) {
               Set<String> addnew = prefs.getStringSet("addnew", new HashSet<>());
               addnew = new HashSet<>(addnew);
               Set<String> newWidgets = new HashSet<>();
               Arrays.sort(appWidgets);
               Arrays.sort(contactWidgets);
               Arrays.sort(programWidgets);
               EditorWrapper edits = prefs.edit();
               int wid;
               for (String id : grownUps)
                  try {
                     wid = Integer.parseInt(id);
                     // Ids at or past the special id are left alone, and ids of 99999 or more in
                     // size move to the orphans.
                     if (Math.abs(wid) >= WidgetBubbleUtils.SENTINEL_ID)
                        continue;
                     if (Math.abs(wid)>=99999) {
                        orphans.add(id);
                        orphans.remove("" + -wid);
                     } else if (Arrays.binarySearch(contactWidgets, wid) < 0 && Arrays.binarySearch(appWidgets, wid) < 0
                           && Arrays.binarySearch(programWidgets, -wid) < 0)
                     {
                        addnew.remove(id);
                        autoWidgets.remove(id);
                        deleteWidgetFile(this.context,edits,Math.abs(wid));
                        if (wid>0 && !orphans.contains(""+wid) && !orphans.contains(""+ -wid)) {
                           orphans.add("" + wid);
                           orphans.add("" + -wid);
                        }
                     } else {
                        newWidgets.add(id);
                        orphans.remove(id);
                        orphans.remove("" + -wid);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               // The stored set is rebuilt from the live ids, with bookmark-widget ids prefixed
               // "-", so ids the system no longer lists drop out.
               for (int n : appWidgets)
                  newWidgets.add("" + n);
               for (int n : contactWidgets)
                  newWidgets.add("" + n);
               for (int n : programWidgets)
                  newWidgets.add("-" + n);
               edits.putLong("clean_up_time", currentTimeMillis).
                     putStringSet("widgets", newWidgets).
                     putStringSet("addnew", addnew).
                     putStringSet("orphans", orphans).
                     putStringSet("autocontacts", autoWidgets).
                     apply();
               grownUps = new HashSet<>(newWidgets);
            }
         }
         // The special id plus every orphan of size below 99999, comma-separated. It is passed to
         // the contact sync as the list it checks contacts against.
         StringBuilder ids_of_distress = new StringBuilder("2147483547");
         for (String s : orphans) {
            if (Math.abs(Integer.parseInt(s))<99999)
               ids_of_distress.append( ","+s);
         }
         // With "hideYellow" unset, the default (now×7+11)×7 lies far past now, so the second test
         // and noDj are false.
         boolean noDj = System.currentTimeMillis()< prefs.getLong("djfilter",0) && (System.currentTimeMillis()> prefs.getLong("hideYellow", System.currentTimeMillis()*7+11)*7);
         List<Bookmark> bookmarks = null;
         // Type 0 builds one item list for all its widgets, with the filter flag from noDj,
         // isExpired and the "edit" string. Other types build a list per widget inside the loop.
         if (isWidgetType(0))
            bookmarks = database.buildLayoutItems(0, (noDj || (isExpired() && (edit==null || edit.charAt(9)==edit.charAt(24))) ), prefs.getInt("variance", 4), WidgetBubbleUtils.getMaxSize(0, prefs), !prefs.getBoolean("hidden_pencil", false));
         float pad_x = 0, pad_y = 0;
         float stretch_x=0, stretch_y=0;
         // The test holds for every value, so the stored value is always offset by 51: the default
         // 51 gives 0 and 61 gives 10.
         pad_x = prefs.getInt("pad_x", 51); if (pad_x>=51||pad_x<=51) pad_x-=51;
         pad_y = prefs.getInt("pad_y", 51); if (pad_y>=51||pad_y<=51) pad_y-=51;
         // Stretch 41 and up maps to (s-31)/10, so 41 gives 1.0 and 51 gives 2.0. Below 41 it is
         // 1/((51-s)/10), so 31 gives 0.5 and 40 about 0.91. Both formulas give 1 at 41.
         stretch_x = stretch_y= prefs.getInt("stretch", 41); stretch_x= stretch_y= stretch_x>=41 ? (stretch_x-31)/10 : 1/(((51-stretch_x)/10f));

         try {
            // On very large displays (sum of sides over 3700 px) or a listed model, a device
            // passing the manufacturer check with untouched padding and stretch gets pad 6 and
            // stretch 1.1. This applies only if the default launcher is the listed package or
            // "android".
            if (metrics.widthPixels + metrics.heightPixels > 3700 ||maxSizeH+maxSizeW > 3700 || isLgDevice())
               if (Build.MANUFACTURER.toLowerCase().equals("lge") && pad_x == 0 && pad_y == 0 && stretch_x == 1) {
                  Intent intent = new Intent(Intent.ACTION_MAIN);
                  intent.addCategory(Intent.CATEGORY_HOME);
                  if ("com.lge.launcher2".equals(getLauncherPackage().toLowerCase()) || "android".equals(launcherPackage.toLowerCase())) {
                     pad_x = 6;
                     stretch_x = stretch_y = 1.1f;
                     pad_y = 6;
                  }
               }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Set once before the loop; CloudItem.reset at each exit undoes the static layout state.
         CloudItem.throttle(logTag);
         for (int wid : ids) {
            if (isCancelled()) {
               database.close();
               CloudItem.reset();
               if (updateTask == this)
                  updateTask = null;

               return null;
            }
            if (wid < 0) {
               // Negative ids only signal resize mode; drawing uses the positive id.
               wid = -wid;
            }
            if (wid == ignoredWidgetId) {
               ignoredWidgetId=0;
               continue;
            }

            boolean nameForWidgets = WidgetBubbleUtils.getBoolForId(wid, prefs, "hidden_pencil", false);
            boolean addDescription = WidgetBubbleUtils.getBoolForId(wid, prefs, "labels", false);
            // 0 means no caption; otherwise it is the caption colour. A caption needs a stored
            // name and the caption option on.
            int showName = prefs.contains("name" + wid) && WidgetBubbleUtils.getBoolForId(wid, prefs, "caption", false) ? WidgetBubbleUtils.getIntForId(wid, prefs, "caption_color", Color.WHITE) : 0;

            // A changed contact list switches on resize mode, and it stays on for the remaining
            // widgets of this pass.
            if (!forceRefresh && autoWidgets.contains("" + wid)) {
               doResize = addContacts(wid, doResize, ids_of_distress.toString());
            }
            // Drawn widgets are added to "widgets" in the same sign rule the cleanup uses.
            if (!grownUps.contains(""+(isWidgetType(0)?-wid:wid))) {
               grownUps.add(""+(isWidgetType(0)?-wid:wid));
               prefs.edit().putStringSet("widgets", grownUps).apply();
            }
            if (!isWidgetType(0))
               bookmarks = database.buildLayoutItems(wid, noDj || isExpired(), WidgetBubbleUtils.getIntForId(wid, prefs, "variance", 4), WidgetBubbleUtils.getMaxSize(wid, prefs), !nameForWidgets);
            // True when the list holds exactly two items and the first is a clock; this hides the
            // gear and changes the clock's tap action.
            boolean lastIsClock = bookmarks != null && bookmarks.size()==2 && bookmarks.get(0).isClockLink();
            RemoteViews combinedViews, views[] = new RemoteViews[2];
            boolean canEdit = prefs.getInt("wedit", -1) == wid;
            boolean doLand = prefs.getBoolean("launcher_rotate", false);
            int firstSet, lastSet;
            // Without "launcher_rotate" only the current orientation is built, index 1 when the
            // stored width is at least the height. With it both are built and combined at the end.
            if (!doLand) {
               firstSet = lastSet = ((maxSizeW >= maxSizeH) ? 1 : 0);
            } else {
               firstSet = 0;
               lastSet = 1;
            }
            boolean showPlusTool = WidgetBubbleUtils.getIntForId(wid, prefs, "revised_contact_action", 9)==8 && WidgetBubbleUtils.getBoolForId(wid, prefs, "flower", true);
            int margin = WidgetBubbleUtils.getIntForId(wid, prefs, "margin", LauncherConstants.defaultMargin);
            int bubbleColor = WidgetBubbleUtils.getBubbleColor(prefs, wid);
            int theAlpha = Color.alpha(bubbleColor);
            int theRadius = WidgetBubbleUtils.getIntForId(wid, prefs, "corner", LauncherConstants.defaultCorner);
            // The caption inset is half the corner radius plus a quarter of the margin, fixed
            // before a transparent colour sets the radius to 0.
            int padCaption = theRadius /2 + margin/4;
            if (theAlpha==0)
               theRadius=0;
            for (int i = firstSet; i <= lastSet; i++) {
               boolean freeze = canEdit && WidgetBubbleUtils.getBoolForId(wid, prefs, "freeze",false);
               // For landscape, widget 42 and a 1080-px short side, res_variant is "l42", resKey
               // "1080l42" and finalResKey "108042", the other orientation's key.
               String res_variant = (i == 1?"l":"")+wid;
               String resKey = ""+minPhysical + res_variant;
               String finalResKey = ""+minPhysical + ((i == 1?"":"l"))+wid;
               // The animation needs a positive duration and a centre point stored under any of
               // the three keys, in both coordinates.
               boolean animated = WidgetBubbleUtils.getIntForId(wid, prefs, "anim", -LauncherConstants.defaultAnimMillis)>0 &&
                     (prefs.contains("centerX"+resKey) || prefs.contains("centerX"+finalResKey) ||prefs.contains("centerX"+res_variant) ) &&
                     (prefs.contains("centerY"+resKey) || prefs.contains("centerY"+finalResKey) || prefs.contains("centerY"+res_variant) );
               // A negative size marks no stored size, for the database lookup below.
               int width = (int) (-wid * 1f), height = width;
               boolean h= prefs.contains("h" + resKey);
               // A size under the older key is copied to the resolution key once.
               if (!h && prefs.contains("h" + res_variant)) {
                  h = true;
                  prefs.edit().putFloat("h"+resKey, prefs.getFloat("h"+res_variant, 0)).putFloat("w"+resKey, prefs.getFloat("w"+res_variant, 0)).apply();
               }

               if (h) {
                  try {
                     height = (int) prefs.getFloat("h" + resKey, 0);
                     width = (int) prefs.getFloat("w" + resKey, 0);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               // Before Android 9, displays under 300×300 px use the whole screen less 19 px of
               // height. Exactly 320×320 uses 320 px.
               if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
                  if (maxSizeW < 300 && maxSizeH < 300) {
                     height = maxSizeH - 19;
                     width = maxSizeW ;
                     h=true;
                  } else if (maxSizeH == 320 && maxSizeW == 320) {
                     height = 320;
                     width = 320;
                  }
               }
               // Launcher-safe mode and unknown sizes take the size from the database's recorded
               // measurements.
               if (launcherSafe || (height < 0 || width < 0)) {
                  height = database.getMeasured("h" + (i == 1?"l":""), height, minPhysical);
                  width = database.getMeasured("w" + (i == 1?"l":""), width, minPhysical);
               }

               boolean hasSize;
               if (height>=0 && width>=0) {
                  // Scales by stretch and padding only on the generic path. If the result exceeds
                  // the screen while stretch is about 1 or below, stretch shrinks. From 1 it drops
                  // to 1/density, so 0.5 at density 2; after that to 1/(1/s + 0.1), so 0.5 becomes
                  // about 0.476. The shrink repeats until it fits. The shrunk stretch carries over
                  // to later widgets and orientations in this pass.
                  if (!launcherSafe && !bSamsungGuess && !bSamsung && prefs.getInt("samsung" + wid, 0) <= 0) {
                     do {
                        CloudItem.height =  (int) (height * stretch_y + pad_y * metrics.density);
                        CloudItem.width = (int) (width * stretch_x  + metrics.density * pad_x);
                        // shrink until the widget fits on screen
                        if (!launcherSafe && stretch_x<1.01f && (CloudItem.height>(i==1?minPhysical:Math.max(maxSizeW , maxSizeH)) || CloudItem.width>(i==0?minPhysical:Math.max(maxSizeW , maxSizeH)))){
                           stretch_y=stretch_x=1f/(Math.abs(stretch_x -1)<0.001?metrics.density:(1/ stretch_x +.1f));
                        }
                     } while (stretch_x<.999f && !launcherSafe && (CloudItem.height>(i==1?minPhysical:Math.max(maxSizeW , maxSizeH)) || CloudItem.width>(i==0?minPhysical:Math.max(maxSizeW , maxSizeH))));
                  } else {
                     CloudItem.height = height;
                     CloudItem.width = width;
                  }

                  // Sizes under maxGap are raised to a maxGap square and treated as unmeasured, so
                  // the bubble gap gets no size factor.
                  if (!bSamsungGuess && !bSamsung && (CloudItem.height < maxGap || CloudItem.width < maxGap)) {
                     CloudItem.height = maxGap;
                     CloudItem.width = maxGap;
                     h = false;
                  }
                  hasSize = true;
               } else hasSize = false;
               // The rescale puzzle draws at two-thirds of the scaled size. For example, 900 px
               // wide at scale 1 gives a 600 px canvas.
               if (manualRescale) {
                  if (scalex[i] ==0 || scaley[i]==0) {
                     scaley[i] = scalex [i] = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1 ? 1: metrics.density;
                  }
                  views[i] = new RemoteViews(pkg, R.layout.puzzle_rescale_measure);
                  CloudItem.width = (int) (CloudItem.width * 2 * scalex[i]/3);
                  CloudItem.height = (int) (CloudItem.height * 2 * scaley[i]/3);
                  views[i].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.BLANK_URI_FORMAT
                        , CloudItem.width, CloudItem.height,0)));
                  views[i].setOnClickPendingIntent(R.id.up, createActionIntent(wid, wid, this.context, "puzzleup"));
                  views[i].setOnClickPendingIntent(R.id.down, createActionIntent(wid, wid, this.context, "puzzledown"));
                  views[i].setOnClickPendingIntent(R.id.right, createActionIntent(wid, wid, this.context, "puzzleright"));
                  views[i].setOnClickPendingIntent(R.id.left, createActionIntent(wid, wid, this.context, "puzzleleft"));
                  views[i].setOnClickPendingIntent(R.id.done, createActionIntent(wid, wid, this.context, "puzzleok"));
                  views[i].setOnClickPendingIntent(R.id.clear, createActionIntent(wid, wid, this.context, "puzzlecancel"));
                  views[i].setOnClickPendingIntent(R.id.help, createActionIntent(wid, wid, this.context, "puzzlehelp"));

               }

               else if ((prefs.getBoolean("measure_mode", false) && measuringWidgetId == 0) || measuringWidgetId == wid) {
                  views[i] = new RemoteViews(pkg, R.layout.measure_widget);
                  views[i].setOnClickPendingIntent(R.id.ok, createActionIntent(wid, wid, this.context, "editok"));
                  setupPendingIds.remove("" + wid);
               } else if (launcherSafe && !hasSize ) {
                  views[i] = new RemoteViews(pkg, R.layout.unmeasured_widget);
                  views[i].setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, wid, this.context, "editmeasure"));
                  setupPendingIds.remove("" + wid);
               } else if (!h && !hasSize) {
                  views[i] = new RemoteViews(pkg, R.layout.bubbles_init);
                  views[i].setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, wid, this.context, "edittweak"));
                  setupPendingIds.remove("" + wid);
               } else if (bookmarks != null && !bookmarks.isEmpty()) {
                  int bg= R.id.background, toolbar = R.id.toolbar;
                  // Scaled layouts draw a blank canvas sized through BLANK_URI_FORMAT. On API
                  // above N the bubble area itself is scaled; below that only the canvas gets the
                  // scaled size.
                  if (!launcherSafe && scalex[i]!=0 && scaley[i]!=0) {
                     int layout = showName == 0 ? R.layout.bubbles : R.layout.bubbles_caption;
                     if (Build.VERSION.SDK_INT>Build.VERSION_CODES.N) {
                        CloudItem.width *= scalex[i];
                        CloudItem.height *= scaley[i];
                        views[i] = new RemoteViews(pkg, layout);
                        views[i].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.BLANK_URI_FORMAT
                              , CloudItem.width, CloudItem.height, theRadius)));
                     }
                     else {
                        views[i] = new RemoteViews(pkg, layout);
                        views[i].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.BLANK_URI_FORMAT
                              , (int)(CloudItem.width * scalex[i]), (int)(CloudItem.height * scaley[i]), theRadius)));
                     }
                  } else if (theRadius>0) {
                     views[i] = new RemoteViews(pkg, showName == 0 ? R.layout.old_bubbles_corner : R.layout.old_bubbles_caption);
                     views[i].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.BLANK_URI_FORMAT
                           , CloudItem.width, CloudItem.height, theRadius)));
                  } else  {
                     views[i] = new RemoteViews(pkg, showName == 0 ? R.layout.old_bubbles : R.layout.old_bubbles_caption);
                     if (showName == 0) {
                        bg =  R.id.bubbles;
                        toolbar = R.id.bubbles;
                     }
                  }
                  // Clears both containers, so each holds only the views added below.
                  views[i].removeAllViews(R.id.bubbles);
                  views[i].removeAllViews(toolbar);
                  // A background tap sends "edithidden", which the receiver treats as the first of
                  // a double tap, when double tap or the hidden pencil is on.
                  if (prefs.getBoolean("double_tap", true) || WidgetBubbleUtils.getBoolForId(wid, prefs, "hidden_pencil", false))
                     views[i].setOnClickPendingIntent(R.id.bubbles, createActionIntent(wid, wid, this.context, "edithidden"));
                  else
                     views[i].setOnClickPendingIntent(R.id.bubbles,  null);
                  // A transparent colour draws no background. A square widget gets the plain
                  // colour. A rounded one tints the canvas with the opaque colour and sets the
                  // alpha apart: 0x80FF0000 gives filter 0xFFFF0000 and alpha 128.
                  if (theAlpha==0) {
                  views[i].setInt(bg, "setBackgroundColor", Color.TRANSPARENT);
                  } else {
                     if (theRadius==0)
                        views[i].setInt(bg, "setBackgroundColor", bubbleColor);
                     else {
                        views[i].setInt(bg, "setBackgroundColor", Color.TRANSPARENT);
                        views[i].setViewVisibility(R.id.canvas, View.VISIBLE);
                        views[i].setInt(R.id.canvas, "setColorFilter", 0xff000000|bubbleColor);
                        views[i].setInt(R.id.canvas, "setAlpha", theAlpha);
                  }
                  }
                  if (showName!=0) {
                     views[i].setTextColor(R.id.caption,showName);
                     views[i].setTextViewText(R.id.caption,prefs.getString("name"+wid,""));
                     views[i].setViewPadding(R.id.caption,padCaption,padCaption,0,0);


                  }
                  setupPendingIds.remove("" + wid);
                  // Bubbles below this radius use the icon. On 1080×2400 it is sqrt(2,592,000) =
                  // 1609, and 1609/20 = 80 px.
                  int minSide = (int) Math.sqrt(metrics.widthPixels*metrics.heightPixels) / 20;
                  // Cached positions are reused unless resize mode is on.
                  String circle = doResize ? null : prefs.getString("circle" + (i == 1 ? "land" : "") + wid, null);
                 int toolSize = padding/5;
                  float lovetap = 1;
                  // For measured sizes the gap grows with the widget's share of the screen, plus
                  // 0.3. Half the width and a quarter of the height give 0.675.
                  if (h) {
                     lovetap = ((float) CloudItem.height / maxSizeH + (float) CloudItem.width / maxSizeW) / 2 + .3f;
                  }
                  // The gap falls back to the per-widget value, then the global one, then
                  // padding/4, which is 5 dp.
                  CloudItem.padding = prefs.getInt("gap" + wid, prefs.getInt("gap", padding/4)) * lovetap;
                  CloudItem.ringMode = this.context.getResources().getDimensionPixelSize(R.dimen.tool_size);
                  CloudItem.shapeType = prefs.getInt("layout" + wid ,prefs.getInt("layout",2));
                  // A new widget gets a random angle for shape 2 and 0 for others. A stored angle
                  // of more than 100 in size is replaced by a random one, and both cases are
                  // saved.
                  if (!prefs.contains("rad" + wid)) {
                     CloudItem.angle = (float) (CloudItem.shapeType==2 ?  Math.random() * 2 * Math.PI : 0);
                     prefs.edit().putFloat("rad" + wid, CloudItem.angle).apply();
                  }
                  else {
                     CloudItem.angle = prefs.getFloat("rad" + wid, -1);
                     if (Math.abs(CloudItem.angle)>100) {
                        CloudItem.angle= (float) (Math.random()*2*Math.PI);
                        prefs.edit().putFloat("rad" + wid, CloudItem.angle).apply();
                     }
                  }
                  // The margin shrinks only the layout area; the full size is restored after
                  // layout for the positioning maths.
                  int w = CloudItem.width, h1 = CloudItem.height;
                  CloudItem.width -=margin; CloudItem.height-=margin;
                  // Space is kept for the gear bubble only when one is drawn.
                  int shift = !lastIsClock && !nameForWidgets ? padding : 0;
                  // A failed layout ends the whole pass; this and the remaining widgets keep their
                  // current views.
                  if (!CloudItem.layout(circle, bookmarks, h, shift , bookmarks.get(bookmarks.size()-1).getOrder(), updateTask)) {
                     database.close();
                     if (updateTask == this)
                        updateTask =null;
                     return null;
                  }
                  CloudItem.width = w; CloudItem.height = h1;
                  int k = 0;
                  String coordinates = "";
                  for (CloudItem bubble : CloudItem.circles) {
                     if (isCancelled()) {
                        database.close();
                        CloudItem.reset();
                        if (updateTask == this)
                           updateTask = null;
                        return null;
                     }
                     // Layout may return more circles than items, so drawing stops at the list
                     // end.
                     if (k >= bookmarks.size()) {
                        break;
                     }
                     String url;
                     // Fresh positions are collected as "x,y,r#" per bubble and saved below as the
                     // cache for this orientation.
                     if (circle == null)
                        coordinates += "" + (bubble.posX)+","+bubble.posY+","+bubble.radius+"#";
                     long itemid = bookmarks.get(k).getId();
                     // The last circle holds the gear when drawn; its click is "edithit", which
                     // enters or leaves edit mode.
                     if (k == CloudItem.circles.size() - 1) {//gear button
                        if (!nameForWidgets && !lastIsClock) {
                           combinedViews = new RemoteViews(pkg, R.layout.tool);
                           if (addDescription) {
                              int descId=R.string.edit_delete_hint;
                              if (canEdit) descId = isWidgetType(0)?R.string.done:(isWidgetType(2)?R.string.add_contacts:R.string.add_apps);
                              combinedViews.setContentDescription(R.id.bubble, this.context.getString(descId));
                           }
                           // Editing shows the add icon for app and contact widgets and a check
                           // mark for type 0; otherwise a pencil.
                           combinedViews.setImageViewResource(R.id.bubble, canEdit && !isWidgetType(0) ? android.R.drawable.ic_menu_add : (canEdit ? R.drawable.ic_checkmark : android.R.drawable.ic_menu_edit));
                           combinedViews.setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, wid, this.context, "edithit"));
                           // Frame padding places the bubble. posX/posY are offsets from the
                           // centre. In a 600×400 area, a bubble at (100,-50) with radius 40 gets
                           // left 360, top 110, right 160 and bottom 210, leaving an 80 px square.
                           combinedViews.setViewPadding(R.id.frame, (bubble.posX + CloudItem.width / 2 - bubble.radius),
                                 (bubble.posY + CloudItem.height / 2 - bubble.radius),
                                 (CloudItem.width / 2 - bubble.posX - bubble.radius),
                                 (CloudItem.height / 2 - bubble.posY - bubble.radius));
                           views[i].addView(R.id.bubbles, combinedViews);
                        }
                     } else if (itemid<0) {//add contact gift
                        int image=WidgetBubbleUtils.tabIconIds[getWidgetType()];
                        url=bookmarks.get(k).getLink();
                        int layout = R.layout.bubble;
                        combinedViews = new RemoteViews(pkg,layout);
                        if (addDescription) {
                           combinedViews.setContentDescription(R.id.bubble, this.context.getString(R.string.action_go_pro));
                        }
                        combinedViews.setImageViewResource(R.id.bubble, image);
                        combinedViews.setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, itemid, this.context, url));
                        combinedViews.setViewPadding(R.id.frame, (bubble.posX + CloudItem.width / 2 - bubble.radius),
                              (bubble.posY + CloudItem.height / 2 - bubble.radius),
                              (CloudItem.width / 2 - bubble.posX - bubble.radius),
                              (CloudItem.height / 2 - bubble.posY - bubble.radius));
                        views[i].addView(R.id.bubbles, combinedViews);
                     } else {//url normal
                        url = (bookmarks.get(k).getLink());
                        // The three characters after "clock:" give codes relative to '@', so
                        // "clock:ABC" gives 1, 2 and 3. 'S' at index 9 selects the square form,
                        // and a third code of 61 selects the centred style.
                        boolean clockLink = url.startsWith("clock:");
                        boolean noTap;
                        if (clockLink && url.length()>9) {
                           noTap = bookmarks.get(k).isUnordered() && !isWidgetType(0);
                           int cc[] = {0, 0, 0};
                           for (int head = 0; head < 3; head++) {
                              cc[head] = url.charAt(6 + head) - '@';
                           }
                           boolean center = cc[2] == 61;
                           boolean square = (url.charAt(9) == 'S');
                           int clockSquareLayout = R.layout.clock_layout;
                           if (canEdit)
                              clockSquareLayout = swapWidgetId >= 0 && swapWidgetId != itemid ? (square ? R.layout.swap_square : R.layout.swap_round) : (square ? R.layout.delete_square : R.layout.delete_round);
                           combinedViews = new RemoteViews(pkg, clockSquareLayout);
                           combinedViews.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + String.format("icon%s.png", itemid)));
                           String[] clock = null;
                           int cosmetic = 0;
                           // The cosmetic inset percent is the sixth colon field; a bad number
                           // leaves 0.
                           try {
                              if (!center) {
                                 clock = url.split(":");
                                 cosmetic = Integer.parseInt(clock[5]);
                              } else cosmetic = Integer.parseInt(url.split(":")[5]);
                           } catch (NumberFormatException e) {
                              e.printStackTrace();
                           }
                           if (center) {
                              // The centred style caps a large bubble. Radius 1000 with cosmetic
                              // 100 gives 1000-500 = 500 > 400, so the radius becomes 160000/200 =
                              // 800.
                              if (bubble.radius - bubble.radius * 2 * cosmetic / 400 > 400)
                                 bubble.radius = 400 * 400 / (400 - cosmetic * 2);
                           }
                           // The inset is r×2c/(c+400), so radius 50 with cosmetic 100 gives
                           // 10000/500 = 20 px on each side.
                           int inset = bubble.radius * 2 * cosmetic / (cosmetic + 400);
                           if (inset > 0) {
                              combinedViews.setViewPadding(R.id.inner, inset, inset, inset, inset);
                           }
                           if (center) {
                              int reverseClockLayoutId = BubbleLayouts.ICON_LAYOUTS_DAY[cc[0]];
                              combinedViews.addView(R.id.inner,new RemoteViews(pkg, reverseClockLayoutId));
                              int binaryClockLayoutId = BubbleLayouts.ICON_LAYOUTS_NIGHT[cc[1]];
                              combinedViews.addView(R.id.inner,new RemoteViews(pkg, binaryClockLayoutId));
                           } else {
                              // Head sizes and offsets are percentages of the inner diameter; with
                              // a target of 100 px, size 20 gives 20 px text.
                              int target = bubble.radius * 2 - inset * 2;
                              int clockHeadSize[] = {12,20,12};
                              int clockHeadColor[] = {Color.RED,Color.WHITE,Color.YELLOW};
                              int padTop = 0, padBottom = 0;
                              // Each head reads size, colour and offset from the fields named by
                              // the slot arrays and skips code 62. Head 0 pads on top, and head 1
                              // on top when positive. A non-positive head 1 offset is negated onto
                              // the bottom: -10% of 100 gives bottom 10. Head 2 pads on the bottom
                              // as given. A parse failure keeps the previous head's padding.
                              if (clock!=null)
                                 for (int head = 0; head < 3; head++) {
                                    if (cc[head]==62) continue;
                                    try {
                                       clockHeadSize[head]= Integer.parseInt(clock[BubbleLayouts.SLOT_GROUP_1[head]]);
                                       clockHeadColor[head]= Integer.parseInt(clock[BubbleLayouts.SLOT_GROUP_2[head]]);
                                       padTop = Integer.parseInt(clock[BubbleLayouts.SLOT_GROUP_3[head]])*target/100;
                                       if (head != 0 && (head != 1 || padTop <= 0)) {
                                          if (head != 2)
                                             padTop = -padTop;
                                          padBottom = padTop;
                                          padTop = 0;
                                       } else {
                                          padBottom = 0;
                                       }
                                    } catch (NumberFormatException e) {
                                       e.printStackTrace();
                                    }
                                    int defaultView=BubbleLayouts.getLayoutRes(cc[head]);
                                    combinedViews.addView(R.id.inner, new RemoteViews(pkg,defaultView));

                                    combinedViews.setTextViewTextSize(BubbleLayouts.TEXT_IDS[head],TypedValue.COMPLEX_UNIT_PX, clockHeadSize[head]*target/100);
                                    combinedViews.setTextColor(BubbleLayouts.TEXT_IDS[head],clockHeadColor[head]);
                                    if (padBottom + padTop>0)
                                       combinedViews.setViewPadding(BubbleLayouts.TEXT_IDS[head],0,padTop,0,padBottom);
                                 }
                           }
                           final String icon = String.format("link%s.png", itemid);
                           File asset = new File(filesDir, icon);
                           // A link image, when present, is overlaid on top of the clock.
                           if (asset.exists()) {
                              combinedViews.addView(R.id.inner,new RemoteViews(pkg, R.layout.ztop));
                              combinedViews.setImageViewUri(R.id.top, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/"+String.format("link%s.png", itemid)));
                           }
                           // When editing, a no-tap clock opens config and other clocks keep their
                           // link. Outside editing, clocks go to the hidden-tap or edit handling.
                           if (canEdit && noTap)
                              url ="editconfig";
                           else if (!canEdit )
                              url = (noTap && lastIsClock ? "edithiddenclock" : "edithit");
                        } else {
                           noTap = false;
                           String badgeKey = null;
                           boolean isBadged = false;
                           // Badges are looked up only outside edit mode and only for "app:"
                           // links, keyed by the second field.
                           if (!canEdit && items!=null && url.startsWith("app:")) {
                              badgeKey = url.split(":")[1];
                              isBadged = items.containsKey(badgeKey);
                           }
                           int layout;
                           if (canEdit) {
                              layout = swapWidgetId >= 0 && swapWidgetId != itemid ? R.layout.swap : R.layout.delete;
                           } else
                              layout = addDescription?(isBadged ?R.layout.bubble_label_badge:R.layout.bubble_label): (isBadged ?R.layout.bubble_badge:R.layout.bubble);
                          combinedViews = new RemoteViews(pkg, layout);
                          if (isBadged)
                             combinedViews.setImageViewUri(R.id.badge, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/badges" + items.get(badgeKey) + ".png"));
                           boolean hasUrl = false;
                           // small bubbles and bubbles without a link image use the icon
                           if (bubble.radius < minSide || !(new File(filesDir, "link" + itemid + ".png")).exists()) {
                              if ((new File(filesDir, "icon" + itemid + ".png")).exists()) {
                                 hasUrl = true;
                                 combinedViews.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/icon" + itemid + ".png"));
                              }
                           }
                           if (!hasUrl) {
                              // Without an icon a small bubble shows the help drawable; a larger
                              // one falls back to the link image URI.
                              if (bubble.radius < minSide)
                                 combinedViews.setImageViewResource(R.id.bubble, R.drawable.m_help);
                              else
                                 combinedViews.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/link" + itemid + ".png"));
                           }
                       }
                        // Labels and sizes use the edit or label layouts. Text sizes follow the
                        // radius: a quarter for the size text and a fifth for the label.
                        if (canEdit || addDescription) {
                           if (canEdit && noTap) {
                              combinedViews.setTextViewText(R.id.size, this.context.getString(R.string.main));
                              combinedViews.setTextViewTextSize(R.id.size,TypedValue.COMPLEX_UNIT_PX,bubble.radius/4);
                           }
                           else
                           if (freeze) {
                              combinedViews.setTextViewText(R.id.size,Integer.toString(bookmarks.get(k).flags));
                              combinedViews.setTextViewTextSize(R.id.size,TypedValue.COMPLEX_UNIT_PX,bubble.radius/4);
                           } else
                              if (canEdit)
                                 combinedViews.setViewVisibility(R.id.size, View.GONE);
                           if (!clockLink || canEdit) {
                              if (clockLink && !noTap) {
                                 combinedViews.setViewVisibility(R.id.label, View.GONE);
                              } else {
                                 CharSequence label = getBubbleLabel(url);
                                 combinedViews.setContentDescription(R.id.bubble, label);
                                 combinedViews.setTextViewText(R.id.label, label);
                                 combinedViews.setTextViewTextSize(R.id.label, TypedValue.COMPLEX_UNIT_PX, bubble.radius / 5);
                              }
                           }
                        }

                           if (canEdit)
                            combinedViews.setViewPadding(R.id.bubble,toolSize,toolSize,toolSize,toolSize);
                           // Animated widgets, home links and contacts with the flower tool send
                           // the position so the receiver can start an animation or the flower.
                           // While editing, non-clock bubbles send "link<id>".
                           if (animated || url.startsWith("home:") || (url.startsWith("contact:") && showPlusTool))
                              combinedViews.setOnClickPendingIntent(R.id.bubble, createPositionedIntent(wid, itemid, this.context, canEdit&&!clockLink?"link"+itemid:url, bubble.posX,bubble.posY,bubble.radius));
                           else
                              combinedViews.setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, itemid, this.context, canEdit&&!clockLink?"link"+itemid:url));
                           int fx = bubble.posX,fy = bubble.posY;
                           combinedViews.setViewPadding(R.id.frame,
                                 fx + CloudItem.width / 2 - bubble.radius,
                                 fy + CloudItem.height / 2 - bubble.radius,
                                 CloudItem.width / 2 - fx - bubble.radius,
                                 CloudItem.height / 2 - fy - bubble.radius
                           );
                           // Only a no-tap clock in edit mode during swap mode is left out.
                           if (!noTap || !canEdit || swapWidgetId<0)
                              views[i].addView(R.id.bubbles, combinedViews);
                        }
                        k++;
                     }

                     // The new positions are saved only when they were computed in this pass.
                     if (circle==null) {
                        prefs.edit().putString("circle"+(i>0?"land":"")+wid, coordinates).apply();
                     }

                     // The toolbar is drawn only for the widget in edit mode and only while the
                     // full editor is not open.
                     if (canEdit && !toolsOpen) {
                        // With 8 buttons the full layout is chosen once 330 dp passes four fifths
                        // of the widget width.
                        boolean moreTools = (toolButtonIds.length*40+10)*metrics.density > CloudItem.width *4/5;

                        int toolSet = prefs.getBoolean("widet_tool_top",false)?(moreTools? R.layout.widget_edit_internal_top_full:R.layout.widget_edit_internal_top):(moreTools? R.layout.widget_edit_internal_bottom_full:R.layout.widget_edit_internal_bottom);
                        combinedViews = new RemoteViews(pkg, toolSet);
                        for (int t=0; t<toolButtonIds.length; t++) {
                              // Button t is hidden when t×40 dp exceeds the width less 50 dp. At
                              // density 2 and 600 px, 80t > 500 hides t = 7, the settings button.
                              if (  t*(40)*metrics.density > CloudItem.width-50*metrics.density ) {
                                 combinedViews.setViewVisibility(toolButtonIds[t],View.GONE);
                                 continue;
                              }
                              int buttonId = toolButtonIds[t];
                              if (buttonId == R.id.swap) {
                                 // For 5 s after a rotation the swap slot shows rotate-left. In
                                 // swap mode it shows the button that leaves swap mode.
                                 if (System.currentTimeMillis()-lastSwapTime< 5000) {
                                       combinedViews.setViewVisibility(R.id.swap, View.GONE);
                                       buttonId = R.id.rotateLeft;
                                       combinedViews.setViewVisibility(R.id.rotateLeft, View.VISIBLE);
                                 } else if (swapWidgetId == 0) {
                                    combinedViews.setViewVisibility(R.id.swap, View.GONE);
                                    buttonId = R.id.tool_swap;
                                    combinedViews.setViewVisibility(R.id.tool_swap, View.VISIBLE);
                                 }
                              }
                              else if (buttonId == R.id.settings) {
                                  // The settings button shows the icon of the current shape.
                                  int oldLayout = WidgetBubbleUtils.getIntForId(wid, prefs, "layout", 2);
                                  for (int li = 0; li < LauncherConstants.DEFAULT_SHAPES.length; li++)
                                     if (LauncherConstants.DEFAULT_SHAPES[li] == oldLayout) {
                                        combinedViews.setImageViewResource(buttonId, LauncherConstants.FAV_DRAWABLES[li]);
                                        break;
                                     }
                              }
                              // The button id is passed as myid, which the receiver reads back
                              // from the action.
                              combinedViews.setOnClickPendingIntent(buttonId, createActionIntent(wid, buttonId, this.context, "tool"+buttonId));
                           }
                        views[i].addView(toolbar, combinedViews);
                     }
               } else {
                  // empty widget: offer adding items or buying more widgets
                  boolean buy = false;
                  // Empty widgets offer the purchase page instead of setup. Type 1 does so when
                  // another app widget (id under 99999) has items, checked when isExpired is false
                  // or the "edit" condition holds. Type 2 does so when isExpired is false or
                  // "edit" does not end with the build display string.
                  if (isWidgetType(1)) {
                     if (!isExpired() || (edit != null && edit.charAt(19) < edit.charAt(13))) {
                        for (String other : grownUps) {
                           if (Integer.parseInt(other) < 99999 && !other.equals("" + wid)
                                 && database.countWidgetItems(Integer.parseInt(other)) > 0) {
                              buy = true;
                              break;
                           }
                        }
                     }
                  } else if (isWidgetType(2)) {
                     buy = !isExpired() || (edit != null && !edit.endsWith(Build.DISPLAY));
                  }
                  // The first-run layout is picked by widget type: links, apps or contacts, the
                  // latter two in a paid form when buy is set.
                  int firstLayout = (new int[]{R.layout.links4first,
                        buy ? R.layout.apps4first2free : R.layout.apps4first,
                        buy ? R.layout.contacts4first2free : R.layout.contacts4first})[getWidgetType()];
                  views[i] = new RemoteViews(pkg, firstLayout);
                  views[i].setOnClickPendingIntent(R.id.bubble, createActionIntent(wid, wid, this.context, buy ? "editbuy2" : "editzero"));
                  // Marks the widget as awaiting setup so an edit tap opens the picker.
                  setupPendingIds.add("" + wid);
               }
                     // Between the portrait and landscape builds, CloudItem gets a landscape start
                     // size. Stored landscape sizes are scaled by stretch and padding, legacy "hl"
                     // sizes are copied to the resolution key, and anything under maxGap becomes
                     // maxGap. The next loop run overwrites it when it finds a size.
                     if (i<lastSet) {
                        CloudItem.width = CloudItem.height = maxGap;
                        String landKey = ""+minPhysical + "l" + wid;
                        String landVariant = "l" + wid;
                        if (prefs.contains("h" + landKey)) {
                           CloudItem.height = (int) (prefs.getFloat("h" + landKey, maxGap) * (stretch_y) + pad_y * metrics.density);
                           CloudItem.width = (int) (prefs.getFloat("w" + landKey, maxGap) * (stretch_x) + metrics.density * pad_x);
                        } else
                        if (prefs.contains("hl"+wid)) {
                           prefs.edit().putFloat("h" + landKey, CloudItem.height = (int)prefs.getFloat("h"+landVariant, CloudItem.height)).
                                 putFloat("w" + landKey, CloudItem.width = (int)prefs.getFloat("w"+landVariant, CloudItem.width)).apply();
                        }
                        if (CloudItem.height < maxGap || CloudItem.width < maxGap)
                           CloudItem.width = CloudItem.height = maxGap;
                     }

                  }
               // One built orientation is pushed alone. Two are combined with the
               // landscape-portrait constructor, so the host picks by orientation.
               try {
                  if (firstSet == lastSet)
                     manager.updateAppWidget(wid, views[firstSet]);
                  else
                     manager.updateAppWidget(wid, new RemoteViews(views[lastSet], views[firstSet]));
               } catch (Exception e) {
                  // Any failure retries with only the current orientation, and in every case shows
                  // the out-of-memory toast; if the retry also fails, the toast shows twice.
                  try {
                     manager.updateAppWidget(wid, views[metrics.widthPixels < metrics.heightPixels ?  firstSet: lastSet]);
                  } catch (Exception e2) {
                  try {
                     showOutOfMemory();
                  }
                  catch (Exception e3) {
                     e3.printStackTrace();
                  }
                  }
                  try {
                     showOutOfMemory();
                  }
                  catch (Exception e3) {
                     e3.printStackTrace();
                  }
                     e.printStackTrace();
               }

            }
         // A normal end clears updateTask only if this pass still holds it, so a newer pass
         // started by the retry loop is not cleared.
         database.close();
         CloudItem.reset();
         if (updateTask == this)
            updateTask = null;
         return null;
         }

      CharSequence getBubbleLabel(String url) {
         String[] split = null;
         try {
            split = url.split(":");
            switch (split[0]) {
               case "clock" :
                  return this.context.getString(R.string.clockBubble);
               case "contact" :
                  return split[2];
               case "app" :
                  Intent intent = new Intent(Intent.ACTION_MAIN);
                  intent.addCategory(Intent.CATEGORY_LAUNCHER);
                  intent.setClassName(split[1], split[2]);
                  ResolveInfo packageInfo = packageManager.resolveActivity(intent, 0);
                  if (packageInfo == null) {
                     intent = new Intent();
                     intent.setPackage(split[1]);
                     intent.addCategory(Intent.CATEGORY_LAUNCHER);
                     packageInfo = packageManager.resolveActivity(intent, 0);
                     if (packageInfo == null)
                        return "??";
                     else
                        return packageInfo.loadLabel(packageManager).toString();
                  } else
                     return packageInfo.activityInfo.loadLabel(packageManager).toString();
               case "task" :
               case "shortcut" :
                  return split[1];
               case "folder":
                  // The folder id may carry a minus sign, removed so the name key matches.
                  return prefs.getString("name"+split[1].replace("-",""),"/");
               case "home":
                  if (split[1].isEmpty())
                     return WidgetBubbleUtils.shortenUrl(split[2]) ;
                  else
                     return split[1].replace("\u2593", ":");
            }
            if (split[0].startsWith("edit"))
               return this.context.getString(R.string.clockBubble);
            return url.substring(0, Math.min(url.length(), 30)).
                  replace("/www.", "/").
                  replace("http://", "").
                  replace("https://", "");
         } catch (Exception e) {
            e.printStackTrace();
            return "?";
         }
      }

      @Override
      protected void onPostExecute(Void v) {
         // Finishes whichever goAsync result the receiver holds, so the broadcast ends when the
         // pass does. The shared field is cleared for the next request.
         if (pendingResult != null) {
            try {
               pendingResult.finish();
               pendingResult = null;
            } catch (Exception e) {}
         }
         super.onPostExecute(v);
      }

      @Override
      protected void onCancelled(Void v) {
         // A cancelled pass ends its goAsync result as a finished one does.
         onPostExecute(v);
      }

      /**
       * doInBackground runs off the main thread, so the toast is posted to the main looper.
       */
      private void showOutOfMemory() {
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               Toast.makeText(context, R.string.out_of_memory, Toast.LENGTH_LONG).show();
            }
         });
      }

   }
}
