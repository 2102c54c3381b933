package compat;

import android.app.job.JobInfo;
import android.os.Build;

/**
 * Sets the API 26 battery-not-low requirement on a job, where the platform has it.
 */
public class JobBuilderHelper {

	public static JobInfo.Builder configure(JobInfo.Builder builder, boolean required) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setRequiresBatteryNotLow(required);
		return builder;
	}
}
