/*
 * Builds the broadcast that asks Tasker to run a task by name, and reports whether it can be sent:
 * getStatus checks the install, then the permission, then a receiver, and returns the first that
 * fails.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The broadcast that asks Tasker to run a task by name, and whether Tasker can be asked.
 */
public class TaskerIntent extends Intent {
	/**
	 * Checked in this order; getStatus uses the first one that is installed.
	 */
	static final String[] PACKAGES = {"net.dinglisch.android.taskerm", "net.dinglisch.android.tasker"};
	static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";

	public enum Status {NotInstalled, NoPermission, NoReceiver, OK}

	public TaskerIntent(String taskName) {
		super("net.dinglisch.android.tasker.ACTION_TASK");
		putExtra("version_number", "1.1");
		putExtra("task_name", taskName);
	}

	public static Status getStatus(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String installed = null;
		for (String name : PACKAGES)
			try {
				packageManager.getPackageInfo(name, 0);
				installed = name;
				break;
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		if (installed == null)
			return Status.NotInstalled;
		if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED)
			return Status.NoPermission;
		// The query is limited to the installed package, so another app answering the same action
		// does not count as OK.
		if (packageManager.queryBroadcastReceivers(new Intent("net.dinglisch.android.tasker.ACTION_TASK").setPackage(installed), 0).isEmpty())
			return Status.NoReceiver;
		return Status.OK;
	}
}
