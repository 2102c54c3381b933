/*
 * Lists clock styles as tappable thumbnails and turns a tap into a saved clock theme. Each
 * thumbnail's tag is "package,name". A tap either offers the theme-pack page (when the name is
 * null) or runs ApplyThemeTask on a shared executor. That task writes a colon-separated link into
 * the ClockEditor model's clock bookmark. If the clock already had a link, it then opens a
 * customize dialog whose checkboxes pick which components come from the new link, and
 * SaveThemeTask merges both links and rebuilds the icon. All steps share the model and the context
 * captured when the first view holder is created.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextClock;

import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import app.cloud.Bookmark;
import app.bubbles.ui.BubbleLayouts;

import java.util.List;
import java.util.concurrent.Executor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Keeps no item data of its own: count, names and current selection are read from the model on
 * every bind.
 */
public class ClockStyleAdapter extends RecyclerView.Adapter<ClockStyleAdapter.StyleViewHolder> {

    ClockEditor model;
    /**
     * Assigned in onCreateViewHolder; the dialogs and database tasks below use it, so they depend
     * on at least one row having been created.
     */
    Context context;
    /**
     * Obtained lazily in startApplyTask and reused by SaveThemeTask and the delete flow, so all of
     * them share one executor.
     */
    Executor executor = null;
        private String tag = this.getClass().getSimpleName();
    /**
     * 0 marks "not yet resolved"; onCreateViewHolder loads the accent color once and keeps it.
     */
    int accentColor = 0x0;
    /**
     * Debounce delay for slider moves, set to 1.5 times the last measured preview redraw; it
     * starts at 0, so the first move posts with no delay.
     */
    private long previewDuration;

    public ClockStyleAdapter(ClockEditor model) {
        this.model = model;
    }

    /**
     * Asks the model to ensure its bitmaps, then puts selectedName back as the clock's in-memory
     * link; the cancel, dismiss and delete paths use it, and it writes nothing to the database.
     */
    public void restoreSelection(String selectedName) {
        model.ensureBitmaps(true);
        model.clock.link = selectedName;
    }

    /**
     * Holds one thumbnail; every image shares itemClickListener, which reads back the tag set in
     * onBindViewHolder.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageView;

        public StyleViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            imageView.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int i) {
        // Positions outside activePacks, or a missing model or list, leave the holder as it was.
        if (i < 0 || model == null || model.activePacks == null || i >= model.activePacks.size())
            return;
        String name;
        // Any failure reading the name also skips binding.
        try {
            name = model.activePacks.get(i);
        } catch (Exception e) {
            return;
        }
        // Read at the same index as activePacks, so pendingPacks must run parallel to it, holding
        // the package for each name.
        String pkg = model.pendingPacks.get(i);
        // Both minimum sides use offsetX, so each thumbnail is at least that size in both
        // directions.
        holder.imageView.setMinimumWidth(model.offsetX);
        holder.imageView.setMinimumHeight(model.offsetX);
        holder.imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + model.buildFileName(pkg, name)));
        // Concatenating a null name gives "pkg,null", which the click listener tests for.
        String tag = pkg + ',' + name;
        holder.imageView.setTag(tag);
        // The selected tag is drawn on the accent color; every other item gets the ripple
        // background.
        if (model.selectedName != null && model.selectedName.equals(tag)) {
            holder.imageView.setBackgroundColor(accentColor);
        } else
            holder.imageView.setBackgroundResource(R.drawable.ripple);
        // Items without a name fill their cell; named ones get offsetY padding on every side.
        if (name == null)
            holder.imageView.setPadding(0, 0, 0, 0);
        else
            holder.imageView.setPadding(model.offsetY, model.offsetY, model.offsetY, model.offsetY);
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Captured here because the dialogs and tasks need a context and the adapter receives none
        // in its constructor.
        context = viewGroup.getContext();
        if (accentColor == 0)
            accentColor = context.getResources().getColor(R.color.accentColor);
        View view = LayoutInflater.from(context).inflate(R.layout.style_item, viewGroup, false);
        return new StyleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return model.activePacks == null ? 0 : model.activePacks.size();
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Selection is stored before branching, so the next bind highlights this item either
            // way.
            model.selectedName = (String) view.getTag();
            // parts[0] is the package and parts[1] the name; "null" means the item had no name, so
            // the theme-pack warning opens instead of applying.
            String[] parts = model.selectedName.split(",");
            if (parts[1].equals("null"))
                showThemePackWarning(parts[0], context, model); else
                startApplyTask(parts);
        }
    };

    public void startApplyTask(String[] parts) {
        // Created on first use from the model's prefs and kept for every later task.
        if (executor == null)
            executor = WidgetBubbleUtils.getSerialExecutor(model.prefs);
        new ApplyThemeTask(parts).executeOnExecutor(executor);
    }

    /**
     * Asks for confirmation and, if given, opens the theme-pack page for the given package through
     * the static AdPromptActivity.activeInstance.
     */
    public static void showThemePackWarning(final String name, final Context context, final ClockEditor model) {
        WidgetBubbleUtils.showConfirmDialogWithTitle(context, R.string.v977_more_packs,
            R.string.v977_theme_pack_warning, R.drawable.google_play_store, new Runnable() {
            @Override
            public void run() {
                PremiumActivity activity = AdPromptActivity.activeInstance;
                // When editing an existing widget or before a clock bookmark exists, the negated
                // clockId is passed (clockId 7 or -7 both give -7); otherwise the bookmark's own
                // id.
                long id = (model.existing || model.clock == null) ? -Math.abs(model.clockId) : model.clock.id;
                WidgetBubbleUtils.openThemePackPage(activity, name, id);
            }
        });
    }

