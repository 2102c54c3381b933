/*
 * Runs the contact widget refresh that AppInstalled.scheduleContactUpdate queues under JOB_ID: it
 * looks up every placed MyContactsWidgetProvider widget and calls the provider's onUpdate directly
 * on the main thread.
 */
package dyna.logix.bookmarkbubbles;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import androidx.work.Configuration;

public class ContactUpdaterJobService extends JobService {

	public static int JOB_ID = 72;
	private String tag=getClass().getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		new Configuration.Builder().setJobSchedulerJobIdRange(7200, 9200);
	}

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		AppWidgetManager awm = AppWidgetManager.getInstance(getApplication());
		int[] ids = awm.getAppWidgetIds(new ComponentName(this, MyContactsWidgetProvider.class));
		MyContactsWidgetProvider provider = new MyContactsWidgetProvider();
		provider.onUpdate(getApplicationContext(), awm, ids);
		// Returning false tells JobScheduler that the work finished inside onStartJob, so no
		// jobFinished call follows.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning false means an interrupted job is not rescheduled.
		return false;
	}
}
