package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import app.cloud.KeyValue;
import watchlink.standin.WatchLink;

/**
 * The app's messages to the paired watch, through the watch link (here the stand-in
 * watchlink.standin.WatchLink, which keeps what is sent and finds no watch): a message path, or
 * one setting sent as the message "/setting/&lt;key&gt;" with its value as text.
 */
public class WearMessenger {
	/** Passed to BitmapUtils.send when the sender waits for the watch to answer with its settings. */
	public interface WearSettingsCallback {
	}

	protected final Context context;

	public WearMessenger(Context context) {
		this.context = context;
	}

	/** Sends a message path; returns whether a connected watch received it. */
	public boolean sendPath(String path) {
		return WatchLink.sendMessage(path, new byte[0]);
	}

	/** Sends one setting to the watch at once; returns whether a connected watch received it. */
	public boolean sendKeyValue(KeyValue keyValue) {
		return WatchLink.sendMessage("/setting/" + keyValue.key,
				String.valueOf(keyValue.value).getBytes(StandardCharsets.UTF_8));
	}
}
