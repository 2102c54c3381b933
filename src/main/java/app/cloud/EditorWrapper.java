package app.cloud;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Edits of a {@link PrefsWrapper}'s preferences; each put, remove and clear returns the editor
 * for chaining, and apply or commit stores them.
 */
public class EditorWrapper {
	private final SharedPreferences.Editor editor;

	public EditorWrapper(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	public EditorWrapper putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	public EditorWrapper putFloat(String key, float value) {
		editor.putFloat(key, value);
		return this;
	}

	public EditorWrapper putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}

	public EditorWrapper putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}

	public EditorWrapper putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}

	public EditorWrapper putStringSet(String key, Set<String> values) {
		editor.putStringSet(key, values);
		return this;
	}

	public EditorWrapper remove(String key) {
		editor.remove(key);
		return this;
	}

	public EditorWrapper clear() {
		editor.clear();
		return this;
	}

	public void apply() {
		editor.apply();
	}

	public boolean commit() {
		return editor.commit();
	}
}