    /**
     * True while rows 1–3 are linked, so ticking one ticks all three; set when the old and new
     * links differ in the '}' marker.
     */
    private boolean updatingChecks;

    /**
     * Compares selectedName, the link before applying, with model.clock.link, the newly applied
     * one. parts[0] holds the old link split on ':' and parts[1] the new one. Each ticked box
     * takes that component from parts[1], and unticked ones keep parts[0]. With forceAll the
     * sliders are reset to 500 and hidden and every box is ticked once shown.
     */
    private void showCustomizeDialog(final String selectedName, final boolean forceAll) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.clock_widget_apply, null);
        final ImageView backgroundImage = dialogView.findViewById(R.id.background_image);
        final ImageView topHandImage = dialogView.findViewById(R.id.topHand_image);
        final ImageView dialImage = dialogView.findViewById(R.id.dial_image);
        final ImageView backgroundColor = dialogView.findViewById(R.id.background_color);
        final ImageView circleView = dialogView.findViewById(R.id.circle);
        final FrameLayout clockBorder = dialogView.findViewById(R.id.clock_border);
        final FrameLayout inner = dialogView.findViewById(R.id.inner);
        final View colorBox = dialogView.findViewById(R.id.colorBox);
        final String[][] parts = {
                selectedName.split(":"),
                model.clock.link.split(":")
        };
        // Order fixes the editFlags meaning: 0 top hand, 1 minute hand, 2 hour hand, 3 dial, 4
        // backdrop, 5 color.
        final int[] ids = {
                R.id.topHand, R.id.minuteHand, R.id.hourHand, R.id.dial, R.id.backdrop, R.id.color
        };
        final boolean[] editFlags = new boolean[ids.length];
        String[] remembered = parts[1];
        // Fields 2, 4, 9, 10 and 11 of the new link become pixels 0 to 4, so one model.tint call
        // handles all five colors and the preview reads them back by position.
        final Bitmap swatch = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        swatch.setPixel(0, 0, Integer.parseInt(remembered[2]));
        swatch.setPixel(1, 0, Integer.parseInt(remembered[4]));
        swatch.setPixel(2, 0, Integer.parseInt(remembered[9]));
        swatch.setPixel(3, 0, Integer.parseInt(remembered[10]));
        swatch.setPixel(4, 0, Integer.parseInt(remembered[11]));
        // When the new link has no '}' at char 2 of field 1, the three hand/dial boxes are
        // relabelled as text rows.
        if (remembered[1].charAt(2) != '}') {
            int[] labels = {
                    R.string.v977_top_row, R.string.v977_middle_row, R.string.v977_bottom_row
            };
            for (int i = 1; i < 4; i++) {
                ((CheckBox) dialogView.findViewById(ids[i])).setText(labels[i - 1]);
            }
        }
        // True when the new link has the '}' marker; compared with the old link below to decide
        // whether rows 1–3 are linked.
        final boolean mode = remembered[1].charAt(2) == '}';
        // Redraws the preview from the checked components
        final Runnable updatePreview = new Runnable() {
            @Override
            public void run() {
                // Box states are re-read on each run, so editFlags always matches the dialog.
                for (int i = 0; i < editFlags.length; i++) {
                    editFlags[i] = ((CheckBox) dialogView.findViewById(ids[i])).isChecked();
                }
                // The '}' test uses the new link if any of rows 1–3 is ticked, otherwise the old
                // one.
                String[] refParts = parts[editFlags[1] || editFlags[2] || editFlags[3] ? 1 : 0];
                boolean mode_ = refParts[1].charAt(2) == '}';
                // Char 3 of field 1 comes from the new link when the backdrop is ticked, or when
                // the dial is ticked in '}' mode; 'R' shows the circle.
                refParts = parts[editFlags[4] || (editFlags[3] && mode_) ? 1 : 0];
                char shape = refParts[1].charAt(3);
                boolean showShape = shape == 'R';
                circleView.setVisibility(showShape ? View.VISIBLE : View.GONE);
                // A fresh tinted copy is made on every redraw and recycled at the end of it.
                Bitmap colorSwatch = model.tint(swatch, false);
                backgroundColor.setColorFilter(editFlags[5] ? colorSwatch.getPixel(0, 0) : Integer.parseInt(parts[0][2]));
                // Field 3 equal to "N" hides the background image.
                String backgroundUri = parts[editFlags[4] ? 1 : 0][3];
                boolean isNA = backgroundUri.equals("N");
                backgroundImage.setVisibility(isNA ? View.GONE : View.VISIBLE);
                if (!isNA) {
                    if (editFlags[4])
                        model.showTinted(backgroundImage, 0);
                    else
                        model.showUri(backgroundImage, 0);
                }
                if (editFlags[0])
                    model.showTinted(topHandImage, 2);
                else
                    model.showUri(topHandImage, 2);
                // Without the '}' marker there is no dial image; with it the tinted version shows
                // only when the dial box is ticked.
                if (!mode_)
                    dialImage.setImageDrawable(null);
                else if (editFlags[3] && mode_)
                    model.showTinted(dialImage, 1);
                else
                    model.showUri(dialImage, 1);
                // Unticked colors always come from the old link, parts[0].
                int primaryColor = editFlags[5] ? colorSwatch.getPixel(1, 0) : Integer.parseInt(parts[0][4]);
                clockBorder.setBackgroundColor(primaryColor);
                if (showShape)
                    circleView.setColorFilter(primaryColor);
                // Field 1 chars map to layout indexes by subtracting 64, so 'A' gives 1 and '@'
                // gives 0. In '}' mode char 0 follows the hour-hand box and char 1 the minute-hand
                // box; otherwise they follow boxes 1 and 2.
                int[] indexes = {
                        parts[editFlags[mode_ ? 2 : 1] ? 1 : 0][1].charAt(0) - 64,
                        parts[editFlags[mode_ ? 1 : 2] ? 1 : 0][1].charAt(1) - 64,
                        parts[editFlags[3] ? 1 : 0][1].charAt(2) - 64
                };
                inner.removeAllViews();
                if (mode_) {
                    // Indexes outside the day or night tables add nothing.
                    if (indexes[0] < BubbleLayouts.ICON_LAYOUTS_DAY.length && indexes[0] >= 0)
                        inner.addView(View.inflate(context, BubbleLayouts.ICON_LAYOUTS_DAY[indexes[0]], null));
                    if (indexes[1] < BubbleLayouts.ICON_LAYOUTS_NIGHT.length && indexes[1] >= 0)
                        inner.addView(View.inflate(context, BubbleLayouts.ICON_LAYOUTS_NIGHT[indexes[1]], null));
                } else {
                    // Sizes scale with the color view's width: text size is the field value times
                    // width / 100, so a value of 25 at 400 px gives 100 px.
                    int pad = backgroundColor.getWidth();
                    for (int r = 0; r < 3; r++) {
                        if (indexes[r] < BubbleLayouts.getLayoutCount()) {
                            TextClock textClock = (TextClock) View.inflate(context, BubbleLayouts.getLayoutRes(indexes[r]), null);
                            // Row r takes its size field from the link chosen by box r + 1.
                            textClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(parts[editFlags[r + 1] ? 1 : 0][BubbleLayouts.SLOT_GROUP_1[r]]) * pad / 100f);
                            textClock.setTextColor(editFlags[5] ? colorSwatch.getPixel(r + 2, 0) : Integer.parseInt(parts[0][BubbleLayouts.SLOT_GROUP_2[r]]));
                            int offset = Integer.parseInt(parts[editFlags[r + 1] ? 1 : 0][BubbleLayouts.SLOT_GROUP_3[r]]) * pad / 100;
                            int top, bottom;
                            // Row 0 and a positive row 1 pad on top; row 2 pads below by the
                            // offset, and a negative row 1 pads below by its magnitude (offset -80
                            // gives bottom 80).
                            if (r == 0 || (r == 1 && offset > 0)) {
                                top = offset;
                                bottom = 0;
                            } else {
                                top = 0;
                                bottom = r == 2 ? offset : -offset;
                            }
                            textClock.setPadding(0, top, 0, bottom);
                            inner.addView(textClock);
                        }
                    }
                }
                colorSwatch.recycle();
                // Color sliders matter only when a tinted component is ticked; rows 1–2 count only
                // outside '}' mode.
                boolean customize = editFlags[0] || editFlags[3] || editFlags[4] || editFlags[5]
                        || (!mode_ && (editFlags[1] || editFlags[2]));
                colorBox.setVisibility(customize && !forceAll ? View.VISIBLE : View.GONE);
                // The restore button is hidden while all three sliders are still at 500.
                if (model.hue == 500 && model.saturation == 500 && model.brightness == 500)
                    customize = false;
                dialogView.findViewById(R.id.restoreDefaults).setVisibility(customize ? View.VISIBLE : View.INVISIBLE);
            }
        };
        // Rows are linked only when the old and new links disagree on the '}' marker.
        updatingChecks = mode != (parts[0][1].charAt(2) == '}');
        CompoundButton.OnCheckedChangeListener check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int id = compoundButton.getId();
                // For the hour and minute boxes, the model's missing state is cleared when
                // showMissingDialog returns true.
                if ((id == R.id.hourHand && model.showMissingDialog(0)) || (id == R.id.minuteHand && model.showMissingDialog(1)))
                    model.clearMissing();
                if (updatingChecks) {
                    for (int row = 1; row < 4; row++) {
                        if (ids[row] == id) {
                            // Turned off while cascading, because each setChecked calls this
                            // listener again and would otherwise re-run the loop.
                            updatingChecks = false;
                            for (int i = 1; i < 4; i++)
                                ((CheckBox) dialogView.findViewById(ids[i])).setChecked(b);
                            updatingChecks = true;
                            break;
                        }
                    }
                }
                // Every box change redraws the preview.
                updatePreview.run();
            }
        };
        // Unticks every box if all are ticked, otherwise ticks them all; each setChecked also
        // redraws through the check listener.
        dialogView.findViewById(R.id.addAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean customize = true;
                for (boolean b : editFlags) {
                    if (!b) {
                        customize = false;
                        break;
                    }
                }
                for (int id : ids)
                    ((CheckBox) dialogView.findViewById(id)).setChecked(!customize);
                updatePreview.run();
            }
        });
        // Redraws after the debounce delay and measures how long a redraw takes.
        final Runnable delayedPreviewUpdate = new Runnable() {
            @Override
            public void run() {
                // The swatch is recycled on dismiss, so a callback still queued after closing does
                // nothing.
                if (swatch.isRecycled())
                    return;
                long start = System.currentTimeMillis();
                updatePreview.run();
                // A 40 ms redraw, for example, gives 3 * 40 / 2 = 60 ms of delay.
                previewDuration = 3 * (System.currentTimeMillis() - start) / 2;
            }
        };
        if (forceAll) {
            // 500 is the value the code treats as "no color change" in both the dialog and
            // SaveThemeTask.
            model.saturation = model.hue = model.brightness = 500;
        } else {
            // Bound to the current thread's looper, so delayed redraws run on the UI thread.
            final Handler handler = new Handler();
            DiscreteSeekBar huePicker = dialogView.findViewById(R.id.hue);
            // Range 0–1000, starting from the saved "whue" value or 500.
            huePicker.setMax(1000);
            huePicker.setProgress(model.hue = model.prefs.getInt("whue", 500));
            huePicker.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    model.hue = seekBar.getProgress();
                    // Releasing the slider cancels any pending redraw, draws at once and persists
                    // the value.
                    handler.removeCallbacks(delayedPreviewUpdate);
                    updatePreview.run();
                    model.prefs.edit().putInt("whue", model.hue).apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int i, boolean b) {
                    model.hue = i;
                    // While dragging, each change pushes the redraw back by previewDuration, so
                    // fast moves cause one redraw.
                    handler.removeCallbacks(delayedPreviewUpdate);
                    handler.postDelayed(delayedPreviewUpdate, previewDuration);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            // Same pattern as the hue slider, stored under "wsaturation".
            DiscreteSeekBar saturationPicker = dialogView.findViewById(R.id.saturation);
            saturationPicker.setMax(1000);
            saturationPicker.setProgress(model.saturation = model.prefs.getInt("wsaturation", 500));
            saturationPicker.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    model.saturation = seekBar.getProgress();
                    handler.removeCallbacks(delayedPreviewUpdate);
                    updatePreview.run();
                    model.prefs.edit().putInt("wsaturation", model.saturation).apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int i, boolean b) {
                    model.saturation = i;
                    handler.removeCallbacks(delayedPreviewUpdate);
                    handler.postDelayed(delayedPreviewUpdate, previewDuration);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            // Same pattern again, driving model.brightness and stored under "wluminance".
            DiscreteSeekBar luminancePicker = dialogView.findViewById(R.id.luminance);
            luminancePicker.setMax(1000);
            luminancePicker.setProgress(model.brightness = model.prefs.getInt("wluminance", 500));
            luminancePicker.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    model.brightness = seekBar.getProgress();
                    handler.removeCallbacks(delayedPreviewUpdate);
                    updatePreview.run();
                    model.prefs.edit().putInt("wluminance", model.brightness).apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int i, boolean b) {
                    model.brightness = i;
                    handler.removeCallbacks(delayedPreviewUpdate);
                    handler.postDelayed(delayedPreviewUpdate, previewDuration);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            dialogView.findViewById(R.id.restoreDefaults).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.hue)).setProgress(500);
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.saturation)).setProgress(500);
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.luminance)).setProgress(500);
                    // The defaults are written to prefs directly, independent of any slider
                    // callback.
                    model.prefs.edit().putInt("wsaturation", 500).putInt("whue", 500).putInt("wluminance", 500).apply();
                }
            });
        }
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.v977_customize_components)
                .setView(dialogView)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Local flag hiding the parameter: true when no box is ticked.
                        boolean forceAll = true;
                        for (boolean b : editFlags) {
                            if (b) {
                                forceAll = false;
                                break;
                            }
                        }
                        if (forceAll) {
                            // With nothing ticked, the dialog is rebuilt with every box ticked and
                            // neutral colors.
                            showCustomizeDialog(selectedName , true);
                            return;
                        }
                        // Tinted bitmaps are prepared here for the ticked image components before
                        // saving; a backdrop of "N" clears bitmap 0.
                        String[] refParts = parts[editFlags[4] ? 1 : 0];
                        if (editFlags[4]) {
                            if (refParts[3].equals("N"))
                                model.bitmaps[0] = null;
                            else
                                model.retintBitmap(0);
                        }
                        if (editFlags[0])
                            model.retintBitmap(2);
                        refParts = parts[editFlags[1] || editFlags[2] || editFlags[3] ? 1 : 0];
                        boolean mode_ = refParts[1].charAt(2) == '}';
                        if (editFlags[3] && mode_)
                            model.retintBitmap(1);
                        // Relies on executor having been set by startApplyTask.
                        new SaveThemeTask(editFlags, selectedName).executeOnExecutor(executor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Leaving without applying puts the pre-apply link back in memory.
                        restoreSelection(selectedName);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        restoreSelection(selectedName);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Recycles the shared swatch on every way out, including after apply.
                        swatch.recycle();
                    }
                })
                .setIcon(R.drawable.ic_edit)
                .create();
        // The delete button is added only when the model reports both isDigitAtFour and isCustom.
        if (model.isDigitAtFour() && model.isCustom())
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, model.context.getText(R.string.delete),
                    new DeleteThemeClickListener(this, selectedName));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The first preview is drawn when the dialog shows.
                updatePreview.run();
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
        // Listeners are attached after show; in forceAll mode each tick then fires the check
        // listener and redraws.
        for (int i = 0; i < ids.length; i++) {
            CheckBox checkBox = dialogView.findViewById(ids[i]);
            checkBox.setOnCheckedChangeListener(check);
            if (forceAll)
                checkBox.setChecked(true);
        }
        // Only the layout with a landscape view stretches the window to full screen.
        if (dialogView.findViewById(R.id.landscape) != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Merges the new link (model.clock.link) with the old one (configString) according to the
     * flags, stores the clock and rebuilds its icon in the background; onPostExecute refreshes the
     * caller and the list.
     */
    public class SaveThemeTask extends AsyncTask {

        boolean[] flags;
        String configString;

        public SaveThemeTask(boolean[] flags_, String configuration) {
            flags = flags_;
            configString = configuration;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // With neutral sliders and every flag set, the new link is kept as it is and only
            // saved.
            boolean forceAll = model.hue == 500 && model.brightness == 500 && model.saturation == 500;
            if (forceAll) {
                for (boolean b : flags) {
                    if (!b) {
                        forceAll = false;
                        break;
                    }
                }
            }
            String[] parts = model.clock.link.split(":");
            String[] originalParts = configString.split(":");
            boolean oldDaily = parts[1].charAt(2) == '}';
            boolean newDaily = originalParts[1].charAt(2) == '}';
            if (!forceAll) {
                // The current time follows the four code chars in field 1 of the merged link.
                long stamp = System.currentTimeMillis();
                Bitmap swatch = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
                swatch.setPixel(0, 0, Integer.parseInt(parts[2]));
                swatch.setPixel(1, 0, Integer.parseInt(parts[4]));
                swatch.setPixel(2, 0, Integer.parseInt(parts[9]));
                swatch.setPixel(3, 0, Integer.parseInt(parts[10]));
                swatch.setPixel(4, 0, Integer.parseInt(parts[11]));
                // Tinted copy of the five new-link colors; pixels 0 to 4 are used in the same
                // order as the dialog's swatch.
                Bitmap secondPass = model.tint(swatch, true);
                // Keeps the previous value for every component that is not checked
                StringBuilder builder = new StringBuilder();
                builder.append("clock:");
                // In '}' mode (old link) the hour-hand flag picks char 0 and the minute-hand flag
                // char 1, matching the preview.
                builder.append((flags[oldDaily ? 2 : 1] ? parts : originalParts)[1].charAt(0));
                builder.append((flags[oldDaily ? 1 : 2] ? parts : originalParts)[1].charAt(1));
                builder.append((flags[3] ? parts : originalParts)[1].charAt(2));
                // The shape char follows the backdrop flag, or the dial flag when the new link has
                // the '}' marker.
                builder.append((flags[4] || (flags[3] && oldDaily) ? parts : originalParts)[1].charAt(3));
                builder.append(stamp);
                builder.append(":");
                builder.append(flags[5] ? secondPass.getPixel(0, 0) : originalParts[2]);
                builder.append(":");
                // Fields 3 and 5 travel with the backdrop flag.
                builder.append(flags[4] ? parts[3] : originalParts[3]);
                builder.append(":");
                builder.append(flags[5] ? secondPass.getPixel(1, 0) : originalParts[4]);
                builder.append(":");
                builder.append(flags[4] ? parts[5] : originalParts[5]);
                // A row value comes from the new link only if it lacks the '}' marker, its flag is
                // set and it has more than 6 fields; otherwise the old value stays.
                for (int i = 0; i < BubbleLayouts.SLOT_GROUP_1.length; i++) {
                    builder.append(":");
                    builder.append(!oldDaily && flags[i + 1] && parts.length > 6 ? parts[BubbleLayouts.SLOT_GROUP_1[i]] : originalParts[BubbleLayouts.SLOT_GROUP_1[i]]);
                }
                for (int i = 0; i < BubbleLayouts.SLOT_GROUP_2.length; i++) {
                    builder.append(":");
                    // Row colors come from the tinted swatch only when the new link has more than
                    // 9 fields.
                    builder.append(flags[5] && parts.length > 9 ? secondPass.getPixel(i + 2, 0) : originalParts[BubbleLayouts.SLOT_GROUP_2[i]]);
                }
                for (int i = 0; i < BubbleLayouts.SLOT_GROUP_3.length; i++) {
                    builder.append(":");
                    builder.append(!oldDaily && flags[i + 1] && parts.length > 6 ? parts[BubbleLayouts.SLOT_GROUP_3[i]] : originalParts[BubbleLayouts.SLOT_GROUP_3[i]]);
                }
                secondPass.recycle();
                model.clock.setLink(builder.toString());
            }
            // Written whether or not the link was merged.
            BookmarkDatabase db = new BookmarkDatabase(context);
            db.updateBookmark(model.clock);
            db.close();
            // Unticked image components are reloaded from the stored link; ticked ones keep the
            // bitmaps tinted in the dialog.
            if (!flags[4])
                model.loadBitmap(0);
            if (!flags[0])
                model.loadBitmap(2);
            // The dial bitmap is cleared when its chosen source lacks the '}' marker; otherwise it
            // is reloaded when unticked and kept when ticked.
            if (flags[3] ? !oldDaily : !newDaily)
                model.bitmaps[1] = null; else if (!flags[3])
                model.loadBitmap(1);
            ClockIconLoader.saveClockIcon(model, true, flags);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (model.callback != null) {
                // modified is cleared before the callback runs, so the callback sees a saved
                // state.
                model.modified = false;
                model.callback.run();
            }
            // Redraws the list so highlights and thumbnails follow the saved theme.
            notifyDataSetChanged();
        }
    }

    /**
     * args[0] is the package and args[1] the name from the tapped tag; null args take the default
     * path, which only stores the current clock and saves its icon.
     */
    public class ApplyThemeTask extends AsyncTask {
        private Resources resources;
        String[] args;
        String resultPath = null;
        boolean isDefault;

        public ApplyThemeTask(String[] args_) {
            args = args_;
            isDefault = args == null;
        }

        /**
         * Looks up a color resource by name in the package args[0]; an id of 0 means not found and
         * gives the default.
         */
        private Integer resolveColor(String key, Integer defaultValue) {
            int resId = resources.getIdentifier(key, "color", args[0]);
            return resId == 0 ? defaultValue : resources.getColor(resId);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            model.clearMissing();
            if (isDefault) {
                BookmarkDatabase db = new BookmarkDatabase(context);
                db.updateBookmark(model.clock);
                db.close();
            } else {
                String[] parts = args[1].split(":");
                if (!args[0].equals("null")) {
                    StringBuilder composite = new StringBuilder();
                    // -1 is the same int as Color.WHITE, so colors stay white even if the
                    // package's resources cannot be loaded.
                    Integer minuteColor = -1;
                    Integer hourColor = -1;
                    Integer secondColor = -1;
                    // length stays at the array size when parts[0] is not in ICON_NAMES.
                    int length = BubbleLayouts.ICON_NAMES.length;
                    for (int i = 0; i < BubbleLayouts.ICON_NAMES.length; i++) {
                        if (BubbleLayouts.ICON_NAMES[i].equals(parts[0])) {
                            length = i;
                            break;
                        }
                    }
                    composite.append("clock:");
                    if (length >= BubbleLayouts.ICON_NAMES.length) {
                        if (parts[0].charAt(0) == 'D')
                            composite.append("b~`");
                        else
                            composite.append("~A~");
                    } else {
                        // The code char is the index plus 64, so index 2 gives "BB}" and index 0
                        // gives "@@}".
                        char c = (char) (length + 64);
                        composite.append(c);
                        composite.append(c);
                        composite.append('}');
                    }
                    try {
                        resources = model.packageManager.getResourcesForApplication(args[0]);
                        minuteColor = resolveColor(parts[0] + "_minute", Color.WHITE);
                        hourColor = resolveColor(parts[0] + "_hour", Color.WHITE);
                        secondColor = resolveColor(parts[0] + "_second", Color.WHITE);
                        // A missing "_back" color keeps the model's current border color.
                        model.borderColor = resolveColor(parts[0] + "_back", model.borderColor);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // 'R' for widgets, 'S' otherwise, followed by the name itself.
                    composite.append((model.isWidget ? 'R' : 'S') + args[1]);
                    // ":N:" when the pack is this app's own package, ":C:" for any other.
                    composite.append(args[0].equals(model.context.getPackageName()) ? ":N:" : ":C:");
                    composite.append(model.borderColor);
                    composite.append(":");
                    composite.append(model.borderSize);
                    // Names starting with 'D' get the first set of fixed defaults, all others the
                    // second.
                    if (parts[0].charAt(0) == 'D')
                        composite.append(":25:20:55:" + minuteColor + ":" + hourColor + ":" + secondColor + ":5:0:0");
                    else
                        composite.append(":12:20:12:" + minuteColor + ":" + hourColor + ":" + secondColor + ":0:0:0");
                    args[1] = composite.toString();
                }
                // With no clock yet the link is stored as a new bookmark and no customize dialog
                // follows.
                if (model.clock == null) {
                    BookmarkDatabase db = new BookmarkDatabase(context);
                    if (model.existing) {
                        model.clock = new Bookmark(args[1], Integer.MAX_VALUE, Integer.MAX_VALUE, model.clockId);
                        model.clock.setId(db.insertBookmark(model.clock));
                        // The widget's bubble color is saved with its top byte masked off, only if
                        // none is saved yet and the widget has exactly one item.
                        if (!model.prefs.contains("color" + Math.abs(model.clockId)) && db.countWidgetItems(model.clockId) == 1)
                            model.prefs.edit().putInt("color" + Math.abs(model.clockId), WidgetBubbleUtils.getBubbleColor(model.prefs, model.clockId) & 0xffffff).apply();
                    } else
                        model.clock = db.readBookmark(db.addBookmark(args[1], model.clockId, false));
                    db.close();
                } else {
                    // The previous link is kept as resultPath, and a non-null resultPath makes
                    // onPostExecute open the customize dialog.
                    resultPath = model.clock.getLink();
                    model.clock.setLink(args[1]);
                }
                // In '}' mode, chars 0 and 1 become '@' (layout index 0) whenever computeMissing
                // reports a positive count for them.
                if (model.getCodeChar(2) == '}') {
                    if (model.computeMissing(0) > 0)
                        model.setCodeChar(0, '@');
                    if (model.computeMissing(1) > 0)
                        model.setCodeChar(1, '@');
                }
                ClockIconLoader.loadThemeImages(args[0], model);
            }
            // The icon is saved here only when no customize dialog follows; SaveThemeTask saves it
            // otherwise.
            if (resultPath == null)
                ClockIconLoader.saveClockIcon(model, !isDefault, null);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (resultPath != null) {
                try {
                    // Any exception while building the dialog is printed and no dialog appears.
                    showCustomizeDialog(resultPath, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On the direct path the model's missing dialog 2 is offered before the caller is
                // refreshed.
                model.showMissingDialog(2);
                if (model.callback != null) {
                    model.modified = false;
                    model.callback.run();
                }
                notifyDataSetChanged();
            }
        }
    }
}
