package dyna.logix.bookmarkbubbles.tasker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.cloud.PrefsWrapper;

/**
 * Picks one of the watch's bubbles for the plug-in's edit screen: its key comes back as the
 * result intent's action. The bubbles are the "title<key>" entries of the watch preferences.
 */
public class TaskerBase extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> keys = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		for (String key : PrefsWrapper.wearPrefs(this).getAll().keySet())
			if (key.startsWith("title")) {
				keys.add(key.substring("title".length()));
				titles.add(PrefsWrapper.wearPrefs(this).getString(key, key).replace("@", ""));
			}
		new AlertDialog.Builder(this).setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK, new Intent(keys.get(which)));
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
}
