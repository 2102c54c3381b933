package app.cloud;

import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The watch settings that the phone keeps, sends to the watch and backs up: their keys with
 * parallel defaults, and small helpers for the files and bit flags that go with them.
 */
public class AppConfig {
	/** Watch settings copied by the settings backup; each default's type is the setting's type. */
	public static final String[] prefNames = {"stand", "swipes", "wf_large_card", "wf_solid_card",
			"transparent_ambient", "fullInactive", "ambient_brightness", "light_sensor",
			"increased_vibration", "bg_favorites", "bg_archive", "charger_rotation", "other_side"};
	public static final Object[] prefDefaults = {false, true, false, true,
			false, false, false, true,
			0, Color.BLACK, Color.BLACK, "6", 0};

	/** The feedback state, backed up with the settings. */
	public static final String[] lovedKeys = {"loved", "feedback_given", "whats_new"};
	public static final Object[] lovedDefaults = {false, false, "2.99"};

	/** Booleans sent to the watch when the user has stored them. */
	public static final String[] boolKeys = {"stand"};
	public static final boolean[] boolDefaults = {false};
	public static final String[] extraBoolKeys = {"light_sensor"};
	public static final boolean[] extraBoolDefaults = {true};

	/** The two info fields of the watch face: colour (alpha 0 hides it), ambient colour, date pattern. */
	public static final int[] infoColors = {Color.WHITE, Color.WHITE};
	public static final int[] infoAmbientColors = {Color.GRAY, Color.GRAY};
	public static final String[] infoContents = {"h:mm a", "MMMM d"};

	/** The clock's cities; each index suffixes its set of watch clock settings. */
	public static final String[] cityCodes = {"local"};

	/** Copies a file's bytes over the target; a missing or unreadable source leaves the target as it is. */
	public static void copyFile(File source, File target) {
		if (!source.exists()) return;
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Returns the int stored under key (or defValue) with the mask bits set or cleared. */
	public static int setBit(PrefsWrapper prefs, String key, int defValue, int mask, boolean set) {
		int value = prefs.getInt(key, defValue);
		return set ? value | mask : value & ~mask;
	}
}
