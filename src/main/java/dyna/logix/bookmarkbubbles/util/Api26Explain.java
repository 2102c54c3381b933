package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.bubbles.ui.LauncherConstants;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * Explains that from Android 8 (API 26) the app no longer hears of new apps by itself and that the
 * helper app passes them on; with extra "get_helper_note" it shows the helper app note instead.
 */
public class Api26Explain extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getIntent().getBooleanExtra("get_helper_note", false) ? R.string.api26_helper_note : R.string.api26_explain)
				.setPositiveButton(R.string.purchase_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LauncherConstants.startActivitySafely(Api26Explain.this, new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.summary2_link))));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
