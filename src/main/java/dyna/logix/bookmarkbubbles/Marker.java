package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dyna.logix.bookmarkbubbles.shared.WearMessenger;

/**
 * Service that hands the watch message path it is started with (extra "message") to the app's
 * watch link, then stops.
 */
public class Marker extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String path = intent == null ? null : intent.getStringExtra("message");
		if (path != null)
			new WearMessenger(this).sendPath(path);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
