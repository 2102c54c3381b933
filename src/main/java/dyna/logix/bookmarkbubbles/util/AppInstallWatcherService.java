package dyna.logix.bookmarkbubbles.util;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import dyna.logix.bookmarkbubbles.AppInstalled;

/**
 * Foreground service for API 26 and later, where the manifest no longer receives package
 * broadcasts: it registers AppInstalled at runtime for package added and removed.
 */
public class AppInstallWatcherService extends Service {
	private AppInstalled receiver;
	private boolean started = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		started = WidgetBubbleUtils.ensureApi26Foreground(started, this);
		if (receiver == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
			filter.addDataScheme("package");
			registerReceiver(receiver = new AppInstalled(), filter);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = null;
		started = WidgetBubbleUtils.stopForegroundNotice(started, this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
