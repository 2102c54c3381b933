/*
 * Shows a full-screen ring of petal buttons around a bubble's icon, with each petal offering one
 * choice for the bubble's stored action. onCreate finds the flower's center from launch extras or
 * saved preferences; if it has none, it opens a measuring screen and closes. PetalLayoutTask
 * parses the action into the parallel lists petalLabels and petalTypes, computes the radius and
 * placement in the background, and adds the views in onPostExecute. petalClickListener fills
 * petalActions one slot per petal type and hides competing petals until every slot holds a value,
 * then ActionApplyTask applies the result and finishes. In contact mode a long press toggles the
 * default phone or email, which saveSlot writes into fields 3 and 4 of the stored link.
 */
package dyna.logix.bookmarkbubbles.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.FloatlessMeasureActivity;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.widgets.R;
import app.bubbles.ui.ContactMatcher;
import app.bubbles.ui.IndexedLabel;
import app.bubbles.ui.LauncherConstants;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Flower extends PremiumActivity {
	/**
	 * Reference point that is added to originX/originY when placing the flower. It comes from the
	 * "dx"/"dy" extras, from saved preferences, or from a default derived from the screen height.
	 */
	int centerX, centerY;
	/**
	 * Bubble position from the "x"/"y" extras, relative to the center. PetalLayoutTask rescales it
	 * and then overwrites it with the absolute top-left corner of the icon square.
	 */
	int originX, originY;
	private String widgetName;
	DisplayMetrics screenMetrics;
	FrameLayout.LayoutParams containerParams;
	TextView titleView;
	FrameLayout petalContainer;
	/**
	 * Radius of the central icon square in pixels. The layout step enlarges it so the petals fit
	 * around it without overlapping.
	 */
	int petalRadius;
	ImageView linkIcon;
	int whoAmI;
	int widgetId;
	long bubbleId;
	/**
	 * One slot per petal type, indexed by the type number. null means that type still needs a tap,
	 * and an empty string means the slot needs no choice.
	 */
	String[] petalActions;
	/**
	 * petalLabels and petalTypes are parallel lists, and a petal's view id equals its index in
	 * them. The edit petal, which has no entry, uses id 1000 instead.
	 */
	List<String> petalLabels = new LinkedList<>();
	List<Integer> petalTypes = new LinkedList<>();
	/**
	 * Set when the center came from the launch extras. ActionApplyTask then skips the widget
	 * refresh.
	 */
	boolean fromIntent = false;
	private String actionSpec;
	private boolean contactMode = false;
	private Handler tapHandler = null;
	private String contactId;
	/**
	 * Set when the center came from preferences. This makes PetalLayoutTask rescale the origin and
	 * radius against the measured widget size.
	 */
	private boolean centerSaved = false;
	/**
	 * Current default number and address, where an empty string means none. They mirror fields 3
	 * and 4 of the first "<>" segment of actionSpec.
	 */
	String defaultPhone = "", defaultEmail = "";

	/**
	 * Toggles the default phone or email for the pressed petal. Presses are ignored once an action
	 * is running. Without the contacts write permission, the press opens the permission screen and
	 * is consumed.
	 */
	View.OnLongClickListener petalLongClickListener = v -> {
		if (Flower.this.busyState > 1) return false;
		if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(context, GetPermission.class).putExtra("permission", 19711));
			return true;
		}
		// Petals of type 3 are email addresses and petals of type 2 are phone numbers, and the
		// pair of drawables is chosen to match. set is false when the pressed label already is the
		// default, so pressing the current default clears it.
		boolean email = petalTypes.get(v.getId()) == 3;
		int defaultTrue = email ? R.drawable.petal_no_def : R.drawable.petal_yes_def;
		int defaultFalse = email ? R.drawable.petal_no : R.drawable.petal_yes;
		boolean set = !(petalLabels.get(v.getId()).equals(email ? defaultEmail : defaultPhone));
		if (set) {
			if (email) defaultEmail = petalLabels.get(v.getId());
			else defaultPhone = petalLabels.get(v.getId());
		} else {
			if (email) defaultEmail = "";
			else defaultPhone = "";
		}
		// A failure to set the contact's primary flag is only printed, so the saved slot and the
		// petal backgrounds still change.
		try {
			ContactMatcher.setPrimary(context, !email, contactId, petalLabels.get(v.getId()), set);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Field 3 of the stored link holds the default phone and field 4 holds the default email.
		saveSlot(email ? 4 : 3, email ? defaultEmail : defaultPhone);
		// Repaints every petal of the pressed type. Only the pressed one gets the "_def"
		// background, and only when a default was set rather than cleared.
		for (int i = 0; i < petalTypes.size(); i++) {
			if (petalTypes.get(i).equals(petalTypes.get(v.getId())))
				petalContainer.findViewById(i).setBackgroundResource(set && i == v.getId() ? defaultTrue : defaultFalse);
		}
		Toast.makeText(getApplicationContext(), getString(set ? R.string.default_set : R.string.default_cleared, petalLabels.get(v.getId())),
				set ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		// Returning false leaves the long press unconsumed, so the platform also delivers a normal
		// click on release. That happens only once an action (slot 0) has been chosen, so the
		// pressed number or address is then picked as well.
		return (petalActions[0] == null);
	};

	/**
	 * Replaces one colon-separated field of the first "<>" segment, stores only that segment for
	 * the bubble, and rebuilds actionSpec. The -1 limit keeps trailing empty fields, so field
	 * indices stay stable. Example: for "x:K:T" with slot 4 and value "v", there are three parts,
	 * so the loop appends "::" and the result is "x:K:T::v", leaving field 3 empty and field 4 set
	 * to "v".
	 */
	private void saveSlot(int slot, String value) {
		BookmarkDatabase bookmarkDBHelper = new BookmarkDatabase(context);
		String[] action = actionSpec.split("<>");
		String[] parts = action[0].split(":",-1);
		if (slot < parts.length) {
			parts[slot] = value;
			action[0] = TextUtils.join(":", parts);
		} else {
			for (int i = parts.length; i <= slot; i++) {
				action[0] += ":";
			}
			action[0] += value;
		}
		bookmarkDBHelper.updateLink(bubbleId, action[0]);
		bookmarkDBHelper.close();
		actionSpec = TextUtils.join("<>", action);
	}

	/**
	 * 0 accepts petal taps. 1 means the activity is about to close, so a tap only finishes it.
	 * Values above 1 mean an action is running, and input is ignored.
	 */
	private int busyState = 0;

	View.OnClickListener petalClickListener = new View.OnClickListener() {
		@Override
		@SuppressLint("ResourceType")
		public void onClick(View v) {
			// Drops taps while ActionApplyTask runs or the activity is closing.
			if (busyState > 1) return;
			WidgetBubbleUtils.playTestSound(context, prefs.getInt("click", 0));
			// 1000 is the edit petal. The background container has id -2, so its taps fail the id
			// > -1 check below and fall through to finish.
			switch (v.getId()) {
				case 1000:
					// edit
					for (int i = 0; i < petalTypes.size(); i++) {
						findViewById(i).setVisibility(View.GONE);
					}
					Intent intent = new Intent(context, EditBubbleTask.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("id", bubbleId);
					intent.putExtra("widget", widgetId);
					intent.putExtra("amI", whoAmI);
					context.startActivity(intent);
					break;
				default:
					if (v.getId() > -1 && busyState == 0) {
						int targetPos = -1;
						// Stores the tapped petal's key in the slot for its type. Later taps on
						// another petal of the same type overwrite it.
						int type = petalTypes.get(v.getId());
						petalActions[type] = CallURL.getKey(petalLabels.get(v.getId()));
						// In contact mode, type 0 petals carry action keys "1" to "5", and the
						// type 1 petal carries "9". targetPos becomes the slot that the chosen
						// action makes irrelevant: key "3" excludes slot 2 (phones), while "1",
						// "2", "4" and "5" exclude slot 3 (emails). When that slot was still null,
						// it is marked "" so no further choice is asked for it.
						if (contactMode) {
							slots:
							{
								if (petalActions[type].equals("3")) {
									if (petalActions[2] == null) {
										petalActions[2] = "";
										targetPos = 2;
										break slots;
									} else targetPos = 2;
								}
								if ("1245".contains(petalActions[type])){
									if (petalActions[3] == null) {
										petalActions[3] = "";
										targetPos = 3;
										break slots;
									} else targetPos = 3;
								}
								// A tapped phone number fills slot 2 and makes the email slot
								// irrelevant, so its petals are hidden below.
								if (type == 2) {
									petalActions[3] = "";
									targetPos = 3;
								}
							}
							// Hides the petal with id 3, which holds the email action whenever the
							// contact has emails.
							if (type == 2) {
								if (findViewById(3) != null)
									findViewById(3).setVisibility(View.GONE);
							}
						}
						boolean reset_action = false;
						for (int i = 0; i < petalTypes.size(); i++) {
							// Hides the other petals of the tapped type. In contact mode it also
							// hides every other petal after a type 1 or type 3 tap, and every
							// petal of the excluded slot. The email action petal (id 3) stays when
							// an email address was tapped. Any remaining petal whose slot is still
							// null sets reset_action, meaning another tap is needed.
							if (type == petalTypes.get(i) || (contactMode && (type == 1 || type == 3 || petalTypes.get(i) == targetPos))) {
								if (v.getId() == i) continue;
								if (contactMode && i == 3 && type == 3) continue;
								findViewById(i).setVisibility(View.GONE);
							} else if (petalActions[petalTypes.get(i)] == null) reset_action = true;
						}
						if (reset_action) {
							// When an action was tapped and a default already exists for the slot
							// it needs, both defaults fill slots 2 and 3. Only the default petals
							// stay visible, and execution continues as if they had been tapped.
							if (type == 0 && ((targetPos == 2 && !defaultEmail.isEmpty()) || (targetPos == 3 && !defaultPhone.isEmpty()))) {
								petalActions[3] = defaultEmail;
								petalActions[2] = defaultPhone;
								for (int i = 0; i < petalTypes.size(); i++) {
									if ((petalTypes.get(i) == 2 && !petalLabels.get(i).equals(defaultPhone))
											|| (petalTypes.get(i) == 3 && !petalLabels.get(i).equals(defaultEmail))) {
										findViewById(i).setVisibility(View.GONE);
									}
								}
							} else {
								// Otherwise this waits for another tap. The prompt appears after 4
								// s the first time tapHandler is created and immediately after that,
								// and the action does not run yet.
								int delay = 0;
								try {
									if (tapHandler == null) {
										tapHandler = new Handler();
										delay = 4000;
									}
									// A tapped phone number is shown in the title until the
									// delayed prompt replaces it.
									if (type == 2) {
										try {
											titleView.setText(petalLabels.get(v.getId()));
										} catch (Exception e) {
										}
									}
									final int target = targetPos;
									tapHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											int normTextSize = getResources().getDimensionPixelSize(R.dimen.text_size);
											titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normTextSize);
											titleView.setText(!contactMode ? getString(R.string.select_next) : (type != 0
													? getString(R.string.select_action)
													: ((target == 2 ? getString(R.string.select_email) : getString(R.string.select_number))
													+ getString(R.string.default_set_hint))));
										}
									}, delay);
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
								// Returns with busyState still 0, so the next petal tap continues
								// filling slots.
								return;
							}
						}
						// Every slot now holds a value, so the edit petal is removed before the
						// action runs.
						findViewById(1000).setVisibility(View.GONE);

						if (contactMode) {
							// Hides the contact petal (index 0) unless it was the one tapped.
							// Tapping an email address implies the email action, key "3".
							if (type != 1) findViewById(0).setVisibility(View.GONE);
							if (type == 3) petalActions[0] = "3";
						} else {
							// Builds the link from the third ":" field of actionSpec. Each bracket
							// group is replaced by the key chosen for it, in order, and the text
							// after "]" is kept. Example: "a[p|q]b[r|s]c" with petalActions {K1,
							// K2} gives pieces "a", "p|q]b" and "r|s]c", so the URL becomes
							// "aK1bK2c".
							String[] urlPieces = actionSpec.split(":")[2].split("\\[");
							String url = urlPieces[0];
							int currentPiece = 0;
							for (String piece : urlPieces) {
								if (piece.contains("]")) {
									String[] bits = piece.split("\\]", -1);
									try {
										url = url + petalActions[currentPiece++] + bits[1];
									} catch (Exception e) {
									}
								}
							}
							Intent linkIntent = new Intent(context, CallURL.class).putExtra("url_link", url);
							startService(linkIntent);
						}
						// The per-widget freeze flag falls back to the global "freeze" preference.
						// With randomize on, a new angle between 0 and 2π is stored under "rad"
						// plus the widget id.
						boolean freeze = prefs.getBoolean("freeze" + (widgetId == 0 ? "" : Math.abs(widgetId)), prefs.getBoolean("freeze", false));
						boolean center = WidgetBubbleUtils.getBoolForId(Math.abs(widgetId), prefs, "recenter", false);
						if (WidgetBubbleUtils.getBoolForId(Math.abs(widgetId), prefs, "randomize", false))
							prefs.edit().putFloat("rad" + widgetId, (float) (Math.random() * 2 * Math.PI)).apply();
						// Contact actions, unfrozen widgets and recentering widgets go through
						// ActionApplyTask, which shows the hourglass title. A frozen widget skips
						// it and just closes after 300 ms, with busyState 1 blocking further
						// choices.
						if (contactMode || !freeze || center) {
							busyState = 2;
							try {
								if (tapHandler != null) tapHandler.removeCallbacksAndMessages(null);
								titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										getResources().getDimensionPixelSize(reset_action ? R.dimen.text_size : R.dimen.title_size));
								titleView.setText("⏳" + (reset_action ? getString(R.string.default_clear_hint) : ""));
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
							new ActionApplyTask().execute();
						} else {
							busyState = 1;
							tapHandler = new Handler();
							tapHandler.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 300);
						}
						return;
					}
			}
			// Reached for the edit petal, for background taps, and for taps while busyState is 1.
			busyState = 2;
			finish();
		}
	};

	@Override
	@SuppressLint("ResourceType")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() == null) return;
		Intent intent = getIntent();
		widgetName = intent.getStringExtra("widget");
		whoAmI = intent.getIntExtra("amI", 0);
		widgetId = intent.getIntExtra("widgetid", 0);

		screenMetrics = getResources().getDisplayMetrics();
		int smallEdge = Math.min(screenMetrics.widthPixels, screenMetrics.heightPixels);
		// Continues only when a center is known: the "dx" extra, a saved center keyed by the
		// smaller screen edge plus the widget name, or the older key by name alone. Otherwise it
		// opens the help screen (while "measure_help" is on) or the measuring screen, and closes.
		if ((intent.hasExtra("dx") || prefs.contains("centerX" + smallEdge + widgetName)) || prefs.contains("centerX" + widgetName)) {
			originX = intent.getIntExtra("x", 0);
			originY = intent.getIntExtra("y", 0);
			petalRadius = intent.getIntExtra("r", 0);
			bubbleId = intent.getLongExtra("id", 0);
			actionSpec = intent.getStringExtra("action");
		} else {
			if (prefs.getBoolean("measure_help", true)) {
				Intent win = new Intent(context, HelpMeasure.class);
				win.putExtra("widget_id", widgetId);
				win.putExtra("who_am_i", whoAmI);
				win.putExtra("name", R.string.flower);
				win.putExtra("flower", true);
				win.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(win);
			} else {
				Intent measureIntent = new Intent(context, FloatlessMeasureActivity.class);
				measureIntent.putExtra("launcher_safe", prefs.getBoolean("launcher_safe", false));
				measureIntent.putExtra("widget_id", widgetId);
				measureIntent.putExtra("who_am_i", whoAmI);
				measureIntent.putExtra("flower", true);
				measureIntent.putExtra("name", R.string.flower);
				LauncherConstants.startActivitySafely(context, measureIntent);
			}
			finish();
			return;
		}

		// The full-screen container gets id -2 and the shared click listener, so a tap outside the
		// petals closes the flower.
		petalContainer = new FrameLayout(context);
		petalContainer.setId(-2);
		petalContainer.setOnClickListener(petalClickListener);
		containerParams = new FrameLayout.LayoutParams(screenMetrics.widthPixels, screenMetrics.heightPixels);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(petalContainer, containerParams);
		WindowManager.LayoutParams wmp = getWindow().getAttributes();
		wmp.width = screenMetrics.widthPixels;
		wmp.height = screenMetrics.heightPixels;
		getWindow().setAttributes(wmp);


		String id = String.valueOf(smallEdge) + widgetName;
		centerX = screenMetrics.widthPixels / 2;
		// Default vertical center. For a 1920 px tall screen, 1920/8.69 ≈ 220.9 and 1920/19.2 =
		// 100, giving (1920 − 220.9 + 100)/2 − 100 ≈ 799 px.
		centerY = (int)(((screenMetrics.heightPixels - screenMetrics.heightPixels / 8.69f) + screenMetrics.heightPixels / 19.2f) / 2 - screenMetrics.heightPixels / 19.2f);
		// Launch extras take precedence over saved preferences, and the name-keyed preferences
		// come last.
		if (intent.hasExtra("dx")) {
			centerX = intent.getIntExtra("dx", centerX);
			centerY = intent.getIntExtra("dy", centerY);
			fromIntent = true;
		}
		else if (prefs.contains("centerX" + id)) {
			centerX = prefs.getInt("centerX" + id, centerX);
			centerY = prefs.getInt("centerY" + id, centerY);
			centerSaved = true;
		} else if (prefs.contains("centerX" + widgetName)) {
			// migrate old config scheme to the universal one
			centerX = prefs.getInt("centerX" + widgetName, centerX);
			centerY = prefs.getInt("centerY" + widgetName, centerY);
			prefs.edit()
					.putInt("centerX" + id, centerX)
					.putInt("centerY" + id, centerY).apply();
			centerSaved = true;
		} else {
			petalRadius *= 1.2f;
		}
		new PetalLayoutTask().execute();
	}

	/**
	 * Runs the chosen action off the main thread, then refreshes the widgets with the negated
	 * count it returns, and finishes.
	 */
	class ActionApplyTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int num = 0;
			BookmarkDatabase bookmarkDBHelper = new BookmarkDatabase(context);
			try {
				// Contact mode uses mode 9 with no value when the contact petal was tapped.
				// Otherwise it parses the action key from slot 0 and passes the email from slot 3
				// for action "3" or the phone from slot 2 for any other action. Other bubbles only
				// get their size bumped.
				if (contactMode) {
					String[] action = actionSpec.split("<>");
					num = WidgetBubbleUtils.runContactAction(bookmarkDBHelper, action, 0,
							prefs, context, petalActions[1].equals("9") ? 9 : Integer.parseInt(petalActions[0]),
							petalActions[1].equals("9") ? null : (petalActions[0].equals("3") ? petalActions[3] : petalActions[2]));
				}
				else num = bookmarkDBHelper.bumpItemSize(bubbleId, prefs, true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			bookmarkDBHelper.close();
			// A flower launched with an explicit center does not refresh the widgets.
			if (!fromIntent)
				WidgetBubbleUtils.refreshWidgets(context, whoAmI, -num);
			finish();
			return null;
		}
	}

	/**
	 * Fills the petal lists and computes geometry in doInBackground. onProgressUpdate shows the
	 * central icon once the icon square is placed, and onPostExecute adds and animates the petals
	 * and the title.
	 */
	class PetalLayoutTask extends AsyncTask<Void,Void,Void> {

		private Uri iconUri;
		private int petalSize;
		private int petalGap;
		private double angle;
		private double inner;
		int top, bottom, left, right;
		/**
		 * petalColors and petalIcons run parallel to petalLabels. petalIcons is filled only in
		 * contact mode, where 0 means the petal shows text.
		 */
		List<Integer> petalColors = new LinkedList<>();
		List<Integer> petalIcons = new LinkedList<>();
		String title = null;


		/**
		 * Text for a petal. Outside contact mode it is CallURL.getValue of the label. An email
		 * address whose domain no other email petal shares shows only that domain. Otherwise the
		 * prefix shared with the other petals of its type is dropped, keeping at least the last
		 * four characters.
		 */
		private String labelFor(int position) {
			String petalLabel = petalLabels.get(position);
			if (contactMode) {
				try {
					int type = petalTypes.get(position);
					String carrier = null;
					if (type == 3) {
						if (petalLabel.contains("@")) carrier = "@" + petalLabel.split("@")[1].toLowerCase();
					}
					do {
						int matching = 0;
						for (int i = 0; i < petalLabels.size(); i++) {
							if (petalTypes.get(i) != type || position == i) continue;
							String match = petalLabels.get(i);
							if (carrier == null) {
								int maxN = 0;
								while (maxN < match.length() && maxN < petalLabel.length() && match.charAt(maxN) == petalLabel.charAt(maxN)) maxN++;
								if (maxN > matching) matching = maxN;
							} else if (match.toLowerCase().endsWith(carrier)) matching++;
						}
						// Example: "+15550001234" beside "+15550009876" shares 8 leading
						// characters. The label has 12 characters, so min(8, 12 − 4) = 8 and
						// "1234" is shown. A label shorter than four characters is shown whole.
						if (carrier == null) {
							// drop the prefix shared with the other petals of this type
							return petalLabel.substring(Math.max(0, Math.min(matching, petalLabel.length() - 4)));
						} else if (matching == 0) return carrier.substring(1);
						carrier = null;
					}
					while (true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return petalLabel;
			}
			return CallURL.getValue(petalLabel);
		}

		/**
		 * Called after a block of petals was added starting at index size. More than one new petal
		 * returns null, so its slot needs a tap. Exactly one is removed and returns "", as is the
		 * case with none, so the slot needs no choice.
		 */
		private String trimPetal(int size) {
			if (petalLabels.size() - size > 1) return null;
			String result = "";
			if (petalLabels.size() - size > 0) {
				removePetal(size);
			}
			return result;
		}

		private void removePetal(int at) {
			petalLabels.remove(at);
			petalTypes.remove(at);
			petalColors.remove(at);
			petalIcons.remove(at);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// scale the origin and radius from the measured widget size
			if (centerSaved) {
				// Each value is scaled by the measured base size over the stored widget size.
				// Example: w = 400 and wBase = 800 doubles originX, and the radius scales by
				// (wBase + hBase)/(h + w). If a divisor is zero, the exception is printed and the
				// remaining values stay unscaled.
				BookmarkDatabase bookmarkDBHelper = new BookmarkDatabase(context);
				try {
					String pfix = widgetName.charAt(0) == 'l' ? "l" : "";
					int smallEdge = Math.min(screenMetrics.widthPixels, screenMetrics.heightPixels);
					String id = String.valueOf(smallEdge) + widgetName;
					int h, w;
					h = w = -widgetId;
					// legacy stuff as a fallback
					if (prefs.contains("h" + id)) {
						h = (int) prefs.getFloat("h" + id, h);
						w = (int) prefs.getFloat("w" + id, w);
					} else if (prefs.contains("h" + widgetName)) {
						prefs.edit().putFloat("w" + id, w = (int) prefs.getFloat("w" + widgetName, w))
								.putFloat("h" + id, h = (int) prefs.getFloat("h" + widgetName, h)).apply();
					}
					int hBase = bookmarkDBHelper.getMeasured("h" + pfix, h, smallEdge);
					int wBase = bookmarkDBHelper.getMeasured("w" + pfix, w, smallEdge);
					originX = (originX * wBase) / w;
					originY = (originY * hBase) / h;
					petalRadius = (petalRadius * (wBase + hBase)) / (h + w);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bookmarkDBHelper.close();
			}

			try {
				// Bubbles whose action starts with "home:" are laid out from the colon-separated
				// title and command fields. Any other action is treated as a contact.
				if (actionSpec.startsWith("home:")) {
					String commandList = actionSpec.split(":")[2];
					title = actionSpec.split(":")[1];
					if (title.isEmpty()) {
						title = commandList.replace("\u2591", ":");
						title = title.replace("http://", "");
						title = title.replace("https://", "");
						if (title.contains("@")) {
							String user = title.split("@")[0];
							if (user.contains(":")) user = user.split(":")[0];
							title = user + "@" + title.split("@")[1];
						}
						title = title.substring(0, Math.min(title.length(), 30));
					} else title = title.replace("\u2593", ":" );
					// Each "[a|b|c]" group becomes a set of petals sharing one type number. The
					// type number grows per group, so petalActions gets one slot per group.
					if (commandList.indexOf("[") < commandList.indexOf("]")) {
						int type = 0;
						String[] branches = commandList.split("\\[");
						String onLocal = getString(R.string.on).toLowerCase();
						String offLocal = getString(R.string.off).toLowerCase();
						int defaultIcon = R.drawable.petal_blue;
						for (String branch : branches) {
							if (!branch.contains("]")) continue;
							String[] commands = branch.split("\\]")[0].split("\\|");
							for (String command : commands) {
								petalLabels.add(command);
								petalTypes.add(type);
								command = command.toLowerCase();
								String key = CallURL.getKey(command).toLowerCase();
								String value = CallURL.getValue(command).toLowerCase();
								// Options count as yes/no when their group has exactly two
								// options, or when there is only one group and the key or value
								// starts with 'o'. Off-like words get the "no" background and
								// on-like words get the "yes" background. Others are blue in the
								// first group and green in later groups.
								boolean isBool = ((commands.length == 2)) ||
										((branches.length == 2)
												 && (((key.charAt(0) == 'o')) || (value.charAt(0) == 'o')));
								int bg;
								if (isBool && ((key.equals("0"))
										|| ((key.equals("n")) || (key.equals("no")) || (key.equals("off")) || (key.equals(offLocal))
										|| ((value.equals("0")) || (value.equals("n")) || (value.equals("no")) || (value.equals("off")) || (value.equals(offLocal))
								)))) bg = R.drawable.petal_no;
								else if (isBool && (key.equals("1")
										|| ((key.equals("y")) || (key.equals("yes")) || (key.equals("on")) || (key.equals(onLocal))
										|| ((value.equals("1")) || (value.equals("y")) || (value.equals("yes")) || (value.equals("on")) || (value.equals(onLocal))
								)))) bg = R.drawable.petal_yes;
								else bg = defaultIcon;
								petalColors.add(bg);
							}
							type++;
							if (defaultIcon == R.drawable.petal_blue) defaultIcon = R.drawable.petal_green;
						}
						petalActions = new String[type];
					}
				} else {
					if (!WidgetBubbleUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
						LauncherConstants.startActivitySafely(context,
								new Intent(context, GetPermission.class).putExtra("permission", 19711));
						finish();
						return null;
					}
					// Contact mode needs the contacts read permission. Without it, the permission
					// screen opens and the flower closes before any layout.
					contactMode = true;
					long now = System.currentTimeMillis();
					try {
						BookmarkDatabase bookmarkDBHelper = new BookmarkDatabase(context);
						String[] action = actionSpec.split("<>");
						// Reloads the first segment from the database, so defaults saved by
						// earlier long presses are used.
						action[0] = bookmarkDBHelper.getLink(bubbleId);
						bookmarkDBHelper.close();
						if (action[0] != null)
							actionSpec = TextUtils.join("<>", action);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Fixed petals come first: index 0 is the contact petal ("9", type 1), and
					// indices 1 to 4 are the action keys "1" to "4" (type 0). Key "5" is added
					// only when the version check on the named app package passes.
					petalLabels.add("9");
					petalTypes.add(1);
					petalIcons.add(R.drawable.action_contact);
					petalColors.add(R.drawable.petal_green);
					int[] drawables = new int[] { R.drawable.action_dial, R.drawable.action_call, R.drawable.action_email, R.drawable.action_sms };
					for (int i = 1; i < 5; i++) {
						petalLabels.add(""+i);
						petalIcons.add(drawables[i-1]);
						petalTypes.add(0);
						petalColors.add(R.drawable.petal_blue);
					}
					if (WidgetBubbleUtils.isAppVersionAtLeast(context, "com.whatsapp", 0)) {
						petalLabels.add("5");
						petalTypes.add(0);
						petalIcons.add(R.drawable.action_whatsapp);
						petalColors.add(R.drawable.petal_blue);
					}
					// In the first segment, field 1 is the contact lookup key, field 2 the title,
					// and the optional fields 3 and 4 the stored defaults.
					String[] parts = actionSpec.split("<>")[0].split(":");
					contactId = parts[1];
					title = parts[2];
					if (parts.length > 3) {
						defaultPhone = parts[3];
						if (parts.length > 4) defaultEmail = parts[4];
					}
					List<IndexedLabel> phones, emails;
					String relinked = "";
					// look the contact up again by its name if the stored key has no data
					do {
						// relinked collects every key tried, separated by commas, so findLookupKey
						// can skip them. The loop ends when a key has phones or emails, or when no
						// further key is found.
						relinked += contactId + ",";
						phones = ContactMatcher.queryDataRows(context, contactId, true);
						emails = ContactMatcher.queryDataRows(context, contactId, false);
						if (!phones.isEmpty() || !emails.isEmpty()) break;
					} while ((contactId = ContactMatcher.findLookupKey(context, title, relinked)) != null);
					// More than one key was tried and one was found, so the new key is stored in
					// field 1 and the title is marked as relinked.
					if (contactId != null && relinked.length() > (contactId.length() + 1)) {
						saveSlot(1, contactId);
						title += "\n(" + getString(R.string.relinked) + ")";
					}

					List<String> phoneBases = new LinkedList<>();
					List<Integer> phoneIconPos = new LinkedList<>();
					int start = petalLabels.size();
					// Maximum email petals, indexed by min(3, phone petal count): 0 phones allow
					// 10 emails, 1 allows 6, 2 allows 4, and 3 or more allow 3.
					int[] emailCaps = new int[] { 10, 6, 4, 3 };
					String fromPhones;
					int phoneCount = 0;
					if (phones.size() > 0) {
						int[] icons = new int[] { R.drawable.type_home, R.drawable.type_mobile, R.drawable.type_work,
								R.drawable.type_fax, R.drawable.type_fax, R.drawable.sound,
								R.drawable.type_other, R.drawable.swap_horizontal, R.drawable.type_car,
								R.drawable.type_work, 0, R.drawable.type_star,
								R.drawable.type_fax, R.drawable.type_mobile, R.drawable.type_fax,
								0, R.drawable.type_work, R.drawable.sound,
								R.drawable.type_contact, R.drawable.type_mobile };
						for (IndexedLabel phone : phones) {
							// Rows with index Integer.MAX_VALUE only supply a default when none is
							// stored, and never become petals.
							if (phone.index == Integer.MAX_VALUE) {
								if (defaultPhone.isEmpty()) defaultPhone = phone.label;
								continue;
							}
							String numPart = normalizePhone(phone.label);
							int icon = 6;
							// Indexes 1 to 20 select an entry of icons, and anything else uses
							// entry 6.
							if (phone.index >= 1 && phone.index <= 20) icon = phone.index - 1;
							icon = icons[icon];

							// new petals get no icon if all the same type
							int count = 0;
							// Counts the rows mapping to the same icon. When more than one does,
							// the new petal shows its text instead of an icon.
							for (IndexedLabel dupe : phones) {
								if (dupe.index == Integer.MAX_VALUE) continue;
								int dupeIcon = 6;
								if (dupe.index >= 1 && dupe.index <= 20) dupeIcon = dupe.index - 1;
								if (icons[dupeIcon] == icon) count++;
							}
							int shownIcon = count > 1 ? 0 : icon;

							// A row whose exact label or digit string is already a petal only
							// updates that petal's icon, so the same number written differently
							// yields one petal.
							if (petalLabels.contains(phone.label)) { // existing default should update icon
								petalIcons.set(petalLabels.indexOf(phone.label), icon);
								continue;
							} else if (phoneBases.contains(numPart)) { // dupe should update icon
								petalIcons.set(phoneIconPos.get(phoneBases.indexOf(numPart)), icon);
								continue;
							}
							// At most seven phone petals are added.
							if (phoneCount < 7) {
								phoneBases.add(numPart);
								phoneIconPos.add(petalLabels.size());
								petalTypes.add(2);
								petalColors.add(R.drawable.petal_yes);
								petalLabels.add(phone.label);
								petalIcons.add(shownIcon);
								phoneCount++;
							}
						}
						fromPhones = trimPetal(start);
					} else {
						// Without phones, the actions needing a number ("5", "4", "2", "1") are
						// removed. The index is looked up again for each removal because earlier
						// removals shift the list.
						if (petalLabels.contains("5")) {
							removePetal(petalLabels.indexOf("5"));
						}
						removePetal(petalLabels.indexOf("4"));
						removePetal(petalLabels.indexOf("2"));
						removePetal(petalLabels.indexOf("1"));
						fromPhones = "";
					}
					int i = 0;
					start = petalLabels.size();
					if (emails.size() > 0) {
						for (IndexedLabel email : emails) {
							if (email.index == Integer.MAX_VALUE) {
								if (defaultEmail.isEmpty()) defaultEmail = email.label;
								continue;
							}
							// Only addresses containing "@" that are not already petals are added,
							// up to the cap set by the phone count. When none is added, the email
							// action "3" is removed.
							if (email.label != null && email.label.contains("@")
									&& !petalLabels.contains(email.label) && i < emailCaps[Math.min(3, phoneCount)]) {
								petalTypes.add(3);
								petalColors.add(R.drawable.petal_no);
								petalLabels.add(email.label);
								petalIcons.add(0);
								i++;
							}
						}
						if (i == 0) removePetal(petalLabels.indexOf("3"));
					} else {
						removePetal(petalLabels.indexOf("3"));
					}
					String fromEmails = trimPetal(start);
					// Slot 0 waits for an action and slot 1 is pre-filled. Slots 2 and 3 come from
					// trimPetal, where null asks for a tap.
					petalActions = new String[] {
							null, "", fromPhones, fromEmails };
					// drop the last phone petals when there are many emails
					while (phoneCount > emailCaps[Math.min(3, i)]) {
						// Example: 7 phone petals and 2 email petals give a cap of emailCaps[2] =
						// 4. start first points at the email block, so decrementing it removes the
						// last three phone petals.
						start--;
						removePetal(start);
						phoneCount--;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			petalSize = getResources().getDimensionPixelOffset(R.dimen.petal_r);
			petalGap = getResources().getDimensionPixelOffset(R.dimen.petal_gap);
			// Counts the petals plus two more, so that π/size is the angular step between petals.
			float size = petalLabels.size() + 2;
			// Caps the radius so the icon plus two petal widths on each side fit the smaller
			// screen edge.
			if (petalRadius * 2 + (petalSize + petalGap) * 4 > Math.min(screenMetrics.widthPixels, screenMetrics.heightPixels)) {
				petalRadius = (Math.min(screenMetrics.widthPixels, screenMetrics.heightPixels) - (petalSize + petalGap) * 4) / 2;
			}
			double step = Math.PI / size; // evenly divide 180 degrees to number of petals
			// Keeps the radius at least 1.2 petal radii, and large enough that neighbouring petal
			// centers on a circle of radius r + gap + petalSize are 2·petalSize + gap apart.
			// Example: 6 labels give size 8 and step π/8 (sin ≈ 0.383). With petalSize 40 and gap
			// 10, 90/0.765 − 50 ≈ 67 px.
			petalRadius = (int) Math.max(Math.max(petalRadius, 1.2 * petalSize),
					(2 * petalSize + petalGap) / (2 * Math.sin(step)) - petalGap - petalSize);

			int radLimit = petalRadius;
			boolean crossTop = false, crossBottom = false, crossLeft = false, crossRight = false;
			// Makes up to ten passes near screen edges. A flower crossing an edge has only part of
			// the circle available, so it uses π/2 at a corner or the fixed wider arc at a single
			// edge. The radius grows to fit size − 1 steps into that arc.
			for (int i = 0; i < 10; i++) {
				int reach = petalSize * 2 + petalRadius + petalGap;
				crossTop = originY + centerY < reach;
				crossBottom = originY + centerY > screenMetrics.heightPixels - reach;
				crossLeft = originX + centerX < reach;
				crossRight = originX + centerX > screenMetrics.widthPixels - reach;
				boolean crossingY = crossTop || crossBottom;
				boolean crossingX = crossLeft || crossRight;
				if (!crossingY && !crossingX) break;
				double side = (crossingY == crossingX) ? Math.PI / 2 : 2.2439947907791415;
				petalRadius = Math.max(petalRadius, (int) ((petalGap + 2 * petalSize) / (2 * Math.sin(side / (size - 1F))) - petalGap - petalSize));
				// If the grown flower is wider than the screen, the radius is restored and the
				// origin is moved off the crossed edge instead. Top and bottom edges are tried
				// first here. The height check below tries left and right first.
				if ((2 * petalRadius + (petalSize + petalGap) * 4) > screenMetrics.widthPixels) {
					petalRadius = radLimit;
					if (crossTop) originY = petalSize * 2 + radLimit + petalGap - centerY;
					else if (crossBottom) originY = screenMetrics.heightPixels - petalSize * 2 - radLimit - petalGap - centerY;
					else if (crossLeft) originX = petalSize * 2 + radLimit + petalGap - centerX;
					else if (crossRight) originX = screenMetrics.widthPixels - petalSize * 2 - radLimit - petalGap - centerX;
					petalRadius = (int) Math.max(Math.max(radLimit, 1.2 * petalSize),
							(2 * petalSize + petalGap) / (2 * Math.sin(step)) - petalGap - petalSize);
				} else if ((2 * petalRadius + (petalSize + petalGap) * 4) > screenMetrics.heightPixels) {
					petalRadius = radLimit;
					if (crossLeft) originX = petalSize * 2 + radLimit + petalGap - centerX;
					else if (crossRight) originX = screenMetrics.widthPixels - petalSize * 2 - radLimit - petalGap - centerX;
					else if (crossTop) originY = petalSize * 2 + radLimit + petalGap - centerY;
					else if (crossBottom) originY = screenMetrics.heightPixels - petalSize * 2 - radLimit - petalGap - centerY;
					petalRadius = (int) Math.max(Math.max(radLimit, 1.2 * petalSize),
							(2 * petalSize + petalGap) / (2 * Math.sin(step)) - petalGap - petalSize);
				}
			}
			// Chooses a starting direction in eighths of a turn from the quadrant of the origin. x
			// uses sin and y uses cos, so angle 0 points straight down.
			if (originX < 0) {
				angle = (originY < 0) ? 5 : 4;
			} else {
				angle = (originY < 0) ? 0 : 7;
			}
			angle = angle * Math.PI / 4; // now in radians
			// Converts the origin to the top-left corner of the icon square, clamped to keep at
			// least petalGap from every screen edge. top, bottom, left and right start as that
			// square.
			originY = top = Math.max(petalGap, Math.min(originY - petalRadius + centerY, screenMetrics.heightPixels - petalRadius * 2 - petalGap));
			originX = left = Math.max(petalGap, Math.min(originX - petalRadius + centerX, screenMetrics.widthPixels - petalRadius * 2 - petalGap));
			bottom = top + (2 * petalRadius);
			right = left + (2 * petalRadius);
			// Uses the "link" image when its file exists in app storage, otherwise the "icon"
			// image.
			File link = new File(getFilesDir(), "link" + bubbleId + ".png");
			iconUri = Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/"
					+ (link.exists() ? "link" : "icon") + bubbleId + ".png");
			// Shows the central icon on the main thread while the petal angle is still being
			// worked out.
			publishProgress();
			// Near an edge, the first petal starts pointing toward that edge: π is up, 0 is down,
			// −π/2 is left and π/2 is right. The loop below then rotates it until it fits.
			if (crossTop) angle = Math.PI;
			else if (crossBottom) angle = 0;
			else if (crossLeft) angle = -Math.PI / 2;
			else if (crossRight) angle = Math.PI / 2;
			do {
				if (!isOffscreen(
						(int) (originX + petalRadius + (Math.sin(angle) * (petalGap + petalRadius + petalSize))),
						(int) (originY + petalRadius + (Math.cos(angle) * (petalRadius + petalGap + petalSize))))) {
					break;
				}
				angle -= 0.1f; // turn until the first petal fits on screen
			} while (true);
			// Half the angle occupied by one petal plus half a gap, seen from the center at
			// distance r + gap + petalSize. Stepping by 2·inner makes neighbouring petals sit
			// exactly petalGap apart.
			inner = Math.asin((petalSize + petalGap / 2F) / (petalRadius + petalSize + petalGap));
			return null;
		}

		@Override
		@SuppressLint("ResourceType")
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Sized to the icon square and faded in over 200 ms.
			linkIcon = new ImageView(context);
			linkIcon.setImageURI(iconUri);
			FrameLayout.LayoutParams petalParams = new FrameLayout.LayoutParams(petalRadius * 2, petalRadius * 2);
			linkIcon.setY(originY);
			linkIcon.setX(originX);
			linkIcon.setAlpha(0);
			petalContainer.addView(linkIcon, petalParams);
			linkIcon.animate().setDuration(200).alpha(1).start();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			float x, y;
			// Index 0 is the edit petal (id 1000). Each later index i shows list entry i − 1 and
			// takes id i − 1, which the click listeners use to look the entry up.
			for (int i = 0; i <= petalLabels.size(); i++) {
				View view;
				if (i == 0) {
					view = new ImageView(context);
					((ImageView) view).setImageResource(R.drawable.ic_edit);
					((ImageView) view).setColorFilter(Color.DKGRAY);
					view.setBackgroundResource(R.drawable.petal_yellow);
					view.setPadding(petalSize / 3, petalSize / 3, petalSize / 3, petalSize / 3);
				} else if (contactMode && petalIcons.get(i-1) != 0) {
					// Contact petals with a nonzero icon show that icon in white. All other petals
					// show labelFor text, with smaller text in contact mode.
					view = new ImageView(context);
					((ImageView) view).setImageResource(petalIcons.get(i-1));
					((ImageView) view).setColorFilter(Color.WHITE);
					if (petalColors.size() > i-1)
						view.setBackgroundResource(petalColors.get(i - 1));
					view.setPadding(petalSize / 3, petalSize / 3, petalSize / 3, petalSize / 3);
				} else {
					view = new TextView(context);
					((TextView)view).setText(labelFor(i-1));
					if (petalColors.size() > i-1)
						view.setBackgroundResource(petalColors.get(i-1));
					(((TextView)view)).setTextColor(Color.WHITE);
					((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, petalSize * 4 / (contactMode ? 6 : 5));
					(((TextView)view)).setSingleLine(true);
					(((TextView)view)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					view.setPadding(petalSize / 4, petalSize / 4, petalSize / 4, petalSize / 4);
				}
				FrameLayout.LayoutParams petalParams = new FrameLayout.LayoutParams(petalSize * 2, petalSize * 2);
				view.setY(originY);
				view.setX(originX);
				view.setAlpha(0);
				view.setOnClickListener(petalClickListener);
				// Only phone and email petals accept long presses, and the current default gets
				// the "_def" background.
				if (contactMode && i != 0 && (petalTypes.get(i-1) == 2 || petalTypes.get(i-1) == 3)) {
					view.setOnLongClickListener(petalLongClickListener);
					if (petalTypes.get(i-1) == 2 && petalLabels.get(i-1).equals(defaultPhone))
						view.setBackgroundResource(R.drawable.petal_yes_def);
					else if (petalTypes.get(i-1) == 3 && petalLabels.get(i-1).equals(defaultEmail))
						view.setBackgroundResource(R.drawable.petal_no_def);
				}
				view.setId(i < 1 ? 1000 : i - 1);
				petalContainer.addView(view, petalParams);
				// Each petal starts on the icon's corner and animates to its place on the ring,
				// with later petals taking 100 ms longer. The bounding box grows to include it for
				// placing the title.
				x = (float) (originX + petalRadius - petalSize + (Math.sin(angle) * (petalGap + petalRadius + petalSize)));
				y = (float) (originY + petalRadius - petalSize + (Math.cos(angle) * (petalRadius + petalGap + petalSize)));
				view.animate().setDuration(300+i*100).alpha(1).x(x).y(y).start();
				if (x < left) left = (int)x;
				if (y < top) top = (int)y;
				if (y + 2 * petalSize > bottom) bottom = (int)y + 2 * petalSize;
				if (x + 2 * petalSize > right) right = (int)x + 2 * petalSize;
				// Moves the next petal one petal width around the ring.
				angle -= 2 * inner;
			}
			if (linkIcon != null) linkIcon.bringToFront();
			titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextColor(Color.WHITE);
			titleView.setMaxLines(3);
			int titleSize = getResources().getDimensionPixelSize(R.dimen.title_size);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
			titleView.setAlpha(0);
			// The title goes below the flower when there is more room below than above, and above
			// it otherwise. It slides to petalGap from the flower.
			boolean towardsBottom = top < screenMetrics.heightPixels - bottom;
			titleView.setY(towardsBottom ? bottom + (screenMetrics.heightPixels / 6) : top - (screenMetrics.heightPixels / 3));
			titleView.setX(left);
			titleView.setGravity((towardsBottom ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER);
			petalContainer.addView(titleView, new FrameLayout.LayoutParams(right - left, screenMetrics.heightPixels / 6));
			titleView.animate().setDuration(1000).alpha(1).y(towardsBottom ? bottom + petalGap : top - (petalGap + screenMetrics.heightPixels / 6)).start();
		}

		boolean isOffscreen(int x, int y) {
			// Treats x and y as a petal's center and reports whether the petal plus its gap
			// crosses any screen edge.
			return (
					x + petalSize + petalGap > screenMetrics.widthPixels
					|| x - petalSize - petalGap < 0
					|| y + petalSize + petalGap > screenMetrics.heightPixels
					|| y - petalSize - petalGap < 0
			);
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	private String normalizePhone(String phone) {
		// Keeps only digits, with a leading "+" becoming "00", so differently formatted numbers
		// compare equal. Example: "+1 (555) 010-2" becomes "0015550102".
		StringBuilder normal = new StringBuilder(phone.startsWith("+") ? "00" : "");
		String allowed = "0123456789";
		for (int i = 0; i < phone.length(); i++) {
			String c = phone.substring(i, i + 1);
			if (allowed.contains(c))
				normal.append(c);
		}
		return normal.toString();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fades out on leaving, and cancels any pending prompt or delayed finish posted on
		// tapHandler.
		overridePendingTransition(0, android.R.anim.fade_out);
		if (tapHandler != null)
			tapHandler.removeCallbacksAndMessages(null);
	}
}
