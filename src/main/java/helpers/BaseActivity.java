/*
 * Asks for location when created, records whether any of it was granted, then finishes. Foreground
 * location is asked first. Background location is asked in the same request only on Q, and from R
 * on in a second request, code 2, after a grant.
 */
package helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.PrefsWrapper;

/**
 * Asks for the location permission that the watch's sunrise brightness needs; extra
 * "invalidate_all" asks for background location too. A refusal is kept in "denied_location" so
 * the question is not repeated.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From R on, background location cannot share a request with foreground location, so it is
		// asked separately below.
		boolean all = getIntent().getBooleanExtra("invalidate_all", false) && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
		requestPermissions(all ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted. The result of request 2 is not
		// stored, so refusing background location leaves denied_location as the first request set
		// it.
		if (grantResults.length == 0 || requestCode == 2) {
			finish();
			return;
		}
		boolean granted = false;
		// Any single grant counts: coarse granted with fine refused still stores denied_location
		// false.
		for (int result : grantResults)
			granted |= result == PackageManager.PERMISSION_GRANTED;
		PrefsWrapper.defaultPrefs(this).edit().putBoolean("denied_location", !granted).apply();
		if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getIntent().getBooleanExtra("invalidate_all", false)) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
			return;
		}
		finish();
	}
}
