package dyna.logix.bookmarkbubbles.shared;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.cloud.PrefsWrapper;

/**
 * A home bubble's web call, and the shortcut intents stored in links. The call is a payload of
 * fields joined by '▒' with ':' stored as '░': address, then "PUT", "@" or header lines joined by
 * '│', then the data to send, then the toggle flag ('n' off; 'y', 'a' or 'x' on). A choice group
 * "[a|b]" in it is replaced by one of its choices: with the toggle on, the next one on each call.
 * Started as a service with extra "url_link" (a payload), it makes the call in the background.
 */
public class CallURL extends Service {
	private static final int TIMEOUT = 10000;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String payload = intent == null ? null : intent.getStringExtra("url_link");
		if (payload == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchUrl(payload, false, PrefsWrapper.defaultPrefs(context), context);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Makes the call and returns the text to show: with verbose, the status code and the start of
	 * the answer; otherwise the first line of the answer, or the status code when it is empty or
	 * an error. A failed call returns "Error: " and the reason.
	 */
	public static String fetchUrl(String payload, boolean verbose, PrefsWrapper prefs, Context context) {
		String[] fields = resolveChoices(payload, prefs).replace("░", ":").split("▒", -1);
		String address = fields[0].trim();
		String header = fields.length > 1 ? fields[1] : "";
		String data = fields.length > 2 ? fields[2] : "";
		if (!address.contains("://")) address = "http://" + address;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if ("PUT".equals(header)) {
				connection.setRequestMethod("PUT");
			} else if (!"@".equals(header)) {
				for (String line : header.split("│")) {
					int colon = line.indexOf(':');
					if (colon > 0) connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			if (!data.isEmpty()) {
				if (!"PUT".equals(header)) connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(data.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : read(in).trim();
			if (verbose) return code + " " + answer.substring(0, Math.min(answer.length(), 300));
			String firstLine = answer.split("\n")[0].trim();
			return code >= 400 || firstLine.isEmpty() ? "HTTP " + code : firstLine.substring(0, Math.min(firstLine.length(), 100));
		} catch (Exception e) {
			e.printStackTrace();
			return "Error: " + e;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Replaces each "[a|b]" group by one choice: the first, or with the toggle on, the one after
	 * the choice of the last call (kept in prefs per payload).
	 */
	private static String resolveChoices(String payload, PrefsWrapper prefs) {
		if (payload.indexOf('[') < 0 || payload.indexOf(']') < payload.indexOf('[')) return payload;
		String[] fields = payload.split("▒", -1);
		boolean toggle = fields.length > 3 && !fields[3].isEmpty() && "yax".contains(fields[3]);
		String key = "url_toggle" + payload.hashCode();
		int turn = toggle && prefs != null ? prefs.getInt(key, -1) + 1 : 0;
		if (toggle && prefs != null) prefs.edit().putInt(key, turn).apply();
		StringBuilder resolved = new StringBuilder();
		String[] pieces = payload.split("\\[");
		resolved.append(pieces[0]);
		for (int i = 1; i < pieces.length; i++) {
			int close = pieces[i].indexOf(']');
			if (close < 0) {
				resolved.append('[').append(pieces[i]);
				continue;
			}
			String[] choices = pieces[i].substring(0, close).split("\\|");
			resolved.append(getKey(choices[turn % choices.length])).append(pieces[i].substring(close + 1));
		}
		return resolved.toString();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0 && bytes.size() < 65536) bytes.write(buffer, 0, count);
		in.close();
		return bytes.toString("UTF-8");
	}

	/** The part of a choice "key=label" that goes into the call: the text before '=', or the whole choice. */
	public static String getKey(String choice) {
		int equals = choice.indexOf('=');
		return equals < 0 ? choice : choice.substring(0, equals);
	}

	/** The part of a choice "key=label" that is shown: the text after '=', or the whole choice. */
	public static String getValue(String choice) {
		int equals = choice.indexOf('=');
		return equals < 0 ? choice : choice.substring(equals + 1);
	}

	/** The Intent that PickShortcut stored: a parcelled Intent in URL-safe Base64 without wrap or padding. */
	public static Intent intentFromBase64(String encoded) {
		byte[] data = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
