/*
 * Abstract activity base that drives the clock-theme configuration screen. It wires the preview
 * switches, border bar and color boxes, then rebuilds a layered TextClock preview whenever the
 * ClockEditor model reports a change through the callback passed to it in setupControls. Two
 * dialogs edit the theme further: customHour edits each of three text rows (format, bold, size,
 * color, vertical offset), and customImages edits the backdrop, dial and overlay images from
 * picked photos, a BubbleEditor or an icon pack. Each dialog installs its own refreshRunnable,
 * which color picks, list clicks and crop results then call, so the dialog opened last decides
 * what a refresh redraws. Picked photos pass through onActivityResult to onPhotoPicked, which
 * copies them and starts a crop; the crop result lands in onCropResult, keyed by request code
 * offsets.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.janmuller.android.simplecropimage.CropImage;

import shapes.OutlineShapeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.cloud.AppConfig;

import app.bubbles.ui.BubbleEditor;
import app.bubbles.ui.BubbleLayouts;
import app.bubbles.ui.IconPackHelper;

import yuku.ambilwarna.AmbilWarnaDialog;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.drawer.SettingsActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

public abstract class AppGlobals extends SettingsActivity {
	/**
	 * Slot number passed to ClockEditor, IconPackHelper and the theme-icons setting; it also forms
	 * the per-slot icon-pack preference key, so slot 1 reads "pack1".
	 */
	protected int themeSlot = 1;

	/**
	 * Set while the backdrop BubbleEditor is open so onActivityResult can route request codes 7171
	 * and 7172 to it; the editor's callback clears it again.
	 */
	protected BubbleEditor activeEditor = null;
	/**
	 * Static, so shared by all instances; used to debounce preview refreshes and to schedule the
	 * auto-repeating move runnables and the selection timeout.
	 */
	protected static Handler uiHandler;

	/**
	 * False when the layout has no switch_clock view; the clock switch is then neither wired nor
	 * set by the model callback.
	 */
	boolean clockEnabled = true;

	/**
	 * Theme model created in setupControls; most handlers dereference it, so they rely on
	 * setupControls having run first.
	 */
	ClockEditor themeModel;

	/**
	 * Set when the clock switch is turned off for a theme that must be reloaded first; the model
	 * callback consumes the flag and returns to the theme picker instead of refreshing.
	 */
	private boolean pendingReload = false;

	/**
	 * Hook run from the model callback each time a clock is present after a change; empty here.
	 */
	void onThemeChanged() {	}


	/**
	 * Starts the crop screen on the photo copied by onPhotoPicked, asking for a 1:1 crop that is
	 * circular or square to match the round switch. The request code is 6990 plus the given index,
	 * so index 1 comes back as 6991 and reaches onCropResult with which = 1.
	 */
	private void startCrop(int resultCode) {
		Intent photoIntent = new Intent(context, CropImage.class);
		photoIntent.putExtra("image-path", photoFile.getPath());
		photoIntent.putExtra("scale", true);
		photoIntent.putExtra(isRoundChecked() ? "circleCrop" : "squareCrop", "yes");
		photoIntent.putExtra("aspectX", 1);
		photoIntent.putExtra("aspectY", 1);
		startActivityForResult(photoIntent, 6990 + resultCode);
	}

	/**
	 * Reloads an icon pack off the UI thread, then runs onDone on the UI thread only when the pack
	 * holds at least one back, mask or up icon; customImages uses this to enable the icon-pack
	 * card.
	 */
	public class IconPackLoadTask extends AsyncTask<Object, Void, Object> {

		private final IconPackHelper pack;
		private final Runnable onDone;

		public IconPackLoadTask(IconPackHelper pack, Runnable onDone) {
			this.pack = pack;
			this.onDone = onDone;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!pack.noIconsExist(pack.backIcons) || !pack.noIconsExist(pack.maskIcons)
					|| !pack.noIconsExist(pack.upIcons)) {
				onDone.run();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			pack.reloadIfChanged();
			return null;
		}
	}

	/**
	 * Returns the round switch's state, or true when reading it throws, for example when the
	 * layout has no round view.
	 */
	private boolean isRoundChecked() {
		 try {
			 SwitchCompat sRound = findViewById(R.id.round);
			 return sRound.isChecked();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return true;
	}

	/**
	 * Deletes the current clock row from the database and puts the screen back in its no-theme
	 * state: the model drops its clock and selection, the config views are hidden, the square
	 * button turns into a help button and the tip asks for a theme. Requires themeModel.clock to
	 * be non-null, since its id is read first.
	 */
	public void resetToThemePicker() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.deleteById(themeModel.clock.id);
		db.close();
		themeModel.clock = null;
		themeModel.selectedName = null;
		themeModel.panel.notifyDataSetChanged();

		findViewById(R.id.add_theme).setVisibility(View.GONE);
		findViewById(R.id.clock_config).setVisibility(View.GONE);
		findViewById(R.id.custom_hour).setVisibility(View.GONE);
		findViewById(R.id.round).setVisibility(View.GONE);
		ImageView sSquare = findViewById(R.id.square);
		sSquare.setImageResource(R.drawable.ic_help);
		TextView tClockTip = findViewById(R.id.clock_tip);
		tClockTip.setText(R.string.v977_choose_theme);
		onDataChanged(true);
	}

	/**
	 * Wires every control of the config screen, builds the ClockEditor whose callback redraws the
	 * screen, and finally starts a ClockIconLoader for the given widget id. Every view update
	 * after a model change runs through that callback.
	 */
	protected void setupControls(long widgetId) {
		final SwitchCompat sClock = findViewById(R.id.switch_clock);
		clockEnabled = sClock != null;
		if (clockEnabled) {
			sClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					findViewById(R.id.card_styles).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					// Turning the switch on only shows the styles card; turning it off with no
					// clock loaded does nothing more.
					if (isChecked || themeModel.clock == null) {
						return;
					}
					// For a theme where isDigitAtFour holds and that is not custom, the reset is
					// deferred: the loader runs first, and the model callback sees pendingReload
					// and calls resetToThemePicker itself.
					if (themeModel.isDigitAtFour() && !themeModel.isCustom()) {
						pendingReload = true;
						new ClockIconLoader(themeModel, previewView, clockGroup).executeOnExecutor(executor);
						return;
					}
					resetToThemePicker();
				}
			});

		}
		previewView = (ImageView) findViewById(R.id.preview);
		clockGroup = (FrameLayout) findViewById(R.id.group_clock);
		final int previewSize = getResources().getDimensionPixelSize(R.dimen.clock_widget_preview);

		final SeekBar sBorder = findViewById(R.id.clock_border);
		final Runnable refresh = new Runnable() {
			@Override
			public void run() {
				refreshPreview();
			}
		};
		sBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the border (part 5); the refresh is debounced so a drag
				// yields one preview rebuild 100 ms after its last change.
				if (!fromUser) return;
				themeModel.setPart(5, progress);
				uiHandler.removeCallbacks(refresh);
				uiHandler.postDelayed(refresh, 100);
			}
		});
		final ImageView vForeground = findViewById(R.id.foreground_color);
		// The clock_field tag is the model part a color box edits and is read by
		// colorPickListener; part 4 is also read back as borderColor and part 2 as the background.
		vForeground.setTag(R.id.clock_field, 4);
		vForeground.setOnClickListener(colorPickListener);
		final ImageView vBackground = findViewById(R.id.background_color);
		vBackground.setTag(R.id.clock_field, 2);
		vBackground.setOnClickListener(colorPickListener);
		final SwitchCompat sRound = findViewById(R.id.round);
		sRound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch mirrors isWidget, and a loader rebuilds the icon on each flip.
				themeModel.isWidget = isChecked;
				new ClockIconLoader(themeModel).executeOnExecutor(executor);
			}
		});
		View sSquare = findViewById(R.id.square);
		sSquare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no theme chosen, the square button opens help instead of toggling the round
				// switch.
				if (themeModel.clock == null) {
					clockHelp(null);
					return;
				}
				sRound.setChecked(!sRound.isChecked());
			}
		});
		CheckBox cbHideIcons = findViewById(R.id.cbHideIcons);
		if (cbHideIcons != null) {
			cbHideIcons.setChecked(prefs.getBoolean("hide_theme_icons", false));
		}

		// The runnable is the model's change callback; its steps run in order, and each early
		// return leaves the later views untouched.
		themeModel = new ClockEditor(context, clockEnabled, (RecyclerView) findViewById(R.id.font_list),
				findViewById(R.id.theme_wait_cover), true, themeSlot, new Runnable() {
					@Override
					public void run() {
						if (pendingReload) {
							pendingReload = false;
							resetToThemePicker();
							return;
						}
						// The data change is reported here only when the model is not marked
						// modified.
						if (!themeModel.modified) {
							onDataChanged(true);
						}

						View clockConfig = findViewById(R.id.clock_config);
						clockConfig.setVisibility(themeModel.clock == null ? View.GONE : View.VISIBLE);
						// The styles card stays visible while a clock is loaded or the picker is
						// showing; with no clock but the picker showing, nothing further is
						// updated.
						if (themeModel.clock != null || themeModel.showing) {
							findViewById(R.id.card_styles).setVisibility(View.VISIBLE);
							if (themeModel.clock == null && themeModel.showing) {
								return;
							}
						}

						if (clockEnabled) {
							sClock.setChecked(true);
						}
						if (themeModel.clock == null) {
							return;
						}
						onThemeChanged();

						// A hidden round switch means the screen is still in picker state; the
						// first loaded clock moves it to the customize state and sets the switch
						// from code character 3, where 'R' means checked.
						if (sRound.getVisibility() == View.GONE) {
							((TextView) findViewById(R.id.clock_tip)).setText(R.string.v977_customize_components);
							sRound.setVisibility(View.VISIBLE);
							ImageView sSquare = findViewById(R.id.square);
							sSquare.setImageResource(R.drawable.ic_clock);
							sRound.setChecked(themeModel.getCodeChar(3) == 'R');
						}
						if (themeModel.isDigitAtFour()) {
							findViewById(R.id.add_theme).setVisibility(themeModel.isCustom() ? View.GONE : View.VISIBLE);
						}
						// Parts 5, 4 and 2 are read as border size, border color and background
						// color; a parse failure skips the rest of this block but not the preview
						// below.
						try {
							sBorder.setProgress(themeModel.borderSize = themeModel.getPartInt(5));
							WidgetBubbleUtils.setBoxColor(vForeground, themeModel.borderColor = themeModel.getPartInt(4));
							WidgetBubbleUtils.setBoxColor(vBackground, themeModel.getPartInt(2));
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The preview image comes from the widgets content provider as icon<clock
						// id>.png, for example icon42.png; clearing it first means a missing file
						// leaves no stale image.
						String name = String.format("icon%s.png", Long.valueOf(themeModel.clock.id));
						previewView.setImageDrawable(null);
						if (new File(themeModel.filesDir, name).exists()) {
							previewView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + name));
						}
						int ph = previewSize;
						// The border shrinks the drawing area: with previewSize 200 and borderSize
						// 100, padding = 200*100/500 = 40 and ph = 200 - 80 = 120; border 0 gives
						// no padding.
						int padding = ph * themeModel.borderSize / (themeModel.borderSize + 400);
						ph = ph - padding * 2;
						try {
							// The clock link is colon-separated; field 1 is a code string whose
							// first three characters give layout indexes as offsets from '@', so
							// 'A' gives 1. Sizes, colors and offsets come from the fields named by
							// the BubbleLayouts slot groups.
							String[] spec = themeModel.clock.link.split(":");
							String seq = spec[1];
							int[] parts = new int[3];
							for (int i = 0; i < parts.length; ++i) {
								parts[i] = seq.charAt(i) - '@';
							}
							clockGroup.removeAllViews();
							// A third index of 61 selects a day/night icon pair instead of three
							// text rows and hides the custom_hour view.
							findViewById(R.id.custom_hour).setVisibility(parts[2] != 61 ? View.VISIBLE : View.GONE);
							clockGroup.setPadding(padding, padding, padding, padding);
							if (parts[2] == 61) {
								clockGroup.addView(View.inflate(context, BubbleLayouts.ICON_LAYOUTS_DAY[parts[0]], null));
								clockGroup.addView(View.inflate(context, BubbleLayouts.ICON_LAYOUTS_NIGHT[parts[1]], null));
							} else for (int i = 0; i < 3; ++i) {
								// An index past the known layouts leaves that row empty.
								if (parts[i] >= BubbleLayouts.getLayoutCount()) {
									continue;
								}
								TextClock clock = (TextClock) View.inflate(context, BubbleLayouts.getLayoutRes(parts[i]), null);
								// Size is a percentage of the inner height: size 30 with ph 120
								// gives 36 px text.
								clock.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										Integer.parseInt(spec[BubbleLayouts.SLOT_GROUP_1[i]]) * ph / 100f);
								clock.setTextColor(Integer.parseInt(spec[BubbleLayouts.SLOT_GROUP_2[i]]));
								int offset = Integer.parseInt(spec[BubbleLayouts.SLOT_GROUP_3[i]]) * ph / 100;
								int left = 0, top = 0, right = 0, bottom = 0;
								// Offsets become padding by row: row 0 always uses top, row 1 uses
								// top when positive and bottom = -offset when negative, row 2 uses
								// bottom. A positive value therefore pushes rows 0 and 1 down and
								// row 2 up.
								if (i == 0 || i == 1 && offset > 0) {
									top = offset;
								} else {
									bottom = (i == 2 ? offset : -offset);
								}
								clock.setPadding(left, top, right, bottom);
								clockGroup.addView(clock);
							}
							// An optional link image for the clock is layered over the text rows.
							name = String.format("link%s.png", Long.valueOf(themeModel.clock.id));
							if (new File(themeModel.filesDir, name).exists()) {
								ImageView link = new ImageView(context);
								link.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + name));
								link.setAdjustViewBounds(true);
								clockGroup.addView(link);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		new ClockIconLoader(widgetId, themeModel).executeOnExecutor(executor);
	}

	/**
	 * Asks the model's panel to rebuild and apply the current theme; used for changes to
	 * main-screen parts (below 9).
	 */
	public void refreshPreview() {
		themeModel.panel.startApplyTask(null);
	}

	/**
	 * selectedPart holds 0-2 for an actively selected row and 10-12 for a remembered but inactive
	 * row; this keeps the row and drops the active state, so 2 becomes 12 and 11 stays 11.
	 */
	public void resetSelection() {
		selectedPart = 10 + (selectedPart % 10);
	}

	/**
	 * Moves the chosen row live by turning barVal, a percentage of drawHeight, into padding with
	 * the same row rules as the preview: barVal 20 and drawHeight 300 give 60 px. Each step that
	 * reaches a view also halves repeatDelay while it is above 5, so a held move button speeds up:
	 * 600, 300, 150, 75, 37, 18, 9, 4 ms.
	 */
	protected void applyPadding(int barVal, int drawHeight, View child) {
		if (child == null) {
			Toast.makeText(context, R.string.v977_touch_to_pick_move, Toast.LENGTH_SHORT).show();
			return;
		}
		int ph = drawHeight;
		int padding = ph * barVal / 100;

		int left = 0, top = 0, right = 0, bottom = 0;
		if (selectedPart == 0 || selectedPart == 1 && padding > 0) {
			top = padding;
		} else {
			bottom = (selectedPart == 2 ? padding : -padding);
		}
		child.setPadding(left, top, right, bottom);
		if (repeatDelay > 5) {
			repeatDelay /= 2;
		}
	}

	/**
	 * Size passed to WidgetBubbleUtils.expandView by expand.
	 */
	protected int expandSize = 100;

	/**
	 * Flips the round switch, stores 'R' or 'S' at code position 3 and saves the clock. Setting
	 * the switch also fires its listener, which rebuilds the icon.
	 */
	public void toggleRound() {
		try {
			SwitchCompat sSwitch = ((SwitchCompat) findViewById(R.id.round));
			themeModel.isWidget = !sSwitch.isChecked();
			sSwitch.setChecked(themeModel.isWidget);
			themeModel.setCodeChar(3, themeModel.isWidget ? 'R' : 'S');
			themeModel.saveClock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared click handler for the config screen's buttons, dispatched by view id.
	 */
	public void configClick(View vButton) {
		switch (vButton.getId()) {
		case R.id.add_theme:
			new ClockIconLoader(themeModel, previewView, clockGroup).executeOnExecutor(executor);
			break;
		case R.id.theme_store:
			ClockStyleAdapter.showThemePackWarning(null, context, themeModel);
			break;
		case R.id.cbHideIcons:
			// Toggling theme icons yields a delta that only digital-only subclasses turn into an
			// offset, scaled by 550.
			int delta = WidgetBubbleUtils.applyThemeIconsSetting((CheckBox) vButton, prefs, this, themeSlot);
			if (!isDigitalOnly()) {
				break;
			}
			delta *= 550;
			applyOffset(delta);
			break;
		case R.id.theme_wait_cover:
			// The wait cover can be tapped away only once it has been shown for more than 10
			// seconds.
			if (System.currentTimeMillis() - themeModel.shownAt > 10 * 1000) {
				themeModel.setVisible(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts as 11: row 1 remembered, no row active.
	 */
	int selectedPart = 11;
	/**
	 * Delay in ms between auto-repeat steps of a held move button; reset to 600 on each press and
	 * halved by applyPadding.
	 */
	int repeatDelay = 500;

	/**
	 * Remembers a row without making it active: slot 0 gives 10, slot 4 gives 11.
	 */
	public void selectPart(int slot) {
		selectedPart = 10 + (slot % 3);
	}

	/**
	 * Opens the per-row format dialog for digital clocks. Edits go straight into the model's link;
	 * prevFont is the link at open time, so Apply creates a new clock only if the link differs,
	 * and cancel restores it.
	 */
	public void customHour(View vButton) {
		final String prevFont = themeModel.clock.getLink();

		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.digital_clock_widget_config, null);
		final FrameLayout innerFrame = dialogView.findViewById(R.id.inner);
		// The dialog preview reuses the background color (part 2) and the model's images 0 and 2.
		dialogView.findViewById(R.id.group_clock).setBackgroundColor(themeModel.getPartInt(2));
		themeModel.showUri((ImageView) dialogView.findViewById(R.id.bubble), 0);
		themeModel.showUri((ImageView) dialogView.findViewById(R.id.top), 2);

		final int fullSize = getResources().getDimensionPixelSize(R.dimen.clock_widget_preview);
		final ImageView vTopColor = dialogView.findViewById(R.id.topColor);
		// Row colors are model parts 9, 10 and 11; colorPickListener maps them back to rows 0-2.
		vTopColor.setTag(R.id.clock_field, 9);
		vTopColor.setOnClickListener(colorPickListener);
		final ImageView vCenterColor = dialogView.findViewById(R.id.centerColor);
		vCenterColor.setTag(R.id.clock_field, 10);
		vCenterColor.setOnClickListener(colorPickListener);
		final ImageView vBottomColor = dialogView.findViewById(R.id.bottomColor);
		vBottomColor.setTag(R.id.clock_field, 11);
		vBottomColor.setOnClickListener(colorPickListener);
		try {
			WidgetBubbleUtils.setBoxColor(vTopColor, themeModel.getPartInt(9));
			WidgetBubbleUtils.setBoxColor(vCenterColor, themeModel.getPartInt(10));
			WidgetBubbleUtils.setBoxColor(vBottomColor, themeModel.getPartInt(11));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Size bars are tagged with each row's size part and limited to 7-70 percent.
		final int[] patternIds = {R.id.topSize, R.id.centerSize, R.id.bottomSize};
		DiscreteSeekBar.OnProgressChangeListener listener = new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStopTrackingTouch(DiscreteSeekBar dsb) {
				// Releasing the bar commits the final value and refreshes at once, dropping any
				// pending debounced refresh.
				int slot = (Integer) dsb.getTag();
				themeModel.setPart(slot, dsb.getProgress());
				uiHandler.removeCallbacks(refreshRunnable);
				refreshRunnable.run();
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar dsb, int dsProg, boolean dsFromUser) {
				// While dragging, the refresh is debounced to 300 ms after the last change.
				if (dsFromUser) {
					int slot = (Integer) dsb.getTag();
					themeModel.setPart(slot, dsProg);
					uiHandler.removeCallbacks(refreshRunnable);
					uiHandler.postDelayed(refreshRunnable, 300);
				}
			}

			@Override
			public void onStartTrackingTouch(DiscreteSeekBar dsb) {
				// Touching a bar makes its row the remembered row.
				for (int i = 0; i < patternIds.length; ++i) {
					if (dsb.getId() != patternIds[i]) {
						continue;
					}
					selectPart(i);
				}
			}
		};
		for (int i = 0; i < patternIds.length; ++i) {
			DiscreteSeekBar seekBar = ((DiscreteSeekBar) dialogView.findViewById(patternIds[i]));
			seekBar.setMax(70);
			seekBar.setMin(7);
			seekBar.setProgress(themeModel.getPartInt(BubbleLayouts.SLOT_GROUP_1[i]));
			seekBar.setTag(BubbleLayouts.SLOT_GROUP_1[i]);
			seekBar.setOnProgressChangeListener(listener);
		}

		final int[] moveIds = {R.id.move_up, R.id.reset, R.id.move_down};
		// Redraws the dialog preview from the codes in part 1 and the row parts, sized against
		// fullSize rather than a bordered height. When a row is active, the other rows are drawn
		// at 40% opacity; when none is, the move buttons are dimmed instead.
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				String spec = themeModel.getPart(1);
				// Code character 3 'R' shows the tinted circle; any other value hides it.
				if (spec.charAt(3) == 'R') {
					((ImageView) dialogView.findViewById(R.id.circle)).
							setColorFilter(getResources().getColor(R.color.card_back));
				} else {
					dialogView.findViewById(R.id.circle).setVisibility(View.GONE);
				}

				// 64 is '@', so the rows decode the same way as in the main preview.
				int[] parts = {spec.charAt(0) - 64, spec.charAt(1) - 64, spec.charAt(2) - 64};
				innerFrame.removeAllViews();
				for (int i = 0; i < 3; ++i) {
					if (parts[i] < BubbleLayouts.getLayoutCount()) {
						TextClock clock = (TextClock) View.inflate(context, BubbleLayouts.getLayoutRes(parts[i]), null);
						clock.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								themeModel.getPartInt(BubbleLayouts.SLOT_GROUP_1[i]) * fullSize / 100f);
						clock.setTextColor(themeModel.getPartInt(BubbleLayouts.SLOT_GROUP_2[i]));
						int offset = themeModel.getPartInt(BubbleLayouts.SLOT_GROUP_3[i]) * fullSize / 100;
						final int left = 0;
						int top = 0;
						final int right = 0;
						int bottom = 0;
						if (i == 0 || i == 1 && offset > 0) {
							top = offset;
						} else {
							bottom = (i == 2 ? offset : -offset);
						}
						clock.setPadding(left, top, right, bottom);
						clock.setAlpha(selectedPart <= 3 && i != selectedPart ? 0.4f : 1.0f);
						innerFrame.addView(clock);
					}
					View sRow = dialogView.findViewById(moveIds[i]);
					sRow.setAlpha(selectedPart >= 10 ? 0.4f : 1.0f);
				}
			}
		};
		final int[] checkIds = {R.id.topBold, R.id.centerBold, R.id.bottomBold};
		final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag is the row index, which doubles as the row's code position in the model.
				int slot = (Integer) buttonView.getTag();
				for (int i = 0; i < checkIds.length; ++i) {
					if (buttonView.getId() != checkIds[i]) {
						continue;
					}
					selectPart(i);
				}
				char code = themeModel.getCodeChar(slot);
				// Codes at or above '~' have no bold variant, so the box leaves them unchanged.
				if (code >= '~') {
					return;
				}
				// odd codes are the bold variants; an odd code that is checked stays as it is
				if (code % 2 != 1 || !isChecked) {
					// An even code steps up when checked and an odd code steps down when
					// unchecked, so 'B' checked gives 'C' and 'C' unchecked gives 'B'.
					code += (isChecked ? 1 : -1);
				}
				themeModel.setCodeChar(slot, code);
				refreshRunnable.run();
			}
		};
		// Drops the active row and redraws; scheduled 3 s after the last touch, so a selection
		// times out.
		final Runnable clearSelectionRun = new Runnable() {
			@Override
			public void run() {
				resetSelection();
				refreshRunnable.run();
			}
		};
		final int[] touchIds = {R.id.touchTop, R.id.touchCenter, R.id.touchBottom};
		// Tapping the active row deactivates it; tapping another row activates it and arms the 3 s
		// timeout.
		final View.OnClickListener touchListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uiHandler.removeCallbacks(clearSelectionRun);
				for (int i = 0; i < touchIds.length; ++i) {
					if (touchIds[i] != view.getId()) {
						continue;
					}
					if (selectedPart == i) {
						selectedPart = 10 + i;
					} else {
						selectedPart = i;
						uiHandler.postDelayed(clearSelectionRun, 3000);
					}
					refreshRunnable.run();
					return;
				}
			}
		};
		// Moves the active row up one step and re-posts itself after repeatDelay, so it repeats
		// until a release removes it; each step also pushes back the selection timeout. Row
		// offsets are parts 12-14: row 0 counts down to 0, row 1 down to -100 and row 2 up to 100,
		// the directions that raise the text under the padding rules.
		final Runnable moveUpRun = new Runnable() {
			@Override
			public void run() {
				uiHandler.removeCallbacks(clearSelectionRun);
				uiHandler.removeCallbacks(this);
				uiHandler.postDelayed(clearSelectionRun, 3000);
				uiHandler.postDelayed(this, repeatDelay);
				int slot = 12 + (selectedPart % 10);
				int newVal = themeModel.getPartInt(slot);
				switch (slot) {
				case 12:
					if (newVal > 0) {
						themeModel.setPart(slot, --newVal);
					}
					break;
				case 13:
					if (newVal > -100) {
						themeModel.setPart(slot, --newVal);
					}
					break;
				case 14:
					if (newVal < 100) {
						themeModel.setPart(slot, ++newVal);
					}
					break;
				}
				// applyPadding gets the row's view from ROW_IDS; with no view it shows a hint
				// instead.
				if (selectedPart % 10 < BubbleLayouts.ROW_IDS.length) {
					applyPadding(newVal, fullSize, dialogView.findViewById(BubbleLayouts.ROW_IDS[selectedPart % 10]));
				}
			}
		};
		// Mirror of moveUpRun: rows 0 and 1 count up to 100 and row 2 counts down to 0.
		final Runnable moveDownRun = new Runnable() {
			@Override
			public void run() {
				uiHandler.removeCallbacks(clearSelectionRun);
				uiHandler.removeCallbacks(this);
				uiHandler.postDelayed(clearSelectionRun, 3000);
				uiHandler.postDelayed(this, repeatDelay);
				int slot = 12 + (selectedPart % 10);
				int newVal = themeModel.getPartInt(slot);
				switch (slot) {
				case 12:
				case 13:
					if (newVal < 100) {
						themeModel.setPart(slot, ++newVal);
					}
					break;
				case 14:
					if (newVal > 0) {
						themeModel.setPart(slot, --newVal);
					}
					break;
				}
				if (selectedPart % 10 < BubbleLayouts.ROW_IDS.length) {
					applyPadding(newVal, fullSize, dialogView.findViewById(BubbleLayouts.ROW_IDS[selectedPart % 10]));
				}
			}
		};
		final View.OnTouchListener moveTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				uiHandler.removeCallbacks(clearSelectionRun);
				// Reset acts on ACTION_DOWN only. If the active row's offset is already 0, it
				// zeros all three offsets and clears the selection; otherwise it zeros just that
				// row and arms the timeout.
				if (view.getId() == R.id.reset) {
					if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
					if (themeModel.getPartInt(12 + (selectedPart % 10)) == 0) {
						for (int i = 0; i < 3; ++i) {
							themeModel.setPart(12 + i, Integer.valueOf(0));
						}
						clearSelectionRun.run();
					} else {
						themeModel.setPart(12 + (selectedPart % 10), Integer.valueOf(0));
						uiHandler.postDelayed(clearSelectionRun, 3000);
						refreshRunnable.run();
					}
					return false;
				}
				boolean up = view.getId() == R.id.move_up;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing a move button activates the remembered row and starts the repeat at
					// 600 ms, after removing any repeat already posted.
					selectedPart = selectedPart % 10;
					repeatDelay = 600;
					uiHandler.removeCallbacks(moveUpRun);
					uiHandler.removeCallbacks(moveDownRun);
					(up ? moveUpRun : moveDownRun).run();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// Release or cancel stops the repeat and arms the selection timeout.
					uiHandler.removeCallbacks(moveUpRun);
					uiHandler.removeCallbacks(moveDownRun);
					uiHandler.postDelayed(clearSelectionRun, 3000);
					return true;
				}
				return false;
			}
		};
		for (int i = 0; i < touchIds.length; ++i) {
			dialogView.findViewById(touchIds[i]).setOnClickListener(touchListener);
			dialogView.findViewById(moveIds[i]).setOnTouchListener(moveTouchListener);
		}

		// fmt picks column 2 of each format spec in 24-hour mode and column 1 in 12-hour mode;
		// currentFormat12 holds the device TextClock's pattern for that mode.
		int fmt = DateFormat.is24HourFormat(context) ? 2 : 1;
		final String currentFormat12 = fmt == 1 ? new TextClock(context).getFormat12Hour().toString()
				: new TextClock(context).getFormat24Hour().toString();
		final Date date = new Date();
		// One list of label/sample pairs per row; codes start as each row's current code character
		// and are replaced by the matching list index.
		final LinkedList<LabelFormatPair<String, String>>[] labelFormatPairs = new LinkedList[3];
		int[] codes = new int[3];
		for (int i = 0; i < labelFormatPairs.length; ++i) {
			labelFormatPairs[i] = new LinkedList<LabelFormatPair<String, String>>();
			codes[i] = themeModel.getCodeChar(i);
			CheckBox sBold = dialogView.findViewById(checkIds[i]);
			// An odd code marks the bold variant, so such a row starts with its bold box checked.
			sBold.setChecked(codes[i] % 2 == 1);
			sBold.setOnCheckedChangeListener(checkListener);
			sBold.setTag(i);
		}
		// Each spec is read as follows: its first character & 3 gives the row ('0', '1', '2' give
		// 0, 1, 2), the character at fmt is the code stored for that choice, and the rest from
		// index 3 is a SimpleDateFormat pattern rendered for today. Entry 2 uses the device's hour
		// pattern instead. A spec whose code, or code + 1, equals the row's current code marks
		// that entry's position for scrolling.
		for (int i = 0; i < formatSpecs.length; ++i) {
			int j = formatSpecs[i].charAt(0) & 3;
			if (codes[j] == formatSpecs[i].charAt(fmt) || codes[j] == formatSpecs[i].charAt(fmt) + 1) {
				codes[j] = labelFormatPairs[j].size();
			}
			// The stored format string is the code character followed by the sample text; the
			// adapter splits it again.
			labelFormatPairs[j].add(new LabelFormatPair<String, String>(
					getText(formatLabelIds[i]).toString(),
					"" + formatSpecs[i].charAt(fmt)
							+ new SimpleDateFormat(
							i == 2 ? currentFormat12 : formatSpecs[i].substring(3))
							.format(date)));
		}

		int[] longIds = {R.id.long0, R.id.long1, R.id.long2};
		for (int i = 0; i < longIds.length; ++i) {
			RecyclerView recyclerView =
					dialogView.findViewById(longIds[i]);
			recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL));
			recyclerView.setLayoutManager(new LinearLayoutManager(context,
					LinearLayoutManager.HORIZONTAL, false));
			recyclerView.setAdapter(new DigitalFormatAdapter(labelFormatPairs[i], i,
					(CheckBox) dialogView.findViewById(checkIds[i])));
			// Scrolls only when a match turned codes[i] into a valid index.
			if (codes[i] < labelFormatPairs[i].size()) {
				recyclerView.scrollToPosition(codes[i]);
			}
		}

		refreshRunnable.run();

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.v977_custom_format)
				.setView(dialogView).setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A changed link makes a new clock entry; either way the main preview is
						// rebuilt.
						if (!prevFont.equals(themeModel.clock.link)) {
							themeModel.newClock(false);
						}
						refreshPreview();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel restores the link from before the dialog, dropping all edits.
						themeModel.clock.setLink(prevFont);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setIcon(R.drawable.ic_edit).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog_) {
				WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			}
		});
		dialog.show();
		// A layout containing a landscape view gets a full-screen dialog window (-1 is
		// MATCH_PARENT).
		if (dialogView.findViewById(R.id.landscape) != null) {
			dialog.getWindow().setLayout(-1, -1);
		}
	}

	/**
	 * Label string for each entry of formatSpecs, index for index; the two arrays must keep the
	 * same length and order.
	 */
	int[] formatLabelIds = {
			R.string.clockformat0,
			R.string.clockformat0,
			R.string.clockformat7,
			R.string.clockformat0,
			R.string.clockformat1,
			R.string.clockformat2,
			R.string.clockformat3,
			R.string.clockformat4,
			R.string.clockformat5,
			R.string.clockformat6,
			R.string.clockformat20,
			R.string.clockformat8,
			R.string.clockformat9,
			R.string.clockformat10,
			R.string.clockformat11,
			R.string.clockformat12,
			R.string.clockformat13,
			R.string.clockformat14,
			R.string.clockformat15,
			R.string.clockformat16,
			R.string.clockformat17,
			R.string.clockformat18,
			R.string.clockformat6,
			R.string.clockformat3,
			R.string.clockformat22,
			R.string.clockformat3,
			R.string.clockformat4,
			R.string.clockformat5,
			R.string.clockformat26,
			R.string.clockformat18,
			R.string.clockformat6,
			R.string.clockformat18,
			R.string.clockformat20,
			R.string.clockformat5,
			R.string.clockformat25,
			R.string.clockformat4,
			R.string.clockformat27,
			R.string.clockformat1,
			R.string.clockformat2,
			R.string.clockformat22,
	};
	/**
	 * Row-format specs as read by customHour: row digit, 12-hour code, 24-hour code, then a date
	 * pattern; the pattern of entry 2 is not used.
	 */
	String[] formatSpecs = {
			"0~~",
			"1~~",
			"1@@def",
			"2~~",
			"0RTh",
			"0TRH",
			"0\\\\d",
			"0bbEEE",
			"0ffMMM",
			"0||d MMM",
			"1VVmm",
			"1BDH:mm",
			"1FHH|m",
			"1DBh:mm a",
			"1HFh|m a",
			"1LJh:mm",
			"1PNh|m",
			"1lld/M",
			"1nnM/d",
			"1ppd-M",
			"1rrM-d",
			"1ttMMM d",
			"1vvd MMM",
			"1^^d",
			"2ZZa",
			"2``d",
			"2ddEEE",
			"2hhMMM",
			"2jjyyyy",
			"2xxMMM d",
			"2zzd MMM",
			"0>>MMM d",
			"2<<mm",
			"188MMM",
			"166MMMM",
			"144EEE",
			"122EEEE",
			"100h",
			"1..H",
			"1,,a",
	};

	/**
	 * Redraw action of whichever dialog opened last (customHour or customImages); color picks for
	 * parts 9 and above and crop results call it, so it must be set before those fire.
	 */
	private Runnable refreshRunnable;
	/**
	 * Temp file for a picked photo, created on the first pick and reused; the crop screen is given
	 * its path and onCropResult decodes it.
	 */
	private File photoFile;

	/**
	 * Subclasses shift their layout by the given amount when theme icons are toggled in
	 * digital-only mode.
	 */
	protected abstract void applyOffset(int by);

	/**
	 * Saves the clock icon in the background when the image dialog closes, then runs the model
	 * callback only if the save did not throw.
	 */
	public class SaveThemeTask extends AsyncTask<Object, Void, Object> {

		boolean failed = false;

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				ClockIconLoader.saveClockIcon(themeModel, false, null);
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (!failed) {
				themeModel.callback.run();
			}
		}

	}

	/**
	 * Subclasses return true to have the theme-icons toggle apply an offset.
	 */
	protected boolean isDigitalOnly() {
		return false;
	}

	/**
	 * Opens a color picker for a box tagged with a model part; OK stores the color in the box and
	 * the part, and Reset uses the box's default_color tag. Parts 9 and above are row colors of
	 * the custom-hour dialog, so they make that row the remembered one and redraw the dialog;
	 * lower parts rebuild the main preview.
	 */
	View.OnClickListener colorPickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			resetSelection();
			new AmbilWarnaDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog),
					WidgetBubbleUtils.getBoxColor(v), true,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							WidgetBubbleUtils.setBoxColor((ImageView) v, color);
							final int slot = (Integer) v.getTag(R.id.clock_field);
							// Part 10, for example, selects row 1.
							if (slot >= 9) selectPart(slot - 9);
							themeModel.setPart(slot, color);
							if (slot < 9) {
								refreshPreview();
							} else {
								refreshRunnable.run();
							}
						}

						@Override
						public void onReset(AmbilWarnaDialog dialog) {
							try {
								// A box without a default_color tag fails the cast, and the reset
								// is skipped.
								int defColor = (Integer) v.getTag(R.id.default_color);
								WidgetBubbleUtils.setBoxColor((ImageView) v, defColor);
								int slot = (Integer) v.getTag(R.id.clock_field);
								if (slot >= 9) selectPart(slot - 9);
								themeModel.setPart(slot, defColor);
								if (slot < 9) {
									refreshPreview();
								} else {
									refreshRunnable.run();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					}).show();
		}
	};

	public void clockHelp(View v) {
		WidgetBubbleUtils.openWebResource(this, R.string.http_clock_help);
	}

	private ImageView previewView;

	private FrameLayout clockGroup;


	/**
	 * Points the icon pack at the mask copy of a clock file: fileName is a pattern filled with
	 * clockId, so "back%s.png" and 42 give .../maskback42.png.
	 */
	public void handleMaskClick(IconPackHelper iconPackHelper, String fileName, long clockId) {
		iconPackHelper.setIconSource("content://dyna.logix.bookmarkbubbles.widgets.provider/mask"
				+ String.format(fileName, Long.valueOf(clockId)));
	}

	/**
	 * Label/value pair that is never changed after construction; customHour stores a format label
	 * and a code-plus-sample string in it.
	 */
	public class LabelFormatPair<Label, Format> {
		private Label label;
		private Format format;

		public LabelFormatPair(Label label, Format format) {
			super();
			this.label = label;
			this.format = format;
		}

		public Format getFormat() {
			return format;
		}

		public Label getLabel() {
			return label;
		}

	}

	/**
	 * Horizontal list of format choices for one row. currentChar is the row's code and highlights
	 * the entry whose code equals it or equals its bold variant (code + 1).
	 */
	private class DigitalFormatAdapter extends RecyclerView.Adapter<DigitalFormatAdapter.FormatViewHolder> {
		char currentChar;
		private final LinkedList<LabelFormatPair<String, String>> items;
		int slot;
		CheckBox toggleCheck;

		public DigitalFormatAdapter(LinkedList<LabelFormatPair<String, String>> items, int slot, CheckBox toggleCheck) {
			this.items = items;
			this.slot = slot;
			currentChar = themeModel.getCodeChar(slot);
			this.toggleCheck = toggleCheck;
		}

		@Override
		public FormatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FormatViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.digita_clock_content_item, parent, false));
		}

		@Override
		public void onBindViewHolder(final FormatViewHolder holder, int position) {
			// Each bind drops the active row selection.
			resetSelection();
			holder.labelView.setText(items.get(position).getLabel());
			holder.sampleView.setText(items.get(position).getFormat().substring(1));
			char ch = items.get(position).getFormat().charAt(0);

			View vParent = ((ViewGroup) holder.labelView.getParent());
			// The row's code character is kept on the item view's tag for the click listener.
			vParent.setTag(Character.valueOf(ch));
			vParent.setOnClickListener(itemClickListener);
			vParent.setBackgroundResource(currentChar == ch || currentChar == ch + 1
					? R.color.accentColorTransparent : R.drawable.ripple);
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking an entry stores its code, or its bold variant when the row's bold box is
				// checked, except for '~', which has none; the list is then rebound to move the
				// highlight.
				currentChar = (Character) v.getTag();
				if (currentChar != '~' && toggleCheck.isChecked()) {
					++currentChar;
				}
				themeModel.setCodeChar(slot, currentChar);
				selectPart(0 + slot);
				refreshRunnable.run();
				notifyDataSetChanged();
			}
		};

		@Override
		public int getItemCount() {
			return items.size();
		}

		public class FormatViewHolder extends RecyclerView.ViewHolder {

			TextView labelView;
			TextView sampleView;

			public FormatViewHolder(View itemView) {
				super(itemView);
				labelView = (TextView) itemView.findViewById(R.id.label);
				sampleView = (TextView) itemView.findViewById(R.id.sample);

			}

		}
	}

	/**
	 * Fills fileName with the clock id ("dial%s.png" becomes dial42.png), points the pack at that
	 * provider file and copies it to the mask-prefixed name that handleMaskClick uses.
	 */
	private void exportImage(IconPackHelper helper, String fileName) {
		String entry = String.format(fileName, Long.valueOf(themeModel.clock.id));
		helper.setIconSource("content://dyna.logix.bookmarkbubbles.widgets.provider/" + entry);
		AppConfig.copyFile(new File(themeModel.filesDir, entry),
				new File(themeModel.filesDir, "mask" + entry));
	}

	/**
	 * Opens the component-image dialog for backdrop (0), dial (1) and overlay (2). The backdrop is
	 * edited through a BubbleEditor; the dial and overlay go through pick, copy and crop into
	 * onCropResult with index 1 or 2. Closing the dialog saves the clock icon in a SaveThemeTask.
	 */
	public void customImages(View vButton) {
		themeModel.ensureBitmaps(false);

		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.clock_widget_images, null);

		final int[] imageAmbIds = {
				R.id.background_image_amb,
				R.id.dial_image_amb,
				R.id.topHand_image_amb,};
		final int[] imageIds = {
				R.id.background_image,
				R.id.dial_image,
				R.id.topHand_image};
		final int[] imageLabels = {
				R.string.v977_backdrop,
				R.string.clock_dial,
				R.string.v977_overlay};
		// The dial row is shown only when code character 2 is '}'.
		final boolean digital = themeModel.getCodeChar(2) == '}';
		dialogView.findViewById(R.id.dial).setVisibility(digital ? View.VISIBLE : View.GONE);
		View.OnClickListener imageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts at 1 because index 0 is handled by the BubbleEditor below. The chooser's
				// request code is 6980 plus the index, so 6981 or 6982.
				for (int i = 1; i < imageIds.length; ++i) {
					if (v.getId() == imageIds[i]) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						String msg = getString(R.string.clock_piece) + " " + getString(imageLabels[i]);
						startActivityForResult(Intent.createChooser(intent, msg), 6980 + i);
						return;
					}
				}

			}
		};

		// The dial only gets a pick listener when it is shown.
		for (int i = digital ? 1 : 2; i < imageIds.length; ++i) {
			dialogView.findViewById(imageIds[i]).setOnClickListener(imageClickListener);
		}

		dialogView.findViewById(R.id.background_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor starts from the background color and the round switch.
				activeEditor = new BubbleEditor(AppGlobals.this, themeModel.getPartInt(2), isRoundChecked(), new Runnable() {
					@Override
					public void run() {
						// Only an applied, non-default edit is stored; otherwise the editor is
						// dropped.
						if (activeEditor == null || activeEditor.useDefault || !activeEditor.applyRequested) {
							activeEditor = null;
							return;
						}
						// Images narrower than 192 px trigger a size warning but are still used,
						// scaled to 400x400; if scaling throws, the warning repeats and the
						// unscaled bitmap is saved.
						if (activeEditor.iconBitmap.getWidth() < 192) {
							Toast.makeText(context,
									getString(R.string.ideal_dial) + " ["
											+ activeEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
						}
						boolean isRound = isRoundChecked();
						// Matches the round switch to the editor's crop shape.
						if (activeEditor.circleCrop != isRound) {
							toggleRound();
						}
						try {
							if (activeEditor.iconBitmap.getWidth() != 400) {
								activeEditor.iconBitmap = WidgetBubbleUtils.scaleBitmap(activeEditor.iconBitmap, 400, 400, true);
							}
						} catch (Exception e) {
							Toast.makeText(context,
									getString(R.string.ideal_dial) + " ["
											+ activeEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						WidgetBubbleUtils.setPreviewBitmap((ImageView) dialogView.findViewById(R.id.background_image),
								activeEditor.iconBitmap);
						themeModel.saveBitmapAs(activeEditor.iconBitmap, 0);
						themeModel.newClock(true);
						refreshRunnable.run();
						onDataChanged(true);
						activeEditor = null;
					}
				});
			}
		});

		// Each remove button deletes its image file, clears the cached bitmap and shows the
		// default; nothing happens when no file exists.
		View.OnClickListener removeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < imageAmbIds.length; ++i) {
					if (v.getId() != imageAmbIds[i]) {
						continue;
					}

					File file = themeModel.getBitmapFile(i);
					if (file.exists()) {
						file.delete();
						themeModel.bitmaps[i] = null;
						themeModel.showBitmap((ImageView) dialogView.findViewById(imageIds[i]), i);
						themeModel.newClock(true);
						onDataChanged(true);
					}
					return;
				}

			}
		};
		for (int i = 0; i < imageAmbIds.length; ++i) {
			dialogView.findViewById(imageAmbIds[i]).setOnClickListener(removeClickListener);
		}


		// Outline drawn behind each image slot, using the border color, background fill and accent
		// color.
		final OutlineShapeBuilder circle = new OutlineShapeBuilder()
				.strokeWidth(getResources().getDimensionPixelSize(R.dimen.hollow_line))
				.strokeColor(themeModel.borderColor).fillColor(themeModel.getPartInt(2))
				.accentColor(getResources().getColor(R.color.accentColor)).build();

		// Shows each stored image over a round or square outline, per the round switch.
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < imageIds.length; ++i) {
					themeModel.showBitmap((ImageView) dialogView.findViewById(imageIds[i]), i);
					Drawable d = (isRoundChecked() ? circle.round() : circle.square()).toDrawable();
					dialogView.findViewById(imageIds[i]).setBackgroundDrawable(d);
				}
			}
		};
		refreshRunnable.run();

		boolean landscape;

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.v977_customize_components).setView(dialogView)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						new SaveThemeTask().executeOnExecutor(executor);
					}
				}).setIcon(R.drawable.ic_edit).create();

		// The full-screen layout is applied here and again in onShow, once the window is shown.
		if (landscape = (dialogView.findViewById(R.id.landscape) != null)) {
			dialog.getWindow().setLayout(-1, -1);
		}
		final boolean showLandscape = landscape;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog_) {
				if (showLandscape) {
					dialog.getWindow().setLayout(-1, -1);
				}
				WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			}
		});
		dialog.show();

		final View iconPackCard = dialogView.findViewById(R.id.card_icon_pack);

		// The pack for this slot, falling back to the default pack preference; with neither, the
		// card gets no listener.
		String sel_pack = prefs.getString("pack" + themeSlot,
				prefs.getString("pack_def", null));
		if (sel_pack != null) {
			final IconPackHelper helper = new IconPackHelper(context, themeSlot);
			// The card becomes fully opaque only when the pack has back, mask or up icons; onClick
			// treats any lower alpha as no masking available.
			new IconPackLoadTask(helper, new Runnable() {
				@Override
				public void run() {
					iconPackCard.setAlpha(1f);
				}
			}).executeOnExecutor(executor);

			iconPackCard.setOnClickListener(new View.OnClickListener() {

				// Builds all three images from the pack on one 400x400 ARGB bitmap, erased between
				// uses, drawn through an off-screen 400x400 ImageView. Part 3 records the pack
				// choice as "I<index>/<color>", the background color keeps only its RGB bits
				// (0xFF336699 becomes 0x00336699), and the border is set to 0.
				public void applyIconPack() {
					int color = themeModel.getPartInt(2);
					themeModel.setPart(3, "I" + helper.selectedIndex + "/" + color);
					ImageView stub = new ImageView(context);
					stub.layout(0, 0, 400, 400);
					Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
					bitmap.setHasAlpha(true);
					Canvas canvas = new Canvas(bitmap);

					themeModel.setPart(2, color & 0xFFFFFF);
					themeModel.setPart(5, 0);
					exportImage(helper, "back%s.png");

					helper.loadDefaultIcon(stub);
					stub.draw(canvas);

					themeModel.saveBitmapAs(bitmap, 0);
					themeModel.showBitmap((ImageView) dialogView.findViewById(imageIds[0]), 0);

					bitmap.eraseColor(0);

					if (digital) {
						exportImage(helper, "dial%s.png");
						helper.loadIconIndex(stub, 0);
						stub.draw(canvas);
						themeModel.saveBitmapAs(bitmap, 1);
						themeModel.showBitmap((ImageView) dialogView.findViewById(imageIds[1]), 1);

						bitmap.eraseColor(0);
					}

					// An existing overlay is kept, centered at (200, 200), and the pack's up icon,
					// or its first icon when there are none, is drawn over it.
					if (themeModel.bitmaps[2] != null) {
						int width = themeModel.bitmaps[2].getWidth();
						int height = themeModel.bitmaps[2].getHeight();
						canvas.drawBitmap(themeModel.bitmaps[2],
								200 - width / 2, 200 - height / 2, null);
					}
					if (helper.noIconsExist(helper.upIcons)) {
						exportImage(helper, "link%s.png");
						helper.loadIconIndex(stub, 0);
					} else {
						helper.pickBestIcon(stub, helper.upIcons);
					}
					stub.draw(canvas);

					themeModel.saveBitmapAs(bitmap, 2);
					bitmap.recycle();
					themeModel.showBitmap((ImageView) dialogView.findViewById(imageIds[2]), 2);
					// Pack images are applied to a square clock, so a round switch is turned off.
					if (isRoundChecked()) {
						toggleRound();
					}
					themeModel.newClock(false);
					refreshRunnable.run();
					onDataChanged(true);
				}

				@Override
				public void onClick(View v) {
					if (v.getAlpha() < 1.0f) {
						Toast.makeText(context, R.string.v977_no_masking, Toast.LENGTH_SHORT).show();
						return;
					}
					// The picker is shown when the tint color has any alpha bits or any icon list
					// has two or more choices; otherwise the only choice is applied directly.
					helper.tintColor = themeModel.getPartInt(2);
					if ((helper.tintColor & 0xFF000000) != 0
							|| helper.backIcons.size() >= 2
							|| helper.upIcons.size() >= 2
							|| helper.maskIcons.size() >= 2) {
						helper.showIconPicker(new Runnable() {
							@Override
							public void run() {
								applyIconPack();
							}
						});
					} else {
						applyIconPack();
					}
				}
			});
		}
	}

	/**
	 * Routes results by request code: 6981/6982 are dial and overlay picks, 6991/6992 their crops,
	 * and 7171/7172 go to the open BubbleEditor; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6981 || requestCode == 6982) {
			onPhotoPicked(resultCode, data, requestCode - 6980);
			return;
		}
		if (requestCode == 6991 || requestCode == 6992) {
			onCropResult(resultCode, data, requestCode - 6990);
			return;
		}
		if (requestCode == 7171) {
			if (activeEditor != null) {
				activeEditor.onPhotoPicked(resultCode, data);
				return;
			}
			// without an active editor the pick is handled like a component image
			onPhotoPicked(resultCode, data, requestCode - 6980);
			return;
		}
		if (requestCode == 7172) {
			if (activeEditor == null) return;
			activeEditor.onCropResult(resultCode, data);
			return;
		}
	}

	/**
	 * Applies a finished crop to image slot which (1 or 2). The round switch is matched to the
	 * crop's circleCrop extra, which defaults to the current state, so a missing extra changes
	 * nothing. The image is decoded from photoFile and scaled to 400x400; newClock(true) runs
	 * before the bitmap is stored.
	 */
	public void onCropResult(int resultCode, Intent data, int which) {
		if (resultCode == RESULT_OK) {
			try {
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				boolean is_round = isRoundChecked();
				boolean round_src = data.getBooleanExtra("circleCrop", is_round);
				if (round_src != is_round) {
					toggleRound();
				}
				themeModel.newClock(true);
				themeModel.bitmaps[which] = WidgetBubbleUtils.scaleBitmap(
						BitmapFactory.decodeFile(photoFile.getPath()), 400, 400, true);
				themeModel.saveBitmap(which);
				refreshRunnable.run();
				onDataChanged(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the picked content into photoFile, closing both streams even on failure, then starts
	 * the crop with the same index; errors are printed and the flow stops.
	 */
	public void onPhotoPicked(int resultCode, Intent data, int which) {
		if (resultCode == RESULT_OK) {
			try {
				if (photoFile == null) {
					photoFile = new File(context.getFilesDir(), "temp_photo.png");
				}
				InputStream inputStream = context.getContentResolver()
						.openInputStream(data.getData());
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(
							photoFile);
					try {
						BubbleEditor.copyStream(inputStream, fileOutputStream);
					} finally {
						fileOutputStream.close();
					}
				} finally {
					inputStream.close();
				}

				startCrop(which);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hook called after each theme data change; empty here.
	 */
	protected void onDataChanged(boolean changed) {
	}

	public void expand(View v) {
		WidgetBubbleUtils.expandView(this, v, expandSize);
	}

}
