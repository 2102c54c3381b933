package v2;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the plug-in's settings screen: leaving it saves the settings unless its cancel item
 * was chosen, which isCanceled() reports.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private boolean canceled = false;

	protected boolean isCanceled() {
		return canceled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, android.R.id.closeButton, Menu.NONE, android.R.string.cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.closeButton) {
			canceled = true;
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
