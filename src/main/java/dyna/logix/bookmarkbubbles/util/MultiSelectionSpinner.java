/*
 * Turns a spinner into a multi-choice picker whose single adapter row shows a summary of the
 * ticked entries. Tapping opens an AlertDialog bound directly to the selected array, and onClick
 * keeps entry 0 working as an "all" switch. setItems or setEntries must run first, since every
 * other method reads items and selected. Listeners are told of changes only when the dialog is
 * cancelled. Several display methods rebuild the one adapter row after each change.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectionSpinner extends AppCompatSpinner implements
		DialogInterface.OnMultiChoiceClickListener {

	String[] items = null;
	boolean[] selected = null;
	ArrayAdapter<String> adapter;
	/**
	 * The logTag is set from the class name and is not read by any method shown.
	 */
	private String logTag = getClass().getSimpleName();
	private List<PropertyChangeListener> listeners = new ArrayList<>();

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		// Calls the superclass directly because this class's own setAdapter throws.
		super.setAdapter(adapter);
	}

	/**
	 * If entry 0 is ticked, shows just its label. Otherwise it joins the ticked labels with
	 * commas, e.g. {All, A, B, C} with B and C ticked gives "B, C", and nothing ticked gives "".
	 */
	private String buildDisplayText() {
		if (selected[0]) {
			return items[0];
		}

		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				if (foundOne) {
					sb.append(", ");
				}
				foundOne = true;

				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Both branches cut at the first space, because indexOf from 3 finds that same space when it
	 * lies beyond index 3. "Monday morning" gives "Monday", "Dr Who" gives "Dr", and a name
	 * without a space is returned whole.
	 */
	private String shortenItemName(String item) {
		if (item.indexOf(" ") > 3) {
			return item.substring(0, item.indexOf(" ", 3));
		}
		if (item.contains(" ")) {
			return item.substring(0, item.indexOf(" "));
		}
		return item;
	}

	private void firePropertyChange(Object source, String propertyName,
			String oldValue, String newValue) {
		// Each listener gets its own event with this spinner as the source.
		for (PropertyChangeListener listener : listeners) {
			PropertyChangeEvent event = new PropertyChangeEvent(this,
					propertyName, oldValue, newValue);
			listener.propertyChange(event);
		}
	}

	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog reads and updates selected directly, so the ticks and the array share state.
		builder.setMultiChoiceItems(items, selected, this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// When "all" is ticked on cancel, every entry is set true so the array agrees with
				// it before listeners are told.
				if (selected[0]) {
					for (int i = 1; i < selected.length; i++) {
						selected[i] = true;
					}
					adapter.clear();
					adapter.add(buildDisplayText());
				}

				firePropertyChange(MultiSelectionSpinner.this, null, null, null);
			}
		});

		AlertDialog dialog = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Refresh the check marks of visible rows while scrolling
            dialog.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    final int childCount = view.getChildCount();
                    for (int i=0;i<childCount;i++) {
                        final View v = view.getChildAt(i);
                        if (v instanceof CheckedTextView)
                            v.refreshDrawableState();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    final int childCount = view.getChildCount();
                    for (int i=0;i<childCount;i++) {
                        final View v = view.getChildAt(i);
                        if (v instanceof CheckedTextView)
                            v.refreshDrawableState();
                    }
                }
            });
        }
		dialog.show();
	}

	/**
	 * Gives ascending indexes; entry 0 is included when it is ticked.
	 */
	public List<Integer> getSelectedIndicies() {
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				selection.add(i);
			}
		}
		return selection;
	}

	@Override
	public boolean performClick() {
		// Opens the dialog in place of the normal dropdown and reports the click as handled.
		showDialog();
		return true;
	}

	/**
	 * Uses the same pattern as the display text but joins with "|", the format that
	 * setSelection(String) splits.
	 */
	public String getSelectedItemsAsString() {
		if (selected[0]) {
			return items[0];
		}

		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				if (foundOne) {
					sb.append("|");
				}
				foundOne = true;

				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Counts ticked entries, including entry 0, and keeps the last one. One tick gives its
	 * shortened name, two give "first & last", and any other count gives "first & " plus more.
	 * Example: "Monday morning", "Tuesday" and "Friday" with more "2 more" give "Monday & 2 more";
	 * no ticks give " & 2 more".
	 */
	public String buildSummary(String more) {
		String summary = "";
		String last = "";
		int chosen = 0;
		for (int i = 0; i < items.length; ++i) {
			if (selected[i]) {
				chosen++;
				last = items[i];
			}
		}

		if (chosen == 1) {
			return shortenItemName(last);
		}

        for (int i = 0; i < items.length; ++i) {
            if (selected[i]) {
                summary = items[i];
                break;
            }
        }

		if (chosen == 2) {
			return shortenItemName(summary) + " & " + shortenItemName(last);
		}

		return shortenItemName(summary)
				+ " & " + more;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Rejects indexes beyond the array, including calls made before the entries are set.
		if (selected == null || which >= selected.length) {
			throw new IllegalArgumentException(
					"Argument 'which' is out of bounds.");
		}

		// Handles taps on entry 0 and unticks while "all" is ticked. Entry 0 sets every entry to
		// its new state, and any other untick clears entry 0. The dialog is then rebuilt so every
		// row shows the array. Example: {All, A, B} all ticked, untick B, and All clears.
		if (which == 0 || !(isChecked || !selected[0])) {
			if (which == 0) {
				for (int i = 0; i < selected.length; i++) {
					selected[i] = isChecked;
				}
			} else {
				selected[0] = false;
			}

			dialog.dismiss();
			showDialog();
		} else {
			selected[which] = isChecked;
		}

		adapter.clear();
		adapter.add(buildDisplayText());
	}

	/**
	 * The list must be non-empty, since entry 0 becomes the initial display text with nothing
	 * ticked.
	 */
	public void setItems(List<String> items) {
		this.items = items.toArray(new String[items.size()]);
		selected = new boolean[this.items.length];
		adapter.clear();
		adapter.add(this.items[0]);
		Arrays.fill(selected, false);
	}

	/**
	 * Same as setItems but keeps the given array itself and returns its length.
	 */
	public int setEntries(String[] items) {
		this.items = items;
		selected = new boolean[this.items.length];
		adapter.clear();
		adapter.add(this.items[0]);
		Arrays.fill(selected, false);
		return this.items.length;
	}

	public void setSelection(String selection) {
		String[] sel = selection.split("\\|");
		setSelection(sel);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException(
				"setAdapter is not supported by MultiSelectSpinner.");
	}

	/**
	 * Only adds ticks and never clears earlier ones. Any cell equal to entry 0 ticks everything,
	 * and cells that match no entry are ignored.
	 */
	public void setSelection(String[] selection) {
		for (String cell : selection) {
			for (int j = 0; j < items.length; ++j) {
				if (items[0].equals(cell)) {
					for (int k = 0; k < items.length; ++k) {
						selected[k] = true;
					}
				} else if (items[j].equals(cell)) {
					selected[j] = true;
				}
			}
		}
		adapter.clear();
		adapter.add(buildDisplayText());
	}

	@Override
	public void setSelection(int index) {
		// Every entry is cleared before the bounds check, so an out-of-range index throws with
		// nothing ticked.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		if (index >= 0 && index < selected.length) {
			selected[index] = true;
		} else {
			throw new IllegalArgumentException("Index " + index
					+ " is out of bounds.");
		}
		adapter.clear();
		adapter.add(buildDisplayText());
	}

	/**
	 * Sets every entry, entry 0 included, so true shows just the "all" label.
	 */
	public void setSelection(boolean all) {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = all;
		}
		adapter.clear();
		adapter.add(buildDisplayText());
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

}
