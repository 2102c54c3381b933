package app.bubbles.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BubbleIconBuilder;
import dyna.logix.bookmarkbubbles.BubbleSettingsActivity2;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.util.SelectionWatchEditText;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class BubbleEditor {
    /**
     * Text of the size counter; the plus and minus buttons rewrite it and getSizeValue parses it
     * back, falling back to 1.
     */
    public TextView sizeView;
    /**
     * Taken from the tile argument when a folder is configured, then updated by the tile checkbox
     * in setupFolderOptions; it is kept only in this field and never written to preferences here.
     */
    public boolean tileOption;
    /**
     * Runs after a save, after a final choice in the image chooser or after a folder setting
     * changes; for folder configuration the constructor puts folderEditDone here instead.
     */
    Runnable onDone;
    private IconGridAdapter iconAdapter;
    /**
     * Bound only for type 9. For every other type addressField stays null, and serializeFields
     * then returns null.
     */
    private SelectionWatchEditText addressField = null, headerField, dataField;
    ImageView historyButton;
    private ImageView clearSearchButton;
    TextView hintView;
    Activity activity;
    private String className = getClass().getSimpleName();
    /**
     * Temporary copy of a picked image, created on the first pick as temp_photo.png in the files
     * directory and reused for later picks. startCrop hands its path to the crop screen, and
     * loadCroppedImage decodes it.
     */
    private File photoFile = null;
    public String label = null;
    final int bubbleType;
    /**
     * Suffix for per-bubble preference keys such as border, transparency and pack. Type 5 forces
     * it to 2147483548, and that value together with type 6 selects folder configuration
     * throughout the class.
     */
    int bubbleId;
    public int backgroundColor;
    /**
     * 0 means no foreground tint. saveIcons applies a color filter only when the value is nonzero,
     * and the color picker then starts from opaque black.
     */
    public int foregroundColor=0;
    private EditText nameField;
    Spinner taskSpinner;
    AlertDialog editDialog;
    /**
     * Bitmap of the current icon, taken again from iconView after each image change; saveIcons
     * writes it as the raw file and renders it into the icon file.
     */
    public Bitmap iconBitmap;
    /**
     * Set by image, border and color changes (color changes during folder configuration excepted).
     * Resetting a folder clears it unless the key is VibrationHelper.label.
     */
    public boolean dirty;
    CheckBox toggleBox, putBox, webviewBox, neverBox, alwaysBox;
    private GridView iconGrid;
    Drawable defaultIcon;
    int iconCircleSize, iconColor;
    /**
     * Carries the chosen app menu item id, or 2 from the folder layout button, to onDone;
     * buttonListener itself never reads it.
     */
    public int selectedAction;
    private String bubbleKey;
    /**
     * Set when the negative or neutral button asks for the default image, or by restore default in
     * the type 5 chooser; saveIcons skips the icon file for type 4 while it is set.
     */
    public boolean useDefault = false;
    /**
     * Set by the tile add button, by any button press for type 4, for rawIndex Integer.MAX_VALUE
     * and for folder configuration, and whenever a type 5 choice becomes final.
     */
    public boolean applyRequested = false;
    private ProgressBar progressBar;
    public boolean closeOnStartChecked;
    CheckBox closeOnStartBox;
    /**
     * True while the shown image is a link or wear file. colorClickListener then refuses both icon
     * swatches, applyIconPadding clears the flag unless the image is locked, and saveIcons leaves
     * a type 4 icon unrendered.
     */
    private boolean hasCustomImage = false;
    /**
     * Lowercased, trimmed search text, or null when the field is empty;
     * IconGridAdapter.notifyDataSetChanged compares it with the loader's filter to decide whether
     * to reload.
     */
    private String searchText = null;
    private TextWatcher searchWatcher = null;
    public String appTag = null;
    /**
     * True only while the search text is the one filled in automatically for type 4. Any edit or
     * the clear button resets it, and IconLoadTask.onPostExecute checks it once loading ends.
     */
    private boolean filterApplied = false;
    ImageView iconView, backgroundColorButton, foregroundColorButton, applyBorderButton;
    /**
     * The HTTP field that last gained focus. insertBracketChoice edits this field, and while it is
     * null the toggle box inserts nothing.
     */
    private EditText activeField = null;
    /**
     * Starts as urlPayload. showSearchReplaceDialog stores the serialized fields here before a
     * replace and swaps them with the current fields on each undo.
     */
    public String undoText = null;
    /**
     * Chooses the circleCrop or squareCrop extra in startCrop; the crop result writes it back.
     */
    public boolean circleCrop = true;
    /**
     * An image waiting to be shown. applyIconPadding swaps in pendingDrawable, or
     * raw_<rawIndex>.png when pendingRawIndex is nonzero, and then clears both. This lets the
     * constructor preview a link or icon file first and show the raw image once the border is
     * touched.
     */
    Drawable pendingDrawable = null;
    int pendingRawIndex = 0;
    /**
     * true makes the history button open the history list. false, set while text is selected in an
     * HTTP field, makes it open search and replace.
     */
    boolean replaceMode = true;
    /**
     * Posted 500 ms after the last search edit. The progress bar is shown before notifying because
     * IconGridAdapter.notifyDataSetChanged may start a reload. Any exception is printed and
     * ignored.
     */
    Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            try {
                progressBar.setVisibility(View.VISIBLE);
                iconAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    PrefsWrapper prefs;
    /**
     * Every declared field of android.R.drawable, read by reflection when no icon pack is
     * selected. The grid shows them from index 32 on and counts 64 fewer than there are.
     */
    Field[] drawableFields;
    /**
     * The image chooser dialog; editDialog is the bubble edit dialog itself.
     */
    AlertDialog dialog;
    /**
     * Created on the constructing thread, so delayed hint resets and search refreshes run on that
     * thread. removeCallbacksAndMessages(null) in buttonListener and deleteBubble drops all of
     * them at once.
     */
    Handler handler;
    /**
     * The most recent toast. A long press in the grid cancels it before showing the next one.
     */
    Toast lastToast = null;
    DiscreteSeekBar borderSeekBar;
    /**
     * Holds the rawIndex parameter of the full constructor. 0 loads no stored image and leaves the
     * editor dirty, Integer.MAX_VALUE takes its own button and icon path, and other values name
     * the raw_, link and icon files that are read.
     */
    int rawIndex;
    /**
     * Set by lockIconImage when only a link image can be shown. applyIconPadding then forces zero
     * padding and shows a hint, and saveIcons ignores the border.
     */
    boolean imageLocked = false;

    /**
     * Type 0 editor with no label, colors, size, shortcut or payload; rawIndex and bubbleId both
     * end up 0.
     */
    public BubbleEditor(Activity activity, Runnable onDone) {
        this(0, activity, null, 0, 0, 0, onDone, false);
    }
    /**
     * Copies in 1 KB chunks until read returns -1 and leaves both streams open; onPhotoPicked
     * closes them in finally blocks.
     */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytes;
        while ((bytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytes);
        }
    }
    /**
     * The sixth argument, named bubbleId, reaches the full constructor in its rawIndex slot, and
     * the full constructor's bubbleId comes from the folderSize 0 passed here.
     */
    public BubbleEditor(int bubbleType, Activity activity, String label, int color, int foregroundColor, int bubbleId, Runnable onDone, boolean start_editing) {
        this(bubbleType,activity,label,color,foregroundColor,bubbleId,onDone,0,null,null,false,0,start_editing,null,null);
    }
    /**
     * Image-only editor of type 5: the full constructor opens the image chooser and returns before
     * any edit dialog exists. circleCrop is set after that call and still takes effect, because it
     * is first read when the crop screen starts.
     */
    public BubbleEditor(Activity activity, int color, boolean circle, Runnable onDone) {
        this(5,activity,null,color,0,0,onDone,false);
        circleCrop=circle;
    }
    public BubbleEditor(Activity activity, int color, boolean circle, Drawable defaultIcon, Runnable onDone) {
        this(5,activity,null,color,0,0,onDone,0,defaultIcon,null,false,0,false,null,null);
        circleCrop=circle;
    }
    /**
     * Detaches the chooser's help, clear and search views, removes the search watcher and cancels
     * a running IconLoadTask, so a closed or replaced chooser stops loading. Each step swallows
     * its own exception, so a missing view doesn't stop the others. Returns at once if no chooser
     * was ever shown.
     */
    private void clearDialogListeners() {
        if (dialog == null) return;
        for(int id: new int[]{R.id.youtube_ip,R.id.clearSearch, R.id.tSearch}){
            try {
                dialog.findViewById(id).setOnClickListener(null);
            } catch (Exception ignored) {};
        }
        if (searchWatcher != null) try {
            ((EditText)dialog.findViewById(R.id.tSearch)).removeTextChangedListener(searchWatcher);
        } catch (Exception ignored) {};
        if (iconAdapter!=null && iconAdapter.iconTask != null) try {
            iconAdapter.iconTask.cancel(true);
        } catch (Exception ignored) {};
    }

    /**
     * Forwards folderSize into the bubbleId slot and its own bubbleId into the rawIndex slot of
     * the full constructor, with no urlPayload.
     */
    public BubbleEditor(int bubbleType, Activity activity, String label, int backgroundColor, int foregroundColor, int bubbleId, Runnable onDone, int size, Drawable
            defaultIcon, Runnable delete, boolean tile, int folderSize, boolean start_editing, Object idOrTaskerShortcut, Runnable folderEditDone) {
        this(bubbleType,activity,label,backgroundColor,foregroundColor,bubbleId,onDone,size,defaultIcon,delete,tile,folderSize,start_editing,idOrTaskerShortcut,folderEditDone,null);
    }
    /**
     * Steps run in a fixed order: fields, the early exit for type 5, key setup for type 4 and
     * folders, the shared buttonListener, one of two dialog builders, show, then view lookups in
     * the shown dialog, HTTP controls, label and task list, and finally the stored image and
     * colors.
     */
    public BubbleEditor(final int bubbleType, final Activity activity, String label, int backgroundColor
            , int foregroundColor
            , final int rawIndex, final Runnable onDone, final int size, Drawable defaultIcon, final Runnable delete, boolean tile
            , final int bubbleId
            , final boolean start_editing, final Object idOrTaskerShortcut, Runnable folderEditDone, String urlPayload) {
        // A Handler built without arguments binds to the current thread's Looper, so the
        // constructor has to run on a thread that has one, such as the UI thread.
        this.activity = activity;
        handler = new Handler();
        prefs = PrefsWrapper.defaultPrefs(activity);
        this.label = label;
        this.rawIndex = rawIndex;
        this.bubbleId = bubbleId;
        this.bubbleType = bubbleType;
        this.undoText = urlPayload;
        // this.defaultIcon, the type's shortcut icon, becomes the dialogs' title icon. The
        // defaultIcon parameter is a separate fallback picture for the bubble itself.
        this.defaultIcon = activity.getResources().getDrawable(WidgetBubbleUtils.shortcutIconIds[bubbleType]);
        // Type 5 needs only the image chooser. It gets bubbleId 2147483548 and skips the edit
        // dialog, so editDialog, iconView and borderSeekBar stay null for it.
        if (bubbleType == 5) {
            this.backgroundColor = backgroundColor;
            this.onDone = onDone;
            this.bubbleId = 2147483548;
            showImageChooser(null, defaultIcon);
            return;
        }
        // Type 4 and folder configuration take their title and key from a TaskerShortcut passed as
        // idOrTaskerShortcut, and the cast throws for anything else. A folder moves its tile flag
        // into tileOption and clears the local flag, which hides the tile add button further down.
        if (bubbleType==4 || bubbleType == 6 && bubbleId == 2147483548) {
            this.appTag = ((TaskerShortcut)idOrTaskerShortcut).title;
            bubbleKey = ((TaskerShortcut)idOrTaskerShortcut).key;
            if (bubbleType == 6) {
                this.onDone = folderEditDone;
                this.tileOption = tile;
                tile = false;
            } else {
                if (this.appTag != null) {
                    lastToast = Toast.makeText(activity, this.appTag, Toast.LENGTH_SHORT);
                    lastToast.show();
                }
            }
        }
        // For type 0 the title icon comes from the first of two fixed packages that is installed;
        // if neither is installed, the shortcut icon stays.
        if (bubbleType == 0) try {
            this.defaultIcon = activity.getPackageManager().getApplicationIcon("net.dinglisch.android.taskerm");
        } catch (PackageManager.NameNotFoundException e) {
            try {
                this.defaultIcon = activity.getPackageManager().getApplicationIcon("net.dinglisch.android.tasker");
            } catch (PackageManager.NameNotFoundException ne) {
            }
        }
        // Shared handler for the dialog buttons and for the calls buttonListener.onClick(null, 0) from the app
        // menu, the tile add button and the layout button. item is -1, -2 or -3 for the positive,
        // negative and neutral buttons. A call with 0 matches none of the button branches, so it
        // only saves the border and the spinner label and then runs onDone.
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // Type 4, rawIndex Integer.MAX_VALUE and folder configuration set applyRequested
                // on every button, before any branch below.
                if (BubbleEditor.this.bubbleType == 4 || BubbleEditor.this.rawIndex == Integer.MAX_VALUE || BubbleEditor.this.bubbleType == 6 && BubbleEditor.this.bubbleId == 2147483548)
                    applyRequested = true;
                // Drops pending hint resets and search refreshes. It then stores the seek bar
                // border under the same key readBorder reads, with type 2 sharing border99999.
                handler.removeCallbacksAndMessages(null);
                prefs.edit().putBoolean("ineditbubble", false)
                        .putInt("border" + (BubbleEditor.this.bubbleType == 2 ? 99999 : BubbleEditor.this.bubbleId), borderSeekBar.getProgress())
                        .apply();
                if (closeOnStartBox != null) closeOnStartChecked = closeOnStartBox.isChecked();
                // Resetting a configured folder. getFreshFile is called only to delete the raw_,
                // link and icon files stored under bubbleKey, the background is made opaque, and
                // only the VibrationHelper.label key gets a replacement image and stays dirty.
                if (bubbleType == 6 && BubbleEditor.this.bubbleId == 2147483548 && item == DialogInterface.BUTTON_NEUTRAL) {
                    getFreshFile("raw_" + bubbleKey + ".png");
                    getFreshFile("link" + bubbleKey + ".png");
                    getFreshFile("icon" + bubbleKey + ".png");
                    BubbleEditor.this.backgroundColor |= 0xff000000;
                    appTag = null;
                    if (bubbleKey.equals(VibrationHelper.label)) {
                        iconView.setImageResource(R.drawable.ic_more_horiz);
                        dirty = true;
                        hasCustomImage = false;
                    } else
                        dirty = false;
                } else if (item == DialogInterface.BUTTON_NEUTRAL || item == DialogInterface.BUTTON_NEGATIVE) {
                    if (BubbleEditor.this.rawIndex < 1 && BubbleEditor.this.bubbleType == 0) {
                        try {
                            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("net.dinglisch.android.taskerm"));
                        } catch (Exception ex) {
                            try {
                                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("net.dinglisch.android.tasker"));
                            } catch (Exception e) {
                                lastToast = Toast.makeText(activity, R.string.tasker_error, Toast.LENGTH_SHORT);
                                lastToast.show();
                            }
                        }
                    } else if (BubbleEditor.this.rawIndex == Integer.MAX_VALUE) {
                        refreshIcon();
                        try {
                            IconPackLoader.selectedPackage = null;
                            IconPackHelper iconPackHelper = new IconPackHelper(BubbleEditor.this.activity);
                            iconPackHelper.loadActivityIcon(BubbleEditor.this.iconView, (ResolveInfo) idOrTaskerShortcut);
                            iconPackHelper.restoreDisplayMetrics();
                            BubbleEditor.this.iconBitmap = BitmapUtils.toBitmap(BubbleEditor.this.iconView.getDrawable());
                            dirty = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        BubbleEditor.this.useDefault = true;
                }
                // Type 0 takes its label from the spinner entry without the project prefix: "WOR:
                // Backup" becomes "Backup", because indexOf(":") + 2 skips both the colon and the
                // space.
                if (BubbleEditor.this.bubbleType == 0) try {
                    if (BubbleEditor.this.taskSpinner.getCount() != 0) {
                        BubbleEditor.this.label = (String) BubbleEditor.this.taskSpinner.getSelectedItem();
                        if (BubbleEditor.this.label.contains(": "))
                            BubbleEditor.this.label = BubbleEditor.this.label.substring(BubbleEditor.this.label.indexOf(":") + 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onDone runs last, after every field above is set, even when a launch or icon
                // load has failed.
                onDone.run();
            }
        };

        // Every dialog here uses the Holo light dialog theme through a ContextThemeWrapper.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
        final View addView = inflater.inflate(R.layout.add_tasker, null);
        // The full dialog is used when a folder is configured with start_editing, when no edit is
        // starting, for size 0 outside type 4, or for rawIndex Integer.MAX_VALUE; otherwise the
        // short auto-edit dialog is used. Example: type 1 with start_editing true, size 3 and
        // rawIndex 7 gets the auto-edit dialog.
        final boolean configuringFolder = bubbleType == 6 && bubbleId == 2147483548;
        final boolean autoEditFolder = configuringFolder && start_editing;
        // The title array holds one string for each bubbleType from 0 to 10, so any other type
        // throws here. Type 0 with size 0 and type 4 take other titles.
        if (autoEditFolder || !start_editing || size == 0 && bubbleType != 4 || rawIndex == Integer.MAX_VALUE) {
            // Positive reads add when there is no label or a type 9 bubble is new (rawIndex 0 or
            // no payload), and save otherwise. Types 9 and 10 get a test neutral button with no
            // listener here, and a negative labelled cancel for rawIndex 0 or Integer.MAX_VALUE
            // and move_to_cloud otherwise. Other types get delete for a negative rawIndex or
            // folder configuration, and cancel otherwise. buttonListener handles the negative
            // button for type 10 and stored type 9 bubbles; DeleteConfirmClickListener handles it
            // everywhere else.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
                    .setView(addView).setIcon(this.defaultIcon)
                    .setTitle((bubbleType == 0 && size == 0) ? activity.getString(R.string.title_tasker)
                            : bubbleType == 4 ? label
                            : activity.getString(new int[]{
                    R.string.tasker_bubble, R.string.app_bubble, R.string.bookmark_bubble, R.string.contact_bubble, R.string.app_bubble
                    , R.string.clockBubble, R.string.popup_nr, R.string.popup_nr, R.string.popup_nr, R.string.HTTP_bubble, R.string.v981_shortcut_bubble}[bubbleType]))
                    .setPositiveButton(label == null || bubbleType == 9 && (rawIndex == 0 || idOrTaskerShortcut == null) ? R.string.button_add : R.string.save, buttonListener)
                    .setNeutralButton(bubbleType == 9 || bubbleType == 10 ? R.string.test : rawIndex < 1 && bubbleType == 0 ? R
                            .string.open_tasker : bubbleId == 2147483548 ? R.string.default_bubble : R.string.move_to_cloud
                            , bubbleType == 9 || bubbleType == 10 ? null : buttonListener).setNegativeButton(bubbleType == 9 || bubbleType == 10 ? rawIndex == 0 ||
                            rawIndex == Integer.MAX_VALUE ? android.R.string.cancel : R.string.move_to_cloud : rawIndex < 0 || configuringFolder ?
                            R.string.delete : android.R.string.cancel,
                            bubbleType == 9 && rawIndex != Integer.MAX_VALUE && rawIndex != 0 || bubbleType == 10 ? buttonListener
                                    : new DeleteConfirmClickListener(this, configuringFolder, autoEditFolder, delete, onDone))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling a stored bubble (positive rawIndex, not type 4, not
                        // Integer.MAX_VALUE, not bubbleId 2147483548) finishes the activity.
                        // Cancelling folder configuration still runs onDone.
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (BubbleEditor.this.rawIndex > 0 && BubbleEditor.this.bubbleType != 4 && BubbleEditor.this.rawIndex != Integer
                                    .MAX_VALUE && BubbleEditor.this.bubbleId != 2147483548)
                                BubbleEditor.this.activity.finish();
                            if (BubbleEditor.this.bubbleType == 6 && BubbleEditor.this.bubbleId == 2147483548)
                                onDone.run();
                        }
                    });
            editDialog = builder.create();
        } else {
            // Auto-edit variant: cancel only clears the ineditbubble flag, delete goes straight to
            // deleteBubble without a confirmation, and type 10 also gets a test button with no
            // listener here.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    prefs.edit().putBoolean("ineditbubble", false).apply();
                }
            }).setView(addView).setIcon(this.defaultIcon).setTitle(R.string.action_auto_edit)
                    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    BubbleEditor.this.deleteBubble(delete);
                }
            }).setPositiveButton(R.string.save, buttonListener);
            if (bubbleType == 10) {
                builder.setNeutralButton(R.string.test, null);
            }
            editDialog = builder.create();
        }
        // Registered before show, so the listener fires for this showing.
        if (bubbleType == 9 || bubbleType == 10)
            editDialog.setOnShowListener(new DialogShowListener(this, label));
        editDialog.show();
        borderSeekBar = (DiscreteSeekBar) editDialog.findViewById(R.id.borderWidth);
        applyBorderButton = (ImageView) editDialog.findViewById(R.id.apply_border);
        editDialog.findViewById(R.id.border).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                BubbleEditor.this.lastToast = Toast.makeText(BubbleEditor.this.activity, R.string.v993_default_cloud_border, Toast.LENGTH_LONG);
                BubbleEditor.this.lastToast.show();
            }
        });
        nameField = (EditText) editDialog.findViewById(R.id.editName);
        taskSpinner = (Spinner) editDialog.findViewById(R.id.task);
        FrameLayout deleteButton = editDialog.findViewById(R.id.delete);
        hintView = (TextView) editDialog.findViewById(R.id.hint);
        // Size controls and the delete button appear when a size is given or bubbleId is
        // 2147483548, but never during folder configuration. rawIndex Integer.MAX_VALUE also gets
        // the close-on-start box, checked from start_editing.
        if ((size != 0 || bubbleId == 2147483548) && (bubbleType != 6 || bubbleId != 2147483548)) {
            if (rawIndex == Integer.MAX_VALUE)
                showCloseOnStart(start_editing);
            sizeView = (TextView) editDialog.findViewById(R.id.size);
            sizeView.setText("" + size);
            if (size != 0) {
                // Minus stops at 1. Plus is capped at BubbleSettingsActivity2.selectedCount only
                // when bubbleId is 2147483548: with size 3 and selectedCount 3, plus leaves 3,
                // while other bubbles grow with no cap.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    public void onClick(final View view) {
                        final int id = view.getId();
                        int sizeValue = getSizeValue();
                        boolean folder = bubbleId == 2147483548;
                        if (id != R.id.minus) {
                            if (id == R.id.plus) {
                                ++sizeValue;
                                if (folder && sizeValue > BubbleSettingsActivity2.selectedCount)
                                    sizeValue = BubbleSettingsActivity2.selectedCount;
                            }
                        } else if (sizeValue > 1) {
                            --sizeValue;
                        }
                        BubbleEditor.this.sizeView.setText("" + sizeValue);
                    }
                };
                editDialog.findViewById(R.id.plus).setOnClickListener(onClickListener);
                editDialog.findViewById(R.id.minus).setOnClickListener(onClickListener);
            }
            // A tap goes to LongPressListener; a long press vibrates briefly and deletes at once.
            deleteButton.setOnClickListener(new LongPressListener(this,delete,buttonListener));
            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    VibrationHelper.vibrate(BubbleEditor.this.activity,5);
                    BubbleEditor.this.deleteBubble(delete);
                    return true;
                }
            });
        } else {
            // Without size controls the delete button is hidden. A folder also hides plus, minus
            // and size and shows folder_how text. Other types hide the whole resize row and offer
            // close-on-start to stored bubbles outside type 4.
            deleteButton.setVisibility(View.GONE);
            if (bubbleType == 6) {
                for (int n : new int[]{R.id.plus, R.id.minus, R.id.size}) {
                    editDialog.findViewById(n).setVisibility(View.GONE);
                }
                ((TextView) editDialog.findViewById(R.id.textView42)).setText(R.string.folder_how);
            } else {
                editDialog.findViewById(R.id.resize).setVisibility(View.GONE);
                if (rawIndex != 0 && bubbleType != 4)
                    showCloseOnStart(start_editing);
            }
        }
        // For folder configuration the foregroundColor argument serves as the layout shape value,
        // and the foreground color applied further down is forced to 0.
        if (bubbleType == 6 && bubbleId == 2147483548)
            setupFolderOptions(foregroundColor, buttonListener);
        // The border range runs from 0 to twice the icon circle size; saveIcons maps that progress
        // onto the rendered icon size.
        iconCircleSize = activity.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
        borderSeekBar.setMax(iconCircleSize * 2);
        borderSeekBar.setProgress(readBorder(iconCircleSize, bubbleId));

        borderSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onStartTrackingTouch(final DiscreteSeekBar discreteSeekBar) {
            }

            // Only changes made by the user mark dirty and repad the icon; the setProgress calls
            // in the constructor don't.
            public void onProgressChanged(final DiscreteSeekBar discreteSeekBar, final int n, final boolean b) {
                if (b) {
                    BubbleEditor.this.dirty = true;
                    BubbleEditor.this.applyIconPadding(n);
                }
            }

            public void onStopTrackingTouch(final DiscreteSeekBar discreteSeekBar) {
            }
        });
        // Reapplies the current border, which also brings in any pending image.
        this.applyBorderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                BubbleEditor.this.dirty = true;
                BubbleEditor.this.applyIconPadding(BubbleEditor.this.borderSeekBar.getProgress());
            }
        });
        final ImageView menuButton = editDialog.findViewById(R.id.menu);
        // The app menu is offered only for type 1 outside the Integer.MAX_VALUE path.
        if (bubbleType == 1 && rawIndex != Integer.MAX_VALUE) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final PopupMenu popup = new PopupMenu(new ContextThemeWrapper(BubbleEditor.this.activity, android.R.style
                            .Theme_Holo_Light_Dialog), menuButton);
                    popup.getMenuInflater().inflate(R.menu.app_menu, popup.getMenu());
                    // idOrTaskerShortcut is a ResolveInfo here. Without one, the delay, info and
                    // uninstall entries are hidden.
                    ResolveInfo resolveInfo = (ResolveInfo) idOrTaskerShortcut;
                    final String packageName = idOrTaskerShortcut == null ? null : resolveInfo.activityInfo.packageName;
                    final MenuItem itemById = popup.getMenu().findItem(R.id.delay_redraw);
                    // Edits a new HashSet filled from the stored delayed_apps set and writes the
                    // whole set back after each toggle.
                    final HashSet set = new HashSet(BubbleEditor.this.prefs.getStringSet("delayed_apps", new HashSet()));
                    if (packageName == null) {
                        itemById.setVisible(false);
                        popup.getMenu().findItem(R.id.info).setVisible(false);
                        popup.getMenu().findItem(R.id.uninstall).setVisible(false);
                    } else {
                        itemById.setChecked(set.contains(packageName));
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(final MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.info:
                                case R.id.store:
                                case R.id.uninstall:
                                    // selectedAction carries the chosen menu entry to the onDone
                                    // callback through buttonListener.
                                    selectedAction = menuItem.getItemId();
                                    buttonListener.onClick(null, 0);
                                    break;
                                case R.id.delay_redraw:
                                    if (set.contains(packageName)) {
                                        set.remove(packageName);
                                        itemById.setChecked(false);
                                    } else {
                                        set.add(packageName);
                                        itemById.setChecked(true);
                                    }
                                    BubbleEditor.this.lastToast = Toast.makeText(
                                            BubbleEditor.this.activity, R.string.app_delay_redraw_hint, Toast.LENGTH_LONG);
                                    BubbleEditor.this.lastToast.show();
                                    BubbleEditor.this.prefs.edit().putStringSet("delayed_apps", set).apply();
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            menuButton.setVisibility(View.GONE);
        }
        // Video help is shown for type 0, type 9, folder configuration and the Integer.MAX_VALUE
        // path. Each opens a different help string and records its one-letter tip id through
        // openVideoHelp. The edit dialog then closes, and a stored bubble also finishes the
        // activity, under the same condition as cancel.
        final ImageView imageView = editDialog.findViewById(R.id.youtube);
        if (bubbleType == 0 || rawIndex == Integer.MAX_VALUE || bubbleType == 9 || bubbleType == 6 && bubbleId == 2147483548) {
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    try {
                        BubbleEditor.this.openVideoHelp(
                                bubbleType == 9 ? R.string.video_http : bubbleType == 0 ? R.string.video_tasker :
                                        bubbleType == 6 ? R.string.video_wear_folder : R.string.video_link_phone_apps,
                                bubbleType == 9 ? "h" : bubbleType == 0 ? "T" : bubbleType == 6 ? "g" : "j");
                        BubbleEditor.this.editDialog.dismiss();
                        if (BubbleEditor.this.rawIndex > 0 && bubbleType != 4 && rawIndex != Integer.MAX_VALUE && bubbleId != 2147483548)
                            BubbleEditor.this.activity.finish();
                    } catch (Exception ex) {
                    }
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
        // HTTP controls: address, header and data fields, the PUT, webview, toggle, always and
        // never boxes, and the history button; all of them feed serializeFields.
        if (bubbleType == 9) {
            addressField = (SelectionWatchEditText) editDialog.findViewById(R.id.address);
            putBox = (CheckBox) editDialog.findViewById(R.id.put);
            headerField = (SelectionWatchEditText) editDialog.findViewById(R.id.header);
            toggleBox = (CheckBox) editDialog.findViewById(R.id.toggle);
            webviewBox = (CheckBox) editDialog.findViewById(R.id.webview);
            alwaysBox = (CheckBox) editDialog.findViewById(R.id.always);
            neverBox = (CheckBox) editDialog.findViewById(R.id.never);
            historyButton = (ImageView) editDialog.findViewById(R.id.history);
            // showReplaceMode switches the history button into search-replace mode (replaceMode false);
            // showHistoryMode switches it back to history mode.
            final Runnable showReplaceMode = new Runnable() {
                public void run() {
                    updateReplaceIcon(false);
                }
            };
            final Runnable showHistoryMode = new Runnable() {
                public void run() {
                    updateReplaceIcon(true);
                }
            };
            // PUT makes the header INVISIBLE, so the row keeps its space, and hides the webview
            // box.
            this.putBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    BubbleEditor.this.headerField.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
                    BubbleEditor.this.webviewBox.setVisibility((b || bubbleId == 2147483548) ? View.GONE : View.VISIBLE);
                }
            });
            headerField.setSelectionCallbacks(showReplaceMode, showHistoryMode);
            this.headerField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // An empty header offers webview (except for id 2147483548) and PUT and hides
                    // the data field. A non-empty header shows data and hides both boxes. Every
                    // header edit unchecks webview.
                    final boolean empty = editable.toString().isEmpty();
                    BubbleEditor.this.webviewBox.setVisibility(empty && bubbleId != 2147483548 ? View.VISIBLE : View.GONE);
                    BubbleEditor.this.webviewBox.setChecked(false);
                    BubbleEditor.this.dataField.setVisibility(empty ? View.GONE : View.VISIBLE);
                    BubbleEditor.this.putBox.setVisibility(empty ? View.VISIBLE : View.GONE);
                }
            });
            dataField = (SelectionWatchEditText) editDialog.findViewById(R.id.data);
            dataField.setSelectionCallbacks(showReplaceMode, showHistoryMode);
            addressField.setSelectionCallbacks(showReplaceMode, showHistoryMode);
            addressField.addTextChangedListener(new TextWatcher() {
                // busy keeps the watcher from reformatting again when its own clear and append
                // fire afterTextChanged.
                public boolean busy = false;

                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    if (this.busy) {
                        return;
                    }
                    // Puts the selection ends in order, since the start can lie after the end.
                    int selectionStart = BubbleEditor.this.addressField.getSelectionStart();
                    int selectionEnd = BubbleEditor.this.addressField.getSelectionEnd();
                    if (selectionEnd < selectionStart) {
                        final int n = selectionEnd;
                        selectionEnd = selectionStart;
                        selectionStart = n;
                    }
                    final String s = BubbleEditor.this.addressField.getText().toString();
                    this.busy = true;
                    // Reformats only for a plain cursor, not a range. The → marker travels through
                    // the replacements to find the cursor again: spaces become %20, old line
                    // breaks go, and ?, & and @ each start a new line. Example: "a b" with the
                    // cursor after a becomes "a%20b" with the cursor at 1, and "x.com/p?q=1&r=2"
                    // becomes three lines. Because old breaks are dropped first, a second pass
                    // gives the same text.
                    if (selectionStart == selectionEnd) {
                        String replace = (s.substring(0, selectionEnd) + "→" + s.substring(selectionEnd)).replace(" ", "%20").replace("\n", "").replace("?", "\n?").replace("&", "\n&").replace("@", "\n@");
                        editable.clear();
                        editable.append(replace.replace("→", ""));
                        BubbleEditor.this.addressField.setSelection(replace.indexOf("→"));
                    }
                    this.busy = false;
                }
            });
            // Each HTTP field records itself as activeField on focus; losing focus puts the
            // history button back into history mode.
            addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(final View view, final boolean b) {
                    if (b) {
                        BubbleEditor.this.activeField = BubbleEditor.this.addressField;
                    } else {
                        BubbleEditor.this.updateReplaceIcon(true);
                    }
                }
            });
            this.dataField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(final View view, final boolean b) {
                    if (b) {
                        BubbleEditor.this.activeField = BubbleEditor.this.dataField;
                    } else {
                        BubbleEditor.this.updateReplaceIcon(true);
                    }
                }
            });
            this.headerField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(final View view, final boolean b) {
                    if (b) {
                        BubbleEditor.this.activeField = BubbleEditor.this.headerField;
                    } else {
                        BubbleEditor.this.updateReplaceIcon(true);
                    }
                }
            });
            // Turning the toggle on with a focused field inserts a first [choice|] only when no
            // field contains [, | or ] yet, and always shows the more_toggle_fields hint. The
            // flower view follows the box either way.
            this.toggleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    if (b && BubbleEditor.this.activeField != null) {
                        final String serializeFields = BubbleEditor.this.serializeFields();
                        if (!serializeFields.contains("[") && !serializeFields.contains("|") && !serializeFields.contains("]")) {
                            BubbleEditor.this.insertBracketChoice();
                        }
                        BubbleEditor.this.lastToast = Toast.makeText(BubbleEditor.this.activity, R.string.more_toggle_fields, Toast.LENGTH_LONG);
                        BubbleEditor.this.lastToast.show();
                    }
                    BubbleEditor.this.editDialog.findViewById(R.id.flower).setVisibility(b ? View.VISIBLE : View.GONE);
                }
            });
            // A long press inserts a choice at the cursor and consumes the press only when a field
            // is active.
            this.toggleBox.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    return BubbleEditor.this.insertBracketChoice();
                }
            });
            // Always and never exclude each other, but both may be off.
            this.alwaysBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    if (b) {
                        BubbleEditor.this.neverBox.setChecked(false);
                    }
                }
            });
            this.neverBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    if (b) {
                        BubbleEditor.this.alwaysBox.setChecked(false);
                    }
                }
            });
            // A stored payload keeps ':' as ░, so the characters are turned back before the fields
            // are filled.
            if (idOrTaskerShortcut != null) {
                fillFromString(((String) idOrTaskerShortcut).replace("░", ":"));
            } else {
                webviewBox.setVisibility(bubbleId == 2147483548 ? View.GONE : View.VISIBLE);
            }
            editDialog.findViewById(R.id.url).setVisibility(View.VISIBLE);
            // In replace mode the button opens search and replace. Otherwise it lists stored
            // entries from BookmarkDatabase, one webhook URL template and the header presets. The
            // click handler assumes the first ids.size() rows match ids: a pick among them fills
            // every field from the stored string, and a later pick only sets the header text.
            historyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    if (!BubbleEditor.this.replaceMode) {
                        BubbleEditor.this.showSearchReplaceDialog();
                        return;
                    }
                    final List ids = new LinkedList();
                    final ArrayAdapter ad = new ArrayAdapter(BubbleEditor.this.activity, android.R.layout.simple_list_item_1);
                    final BookmarkDatabase db = new BookmarkDatabase(BubbleEditor.this.activity);
                    db.addHomeLabels(ids, ad);
                    db.close();
                    ids.add("https://maker.ifttt.com/trigger/EVENT/with/key/KEY");
                    ad.add((Object) "IFTTT Maker Event (via WebHook)");
                    for (final String s : BubbleEditor.this.activity.getResources().getStringArray(R.array.headers)) {
                        ad.add((Object) s);
                    }
                    final AlertDialog create = new AlertDialog.Builder(BubbleEditor.this.activity).setTitle(R.string.reuse)
                            .setIcon(R.drawable.paste_from_history).setAdapter(ad, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int n) {
                            if (n < ids.size()) {
                                BubbleEditor.this.fillFromString((String) ids.get(n));
                            } else {
                                BubbleEditor.this.headerField.setText((CharSequence) ad.getItem(n));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int n) {
                            BubbleEditor.this.openVideoHelp(R.string.video_search_replace, "J");
                        }
                    }).setPositiveButton(R.string.search_replace, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int n2) {
                            dialog.dismiss();
                            showSearchReplaceDialog();
                        }
                    }).create();
                    create.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // Puts the replace icon on the positive button and passes that button
                            // to WidgetBubbleUtils.fitButtonRow.
                            create.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(R.drawable.replace, 0, 0, 0);
                            WidgetBubbleUtils.fitButtonRow(create.getButton(DialogInterface.BUTTON_POSITIVE));
                        }
                    });
                    create.show();
                }
            });
        }
        final ImageView imageView2 = editDialog.findViewById(R.id.add);
        // The tile add button saves through buttonListener like the positive button, with applyRequested set.
        if (tile) {
            imageView2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    BubbleEditor.this.applyRequested = true;
                    buttonListener.onClick(null, 0);
                }
            });
        } else {
            imageView2.setVisibility(View.GONE);
        }
        // Type 4 hides the title row and type 0 keeps the task spinner. Every other type uses
        // nameField, editable for types 2, 6, 9 and 10 and read-only otherwise. Type 10 and the
        // read-only types show only the part before the first ':', so "Camera:com.x" shows
        // "Camera".
        if (bubbleType == 4) {
            editDialog.findViewById(R.id.title).setVisibility(View.GONE);
        } else if (bubbleType != 0) {
            taskSpinner.setVisibility(View.GONE);
            nameField.setVisibility(View.VISIBLE);
            if (bubbleType == 2 || bubbleType == 9 || bubbleType == 6 || bubbleType == 10) {
                if (label != null)
                    nameField.setText(bubbleType == 10 ? label.split("[:]")[0] : label);
            } else {
                setFieldReadOnly(nameField, true);
                if (label != null)
                    nameField.setText(label.split("[:]")[0]);
            }
        }
        if (bubbleType == 0) {
            final List list = new LinkedList();
            // Each row becomes the project's first three letters in upper case, ": " and the task
            // name, with "BAS: " removed. Project Base with task Sync gives "Sync", and project
            // work gives "WOR: Sync". The entry matching label is remembered and located again
            // after sorting, and an empty list shows an error hint.
            final Cursor taskCursor = activity.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
            String s = "?";
            if (taskCursor != null) {
                final int nameColumn = taskCursor.getColumnIndex("name");
                final int projectColumn = taskCursor.getColumnIndex("project_name");
                while (taskCursor.moveToNext()) {
                    final String projectPrefix = taskCursor.getString(projectColumn).substring(0, Math.min(3, taskCursor.getString(projectColumn).length())).toUpperCase();
                    final String taskName = taskCursor.getString(nameColumn);
                    final String entry = (projectPrefix + ": " + taskName).replace("BAS: ", "");
                    list.add(entry);
                    if (taskName.equals(label)) {
                        s = entry;
                    }
                }
                taskCursor.close();
                Collections.sort(list);
            }
            final ArrayAdapter ad = new ArrayAdapter(activity, R.layout.tasker_tasklist_item_selected, list);
            ad.setDropDownViewResource(R.layout.tasker_tasklist_item);
            taskSpinner.setAdapter(ad);
            taskSpinner.setSelection(list.indexOf(s));
            if (list.size() == 0) {
                hintView.setText(R.string.tasker_error);
            }
        }
        // Both color swatches share colorClickListener, which tells them apart by view id.
        backgroundColorButton = (ImageView) editDialog.findViewById(R.id.background_color);
        foregroundColorButton = (ImageView) editDialog.findViewById(R.id.foreground_color);
        backgroundColorButton.setOnClickListener(colorClickListener);
        foregroundColorButton.setOnClickListener(colorClickListener);
        iconView = (ImageView) editDialog.findViewById(R.id.icon);
        // HTTP bubbles start from their own default icon before any stored file is read.
        if (bubbleType == 9) {
            iconView.setImageResource(R.drawable.ic_http_bubble);
        }
        // Snapshot of the starting image; it is taken again after the stored image has been chosen
        // below.
        try {
            iconBitmap = BitmapUtils.toBitmap(iconView.getDrawable());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The overlap tool is hidden for bubbleId 2147483548, for type 0 with bubbleId 0 and for
        // type 5, the same cases in which saveIcons skips the round mask.
        if (bubbleId == 2147483548 || bubbleType == 0 && bubbleId == 0 || bubbleType == 5) {
            editDialog.findViewById(R.id.tool_overlap).setVisibility(View.GONE);
        }
        // Loads the stored image for rawIndex n, for example 7; refreshIcon runs first so the
        // padding follows the seek bar. If raw_7.png is missing or bubbleId is 2147483548, a
        // defaultIcon argument wins: folders and type 4 show it at once, others keep it pending
        // while link7.png or icon7.png previews at zero padding. Without one, the link image is
        // shown and locked. If raw_7.png exists, type 4 shows it; others preview link, then icon,
        // then raw, with the raw file pending for the first border change.
        if (rawIndex != 0) {
            refreshIcon();
            final File filesDir = this.activity.getFilesDir();
            final String rawName = "raw_" + rawIndex + ".png";
            final File file = new File(filesDir, rawName);
            if (bubbleId == 2147483548 || !file.exists()) {
                if (defaultIcon != null) {
                    // Type 4 uses the full circle size as its border unless rawIndex is 2;
                    // everything else reads the stored border.
                    borderSeekBar.setProgress(rawIndex != 2 && bubbleType == 4 ? iconCircleSize : readBorder(iconCircleSize, bubbleId));
                    if (bubbleId == 2147483548 || bubbleType == 4) {
                        iconView.setImageDrawable(defaultIcon);
                    } else {
                        this.pendingDrawable = defaultIcon;
                        final String linkName = "link" + rawIndex + ".png";
                        if (new File(filesDir, linkName).exists()) {
                            iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + linkName));
                            iconView.setPadding(0, 0, 0, 0);
                        } else {
                            final String iconName = "icon" + rawIndex + ".png";
                            if (new File(filesDir, iconName).exists()) {
                                iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + iconName));
                                iconView.setPadding(0, 0, 0, 0);
                            } else {
                                iconView.setImageDrawable(defaultIcon);
                            }
                        }
                    }
                } else if (bubbleType != 4) {
                    final String linkName = "link" + rawIndex + ".png";
                    if (new File(filesDir, linkName).exists()) {
                        iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + linkName));
                    }
                    lockIconImage();
                    hasCustomImage = true;
                } else {
                    dirty = true;
                }
            } else if (bubbleType == 4) {
                iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + rawName));
            } else {
                this.pendingRawIndex = rawIndex;
                final String linkName = "link" + rawIndex + ".png";
                if (new File(filesDir, linkName).exists()) {
                    iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + linkName));
                    iconView.setPadding(0, 0, 0, 0);
                } else {
                    final String iconName = "icon" + rawIndex + ".png";
                    if (new File(filesDir, iconName).exists()) {
                        iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + iconName));
                        iconView.setPadding(0, 0, 0, 0);
                    } else {
                        iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + rawName));
                    }
                }
            }
        } else {
            dirty = true;
        }
        // Taken again so iconBitmap matches whatever image the branches above left in iconView.
        try {
            iconBitmap = BitmapUtils.toBitmap(iconView.getDrawable());
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        iconView.invalidate();
        // A background of 0 gets a random palette color instead.
        if (backgroundColor == 0) {
            backgroundColor = randomColor();
        }
        this.iconColor = backgroundColor;
        // Except for folder configuration with rawIndex 1, the stored transparency sets the alpha
        // as 255 minus transparency: transparency 64 with 0xFF336699 gives 0xBF336699.
        // colorClickListener stores 255 minus the chosen alpha under the same key, so the value
        // round-trips.
        if (bubbleType != 6 || bubbleId != 2147483548 || rawIndex != 1) {
            this.iconColor = ((255 - BubbleIconBuilder.getTransparency(bubbleType == 2 ? 99999 : this.bubbleId, this.prefs)) << 24) | (backgroundColor & 0xFFFFFF);
        }
        // Fill first, then tint; the tint is 0 for bubbleId 2147483548.
        applyColor(false, this.iconColor);
        applyColor(true, (bubbleId == 2147483548) ? 0 : foregroundColor);
        // Tapping the icon opens the image chooser with the same shortcut object and fallback
        // image the constructor received.
        this.iconView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                BubbleEditor.this.showImageChooser(idOrTaskerShortcut, defaultIcon);
            }
        });
    }
    /**
     * Picks an index from 1 to length-1, never 0, and forces full opacity, so the palette needs at
     * least two entries.
     */
    public static int randomColor() {
        int[] paletteColors = WidgetBubbleUtils.paletteColors;
        return paletteColors[(int) (Math.random() * (paletteColors.length - 1)) + 1] | 0xFF000000;
    }
    public String getName() {
        return nameField.getText().toString();
    }
    /**
     * Returns 1 on any failure, such as empty text or a sizeView that was never bound.
     */
    public int getSizeValue() {
        try {
            return Integer.parseInt(sizeView.getText().toString());
        } catch (Exception e) {
            return 1;
        }
    }
    /**
     * Both helpers need the view's background, or the ImageView's drawable, to be a
     * GradientDrawable; otherwise the cast throws.
     */
    void setViewColor(int id, int c){((GradientDrawable) editDialog.findViewById(id).getBackground()).setColor(c);
    }
    void setImageColor(int id, int c){((GradientDrawable) ((ImageView) editDialog.findViewById(id)).getDrawable()).setColor(c);
    }
    /**
     * Puts reversed selection ends in order. Any failure, such as a null field or a field with no
     * cursor, gives the empty string.
     */
    private String getSelectedText(EditText text) {
        try {
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            if (end < start) {
                int temp = end;
                end = start;
                start = temp;
            }
            return text.getText().toString().substring(start, end);
        } catch (Exception ignored) {
        }
        return "";
    }
    /**
     * Blocks focus, taps, long presses and the cursor; setText from code still works.
     */
    public static void setFieldReadOnly(EditText field, boolean readOnly) {
        field.setFocusable(!readOnly);
        field.setFocusableInTouchMode(!readOnly);
        field.setClickable(!readOnly);
        field.setLongClickable(!readOnly);
        field.setCursorVisible(!readOnly);
    }
    /**
     * Serves three swatches. folder_background edits the color stored under bg_archive plus
     * bubbleKey, foreground_color the tint and background_color the bubble fill. The two icon
     * swatches are refused with a hint while hasCustomImage is set. The picker starts from the
     * stored folder color or black, from the tint (black if none), or from the current fill.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            final boolean background = view.getId() == R.id.folder_background;
            if (!background && hasCustomImage) {
                showHint(R.string.change_image_first);
                return;
            }
            final boolean b = view.getId() == R.id.foreground_color;
            final Activity a = BubbleEditor.this.activity;
            final Context context = new ContextThemeWrapper(a, android.R.style.Theme_Holo_Light_Dialog);
            final int color = background ? WidgetBubbleUtils.getIntWithSuffix(BubbleEditor.this.prefs, "bg_archive", BubbleEditor.this
                    .bubbleKey, 0xFF000000) : (b ? (BubbleEditor.this.foregroundColor == 0 ? 0xFF000000 : BubbleEditor.this.foregroundColor) : BubbleEditor.this.backgroundColor);
            final Drawable drawable = null;
            final yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener colorListener = new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(final yuku.ambilwarna.AmbilWarnaDialog picker) {
                }

                // Reset: the folder swatch drops its stored color, shows the fallback and runs
                // onDone. The tint returns to 0, and the fill returns to iconColor, the value it
                // had when the editor opened.
                @Override
                public void onReset(final yuku.ambilwarna.AmbilWarnaDialog picker) {
                    if (background) {
                        BubbleEditor.this.prefs.edit().remove("bg_archive" + BubbleEditor.this.bubbleKey).apply();
                        setArchiveBackground(WidgetBubbleUtils.getIntWithSuffix(BubbleEditor.this.prefs, "bg_archive", BubbleEditor.this.bubbleKey, 0xFF000000), false);
                        onDone.run();
                    } else {
                        applyColor(b, b ? 0 : BubbleEditor.this.iconColor);
                    }
                }

                // OK: a folder color is stored and reported through onDone at once. Otherwise the
                // color is applied and marks dirty unless bubbleId is 2147483548. A fill color
                // also stores its transparency as 255 minus its alpha, so 0x80FF0000 stores 127;
                // folder configuration with rawIndex 1 keeps the old value.
                @Override
                public void onOk(final yuku.ambilwarna.AmbilWarnaDialog picker, final int n) {
                    if (background) {
                        setArchiveBackground(n, true);
                        onDone.run();
                        return;
                    }
                    if (BubbleEditor.this.bubbleId != 2147483548) {
                        BubbleEditor.this.dirty = true;
                    }
                    applyColor(b, n);
                    if (!b && (BubbleEditor.this.bubbleType != 6 || BubbleEditor.this.bubbleId != 2147483548 || BubbleEditor.this.rawIndex != 1)) {
                        BubbleEditor.this.prefs.edit().putInt("transparency" + (BubbleEditor.this.bubbleType == 2 ? 99999 : BubbleEditor.this.bubbleId), 0xFF - (n >>> 24)).apply();
                    }
                }
            };
            // Only the fill swatch hands the icon drawable to the picker; the other two pass null.
            new yuku.ambilwarna.AmbilWarnaDialog(context, color, !background, (!b && !background) ? BubbleEditor.this.iconView.getDrawable() : drawable, colorListener).show();
        }
    };
    /**
     * A tint goes to iconView's color filter and a fill to the GradientDrawable behind iconView.
     * Either way the swatch is recolored and the value stored in the field saveIcons reads.
     */
    void applyColor(boolean isForeground, final int color) {
        setImageColor(isForeground ? R.id.foreground_color : R.id.background_color, color);
        if (isForeground) {
            iconView.setColorFilter(color);
        } else {
            setViewColor(R.id.icon, color);
        }
        if (isForeground) {
            foregroundColor = color;
        } else {
            backgroundColor = color;
        }
    }
    /**
     * Pending hint resets and search refreshes are dropped first and the edit flag is cleared. The
     * caller's delete then runs before the dialog closes.
     */
    public void deleteBubble(Runnable delete) {
        handler.removeCallbacksAndMessages(null);
        prefs.edit().putBoolean("ineditbubble", false).apply();
        delete.run();
        editDialog.dismiss();
    }
    /**
     * The swatch is always shown opaque, while the stored value keeps the alpha it was given; only
     * apply writes it to preferences.
     */
    public void setArchiveBackground(int c, boolean apply) {
        setImageColor(R.id.folder_background, 0xff000000 | c);
        if (apply) prefs.edit().putInt("bg_archive" + bubbleKey, c).apply();
    }
    /**
     * Folder configuration options, where circleSize is the layout shape value. The close-on-start
     * box is reused for freezing sizes and writes freeze_archive plus bubbleKey on every click.
     * The mode, layout and style controls write their preference at once and then run onDone.
     */
    public void setupFolderOptions(int circleSize, DialogInterface.OnClickListener buttonListener) {
        showCloseOnStart(WidgetBubbleUtils.getBoolWithSuffix(prefs, "freeze_archive", bubbleKey, false));
        ((TextView) editDialog.findViewById(R.id.close_drawer_on_start_text)).setText(R.string.freeze_sizes2);
        for (int id : new int[]{R.id.folder_background, R.id.folder_background_label, R.id.layout, R.id.layout_label, R.id.app_bubbles, R.id.opener}) {
            editDialog.findViewById(id).setVisibility(View.VISIBLE);
        }
        closeOnStartBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                prefs.edit().putBoolean("freeze_archive" + bubbleKey, closeOnStartBox.isChecked()).apply();
            }
        });
        final boolean arc_files = new File(activity.getFilesDir(), "bg_arc.png").exists();
        final boolean bubble_icon = new File(activity.getFilesDir(), "icon" + bubbleKey + ".png").exists();
        final ImageView folder_background = editDialog.findViewById(R.id.folder_background);
        final ImageView paintFavorites =editDialog.findViewById(R.id.paintFavorites);
        final ImageView wallpaperFavorites =editDialog.findViewById(R.id.wallpaperFavorites);
        final ImageView bubbleFavorites = editDialog.findViewById(R.id.bubbleFavorites);
        final Runnable runOnce = new Runnable() {
            public void run() {
                // The background mode lives in bg_image_arc plus bubbleKey: 0 paints with a color,
                // -1 uses this folder's icon file, and a positive value uses bg_arc.png. Only
                // paint mode lets the swatch open the picker. The active mode's button is tinted
                // accentColor at full opacity, the others accentColorBright at half.
                int mode = WidgetBubbleUtils.getIntWithSuffix(prefs, "bg_image_arc", bubbleKey, 0);
                if ((mode == -1 && !bubble_icon) || (mode > 0 && !arc_files)) mode = 0; //swap to paint mode if selected icons are missing
                folder_background.setOnClickListener(mode == 0 ? colorClickListener : null);
                folder_background.setClickable(mode == 0);
                paintFavorites.setColorFilter(activity.getResources().getColor(mode == 0 ?
                        R.color.accentColor :  R.color.accentColorBright));
                paintFavorites.setAlpha(mode == 0 ? 1f : 0.5f);
                wallpaperFavorites.setColorFilter(activity.getResources().getColor(mode > 0 ?
                        R.color.accentColor :  R.color.accentColorBright));
                wallpaperFavorites.setAlpha(mode > 0 ? 1f : 0.5f);
                bubbleFavorites.setColorFilter(activity.getResources().getColor(mode != -1 ?
                        R.color.accentColorBright :  R.color.accentColor));
                bubbleFavorites.setAlpha(mode != -1 ? 0.5f : 1f);
                if (mode == 0) {
                    folder_background.setImageResource(R.drawable.color_box);
                    setArchiveBackground(WidgetBubbleUtils.getIntWithSuffix(prefs, "bg_archive", bubbleKey, 0xFF000000), false);
                } else
                    folder_background.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + (mode == -1 ? "icon" + bubbleKey + ".png" : "bg_arc.png")));
            }
        };
        runOnce.run();
        // Stores 0 for paint, -1 for the bubble icon and +1 for wallpaper, redraws through
        // runOnce, toasts the chosen mode and runs onDone.
        View.OnClickListener pick_mode = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putInt("bg_image_arc" + bubbleKey,
                                view.getId() == paintFavorites.getId() ? 0 :
                                        view.getId() == bubbleFavorites.getId() ? -1 :
                                                +1).apply();
                runOnce.run();
                lastToast = Toast.makeText(activity, view.getId() == bubbleFavorites.getId() ? R.string.title_bubble_image :
                                view.getId() == paintFavorites.getId() ? R.string.background_color :
                                        R.string.intro_archive
                        , Toast.LENGTH_SHORT);
                lastToast.show();
                onDone.run();
            }
        };
        // Each mode button appears only when its image file exists, and the paint button appears
        // with either one.
        if (arc_files) {
            paintFavorites.setVisibility(View.VISIBLE);
            paintFavorites.setOnClickListener(pick_mode);
            wallpaperFavorites.setVisibility(View.VISIBLE);
            wallpaperFavorites.setOnClickListener(pick_mode);
        }
        if (bubble_icon) {
            paintFavorites.setVisibility(View.VISIBLE);
            paintFavorites.setOnClickListener(pick_mode);
            bubbleFavorites.setVisibility(View.VISIBLE);
            bubbleFavorites.setOnClickListener(pick_mode);
        }
        // A circleSize of 0 is treated as 2. The loop leaves size at the first index whose
        // DEFAULT_SHAPES entry matches.
        if (circleSize == 0) circleSize = 2;
        int size;
        {
            for (size=0;size<LauncherConstants.DEFAULT_SHAPES.length;size++)
                if (LauncherConstants.DEFAULT_SHAPES[size] == circleSize) break;
        }
        ((ImageView) editDialog.findViewById(R.id.layout)).setImageResource(LauncherConstants.FAV_DRAWABLES[size]);
        editDialog.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedAction 2 tells the onDone callback that the layout was chosen; buttonListener then
                // runs as a plain save.
                selectedAction = 2;
                buttonListener.onClick(null, 0);
                editDialog.dismiss();
            }
        });
        ((RadioButton) editDialog.findViewById(R.id.mode_bubbles_arc)).setChecked(!prefs.getBoolean("no_bubbles_arc" + bubbleKey,
                prefs.getBoolean("no_bubbles_arc", prefs.getBoolean("no_bubbles", false))) &&
                !prefs.getBoolean("always_hollow_arc" + bubbleKey,
                        prefs.getBoolean("always_hollow_arc", prefs.getBoolean("always_hollow",false))));
        ((RadioButton) editDialog.findViewById(R.id.mode_hollow_arc)).setChecked(prefs.getBoolean("always_hollow_arc" + bubbleKey,
                prefs.getBoolean("always_hollow_arc", prefs.getBoolean("always_hollow", false))));
        ((RadioButton) editDialog.findViewById(R.id.mode_icons_arc)).setChecked(prefs.getBoolean("no_bubbles_arc" + bubbleKey,
                prefs.getBoolean("no_bubbles_arc", prefs.getBoolean("no_bubbles", false))));
        // The radio buttons read each flag per bubbleKey, falling back to the _arc setting and
        // then to the general one; bubbles is checked when neither hollow nor icons is. A click
        // writes both per-key flags, so choosing bubbles sets both to false.
        View.OnClickListener mode_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean("always_hollow_arc" + bubbleKey,
                        view.getId() == R.id.mode_hollow_arc).putBoolean("no_bubbles_arc" + bubbleKey
                        , view.getId() == R.id.mode_icons_arc).apply();
                onDone.run();
            }
        };
        editDialog.findViewById(R.id.mode_bubbles_arc).setOnClickListener(mode_listener);
        editDialog.findViewById(R.id.mode_hollow_arc).setOnClickListener(mode_listener);
        editDialog.findViewById(R.id.mode_icons_arc).setOnClickListener(mode_listener);

        // With watch_face_active the opener box gets another label; its state is stored per
        // bubbleKey on every change.
        final boolean activeWear = prefs.getBoolean("watch_face_active", false);
        CheckBox opener = editDialog.findViewById(R.id.opener);
        if (activeWear)
            opener.setText(R.string.tile_incl_config);
        opener.setChecked(prefs.getBoolean("opener" + bubbleKey, false));
        opener.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                prefs.edit().putBoolean("opener" + bubbleKey, checked).apply();
            }
        });

        // The tile box appears only without an active watch face and when sdk_wear (25 if unset)
        // is above 23; its state stays in tileOption.
        if (!activeWear && prefs.getInt("sdk_wear", 25)>23) {
            CheckBox tile = editDialog.findViewById(R.id.tile);
            tile.setVisibility(View.VISIBLE);
            tile.setChecked(tileOption);
            tile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    tileOption = checked;
                }
            });
        }
        // liveinfohints falls back from the per-key value to liveinfohints_arc and then to
        // liveinfohints, and is stored per key on change.
        if (activeWear || prefs.getBoolean("real_clock", true)) {
            CheckBox liveinfohints = editDialog.findViewById(R.id.live_info_hint);
            liveinfohints.setVisibility(View.VISIBLE);
            liveinfohints.setChecked(prefs.getBoolean("liveinfohints" + bubbleKey,
                    prefs.getBoolean("liveinfohints_arc", prefs.getBoolean("liveinfohints", false))));
            liveinfohints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    prefs.edit().putBoolean("liveinfohints" + bubbleKey, checked).apply();
                }
            });
        }

    }
    /**
     * Binds closeOnStartBox; buttonListener copies its state into closeOnStartChecked only after
     * this has run.
     */
    public void showCloseOnStart(boolean checked) {
        closeOnStartBox = (CheckBox) editDialog.findViewById(R.id.close_drawer_on_start);
        closeOnStartBox.setChecked(checked);
        closeOnStartBox.setVisibility(View.VISIBLE);
        editDialog.findViewById(R.id.close_drawer_on_start_text).setVisibility(View.VISIBLE);
    }
    /**
     * Ignores every result except RESULT_OK. A successful crop marks the cropworks warning as
     * shown, which stops onPhotoPicked from loading uncropped copies and saveIcons from toasting
     * sizes. The result must carry image-path; circleCrop is read back, then photoFile, whose path
     * went to the crop screen, is loaded.
     */
    public void onCropResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            WidgetBubbleUtils.markWarningShown(prefs, "cropworks");
            if (data.getStringExtra("image-path") == null) {
                return;
            }
            circleCrop = data.getBooleanExtra("circleCrop", false);
            loadCroppedImage(true);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
    /**
     * Copies the picked content into photoFile and starts the crop screen. Until a crop has
     * succeeded once, the uncropped copy is also loaded right away (not for type 5), so the icon
     * changes even if no crop result arrives. Failures are printed and toasted with their message.
     */
    public void onPhotoPicked(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            if (photoFile == null) {
                photoFile = new File(activity.getFilesDir(), "temp_photo.png");
            }
            InputStream is = activity.getContentResolver().openInputStream(data.getData());
            try {
                FileOutputStream os = new FileOutputStream(photoFile);
                try {
                    copyStream(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            startCrop();
            if (bubbleType != 5 && !WidgetBubbleUtils.hasShownWarning(prefs, "cropworks")) {
                loadCroppedImage(false);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                Toast.makeText(activity, (CharSequence) ("EditBubble/PhotoPicked/" + ex.getMessage()), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * label here is the file key, not the label field. Outside type 4 it writes raw_<key>.png from
     * iconBitmap. When addShadow is set it deletes link<key>.png and renders icon<key>.png from a
     * layout with the colors and border. Returns true on success and on the early exits, and false
     * if anything throws.
     */
    public boolean saveIcons(String label, boolean addShadow) {
        FileOutputStream iconOut = null;
        try {
            if (bubbleType != 4) {
                File original = getFreshFile("raw_" + label + ".png");
                // A missing or "?" label stops here, after the old raw file has already been
                // deleted.
                if (this.label == null || this.label.equals("?")) {
                    return true;
                }
                FileOutputStream out = new FileOutputStream(original);
                try {
                    iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                } finally {
                    out.close();
                }
                if (!addShadow) {
                    return true;
                }
                getFreshFile("link" + label + ".png");
            }
            File outFile = getFreshFile("icon" + label + ".png");
            // Type 4 with a custom or default image keeps no rendered icon; the old file was
            // deleted just above.
            if (bubbleType == 4 && (hasCustomImage || useDefault)) {
                return true;
            }
            iconOut = new FileOutputStream(outFile);
            View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    bubbleType == 4 ? R.layout.wear_icon : bubbleType == 6 && bubbleId == 2147483548 ? R.layout.wear_folder_icon : R.layout.favicon, null);
            ImageView folder = view.findViewById(R.id.bubble);
            ImageView icon = view.findViewById(R.id.icon);
            ViewGroup.LayoutParams lp1 = folder.getLayoutParams();
            ViewGroup.LayoutParams lp2 = icon.getLayoutParams();
            // Icon side = bubble side - border * (bubble side - layout icon side) /
            // iconCircleSize. With bubble 100, icon 60 and iconCircleSize 40, border 0 gives 100,
            // 40 gives 60 and 80 gives 20. A locked image ignores the border and fills the bubble.
            int size = lp1.height - (imageLocked ? 0 : borderSeekBar.getProgress()) * (lp1.height - lp2.height) / iconCircleSize;
            // A folder bitmap narrower than that size is laid out at max(144, width), and the
            // bubble grows by the same ratio. With width 100, size 200 and bubble width 240, the
            // icon is 144 and the bubble 172, by integer division.
            if (bubbleType == 6 && bubbleId == 2147483548 && iconBitmap.getWidth() < size) {
                int maxSize = Math.max(144, iconBitmap.getWidth());
                lp2.height = maxSize;
                lp2.width = maxSize;
                lp1.height = lp1.width = maxSize * lp1.width / size;
                folder.setLayoutParams(lp1);
            } else {
                lp2.width = lp2.height = lp1.height - (imageLocked ? 0 : borderSeekBar.getProgress()) * (lp1.height - lp2.height) / iconCircleSize;
            }
            icon.setLayoutParams(lp2);
            WidgetBubbleUtils.setPreviewBitmap(icon, iconBitmap);
            // A tint of 0 leaves the icon uncolored, while the fill is always applied.
            if (foregroundColor != 0) icon.setColorFilter(foregroundColor);
            ((GradientDrawable) folder.getDrawable()).setColor(backgroundColor);
            // Measured unconstrained so the layout keeps its own size, then drawn into an
            // ARGB_8888 bitmap of exactly that size.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            final Bitmap tiffPostFix = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(tiffPostFix);
            view.draw(cv);
            // DST_OUT erases the rendered pixels wherever circle_crop is opaque; this is skipped
            // in the same cases that hide the overlap tool.
            if (bubbleId != 2147483548 && !(bubbleType == 0 && bubbleId == 0) && bubbleType != 5) {
                tiffPostFix.setHasAlpha(true);
                Bitmap circle = BitmapFactory.decodeResource(activity.getResources(), R.drawable.circle_crop);
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                cv.drawBitmap(circle, null, new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()), paint);
                circle.recycle();
            }
            // Shows the rendered size while a photo has been picked but no crop has yet succeeded.
            if (photoFile!=null && !WidgetBubbleUtils.hasShownWarning(prefs,"cropworks")) {
                Toast.makeText(activity, activity.getString(R.string.v999_bubble_size, view.getMeasuredWidth(), view.getMeasuredHeight())
                        , Toast.LENGTH_SHORT).show();
            }
            // The PNG format ignores the quality value 85.
            tiffPostFix.compress(Bitmap.CompressFormat.PNG, 85, iconOut);
            iconOut.flush();
            iconOut.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (iconOut != null) try {
                iconOut.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }
    /**
     * Inverse of serializeFields: │ becomes a line break again, then ▒ splits the text into
     * address, header slot, data and toggle code. The header slot holds PUT, @ for webview, or
     * header text, which hides webview. The codes a, x and y check the toggle, a also checking
     * always and x never; n leaves it off. Example: "a.com▒PUT▒d▒a" checks PUT, always and the
     * toggle. The address text passes through its reformatting watcher.
     */
    public void fillFromString(String s) {
        s = s.replace("│", "\n");
        final String[] split = s.split("▒");
        if (split.length > 0) {
            addressField.setText((split[0]));
        }
        webviewBox.setVisibility(bubbleId == 2147483548 ? View.GONE : View.VISIBLE);
        webviewBox.setChecked(false);
        putBox.setChecked(false);
        if (split.length > 1) {
            if ("PUT".equals(split[1])) {
                putBox.setChecked(true);
            } else if ("@".equals(split[1])) {
                webviewBox.setChecked(true);
            } else if (!split[1].isEmpty()) {
                headerField.setText((split[1]));
                webviewBox.setVisibility(View.GONE);
            }
        }
        if (split.length > 2) {
            dataField.setText((split[2]));
        }
        if (split.length > 3) {
            alwaysBox.setChecked(split[3].equals("a"));
            neverBox.setChecked(split[3].equals("x"));
            toggleBox.setChecked("yax".contains(split[3]));
            // With the toggle on, activeField is cleared, so bracket insertion stays off until a
            // field gains focus again.
            if (toggleBox.isChecked()) {
                activeField = null;
            }
        }
    }
    /**
     * Wraps the selection as [sel|], or adds an alternative to the choice the cursor sits in. The
     * scan goes left from the selection start. A ']' found first means the cursor is outside any
     * choice. A '[' found first starts a search right from the selection end, and a ']' found
     * there before another '[' means the cursor is inside, so the selection becomes "|". Example:
     * "[on|off]" with the cursor after n gives "[on||off]"; "on" fully selected gives "[on|]" with
     * the cursor after the bar. Returns false only when no field is active.
     */
    public boolean insertBracketChoice() {
        if (activeField == null) {
            return false;
        }
        final String text = activeField.getText().toString();
        final int start = activeField.getSelectionStart();
        final int end = activeField.getSelectionEnd();
        final int n = (end < start) ? start : end;
        final int n2 = (end < start) ? end : start;
        scan:
        for (int i = n2 - 1; i >= 0; --i) {
            switch (text.charAt(i)) {
                case '[': {
                    int j = n;
                    while (j < text.length()) {
                        final char char1 = text.charAt(j);
                        if (char1 == '[') {
                            break;
                        }
                        if (char1 == ']') {
                            final String replace = text.substring(0, n2) + "|" + text.substring(n);
                            activeField.setText(replace);
                            activeField.setSelection(n2 + 1);
                            return true;
                        }
                        ++j;
                    }
                    break scan;
                }
                case ']': {
                    final String substring = text.substring(n2, n);
                    final String replace = text.substring(0, n2) + "[" + substring + "|]" + text.substring(n);
                    activeField.setText(replace);
                    activeField.setSelection((n2 == n) ? (n2 + 1) : (n + 2));
                    return true;
                }
            }
        }
        final String substring = text.substring(n2, n);
        final String replace = text.substring(0, n2) + "[" + substring + "|]" + text.substring(n);
        activeField.setText(replace);
        activeField.setSelection((n2 == n) ? (n2 + 1) : (n + 2));
        return true;
    }
    /**
     * Shows the image edge to edge and locks it so border changes can't pad it.
     */
    void lockIconImage() {
        iconView.setPadding(0, 0, 0, 0);
        iconView.invalidate();
        imageLocked = true;
    }
    /**
     * Unlocks and reapplies the seek bar border, which also brings in any pending image.
     */
    void refreshIcon() {
        imageLocked = false;
        applyIconPadding(borderSeekBar.getProgress());
    }
    /**
     * A locked image gets a hint and zero padding. Otherwise hasCustomImage is cleared, so the
     * color swatches work again. A pending drawable or raw file is swapped in only once, and
     * iconBitmap is taken again from it.
     */
    void applyIconPadding(int n) {
        if (imageLocked) {
            showHint(R.string.change_image_first);
            n = 0;
        } else
            hasCustomImage = false;
        if (pendingDrawable != null) {
            iconView.setImageDrawable(pendingDrawable);
            pendingDrawable = null;
            try {
                iconBitmap = BitmapUtils.toBitmap(iconView.getDrawable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pendingRawIndex != 0) {
            final String string = "raw_" + rawIndex + ".png";
            iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + string));
            pendingRawIndex = 0;
            try {
                iconBitmap = BitmapUtils.toBitmap(iconView.getDrawable());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        iconView.setPadding(n, n, n, n);
        iconView.invalidate();
    }
    /**
     * Crops 1:1 with scaling, as a circle or a square according to circleCrop, under request code
     * 7172.
     */
    private void startCrop() {
        {
            final Intent intent = new Intent(activity, CropImage.class);
            intent.putExtra("image-path", photoFile.getPath());
            intent.putExtra("scale", true);
            intent.putExtra(circleCrop ? "circleCrop" : "squareCrop", "yes");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            activity.startActivityForResult(intent, 7172);
        }
    }
    /**
     * Opens the help link kept in the string resource. The tip id is appended to the youtube
     * preference only when the view intent starts without an exception.
     */
    private void openVideoHelp(int id, String tip_id) {
        Uri uri = Uri.parse(activity.getResources().getString(id));
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            prefs.edit().putString("youtube", prefs.getString("youtube", "") + tip_id).apply();
        } catch (Exception ex) {
        }
    }
    /**
     * Decodes photoFile into iconBitmap and detaches the chooser, and type 5 reports at once.
     * Other types drop pending images first, since refreshIcon would otherwise replace the new
     * picture with them, then preview the picture and mark dirty. A cropped folder image is also
     * moved to wear_<bubbleKey>.png.
     */
    protected void loadCroppedImage(boolean cropped) {
        iconBitmap = BitmapFactory.decodeFile(this.photoFile.getPath());
        clearDialogListeners();
        if (this.bubbleType == 5) {
            this.applyRequested = true;
            this.onDone.run();
            return;
        }
        this.pendingRawIndex = 0;
        this.pendingDrawable = null;
        WidgetBubbleUtils.setPreviewBitmap(this.iconView, this.iconBitmap);
        this.refreshIcon();
        this.appTag = null;
        if (cropped && this.bubbleId == 2147483548 && this.bubbleType == 6) {
            this.photoFile.renameTo(new File(this.activity.getFilesDir(), "wear_" + this.bubbleKey + ".png"));
        }
        this.dirty = true;
    }
    /**
     * Stops this editor before another one opens: its tasks and listeners are cleared and its
     * dialogs closed.
     */
    public void cancel() {
        clearMenuListeners();
        if (dialog != null) dialog.dismiss();
        if (editDialog != null) editDialog.dismiss();
    }
    /**
     * Detaches the chooser listeners and the edit dialog's click listeners; each step ignores its
     * own failure, and the delete button's long press is cleared separately.
     */
    public void clearMenuListeners() {
        clearDialogListeners();
        if (this.editDialog != null) {
            for (final int n : new int[]{R.id.plus, R.id.minus, R.id.delete, R.id.menu, R.id.youtube, R.id.add,
                    R.id.background_color, R.id.foreground_color, R.id.icon}) {
                try {
                    this.editDialog.findViewById(n).setOnClickListener(null);
                } catch (Exception ex) {
                }
            }
        }
        try {
            this.editDialog.findViewById(R.id.delete).setOnLongClickListener(null);
        } catch (Exception ex2) {
        }
    }
    /**
     * Deletes any existing file of that name and returns its File without creating it; callers use
     * it both to clear old files and to get an output path.
     */
    public File getFreshFile(String name) {
        File f = new File(activity.getFilesDir(), name);
        if (f.exists()) {
            f.delete();
        }
        return f;
    }
    /**
     * Image chooser; type 5 uses it as its only dialog. Cancel and the negative button run onDone
     * for type 5 with no flag set. The positive button picks an image under request code 7171, and
     * the neutral button brings back the type's default image.
     */
    private void showImageChooser(Object idOrTaskerShortcutEntry, Drawable defaultIcon) {
        WidgetBubbleUtils.playTestSound(activity,prefs.getInt("click",0));
        clearDialogListeners();
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
                .setIcon(BubbleEditor.this.defaultIcon)
                .setTitle(R.string.title_bubble_image)
                .setView(LayoutInflater.from(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
                        .inflate(R.layout.tasker_icon, null))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (bubbleType == 5) onDone.run();
                        clearDialogListeners();
                    }
                })
                .setPositiveButton(R.string.custom_image, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction("android.intent.action.GET_CONTENT");
                        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.custom_image)), 7171);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                        if (bubbleType == 5)
                            onDone.run();
                        clearDialogListeners();
                    }
                })

                .setNeutralButton(R.string.restore_default, new DialogInterface.OnClickListener() {
                    // Restore default: type 5 reports useDefault and closes. Otherwise refreshIcon
                    // runs first, then a branch per type. Type 4 without an icon path or pack
                    // shows wear_<key>.png (as a custom image) or the VibrationHelper.label image.
                    // Type 6 with an entry loads through IconPackHelper from a fixed resource
                    // source, and type 1 loads the activity icon. A stored bubble prefers the
                    // defaultIcon argument, then raw_n, then a locked link image. iconBitmap is
                    // finally taken again and marked dirty.
                    public void onClick(final DialogInterface dialog, final int n) {
                        if (bubbleType == 5) {
                            useDefault = true;
                            onDone.run();
                            clearDialogListeners();
                            BubbleEditor.this.dialog.dismiss();
                            return;
                        }
                        clearDialogListeners();
                        refreshIcon();
                        final File filesDir = activity.getFilesDir();
                        if (bubbleType == 4) {
                            if (((TaskerShortcut)idOrTaskerShortcutEntry).iconPath == null || IconPackLoader.selectedPackage == null) {
                                if (new File(filesDir, "wear_" + bubbleKey + ".png").exists()) {
                                    iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/wear_"+bubbleKey+".png"));
                                    hasCustomImage = true;
                                } else if (bubbleKey.equals(VibrationHelper.label)) {
                                    iconView.setImageResource(R.drawable.ic_more_horiz);
                                    dirty = true;
                                }
                            }
                        } else if (bubbleType == 6 && idOrTaskerShortcutEntry != null) {
                            try {
                                final IconPackHelper iconPackHelper = new IconPackHelper(activity, bubbleId);
                                iconPackHelper.setIconSource(2131230950 + "");
                                iconPackHelper.loadActivityIcon(iconView, null);
                                iconPackHelper.restoreDisplayMetrics();
                                appTag = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (bubbleType == 1 && idOrTaskerShortcutEntry != null) {
                            try {
                                final IconPackHelper iconPackHelper = new IconPackHelper(activity,bubbleId);
                                iconPackHelper.loadActivityIcon(iconView, (ResolveInfo) idOrTaskerShortcutEntry);
                                iconPackHelper.restoreDisplayMetrics();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (rawIndex != 0) {
                            final String raw = "raw_" + rawIndex + ".png";
                            File file = new File(filesDir, raw);
                            if (defaultIcon != null) {
                                iconView.setImageDrawable(defaultIcon);
                            } else if (file.exists()) {
                                iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + raw));
                            } else {
                                final String link = "link" + rawIndex + ".png";
                                File dlink = new File(filesDir, link);
                                if (dlink.exists()) {
                                    iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + link));
                                }
                                lockIconImage();
                                hasCustomImage = true;
                            }
                        } else {
                            dirty = true;
                        }
                        try {
                            iconBitmap = BitmapUtils.toBitmap(iconView.getDrawable());
                            dirty = true;
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
        progressBar = (ProgressBar) dialog.findViewById(R.id.scanning);
        // Auto-fit columns, each icon_size plus icon_gap wide, stretched to fill the row.
        iconGrid = (GridView) dialog.findViewById(R.id.gridView);
        iconGrid.setNumColumns(GridView.AUTO_FIT);
        iconGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        iconGrid.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.icon_size)
                + activity.getResources().getDimensionPixelSize(R.dimen.icon_gap));
        iconGrid.setGravity(Gravity.CENTER);
        iconGrid.setVerticalSpacing(activity.getResources().getDimensionPixelSize(R.dimen.icon_gap));
        drawableFields = android.R.drawable.class.getDeclaredFields();
        final LinearLayout filter = dialog.findViewById(R.id.filter);
        final Spinner packlist = dialog.findViewById(R.id.pack_list);
        // IconPackLoader.selectedPackage is static and shared with IconGridAdapter. It starts from
        // this bubble's pack entry and falls back to pack_def. With a pack selected, a tint whose
        // top alpha bits are set (0xFF000000 does, 0x0FFFFFFF doesn't) brings up a recolor toast.
        IconPackLoader.selectedPackage = this.prefs.getString("pack" + bubbleId, this.prefs.getString("pack_def", null));
        if (IconPackLoader.selectedPackage != null) {
            WidgetBubbleUtils.maybeShowLongPressHint(activity, prefs, true);
            if ((foregroundColor & 0xf0000000) != 0) {
                lastToast = Toast.makeText(activity, R.string.recolor_active, Toast.LENGTH_SHORT);
                lastToast.show();
            }
        }
        dialog.findViewById(R.id.youtube_ip).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                openVideoHelp(R.string.video_icon_pack, "i");
            }
        });
        filter.setVisibility(IconPackLoader.selectedPackage == null ? View.GONE : View.VISIBLE);
        final EditText searchEditText = dialog.findViewById(R.id.tSearch);
        clearSearchButton = (ImageView) dialog.findViewById(R.id.clearSearch);
        // Each opening starts unfiltered unless the type 4 auto-fill below runs.
        searchText = null;
        filterApplied = false;
        // For type 4 with a pack, the search starts filled with words from appTag's part before
        // ':' and bubbleKey without its last segment, with common package fragments removed and
        // words joined by '|'. Example: key "com.example.camera.CameraActivity" gives
        // "example|camera". The field is filled before searchWatcher is attached, so searchText
        // and filterApplied keep the values set here.
        if (bubbleType == 4 && IconPackLoader.selectedPackage != null) {
            // fill the search field with words from the app tag and the key
            try {
                searchText = (appTag == null ? "" : appTag.split(":")[0] + " ")
                        + bubbleKey.substring(0, bubbleKey.lastIndexOf("."))
                        .replace("com.", "").replace("android", "")
                        .replace("samsung.", ".").replace("watch.", ".").replace("wearable.", ".")
                        .replace(".settings.", " ").replace(".com", "")
                        .replace("gmm", "map").replace("gms", "map").replace("activity", "")
                        .replace(".ui", " ").replace(".app.", " ").replace(".apps.", " ")
                        .replace("net.", " ").replace(".lib.", " ").replace("activities", "")
                        .replace(".pro", "").replace(".pro", "")
                        .replace("google", "").replace("microapp", "")
                        .replace("wearable", "").replace(".wear.", " ")
                        .replace("mobile", " ").replace("mobil", "").replace("mobi", "")
                        .replace(".mob.", " ").replace("home", "").replace("hangouts", "hangouts talk")
                        .trim().replace(".", " ")
                        .replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ")
                        .trim().replace(" ", "|").replace("_", "|");
                // Keeps each word longer than one letter that is not already contained in the
                // result, and drops four-letter words starting with alt; "cam" after "camera" is
                // dropped. If no word survives, substring(1) throws and searchText stays empty.
                try {
                    String[] strings = searchText.split("[|]");
                    searchText = "";
                    for (String s : strings) {
                        if (s.length() > 1 && !searchText.contains(s))
                            if (s.length() != 4 || !s.startsWith("alt"))
                                searchText += "|" + s;
                    }
                    searchText = searchText.substring(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                searchEditText.setText(searchText);
                clearSearchButton.setVisibility(searchText != null && searchText.length() > 0 ? View.VISIBLE : View.GONE);
                filterApplied = true;
            } catch (Exception e) {
            }
        }
        // Stores the new pack both for this bubble and as the default, reloads the grid, and shows
        // the filter row only while a pack is selected.
        final Runnable onPackChange = new Runnable() {
            public void run() {
                BubbleEditor.this.prefs.edit().putString("pack" + bubbleId, IconPackLoader.selectedPackage).putString("pack_def", IconPackLoader.selectedPackage).apply();
                if (BubbleEditor.this.iconAdapter != null) {
                    BubbleEditor.this.iconAdapter.notifyDataSetChanged();
                }
                filter.setVisibility(IconPackLoader.selectedPackage == null ? View.GONE : View.VISIBLE);
            }
        };
        new IconPackLoader(packlist, activity, false, IconPackLoader.selectedPackage, onPackChange).execute(new Void[0]);
        // A grid tap needs a BitmapDrawable; otherwise a toast asks for another icon. For type 4
        // and folder configuration the view's tag becomes appTag. A tag with '{' is cut to the
        // text after it up to '}' or '/', then ':' and the text after the last '.'. Type 5 reports
        // at once, while others preview and mark dirty. The chooser closes either way.
        this.iconAdapter = new IconGridAdapter(new View.OnClickListener() {
            public void onClick(final View view) {
                WidgetBubbleUtils.playTestSound(activity,prefs.getInt("click",0));
                final Drawable drawable = ((ImageView) view).getDrawable();
                if (!(drawable instanceof BitmapDrawable)) {
                    BubbleEditor.this.lastToast = Toast.makeText(BubbleEditor.this.activity, R.string.select_another, Toast.LENGTH_SHORT);
                    BubbleEditor.this.lastToast.show();
                    return;
                }
                BubbleEditor.this.iconBitmap = BitmapUtils.toBitmap(drawable);
                if (bubbleType == 4 || bubbleType == 6 && bubbleId == 2147483548) {
                    if (view.getTag() != null && (view.getTag() instanceof String)) {
                        try {
                            appTag = (String) view.getTag();
                            if (appTag.contains("{")) {
                                appTag = appTag.split("[{]")[1].split(!appTag.contains("/") ? "}" : "/")[0]
                                        + ":" + appTag.substring(appTag.lastIndexOf(".") + 1);
                            }
                            lastToast = Toast.makeText(activity, BubbleEditor.this.appTag, Toast.LENGTH_LONG);
                            lastToast.show();
                        } catch (Exception ex) {
                        }
                    } else {
                        appTag = null;
                    }
                }
                if (bubbleType == 5) {
                    applyRequested = true;
                    onDone.run();
                } else {
                    pendingRawIndex = 0;
                    pendingDrawable = null;
                    WidgetBubbleUtils.setPreviewBitmap(iconView, iconBitmap);
                    refreshIcon();
                    dirty = true;
                }
                clearDialogListeners();
                dialog.dismiss();
            }
        });
        // The first touch on the grid or pack list after tapping search hides the keyboard. The
        // listeners then remove themselves and return false, so the touch still reaches the view.
        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                hideKeyboard(BubbleEditor.this.dialog);
                iconGrid.setOnTouchListener(null);
                packlist.setOnTouchListener(null);
                return false;
            }
        };
        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                iconGrid.setOnTouchListener(onTouchListener);
                packlist.setOnTouchListener(onTouchListener);
            }
        });

        // Kept in searchWatcher so clearDialogListeners can remove it. Each edit drops a pending
        // refresh and filterApplied, then posts delayedRefresh 500 ms ahead, so a burst of typing
        // reloads once.
        searchEditText.addTextChangedListener(this.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                handler.removeCallbacks(delayedRefresh);
                BubbleEditor.this.filterApplied = false;
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                searchText = (editable.length() == 0) ? null : editable.toString().toLowerCase().trim();
                clearSearchButton.setVisibility((BubbleEditor.this.searchText != null && BubbleEditor.this.searchText.length() > 0) ? View.VISIBLE : View.GONE);
                handler.removeCallbacks(delayedRefresh);
                handler.postDelayed(delayedRefresh, 500L);
            }
        });
        // Clears the filter at once, without the 500 ms delay; notifyDataSetChanged sees a null
        // searchText and reloads without a filter.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.GONE);
                searchEditText.setText("");
                searchText = null;
                filterApplied = false;
                handler.removeCallbacks(delayedRefresh);
                iconAdapter.notifyDataSetChanged();
            }
        });
        iconGrid.setAdapter(iconAdapter);
    }
    /**
     * A missing focused view, or any other failure, is printed and ignored.
     */
    public void hideKeyboard(AlertDialog dialog) {
        try {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The hint reverts after 3 s. buttonListener and deleteBubble drop that callback with
     * removeCallbacksAndMessages.
     */
    void showHint(int text) {
        hintView.setText(text);
        hintView.setGravity(Gravity.RIGHT);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hintView.setGravity(Gravity.LEFT);
                hintView.setText(R.string.edit_bubble_hint_touch_to_change);
            }
        }, 3000);
    }
    /**
     * Lookup order: border plus the bubble id (99999 for type 2), then border plus this bubble's
     * pack or the default pack, then def. Example: with no border5 and pack_def x.y, bubble 5
     * reads borderx.y.
     */
    int readBorder(int def, int id) {
        return prefs.getInt("border" + (bubbleType == 2 ? 99999 : id), prefs.getInt("border"
                + prefs.getString("pack" + id, prefs.getString("pack_def", "")), def));
    }
    /**
     * Starts from the last search and replace text with ░ turned back into ':', unless data,
     * address or header, checked in that order, has a selection; that selection becomes the search
     * text.
     */
    public void showSearchReplaceDialog() {
        final View replaceView = LayoutInflater.from(activity).inflate(R.layout.search_replace, null);
        final EditText searchText = replaceView.findViewById(R.id.search);
        final EditText replaceText = replaceView.findViewById(R.id.replace);
        searchText.setText(prefs.getString("sr_search", "").replace("░", ":"));
        replaceText.setText(prefs.getString("sr_replace", "").replace("░", ":"));
        if (!getSelectedText(dataField).isEmpty())
            searchText.setText(getSelectedText(dataField));
        else if (!getSelectedText(addressField).isEmpty())
            searchText.setText(getSelectedText(addressField));
        else if (!getSelectedText(headerField).isEmpty())
            searchText.setText(getSelectedText(headerField));
        replaceView.findViewById(R.id.swap).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                final Editable text = searchText.getText();
                searchText.setText(replaceText.getText());
                replaceText.setText(text);
            }
        });
        replaceView.findViewById(R.id.youtube).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public void onClick(final View view) {
                openVideoHelp(R.string.video_search_replace, "J");
            }
        });

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(R.string.search_replace).setIcon(R.drawable.replace).setView(replaceView)
                .setPositiveButton(R.string.replace_all, new DialogInterface.OnClickListener() {
                    // ':' becomes ░ so the texts match the serialized form. When
                    // applySearchReplace returns true, the current serialization is kept for undo
                    // and every match is replaced: "http░//a/x▒▒▒n" with x to y becomes
                    // "http░//a/y▒▒▒n".
                    public void onClick(final DialogInterface dialog, final int which) {
                        final String searchFor = searchText.getText().toString().replace(":", "░");
                        final String replaceWith = replaceText.getText().toString().replace(":", "░");
                        if (WidgetBubbleUtils.applySearchReplace(activity, prefs, searchFor, replaceWith)) {
                            undoText = serializeFields();
                            fillFromString(undoText.replace(searchFor, replaceWith).replace("░", ":"));
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).setNeutralButton(R.string.undo_last, new DialogInterface.OnClickListener() {
                    // Undo swaps the current fields with undoText, so pressing it again restores
                    // the replaced text.
                    public void onClick(final DialogInterface dialog, final int which) {
                        WidgetBubbleUtils.undoSearchReplace(activity,prefs);
                        if (undoText != null) {
                            final String serializeFields = serializeFields();
                            fillFromString((undoText.replace("░", ":")));
                            undoText = serializeFields;
                        }
                    }
                }).create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WidgetBubbleUtils.fitButtonRow(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        alertDialog.show();
    }
    // fields joined by ▒; line breaks are dropped and ':' is stored as ░
    public String serializeFields() {
        // Header line breaks survive as │ because they are converted before the final pass removes
        // all others; address and data breaks are dropped, and the address watcher rebuilds them
        // when the fields are filled. Example: address a.com, PUT, data d and the toggle with
        // always give "a.com▒PUT▒d▒a"; the last field is n when the toggle is off.
        return addressField==null ? null : (addressField.getText().toString()
                + '▒' + (putBox.isChecked() ? "PUT" : (webviewBox.isChecked() ? "@" : headerField.getText().toString().replace("\n", "│")))
                + '▒' + dataField.getText().toString() + '▒' + (toggleBox.isChecked() ? (alwaysBox.isChecked() ? "a" : (neverBox.isChecked() ? "x" : "y")) : "n"))
                .replace("\n", "").replace(":", "░");
    }

    /**
     * Stores the mode and shows the matching history or replace icon.
     */
    private void updateReplaceIcon(boolean replaceIt) {
        replaceMode = replaceIt;
        historyButton.setImageResource(replaceIt ? R.drawable.paste_from_history : R.drawable.replace);
    }

    /**
     * Feeds the chooser grid from one of two sources: with no pack, android.R.drawable fields from
     * index 32; with a pack, the ids an IconPackHelper loads in IconLoadTask, filtered by
     * searchText.
     */
    public class IconGridAdapter extends BaseAdapter {
        View.OnClickListener clickListener;
        /**
         * Built once for each adapter with the bubble id; later loads reconfigure this loader
         * instead of replacing it.
         */
        IconPackHelper loader = new IconPackHelper(activity, bubbleId);
        public IconLoadTask iconTask = null;

        /**
         * A load starts right away only when a pack is selected; the reflected drawables need no
         * task.
         */
        public IconGridAdapter(View.OnClickListener clickListener) {
            super();
            if (IconPackLoader.selectedPackage != null) {
                (this.iconTask = this.new IconLoadTask()).execute(new Void[0]);
            }
            this.clickListener = clickListener;
        }
        /**
         * Without a pack, the count is 64 less than the number of drawable fields. With a pack,
         * the calling thread blocks and polls every 100 ms until the loader has ids and hasMore is
         * false.
         */
        public int getCount() {
            if (IconPackLoader.selectedPackage == null) {
                return BubbleEditor.this.drawableFields.length - 64;
            }
            while (true) {
                if (loader != null && loader.drawableIds != null && !loader.hasMore) {
                    return loader.drawableIds.size();
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        public Object getItem(int n) {
            return null;
        }
        /**
         * The drawable's resource id when no pack is selected, else the position; 0 if reflection
         * fails.
         */
        public long getItemId(int n) {
            try {
                if (IconPackLoader.selectedPackage == null) {
                    return BubbleEditor.this.drawableFields[n + 32].getInt(null);
                }

            } catch (Exception e) {
                return 0;
            }
            return n;
        }
        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            ImageView imageView;
            if (view == null) {
                imageView = new ImageView(activity);
                final int dimensionPixelSize = activity.getResources().getDimensionPixelSize(R.dimen.icon_size);
                imageView.setLayoutParams(new AbsListView.LayoutParams(dimensionPixelSize, dimensionPixelSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(R.drawable.circle_tasker);
                imageView.setColorFilter(BubbleEditor.this.foregroundColor);
                ((GradientDrawable) imageView.getBackground()).setColor(BubbleEditor.this.backgroundColor);
                int left = BubbleEditor.this.borderSeekBar == null ? 0 : BubbleEditor.this.borderSeekBar.getProgress();
                imageView.setPadding(left, left, left, left);
                imageView.setOnClickListener(this.clickListener);
                imageView.setOnLongClickListener((View.OnLongClickListener) new View.OnLongClickListener() {
                    public boolean onLongClick(final View view) {
                        if (view.getTag() != null && (view.getTag() instanceof String)) {
                            try {
                                String appLabel = (String) view.getTag();
                                if (appLabel.contains("{")) {
                                    appLabel = appLabel.split("[{]")[1].split(!appLabel.contains("/") ? "}" : "/")[0] + ":" + appLabel.substring(appLabel.lastIndexOf(".") + 1);
                                }
                                if (BubbleEditor.this.lastToast != null) {
                                    try {
                                        BubbleEditor.this.lastToast.cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                (BubbleEditor.this.lastToast = Toast.makeText(BubbleEditor.this.activity, appLabel.replace("}", "").replace("android", "").replace("com.", "").replace("google", "").replace("Main", "").replace("Activity", "").replace("activity", "").replace(".", " ").replace(":", " "), Toast.LENGTH_SHORT)).show();
                                VibrationHelper.vibrate(activity, 10);
                                WidgetBubbleUtils.markLongPressShown(prefs, true);
                                return true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
            } else {
                imageView = (ImageView) view;
            }
            // Binding: without a pack the drawable is shown directly; while a pack is still
            // loading, IconBindTask waits and binds later; after loading, setIconAt binds at once.
            // Any failure shows ic_menu_help.
            try {
                if (IconPackLoader.selectedPackage == null) {
                    imageView.setImageResource(BubbleEditor.this.drawableFields[position + 32].getInt(null));
                } else if (loader.hasMore) {
                    imageView.setId(position);
                    new IconBindTask().execute(imageView, position);
                } else {
                    loader.setIconAt(imageView, position);
                }
            } catch (Exception e) {
                imageView.setImageResource(android.R.drawable.ic_menu_help);
                e.printStackTrace();
            }
            return imageView;
        }
        /**
         * Restarts loading when the pack, or the presence or text of the search, differs from what
         * the loader last used. hasMore is set first, so getView defers binding and getCount
         * waits, and the previous task is cancelled.
         */
        public void notifyDataSetChanged() {
            if (IconPackLoader.selectedPackage != null &&
                    (!IconPackLoader.selectedPackage.equals(loader.getPackageName()) ||
                            (loader.filterText == null) != (BubbleEditor.this.searchText == null) ||
                            (BubbleEditor.this.searchText != null && loader.filterText != null && !BubbleEditor.this.searchText.equals(loader.filterText)))) {
                loader.hasMore = true;
                if (iconTask != null)
                    iconTask.cancel(true);
                (iconTask = this.new IconLoadTask()).execute(new Void[0]);
            }
            super.notifyDataSetChanged();
        }
        /**
         * Polls every 100 ms off the UI thread until loading ends, then binds the saved position
         * on the UI thread.
         */
        public class IconBindTask extends AsyncTask<Object, Void, Void> {
            ImageView v;
            int position;

            protected Void doInBackground(final Object... array) {
                v = (ImageView) array[0];
                position = (int) array[1];
                while (loader.hasMore) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            protected void onPostExecute(final Void void1) {
                loader.setIconAt(v, position);
                super.onPostExecute(void1);
            }
        }
        /**
         * Picks the current image reference for the loader. Type 4 takes the drawable in
         * LegacyShortcutStub.DRAWABLES at bubbleKey's index in VibrationHelper.emptyStrings, or
         * else wear_<key>.png. Type 5 passes "0", and other types pass the raw_ file URI, then the
         * link file URI, or null. The loader is then configured with it, the current searchText
         * and this task.
         */
        public class IconLoadTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(final Void... array) {
                String packList=null;
                if (bubbleType == 4) {
                    int increment = 0;
                    for (String titleField : VibrationHelper.emptyStrings) {
                        if (titleField.equals(bubbleKey)) {
                            packList = ""+LegacyShortcutStub.DRAWABLES[increment];
                            break;
                        } else {
                            ++increment;
                        }
                    }
                    if (packList == null)
                        packList = "content://dyna.logix.bookmarkbubbles.widgets.provider/wear_" + bubbleKey + ".png";
                } else if (bubbleType == 5) {
                    packList = "0";
                } else {
                    final File filesDir = activity.getFilesDir();
                    final String raw = "raw_" + rawIndex + ".png";
                    if (new File(filesDir, raw).exists()) {
                        packList = "content://dyna.logix.bookmarkbubbles.widgets.provider/" + raw;
                    } else {
                        final String iconFile = "link" + rawIndex + ".png";
                        if (new File(filesDir, iconFile).exists()) {
                            packList = "content://dyna.logix.bookmarkbubbles.widgets.provider/" + iconFile;
                        }
                    }
                }
                loader.configure(32, IconGridAdapter.this.owner().searchText, this, packList);
                return null;
            }
            /**
             * Once loading ends, an automatic filter that found exactly one icon is cleared by
             * clicking the clear button, which reloads unfiltered; with more icons a toast
             * suggests clearing the filter.
             */
            protected void onPostExecute(final Void void_1) {
                notifyDataSetChanged();
                if (loader != null && loader.drawableIds != null && !loader.hasMore && IconGridAdapter.this.owner().filterApplied) {
                    if (loader.drawableIds.size() == 1) {
                        clearSearchButton.performClick();
                    } else {
                        lastToast = Toast.makeText(activity, R.string.clear_filter_for_more, Toast.LENGTH_SHORT);
                        lastToast.show();
                    }
                }
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(void_1);
            }
            protected void onProgressUpdate(final Void... values) {
                notifyDataSetChanged();
                super.onProgressUpdate(values);
            }
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /**
             * publishProgress is protected in AsyncTask, so this public wrapper lets code outside
             * the task report progress; each update refreshes the grid.
             */
            public void notifyProgress() {
                publishProgress();
            }
        }

        /**
         * Gives the nested tasks the editor's searchText and filterApplied.
         */
        final BubbleEditor owner() {
            return BubbleEditor.this;
        }
    }

    /**
     * Sends the HTTP fields as a test call. The payload is serialized in onPreExecute on the UI
     * thread, and a trailing ▒a becomes ▒y, so "a.com▒▒▒a" is sent as "a.com▒▒▒y".
     * CallURL.fetchUrl runs in the background, and a non-null response is toasted, briefly when
     * under 20 characters.
     */
    public class UrlCallTask extends AsyncTask<Void,Void,Void> {
        String payload,response=null;
        protected void onPostExecute(final Void void_1) {
            if (response !=null) {
                lastToast = Toast.makeText(activity, response , response.length()<20? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                lastToast.show();
            }
            super.onPostExecute(void_1);
        }
        protected void onPreExecute() {
            super.onPreExecute();
            payload=serializeFields();
            if (payload.endsWith("▒a")) {
                payload = payload.substring(0, payload.length() - 1) + 'y';
            }
        }
        protected Void doInBackground(final Void... required_payload) {
            response = CallURL.fetchUrl(payload,true,prefs,activity);
            return null;
        }
    }
}
