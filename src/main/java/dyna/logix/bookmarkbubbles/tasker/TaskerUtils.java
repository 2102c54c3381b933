package dyna.logix.bookmarkbubbles.tasker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * What the host (Tasker) hands the plug-in's edit screen as intent extras: the variables that
 * are relevant where the action is edited, and whether it replaces variables in the settings.
 */
public class TaskerUtils {
	static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
	static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	static final String VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
	static final int CAPABILITY_SETTING_VARIABLE_REPLACEMENT = 16;

	public static boolean hasRelevantVariables(Bundle extras) {
		return extras != null && extras.getStringArray(RELEVANT_VARIABLES) != null;
	}

	/**
	 * The variable names alone; each entry the host sends may carry a label and a description on
	 * further lines.
	 */
	public static String[] getRelevantVariables(Bundle extras) {
		String[] variables = extras.getStringArray(RELEVANT_VARIABLES);
		String[] names = new String[variables.length];
		for (int i = 0; i < variables.length; i++)
			names[i] = variables[i].split("\n")[0];
		return names;
	}

	public static class TaskerPluginHelper {

		/**
		 * True when the host that started the edit screen says it replaces variables in the
		 * settings bundle.
		 */
		public static boolean supportsVariableReplacement(Context context) {
			return context instanceof Activity && ((Activity) context).getIntent() != null
					&& (((Activity) context).getIntent().getIntExtra(HOST_CAPABILITIES, 0) & CAPABILITY_SETTING_VARIABLE_REPLACEMENT) != 0;
		}

		/**
		 * Names the bundle keys whose values hold variables for the host to replace.
		 */
		public static void setVariableReplaceKeys(Bundle bundle, String[] keys) {
			bundle.putString(VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
		}
	}
}
