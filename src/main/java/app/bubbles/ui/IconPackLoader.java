/*
 * Fills a Spinner with installed icon packs. doInBackground asks the PackageManager for activities
 * matching the icon-pack categories and then the theme actions, building labels and packageNames
 * in step. onPostExecute, on the UI thread, binds the labels to the spinner and selects the entry
 * for currentPackage. The list begins with a "no icon pack" entry paired with null and ends with a
 * store entry paired with "x". Choosing an entry stores its package in the static selectedPackage
 * and runs the callback, except that "x" opens a web page and finishes the activity.
 */
package app.bubbles.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class IconPackLoader extends AsyncTask<Void,Void,Void> {
	private final Spinner spinner;
	private final Activity activity;
	private final Runnable onSelectedCallback;
	private final String currentPackage;
	boolean darkTheme;
	/**
	 * Index of currentPackage in both lists; it stays 0, the no-pack entry, when that package is
	 * not found.
	 */
	private int selectedIndex;
	private List<String> labels;
	private List<String> packageNames;
	/**
	 * Static, so the last choice outlives this loader instance; it is null after the no-pack entry
	 * is chosen.
	 */
	public static String selectedPackage;

	public IconPackLoader(Spinner iconPackSpinner, Activity activity, boolean darkTheme, String currentPackage, Runnable onSelectedCallback) {
		this.spinner=iconPackSpinner;
		this.activity = activity;
		this.currentPackage = currentPackage;
		this.onSelectedCallback = onSelectedCallback;
		this.darkTheme = darkTheme;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		selectedIndex = 0;
		PackageManager pm = activity.getPackageManager();
		labels = new LinkedList<>();
		packageNames = new LinkedList<>();
		labels.add(activity.getResources().getString(R.string.no_icon_pack));
		packageNames.add(null);
		//region query intentActivities
		for (String sAction : LauncherConstants.ICON_PACK_ACTIONS) {
			Intent iPack = new Intent(Intent.ACTION_MAIN).addCategory(sAction);
			List<ResolveInfo> infoPacks = pm.queryIntentActivities(iPack, PackageManager.GET_META_DATA);
			// Sorts by label, ignoring case, only while the no-pack entry is still the sole entry.
			// Results of a query made after some pack has been added keep the PackageManager's
			// order.
			if (labels.size()<2)
				Collections.sort(infoPacks, new Comparator<ResolveInfo>() {
					@Override
					public int compare(ResolveInfo o1, ResolveInfo o2) {
						return o1.loadLabel(pm).toString().compareToIgnoreCase(o2.loadLabel(pm).toString());
					}
				});
			for (ResolveInfo info : infoPacks) {
				// A package is listed once even if several actions match it; its first match fixes
				// its label and position.
				if (!packageNames.contains(info.activityInfo.packageName)) {
					packageNames.add(info.activityInfo.packageName);
					labels.add(info.loadLabel(pm).toString());
					if (info.activityInfo.packageName.equals(currentPackage)) {
						// labels and packageNames always grow together, so size - 1 is the new
						// entry's index in both.
						selectedIndex = labels.size() - 1;
					}
				}
			}
		}

		for(String sAction:LauncherConstants.THEME_ACTIVITY_ACTIONS) {
			List<ResolveInfo> infoThemes = pm.queryIntentActivities(new Intent(sAction), PackageManager.GET_META_DATA);
			for (ResolveInfo info : infoThemes) {
				if (!packageNames.contains(info.activityInfo.packageName)) {
					packageNames.add(info.activityInfo.packageName);
					labels.add(info.loadLabel(pm).toString());
					if (info.activityInfo.packageName.equals(currentPackage)) {
						selectedIndex = labels.size() - 1;
					}
				}
			}

		}
		//endregion intent activities
		 packageNames.add("x");
		 // This sentinel entry is last; onItemSelected recognises "x" and opens a web page instead
		 // of running the callback.
		 labels.add(activity.getResources().getString(R.string.icon_pack_play));
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, darkTheme?R.layout.tasker_tasklist_item_selected_darkable:R.layout.tasker_tasklist_item_selected, labels);
		spinnerArrayAdapter.setDropDownViewResource(darkTheme?R.layout.tasker_tasklist_item_darkable:R.layout.tasker_tasklist_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setSelection(selectedIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// i indexes packageNames directly because the adapter was built from labels, which
				// matches it entry for entry.
				selectedPackage= packageNames.get(i);
				if ("x".equals(selectedPackage)){
					Uri webpage = Uri.parse("https://iconpacks.example/category/free-icon-packs/");
					try {
						// If no activity can open the page, the exception is ignored and the
						// callback runs with "x" left in selectedPackage.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
						activity.finish();
						return;
					}catch (Exception e){
					}
				}
				onSelectedCallback.run();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		super.onPostExecute(unused);
	}
}
