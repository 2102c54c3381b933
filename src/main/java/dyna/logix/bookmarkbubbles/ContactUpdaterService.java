package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * Alarm twin of ContactUpdaterJobService for when the job scheduler is not used: refreshes the
 * contacts widgets once, then stops.
 */
public class ContactUpdaterService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppWidgetManager awm = AppWidgetManager.getInstance(getApplication());
		int[] ids = awm.getAppWidgetIds(new ComponentName(this, MyContactsWidgetProvider.class));
		new MyContactsWidgetProvider().onUpdate(getApplicationContext(), awm, ids);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
