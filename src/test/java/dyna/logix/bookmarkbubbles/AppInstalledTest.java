/*
 * Drives the package-change receiver, boot handling and contact refresh under Robolectric. It uses
 * a context whose job scheduler records the work queued for CreateDeleteButton. packageChange
 * delivers a broadcast through that context and returns the recorded intent. runWork hands that
 * intent to a freshly created service. settle waits out any pending widget update before the next
 * check or test.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.AppInstallWatcherService;
import dyna.logix.bookmarkbubbles.util.CreateDeleteButton;

/**
 * AppInstalled on boot and package changes, the CreateDeleteButton work it enqueues,
 * and the contact refresh job and its alarm twin.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstalledTest {
	Application context;
	PrefsWrapper prefs;
	JobScheduler jobs;

	/** The job scheduler Android hands the app; it also keeps the work items enqueued for job 77. */
	static class WorkQueue extends android.app.JobSchedulerImpl {
		/**
		 * Intents of recorded work items, in enqueue order; packageChange clears it before each
		 * broadcast.
		 */
		final List<Intent> work = new ArrayList<>();

		WorkQueue(Context context) {
			super(context, null);
		}

		@Override
		public int enqueue(JobInfo job, JobWorkItem item) {
			// Only items for job 77 bound to CreateDeleteButton are recorded, and every item still
			// goes on to the real scheduler.
			if (job.getId() == 77 && job.getService().getClassName().equals(CreateDeleteButton.class.getName()))
				work.add(item.getIntent());
			return super.enqueue(job, item);
		}
	}

	WorkQueue queue;
	Context device;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(context);
		jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		MyWidgetProviderTest.deliverBroadcastsAsAndroid(context);
		((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
		// JobIntentService keeps one enqueuer per service in the static map cleared above, built
		// from the first context it was given. Clearing it makes this test's enqueue build a new
		// one from device, so the work reaches queue.
		queue = new WorkQueue(context);
		// getApplicationContext returns the wrapper itself, so code that switches to the
		// application context still gets queue as its job scheduler.
		device = new ContextWrapper(context) {
			@Override
			public Context getApplicationContext() { return this; }
			@Override
			public Object getSystemService(String name) {
				return Context.JOB_SCHEDULER_SERVICE.equals(name) ? queue : super.getSystemService(name);
			}
		};
		// A launcher activity for the package lets an install resolve to the component that the
		// expected app: link names.
		ComponentName app = new ComponentName("com.example.new", "com.example.new.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@After
	public void tearDown() {
		// Lets a widget update started by the test finish, so it does not run into the next test.
		settle();
		((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
	}

	void settle() {
		TestHost.waitFor(() -> MyWidgetProvider.updateTask == null, 300);
	}

	/** Android's package broadcast to AppInstalled; returns the work it queued for CreateDeleteButton. */
	Intent packageChange(String action, String pkg, boolean replacing) {
		// Cleared first so the returned intent belongs to this broadcast; null means nothing was
		// queued.
		queue.work.clear();
		new AppInstalled().onReceive(device, new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
		return queue.work.isEmpty() ? null : queue.work.get(0);
	}

	/** Runs the queued work as the job service does. */
	void runWork(Intent work) {
		CreateDeleteButton service = Robolectric.buildService(CreateDeleteButton.class).create().get();
		// onHandleWork is invoked directly through reflection, running the work on this thread
		// without the job scheduler.
		ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, work));
		settle();
	}

	@Test
	public void bootReschedulesContactRefreshAndInstallWatcher() {
		prefs.edit().putStringSet("autocontacts", new HashSet<>(Collections.singletonList("6")))
				.putStringSet("addnew", new HashSet<>(Collections.singletonList("5"))).putBoolean("measure_mode", true).apply();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		JobInfo job = jobs.getPendingJob(ContactUpdaterJobService.JOB_ID);
		assertNotNull("contact refresh scheduled", job);
		assertEquals(ContactUpdaterJobService.class.getName(), job.getService().getClassName());
		assertEquals(180000, job.getMinLatencyMillis());
		// The default true makes this pass only if boot actually wrote measure_mode false.
		assertFalse(prefs.getBoolean("measure_mode", true));
		Intent watcher = shadowOf(context).getNextStartedService();
		assertEquals(AppInstallWatcherService.class.getName(), watcher.getComponent().getClassName());

		int listening = packageListeners();
		// Started with the intent that boot sent, the watcher must go to the foreground and
		// register one more receiver for package additions.
		AppInstallWatcherService service = Robolectric.buildService(AppInstallWatcherService.class, watcher).create().startCommand(0, 1).get();
		assertNotNull("in the foreground", shadowOf(service).getLastForegroundNotification());
		assertEquals("listens for package changes", listening + 1, packageListeners());
	}

	int packageListeners() {
		int count = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(context).getRegisteredReceivers())
			if (registered.broadcastReceiver instanceof AppInstalled && registered.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)
					&& registered.intentFilter.hasDataScheme("package"))
				count++;
		return count;
	}

	@Test
	public void installedAppJoinsTheAutoAddClouds() {
		prefs.edit().putStringSet("addnew", new HashSet<>(Collections.singletonList("5"))).apply();
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("http://x.y/", 5, false);
		// A fresh install, with widget 5 listed in addnew, queues non-delete work named after the
		// package. The default true in the delete check proves the extra was written as false.
		Intent work = packageChange(Intent.ACTION_PACKAGE_ADDED, "com.example.new", false);
		assertEquals("com.example.new", work.getStringExtra("name"));
		assertFalse(work.getBooleanExtra("delete", true));
		runWork(work);
		assertTrue(db.hasLink("app:com.example.new:com.example.new.Main", 5));
		long id = db.findBookmarkId(5, "app:com.example.new:com.example.new.Main");
		db.close();
		assertTrue("its icon is made", new File(context.getFilesDir(), "icon" + id + ".png").exists());
	}

	@Test
	public void removedAppLeavesItsClouds() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("app:com.example.old:com.example.old.Main", 5, false);
		db.addBookmark("http://x.y/", 5, false);
		// A removal with EXTRA_REPLACING counts as an update: no work is queued, and only
		// just_deleted records the package, its default "x" proving it was written.
		assertNull(packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", true));
		assertEquals("an update only marks the package", "com.example.old", prefs.getString("just_deleted", "x"));

		Intent work = packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.example.old", false);
		assertTrue(work.getBooleanExtra("delete", false));
		runWork(work);
		// Of the two items, only the web link remains.
		assertEquals(1, db.countWidgetItems(5));
		assertFalse(db.hasLink("app:com.example.old:com.example.old.Main", 5));

		// A full removal of a package with no links is run as work too and must leave the count at
		// 1.
		runWork(packageChange(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.unknown", false));
		assertEquals("an unknown package changes nothing", 1, db.countWidgetItems(5));
		db.close();
	}

	@Test
	public void contactRefreshJobAndAlarmRedrawTheContactsWidgets() {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).bindAppWidgetId(8, new ComponentName(context, MyContactsWidgetProvider.class));
		prefs.edit().putStringSet("autocontacts", new HashSet<>(Collections.singletonList("8"))).apply();

		// With a null job, onStartJob must return false, meaning no work is left running. It must
		// also draw widget 8, which is bound to the contacts provider and listed in autocontacts.
		assertFalse(Robolectric.buildService(ContactUpdaterJobService.class).create().get().onStartJob(null));
		settle();
		assertNotNull("widget drawn", shadowOf(manager).getViewFor(8));
		assertEquals("next check in 6 h", 21600000, jobs.getPendingJob(ContactUpdaterJobService.JOB_ID).getMinLatencyMillis());

		shadowOf(manager).bindAppWidgetId(8, new ComponentName(context, MyContactsWidgetProvider.class));
		// Cancelling every job first means the pending job checked below must come from
		// ContactUpdaterService itself.
		jobs.cancelAll();
		// Started directly, the alarm twin must redraw widget 8 and schedule the refresh job
		// again.
		Robolectric.buildService(ContactUpdaterService.class).startCommand(0, 1);
		settle();
		assertNotNull(shadowOf(manager).getViewFor(8));
		assertNotNull(jobs.getPendingJob(ContactUpdaterJobService.JOB_ID));
	}
}
