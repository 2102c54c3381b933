/*
 * Edits one Tasker plugin action. onCreate restores a saved Locale-style bundle into the views and
 * starts LoadTask. LoadTask reads task names, clouds, folder colors and Tasker variables off the
 * UI thread, then fills the pickers. finish packs the view state back into an extras bundle plus a
 * blurb and returns it with RESULT_OK. isWearMode, which returns false in this class, chooses
 * between the bubble layout (color, size, text and move options) and the wear layout (size or
 * activate/toggle). weight and sizeId hold the size and folder choice shared by the pickers, the
 * labels and the saved INT_SIZE. The colorUpdating flag coordinates showColor with the colorEdit
 * watcher.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import app.bubbles.ui.LegacyShortcutStub;

import v2.BaseActivity;
import v2.BundleChecker;
import v2.ColorNames;
import v2.TaskerIntents;
import v2.VersionHelper;

@SuppressWarnings("deprecation")
public class EditActivity extends BaseActivity {

    /**
     * Set to this in onCreate and used as the Context for adapters, prefs and cloud descriptions.
     */
    AppCompatActivity activityContext;
    /**
     * Stays null until LoadTask reads it from the database on a background thread. Each entry is a
     * task name followed by a space and marker characters, which updateTaskRows and pickTask
     * parse.
     */
    List<String> taskerBubbles = null;
    /**
     * Raised in LoadTask.onProgressUpdate. Until then pickTask only hides its button, and the
     * progress update clicks it again.
     */
    boolean taskerReady = false;
    /**
     * cloudId is the restored INT_CLOUD value, used later to preselect the spinner. sizeId is the
     * folder selector: 1 favorites, 0 hidden, -1 archive, and below -1 the negated folder id (-5
     * means folder 5).
     */
    int cloudId = 0, sizeId = -1;
    TextView sizeText, cloudText, colorEdit;
    Spinner cloudSpinner;
    EditText textEdit, taskNameEdit;
    ColorNames colorNames;
    private ImageView cloudIcon, varButton, getTaskButton, varButtonFirst;
    RadioButton timeRadio, sizeRadio, activateRadio;
    RadioGroup toggleGroup;
    SwitchCompat refreshSwitch;
    ImageView iconView;
    Map<Integer, Integer> folderColors = new HashMap<>();
    TextView nameText;
    PrefsWrapper prefs, globalPrefs;
    private GradientDrawable colorBoxBackground;
    private LayoutInflater inflater;
    private File filesDir;
    /**
     * Parallel to taskNames: spinner position i stands for cloudIds.get(i), which finish writes as
     * INT_CLOUD.
     */
    private List<Integer> cloudIds = new LinkedList<>(), cloudFolderIds = new LinkedList<>();
    /**
     * Spinner labels filled by loadClouds. finish cuts each label just before its "[" to build the
     * blurb.
     */
    ArrayList<String> taskNames = new ArrayList<>();
    /**
     * Raised just before showColor writes colorEdit, and lowered by the colorEdit watcher after it
     * runs. This stops showColor and the watcher from feeding each other.
     */
    private boolean colorUpdating = false;
    String className = getClass().getSimpleName();
    /**
     * null means not loaded yet, and pickVar then hides its button. An empty array means the host
     * offered no variables.
     */
    private String[] variableNames = null;
    /**
     * Set only when the watch face is inactive and sdk_wear is above 23. CloudAdapter then
     * prefixes this folder's label with watchPrefixText and shows the tile icon for it.
     */
    int watchFolderId = 0;
    String watchPrefixText = "";
    private String batteryKey, dateKey, stepKey;
    /**
     * The bubble key taken from the task name in wear mode; pickCloud compares it against the
     * live-info keys.
     */
    String bubbleKey = "";
    /**
     * Maps folder id to color, where 0 means the folder has its own icon file. doInBackground
     * builds a new map and swaps it in with one write, and the UI thread reads it through the
     * volatile reference.
     */
    private volatile HashMap<Integer, Integer> folderColorMap = new HashMap<>();
    /**
     * Kept so SelectFolder and the cancel listener can dismiss the picker that pickCloud opened.
     */
    AlertDialog pickerDialog;
    /**
     * Bubble weight, held between 1 and 9 by plusminus. Restored values are taken as abs(encoded)
     * % 10.
     */
    int weight = 1;
    /**
     * Label chosen for the third toggle option by updateTaskRows. finish reads it to decide
     * whether a time string is saved.
     */
    private int labelRes = 0;
    private boolean watchFaceActive;

    boolean isWearMode() {
        return false;
    }

    /**
     * Parses the color field as a decimal int and returns it, or returns -1 when the text is not a
     * number (for example a Tasker variable such as %MYCOLOR). In that case the name shows the
     * runtime-variable label in a smaller, tighter font and the swatch turns transparent.
     */
    private int applyColorText(String colorText) {
        int color = -1;
        try {
            color = Integer.parseInt(colorText);
            // Skipped while colorUpdating is raised, because the text then came from showColor
            // itself. Calling it again would write colorEdit once more and re-enter this watcher.
            if (!colorUpdating) showColor(color);
            ((TextView) findViewById(R.id.color_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CheckBox) findViewById(R.id.cbText)).getTextSize());
            ((TextView) findViewById(R.id.color_name)).setLineSpacing(0, 1f);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.color_name)).setText(R.string.runtime_var);
            ((TextView) findViewById(R.id.color_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            ((TextView) findViewById(R.id.color_name)).setLineSpacing(0, 0.75f);
            // A fully transparent swatch shows that no fixed color applies.
            colorBoxBackground.setColor(0x00000000);
        }
        return color;
    }

    /**
     * Paired by index with optionBoxIds. finish and onCreate build each bundle key by appending
     * the option name straight after the package prefix, for example
     * "dyna.logix.bookmarkbubblescolor".
     */
    public final static String[] optionKeys = new String[]{"color", "size", "text", "move"};
    /**
     * Checkbox ids, in the same order as optionKeys.
     */
    public static int[] optionBoxIds = new int[]{R.id.cbColor, R.id.cbSize, R.id.cbText, R.id.cbMove};

    /**
     * Clears the activate radio by hand. The refresh switch is shown only for size actions, since
     * finish forces refresh on for activate actions.
     */
    private void onSizeChecked(CompoundButton compoundButton, boolean b) {
        if (b) activateRadio.setChecked(false);
        refreshSwitch.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirror of onSizeChecked: it clears the size radio and hides the refresh switch, because type
     * 2 always refreshes.
     */
    private void onActivateChecked(CompoundButton compoundButton, boolean b) {
        if (b) sizeRadio.setChecked(false);
        refreshSwitch.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    /**
     * Redraws the size views, then marks the size option as chosen, since any change to weight or
     * folder implies a size action.
     */
    private void resetSelection() {
        updateSizeViews();
        if (isWearMode()) sizeRadio.setChecked(true);
        else ((CheckBox) findViewById(R.id.cbSize)).setChecked(true);
    }

    /**
     * Click handler for a folder row. The row's tag is the ViewHolder that CloudAdapter.getView
     * filled, so its cloudId becomes the new sizeId before the picker closes.
     */
    public void SelectFolder(View v) {
        ViewHolder vh = (ViewHolder) v.getTag();
        sizeId = vh.cloudId;
        pickerDialog.dismiss();
        resetSelection();
    }

    /**
     * Sets the swatch and name, then copies the color into colorEdit. colorUpdating is raised
     * before setText so the colorEdit watcher's applyColorText does not call showColor again; the
     * watcher lowers it afterwards. With no update pending, an empty colorEdit is filled, while a
     * variable colorEdit makes the parse throw, and the field is left unchanged.
     */
    public void showColor(int color) {
        colorBoxBackground.setColor(color);
        try {
            ((TextView) findViewById(R.id.color_name)).setText(colorNames.getName(color));
            findViewById(R.id.colorBox).setVisibility(View.VISIBLE);
            // Returns early when the field already holds this exact number. This avoids rewriting
            // the text and firing the watcher again for nothing.
            if (!colorUpdating && colorEdit.getText().length() > 0 && Integer.parseInt("" + color) == Integer.parseInt(colorEdit.getText().toString())) {
                return;
            }
            colorUpdating = true;
            // "" + color writes the signed decimal form. For example 0xffff0000 becomes "-65536",
            // which Integer.parseInt in applyColorText reads back unchanged.
            colorEdit.setText("" + color);
        } catch (Exception e) {
        }
    }

    /**
     * In wear mode it classifies the key by its first character and by fixed names. Watch-only
     * keys force a size action and hide the first row. Toggle keys show the on/off group, and a
     * few keys give the third radio a label. In bubble mode it looks up the task in taskerBubbles,
     * and the marker characters after the name decide whether the move row and the two size rows
     * are shown.
     */
    public void updateTaskRows(String t) {
        if (t == null) return;
        if (isWearMode()) {
            // An empty key gives firstChar 0, so none of the prefix tests match.
            char firstChar = t.length() > 0 ? t.charAt(0) : 0;
            bubbleKey = t;
            boolean watchKey =
                    firstChar == '!' || firstChar == '}' || "hide".equals(t)
                            || "phone2_bubble".equals(bubbleKey) || bubbleKey.equals("wifi_bubble")
                            || bubbleKey.equals("") || bubbleKey.equals("") || bubbleKey.equals("ringmode_bubble");
            boolean toggleVisible = (!watchKey && (t.equals("x") || WidgetBubbleUtils.isToggleKey(t)));
            if (watchKey) sizeRadio.setChecked(true);
            findViewById(R.id.wear_row1).setVisibility(watchKey ? View.GONE : View.VISIBLE);
            activateRadio.setText(toggleVisible ? R.string.v975_toggle : R.string.v975_activate);
            toggleGroup.setVisibility(toggleVisible ? View.VISIBLE : View.GONE);
            labelRes = 0;
            switch (t) {
                case "":
                case "b":
                case "w":
                case "x":
                    labelRes = R.string.off_until;
                    break;
                case "lock_bubble":
                    labelRes = R.string.auto;
                    break;
                case "ringmode_bubble":
                    labelRes = R.string.vibrate;
                    break;
            }
            timeRadio.setVisibility(labelRes != 0 ? View.VISIBLE : View.GONE);
            timeRadio.setOnCheckedChangeListener(labelRes == R.string.off_until ? new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    findViewById(R.id.rowSchedule).setVisibility(b ? View.VISIBLE : View.GONE);
                }
            } : null);
            if (labelRes != 0) timeRadio.setText(labelRes);
            findViewById(R.id.rowSchedule).setVisibility((labelRes != 0 && timeRadio.isChecked()) ? View.VISIBLE : View.GONE);
            // The display title comes from the pref "title" + key, with any '@' removed.
            String keyBase = prefs.getString("title" + t, getString(R.string.v975_select_bubble));
            nameText.setText(keyBase.replace("@", ""));
            if (toggleVisible) {
                iconView.setColorFilter(0xff444444);
                // VibrationHelper.emptyStrings and LegacyShortcutStub.EMPTY_IDS are paired by
                // index. On a match the icon is set and the method returns; with no match the
                // previous image stays.
                for(int i=0;i<VibrationHelper.emptyStrings.length;++i) {
                    if(bubbleKey.equals(VibrationHelper.emptyStrings[i])) {
                        iconView.setImageResource(LegacyShortcutStub.EMPTY_IDS[i]);
                        return;
                    }
                }

            } else if (firstChar == '@') {
                iconView.setColorFilter(0xff444444);
                iconView.setImageResource(R.drawable.ic_circle_plus);

            } else {
                iconView.clearColorFilter();
                // A custom icon file named "icon<key>.png" wins over the default folder image.
                // Either file is loaded through the content provider URI, not read from disk
                // directly.
                boolean iconIsFolder = new File(filesDir, "icon" + t + ".png").exists();
                if (firstChar == ']' && !iconIsFolder) {
                    iconView.setImageResource(R.drawable.folder_folder);

                } else if (iconIsFolder || new File(filesDir, "wear_" + t + ".png").exists()) {
                    iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + (iconIsFolder ? "icon" : "wear_") + t + ".png"));

                } else {
                    iconView.setImageDrawable(null);
                }
            }
        } else {
            // Defaults to both markers, so both the move row and the size rows show until
            // taskerBubbles has loaded, or when no entry matches.
            String wearFrom = "\uD83D\uDCF1\u231A";
            if (taskerBubbles != null && t.length() > 0) {
                for (String s : taskerBubbles) {
                    // Requiring the trailing space keeps the task "Foo" from matching an entry for
                    // "Foobar".
                    if (s.toLowerCase().startsWith(t.toLowerCase() + " ")) {
                        wearFrom = s;
                        break;
                    }
                }
            }
            findViewById(R.id.move_row).setVisibility(wearFrom.contains("\uD83D\uDCF1") ? View.VISIBLE : View.GONE);
            findViewById(R.id.size_row).setVisibility(wearFrom.contains("\u231A") ? View.VISIBLE : View.GONE);
            findViewById(R.id.wear_cloud_row).setVisibility(wearFrom.contains("\u231A") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the weight and a text description of the encoded size. The cloud icon is chosen from
     * sizeId. For a folder (sizeId below -1, folder id -sizeId), a color of 0 loads the folder's
     * own icon from the provider and returns. Otherwise the folder image is drawn on a circle
     * tinted with the folder color.
     */
    public void updateSizeViews() {
        sizeText.setText(weight + "");
        cloudText.setText(WidgetBubbleUtils.describeCloud(WidgetBubbleUtils.encodeSize(sizeId, weight), activityContext, prefs));
        // Clears any circle left over from an earlier folder before a new icon is chosen.
        cloudIcon.setBackgroundResource(0);
        if (sizeId < -1) {
            if (getFolderColor(-sizeId) == 0) {
                cloudIcon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/icon]" + -sizeId + ".png"));
                return;
            }
            cloudIcon.setBackgroundResource(R.drawable.wear_circle2);
            ((GradientDrawable) cloudIcon.getBackground()).setColor(getFolderColor(-sizeId) | 0xff000000);
        }
        cloudIcon.setImageResource(sizeId == 0 ? R.drawable.bce_hidden
                : (sizeId == 1 ? R.drawable.bce_favorite
                : (sizeId == -1 ? R.drawable.bce_archive
                : R.drawable.folder_folder)));
    }


    @Override
    public void finish() {

        // A result is set only when not canceled and the task name is not blank. Otherwise the
        // activity closes without calling setResult.
        if (!isCanceled()) {
            String taskVal = taskNameEdit.getText().toString().trim();
            if (taskVal.length() > 0) {
                final Bundle extrasBundle = new Bundle();
                extrasBundle.putInt("dyna.logix.bookmarkbubbles.INT_VERSION_CODE", VersionHelper.getVersionCode(activityContext));

                // Type 0 is a bubble action, 1 a wear size action and 2 a wear activate/toggle
                // action; onCreate reads 1 back to select the size radio.
                int type = isWearMode()
                        ? (activateRadio.isChecked() ? 2 : 1)
                        : 0;
                extrasBundle.putInt("dyna.logix.bookmarkbubbles.INT_TYPE", type);
                extrasBundle.putString("dyna.logix.bookmarkbubbles.STRING_TASK", taskVal);
                String blurb = taskVal;

                // Activate actions always refresh, whatever the switch shows.
                boolean refresh = type == 2 || refreshSwitch.isChecked();
                // Collects the bundle keys whose values contain '%', so the host is asked to
                // replace Tasker variables in only those values.
                Set<String> tasks = new HashSet<>();

                if (!isWearMode()) {
                    blurb += ":";
                    String text = textEdit.getText().toString();
                    boolean iconExists = ((CheckBox) findViewById(R.id.cbHideIcons)).isChecked();
                    int cloudPos = cloudSpinner.getSelectedItemPosition();
                    String colorValue = colorEdit.getText().toString();
                    // Stores each option box's state under its prefixed key. For every checked box
                    // it adds that option's part to the blurb.
                    for (int i = 0; i < optionBoxIds.length; ++i) {
                        boolean state = ((CheckBox) findViewById(optionBoxIds[i])).isChecked();
                        extrasBundle.putBoolean("dyna.logix.bookmarkbubbles" + optionKeys[i], state);
                        if (state) {
                            switch (i) {
                                case 0:
                                    try {
                                        // Shows the color name when the field is numeric, and
                                        // otherwise the raw text, such as a %variable.
                                        blurb += " " + colorNames.getName(Integer.parseInt(colorValue));
                                    } catch (Exception e) {
                                        blurb += " " + colorValue;
                                    }
                                    break;
                                case 1:
                                    blurb = appendWeight(blurb);
                                    break;
                                case 2:
                                    blurb += (iconExists ? " only=" : " text=") + text;
                                    break;
                                case 3:
                                    // Cuts the label one character before its "[". For example
                                    // "Home [3]" has "[" at index 5, so the end is min(7, 4) = 4
                                    // and the blurb gets "→Home".
                                    if (cloudPos >= 0) blurb += " →" +
                                            taskNames.get(cloudPos).substring(0, Math.min(taskNames.get(cloudPos).length() - 1,
                                                    taskNames.get(cloudPos).indexOf("[") - 1));
                                    break;

                            }
                        }
                    }
                    // With no spinner selection (position -1), cloud 0 is saved.
                    extrasBundle.putInt("dyna.logix.bookmarkbubbles.INT_CLOUD", cloudPos < 0 ? 0 : cloudIds.get(cloudPos));
                    extrasBundle.putString("dyna.logix.bookmarkbubbles.STRING_COLOR", colorValue);
                    // When hide-icons is checked, a marker character (0x5f) is put in front of the
                    // text. onCreate strips it and re-checks the box.
                    extrasBundle.putString("dyna.logix.bookmarkbubbles.STRING_TEXT", (iconExists ? (char) 0x5f : "") + text);
                    if (text.contains("%")) tasks.add("dyna.logix.bookmarkbubbles.STRING_TEXT");
                    if (colorValue.contains("%")) tasks.add("dyna.logix.bookmarkbubbles.STRING_COLOR");
                } else {
                    // 0 for ON, 1 for OFF and 2 for the third option. onCreate uses this value as
                    // an index into {rb_on, rb_off, rb_3}.
                    int toggleValue = 0;
                    String sbName = nameText.getText().toString();
                    sbName = (sbName.isEmpty() ? taskVal : sbName) + ":";
                    if (type == 2) {
                        if (toggleGroup.getVisibility() == View.VISIBLE) {
                            sbName += "toggle ";
                            switch (toggleGroup.getCheckedRadioButtonId()) {
                                case R.id.rb_on:
                                    sbName += "ON";
                                    toggleValue = 0;
                                    break;
                                case R.id.rb_off:
                                    sbName += "OFF";
                                    toggleValue = 1;
                                    break;
                                case R.id.rb_3:
                                    sbName += timeRadio.getText().toString().replace(":", "");
                                    toggleValue = 2;
                                    // The wear layout reuses colorEdit as the time field. The time
                                    // is saved only when the third option means "off until", and
                                    // "toggle " is dropped from the blurb so it reads as name,
                                    // label and time.
                                    if (labelRes == R.string.off_until) {
                                        String timeText = colorEdit.getText().toString();
                                        if (timeText.contains("%")) {
                                            tasks.add("dyna.logix.bookmarkbubbles.STRING_TIME");
                                        }
                                        extrasBundle.putString("dyna.logix.bookmarkbubbles.STRING_TIME", timeText);
                                        sbName = sbName.replace("toggle ", "") + " " + timeText;
                                    }
                                    break;
                            }
                        } else {
                            sbName += "activate";
                        }
                        extrasBundle.putInt("dyna.logix.bookmarkbubbles.INT_TOGGLE", toggleValue);

                    } else {
                        sbName = appendWeight(sbName);
                    }
                    blurb = sbName;
                }
                // onCreate and onActivityResult reverse this with decodeFolder and abs(value) %
                // 10.
                extrasBundle.putInt("dyna.logix.bookmarkbubbles.INT_SIZE", WidgetBubbleUtils.encodeSize(sizeId, weight));
                extrasBundle.putBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH", refresh);

                // A marker character is put in front of the blurb when the action does not
                // refresh, matching the marker the refresh switch label gains.
                if (!refresh) blurb = "\uD83D\uDCA4" + blurb;
                if (taskVal.contains("%")) tasks.add("dyna.logix.bookmarkbubbles.STRING_TASK");

                // Variable replacement keys are written only when the host supports them and at
                // least one value contains '%'.
                if (TaskerUtils.TaskerPluginHelper.supportsVariableReplacement(this) && tasks.size() > 0) {
                    TaskerUtils.TaskerPluginHelper.setVariableReplaceKeys(extrasBundle, tasks.toArray(new String[tasks.size()]));
                }

                final Intent resultIntent = new Intent();
                // The host reads the settings from the BUNDLE extra and shows the BLURB as the
                // action's summary.
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", extrasBundle);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
                setResult(RESULT_OK, resultIntent);
            }
        }
        super.finish();
    }

    /**
     * Adds the weight and a folder marker to the blurb: a separate marker for favorites (sizeId >
     * 0), hidden (0) and archive (-1), otherwise the folder marker plus the id. For example weight
     * 3 and sizeId -7 add " weight=3/" plus the folder marker and "7".
     */
    public String appendWeight(String sbName) {
        sbName += " weight=" + weight + "/";
        sbName += (sizeId > 0 ? "⭐" : (sizeId == 0 ? "❌" : (sizeId == -1 ? "\uD83C\uDF11" : "\uD83D\uDCC2" + (-sizeId))));
        return sbName;
    }

    public void pickColor(View v) {
        // Starts the dialog from the typed color. For a variable or non-numeric text this is -1.
        int color = applyColorText(colorEdit.getText().toString());
        yuku.ambilwarna.AmbilWarnaDialog mDlg = new yuku.ambilwarna.AmbilWarnaDialog(this, color, true, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                // Raising the flag makes showColor skip its early return, so colorEdit is always
                // rewritten. The watcher then lowers the flag without calling showColor again.
                colorUpdating = true;
                showColor(color);
            }

            @Override
            public void onReset(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                colorUpdating = true;
                // Reset picks the fixed color 0xffffff00.
                showColor(0xffffff00);
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

            }
        }, R.string.transparent_expands_icon);
        mDlg.show();
    }

    /**
     * Builds the folder list from the fixed selectors favorites, archive and hidden (lock_bubble
     * offers only favorites and hidden). For other bubbles it appends every known folder as a
     * negated id, except the folder whose key the bubble itself is. Live-info bubbles get an
     * explanatory tip and no folders. Folder order follows the HashMap's key order.
     */
    public void pickCloud(View v) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.wear_cloud_list, null);
        ListView list = promptsView
                .findViewById(R.id.wear_cloud_list);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        List<Integer> ids = bubbleKey.equals("lock_bubble") ? new LinkedList<>(Arrays.asList(1, 0)) : new LinkedList<>(Arrays.asList(1, -1, 0));
        CloudAdapter cloudAdapter = new CloudAdapter(activityContext, ids);
        int id = 0;
        if (bubbleKey.equals(batteryKey)) id = R.string.watch_battery;
        else if (bubbleKey.equals(stepKey)) id = R.string.stepbubble;
        else if (bubbleKey.equals(dateKey)) id = R.string.datebubble;
        else if (bubbleKey.equals("hide")) id = R.string.clockBubble;
        else if (bubbleKey.equals("lock_bubble")) id = R.string.lockBubble;
        if (id != 0) {
            ((TextView) promptsView.findViewById(R.id.tip)).setText(getString(R.string.v967_liveinfo_to_other,
                    getString(R.string.nofolder, getString(id))));
        } else for (Integer key : folderColorMap.keySet())
            if (!("]" + key.toString()).equals(bubbleKey))
                ids.add(-key);
        if (id == 0) promptsView.findViewById(R.id.tip).setVisibility(View.GONE);
        list.setAdapter(cloudAdapter);
        alertDialogBuilder.setTitle(R.string.move_to_cloud);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true);

        // Cancelling dismisses through the stored pickerDialog reference.
        alertDialogBuilder.setOnCancelListener(dialog -> onPickerCancelled(dialog));

        pickerDialog = alertDialogBuilder.create();
        pickerDialog.show();
    }

    /**
     * Returns the loaded color for the folder, or the default color when the map has no entry. A 0
     * here means the folder uses its own icon file.
     */
    public Integer getFolderColor(int i) {
        return folderColorMap != null && folderColorMap.get(i) != null
                ? folderColorMap.get(i)
                : WidgetBubbleUtils.defaultFolderColor(i);
    }

    public void youtube(View v) {
        WidgetBubbleUtils.openYoutubeVideo(activityContext, null, R.string.video_tasker, "T",
                PrefsWrapper.defaultPrefs(activityContext));
    }

    public void pickTask(View v) {
        // In wear mode the task is chosen in TaskerBase, and the result comes back through
        // onActivityResult with request code 0.
        if (isWearMode()) {
            startActivityForResult(new Intent(activityContext, TaskerBase.class).setAction(""), 0);
            return;
        }
        if (!taskerReady) {
            // Clicked before loading finished, the button is only hidden. onProgressUpdate shows
            // it again and clicks it once the list is ready.
            getTaskButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (taskerBubbles.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.no_tasker_bubbles, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayAdapter<String> data = new ArrayAdapter<>(activityContext, android.R.layout.simple_list_item_1);

        for (String o : taskerBubbles) {
            data.add(o);
        }

        new AlertDialog.Builder(this).setTitle(R.string.title_tasker).setAdapter(data, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, final int n) {
                // Strips the trailing marker characters to leave the plain task name. The
                // two-marker suffix is removed by the second replace, because the first pattern
                // needs a space before its marker.
                taskNameEdit.setText(taskerBubbles.get(n)
                        .replace(" \u231A", "")
                        .replace(" \uD83D\uDCF1\u231A", "")
                        .replace(" \uD83D\uDCF1", ""));
                d.dismiss();
            }
        }).create().show();
    }

    /**
     * Follows the same deferred pattern as pickTask: with no variables loaded the button hides
     * itself, and onPostExecute clicks it again later. The chosen variable goes into textEdit for
     * the getVar2 button and into colorEdit for any other button.
     */
    public void pickVar(final View view) {
        if (variableNames == null) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        if (variableNames.length == 0) {
            Toast.makeText(getApplicationContext(), R.string.no_tasker_variables, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayAdapter<String> data = new ArrayAdapter<>(activityContext, android.R.layout.simple_list_item_1);

        for (String o : variableNames) {
            data.add(o);
        }
        new AlertDialog.Builder(this).setTitle(R.string.tasker_variable).setAdapter(data, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, final int n) {
                (view.getId() == R.id.getVar2 ? textEdit : colorEdit).setText(variableNames[n]);
                d.dismiss();
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                taskNameEdit.setText(data.getAction());
                if (prefs.contains("size." + data.getAction())) {
                    weight = prefs.getInt("size." + data.getAction(), 0);
                    sizeId = WidgetBubbleUtils.decodeFolder(weight);
                    weight = Math.abs(weight) % 10;
                    updateSizeViews();
                }
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void loadTaskerExtras() {
        // Runs on LoadTask's background thread. variableNames stays null when the extras hold no
        // relevant variables.
        if (TaskerUtils.hasRelevantVariables(getIntent().getExtras()))
            variableNames = TaskerUtils.getRelevantVariables(getIntent().getExtras());

    }

    /**
     * Row holder for CloudAdapter. cloudId carries the row's folder selector to SelectFolder.
     */
    class ViewHolder {
        public ImageView circleView;
        public TextView labelView;
        public ImageView iconView;
        int cloudId;
    }

    class CloudAdapter extends ArrayAdapter<Integer> {
        public CloudAdapter(Context context, List<Integer> cloudViews) {
            super(context, R.layout.tasker_wear_cloud_row, cloudViews);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.tasker_wear_cloud_row, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.iconView = view.findViewById(R.id.icon);
                holder.circleView = view.findViewById(R.id.circle);
                holder.labelView = view.findViewById(R.id.label);
                view.setTag(holder);
            } else {
                ((ViewHolder) view.getTag()).iconView.clearColorFilter();
            }
            if (position >= getCount()) return view;
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.cloudId = getItem(position);
            int iconColor = 0;
            try {
                // Selectors -1, 0 and 1 index the array at cloudId + 1, so -1 gives wf_archive and
                // 1 gives wf_favorites. A folder shows its "title]" + id pref, or folder_label
                // plus the id, with watchPrefixText added for the watch folder. A failure is only
                // logged, and the row keeps its earlier text.
                holder.labelView.setText(holder.cloudId > -2 ? getString(
                        new int[]{R.string.wf_archive, R.string.hidden, R.string.wf_favorites}[holder.cloudId + 1])
                        : ("" + (-holder.cloudId == watchFolderId ? watchPrefixText : "") + "\uD83D\uDCC2" + " "
                        + prefs.getString("title]" + -holder.cloudId
                        , getString(R.string.folder_label) + (-holder.cloudId))));
            } catch (Exception E) {
                E.printStackTrace();
            }
            if (holder.cloudId == 0) {
                holder.iconView.setImageResource(R.drawable.bce_hidden);
            } else if (holder.cloudId < -1) {
                iconColor = getFolderColor(-holder.cloudId);
                if (iconColor == 0) {
                    holder.iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/icon]" + (-holder.cloudId) + ".png"));
                } else {
                    holder.iconView.setImageResource(-holder.cloudId == watchFolderId
                            ? R.drawable.tile : R.drawable.folder_folder);
                    holder.circleView.setColorFilter(iconColor | 0xff000000,
                            PorterDuff.Mode.SRC_OVER);
                }
            } else {
                if (holder.cloudId < 0)
                    holder.iconView.setImageResource(R.drawable.bce_archive);
                else
                    holder.iconView.setImageResource(R.drawable.bce_favorite);
            }
            // The circle shows only for tinted folders; iconColor stays 0 for selectors and
            // custom-icon folders.
            holder.circleView.setVisibility((iconColor == 0) ? View.GONE : View.VISIBLE);
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        filesDir = getFilesDir();
        TaskerIntents.scrubIntent(getIntent());
        prefs = PrefsWrapper.wearPrefs(activityContext);

        watchFaceActive = (globalPrefs = PrefsWrapper.defaultPrefs(activityContext)).getBoolean("watch_face_active", false);
        // The watch folder prefix applies only when the watch face is off and sdk_wear, which
        // defaults to 25, is above 23.
        if (!watchFaceActive && globalPrefs.getInt("sdk_wear", 25) > 23) {
            watchPrefixText = "x" + getString(R.string.tile_preposition) + " ";
            watchFolderId = prefs.getInt("", 0);
        }
        colorNames = new ColorNames();
        Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        TaskerIntents.scrubBundle(bundle);
        setContentView(isWearMode() ? R.layout.tasker_wear_plugin : R.layout.tasker_bubble_plugin);

        varButton = (ImageView) findViewById(R.id.getVar2);
        sizeText = (TextView) findViewById(R.id.bubble_size);
        cloudIcon = (ImageView) findViewById(R.id.cloud_icon);
        cloudText = (TextView) findViewById(R.id.cloud2);
        refreshSwitch = (SwitchCompat) findViewById(R.id.refresh);
        varButtonFirst = (ImageView) findViewById(R.id.getVar1);
        colorEdit = (EditText) findViewById(R.id.color_code);
        if (!isWearMode()) {
            // The swatch drawable must be a GradientDrawable for setColor to work on it.
            colorBoxBackground = (GradientDrawable) ((ImageView) findViewById(R.id.colorBox)).getDrawable();
            cloudSpinner = (Spinner) findViewById(R.id.cloud);
            textEdit = (EditText) findViewById(R.id.bubble_text);
            // Any edit to the bubble text checks the text option. Restoring the bundle also fires
            // this, but the restore loop overwrites the checkbox afterwards.
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ((CheckBox) findViewById(R.id.cbText)).setChecked(true);

                }

            });
            colorEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ((CheckBox) findViewById(R.id.cbColor)).setChecked(true);
                    applyColorText(colorEdit.getText().toString());
                    colorUpdating = false;
                }

            });
        } else {
            timeRadio = (RadioButton) findViewById(R.id.rb_3);
            sizeRadio = (RadioButton) findViewById(R.id.cbSize);
            activateRadio = (RadioButton) findViewById(R.id.cbActivate);
            sizeRadio.setOnCheckedChangeListener((compoundButton, b) -> onSizeChecked(compoundButton, b));
            activateRadio.setOnCheckedChangeListener((compoundButton, b) -> onActivateChecked(compoundButton, b));
            toggleGroup = findViewById(R.id.toggle);
            toggleGroup.setOnCheckedChangeListener((group, i) -> onToggleGroupChanged(group, i));

            nameText = findViewById(R.id.name);
            iconView = findViewById(R.id.icon);
            // In the wear layout textEdit points at the task name field.
            textEdit = findViewById(R.id.taskName);
        }
        getTaskButton = findViewById(R.id.getTask);
        taskNameEdit = (EditText) findViewById(R.id.taskName);
        taskNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change to the task name re-evaluates which rows and icons apply.
                updateTaskRows(s.toString());
            }
        });
        // Hidden until updateTaskRows finds a size marker for the task.
        findViewById(R.id.size_row).setVisibility(View.GONE);
        refreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Removes any existing marker suffix before adding it again, so repeated toggles
                // never stack markers on the label.
                compoundButton.setText(compoundButton.getText().toString()
                        .replace(" \uD83D\uDCA4", "")
                        + (b ? "" : " \uD83D\uDCA4"));
            }
        });

        // Restores the saved bundle only on first creation, and only when BundleChecker accepts
        // it.
        if (savedInstanceState == null) {
            if (BundleChecker.isValid(bundle)) {
                taskNameEdit.setText(bundle.getString("dyna.logix.bookmarkbubbles.STRING_TASK"));
                if (!isWearMode()) {
                    if (bundle.containsKey("dyna.logix.bookmarkbubbles.STRING_COLOR")) {
                        String colorValue = bundle.getString("dyna.logix.bookmarkbubbles.STRING_COLOR");
                        // setText fires the color watcher, which parses the text and draws the
                        // swatch.
                        colorEdit.setText(colorValue);
                    } else {
                        // When the bundle has only an int color, showColor draws it and writes its
                        // decimal form into colorEdit.
                        showColor(bundle.getInt("dyna.logix.bookmarkbubbles.INT_COLOR"));
                    }
                    // Runs after the setText calls above, whose watchers tick cbColor and cbText.
                    // This loop overwrites them with the saved states.
                    for (int i = 0; i < optionBoxIds.length; ++i) {
                        ((CheckBox) findViewById(optionBoxIds[i])).setChecked(bundle.getBoolean("dyna.logix.bookmarkbubbles" + optionKeys[i]));
                    }
                    if (((CheckBox) findViewById(R.id.cbText)).isChecked()) {
                        String texts = bundle.getString("dyna.logix.bookmarkbubbles.STRING_TEXT");
                        // The leading marker character added in finish means hide-icons. It is
                        // removed from the text, and the box is checked.
                        if (texts != null && texts.length() > 0 && texts.charAt(0) == (char) 0x5f) {
                            ((CheckBox) findViewById(R.id.cbHideIcons)).setChecked(true);
                            textEdit.setText(texts.substring(1));
                        } else textEdit.setText(texts);
                    }
                    // Only stored here. onPostExecute applies it to the spinner once cloudIds has
                    // loaded.
                    cloudId = bundle.getInt("dyna.logix.bookmarkbubbles.INT_CLOUD");
                } else {
                    int type = bundle.getInt("dyna.logix.bookmarkbubbles.INT_TOGGLE");
                    ((RadioButton) findViewById(new int[]{R.id.rb_on, R.id.rb_off, R.id.rb_3}[type])).setChecked(true);
                    if (bundle.getInt("dyna.logix.bookmarkbubbles.INT_TYPE") == 1) {
                        sizeRadio.setChecked(true);
                    }
                    if (bundle.containsKey("dyna.logix.bookmarkbubbles.STRING_TIME")) {
                        String time = bundle.getString("dyna.logix.bookmarkbubbles.STRING_TIME");
                        colorEdit.setText(time);
                        findViewById(R.id.rowSchedule).setVisibility(View.VISIBLE);
                    }
                }
                refreshSwitch.setChecked(bundle.getBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH"));
                weight = bundle.getInt("dyna.logix.bookmarkbubbles.INT_SIZE");
                sizeId = WidgetBubbleUtils.decodeFolder(weight);
                // The folder comes from decodeFolder, and the weight is the last decimal digit of
                // the absolute value.
                weight = Math.abs(weight) % 10;
            }
        }
        // Loading starts after all views and listeners exist, because its callbacks touch them.
        new LoadTask().execute();
    }

    private void onPickerCancelled(DialogInterface dialog) {
        pickerDialog.dismiss();
    }

    private void onToggleGroupChanged(RadioGroup group, int i) {
        // Choosing any toggle state implies an activate action.
        activateRadio.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The disable rows are hidden while the stored tasker_timeout time is still in the future.
        int vis = PrefsWrapper.defaultPrefs(activityContext).getLong("tasker_timeout", 0) > System.currentTimeMillis() ? View.GONE : View.VISIBLE;
        findViewById(R.id.disable1).setVisibility(vis);
        findViewById(R.id.disable2).setVisibility(vis);
        ((SwitchCompat) findViewById(R.id.tasker_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The switch springs back off at once and only opens the premium card of
                // WelcomeActivity.
                b.setChecked(false);
                startActivity(new Intent(activityContext, WelcomeActivity.class)
                        .putExtra("go", R.id.card_premium).putExtra("tasker_timeout", true));
            }
        });
    }

    public void plusminus(View v) {
        // Weight stays within 1..9 because it is saved and restored as a single decimal digit.
        if (v.getId() == R.id.minus && weight > 1) --weight;
        else if (v.getId() == R.id.plus && weight < 9) ++weight;
        resetSelection();
    }

    // Loads the tasker bubbles, the cloud list and the folder colors off the UI thread
    class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false. onPostExecute raises it just before attaching the spinner listener, so the
         * selection callback fired after setup is swallowed instead of ticking cbMove.
         */
        boolean skipSelect = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // The database is opened and closed on the background thread.
            BookmarkDatabase adapter = new BookmarkDatabase(getApplicationContext());

            taskerBubbles = adapter.getTaskNames();
            adapter.close();

            if (!isWearMode()) {
                // Sent as soon as the task names exist, so the task button and rows update on the
                // UI thread before cloud loading.
                publishProgress();
                // Fills taskNames, cloudIds and cloudFolderIds on this thread; onPostExecute reads
                // them afterwards.
                WidgetBubbleUtils.loadClouds(activityContext, globalPrefs, true, taskNames, cloudIds, cloudFolderIds, -99999);
            }
            loadTaskerExtras();
            batteryKey = prefs.getString("", "");
            dateKey = prefs.getString("", "");
            stepKey = prefs.getString("", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
            HashMap<Integer, Integer> colorMap = new HashMap<>();
            // Iterates over a copy of the stored set.
            HashSet<String> keys = new HashSet<>(prefs.getStringSet("folders", new HashSet<String>()));
            for (String k : keys) {
                // Each key's first character is skipped and the rest parsed as the folder id, so
                // "]12" maps folder 12. An "icon]12.png" file makes the color 0; otherwise the
                // stored "color.]12" pref or the default color is used.
                colorMap.put(Integer.parseInt(k.substring(1)), new File(filesDir, "icon" + k + ".png").exists() ? 0 : prefs.getInt("color." + k
                        , WidgetBubbleUtils.defaultFolderColor(Integer.parseInt(k.substring(1)))));
            }
            // Swapped in with one assignment, so readers never see a half-filled map.
            folderColorMap = colorMap;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Redrawn now that folder colors are known.
            updateSizeViews();
            if (isWearMode()) return;

            ArrayAdapter<String> wearCloudAdapter = new ArrayAdapter<String>(activityContext, R.layout.tasker_tasklist_item_selected, taskNames);
            wearCloudAdapter.setDropDownViewResource(R.layout.tasker_tasklist_item);
            cloudSpinner.setAdapter(wearCloudAdapter);
            // An unknown cloudId gives indexOf -1, which falls back to position 0.
            cloudSpinner.setSelection(Math.max(0, cloudIds.indexOf(cloudId)));
            skipSelect = true;
            cloudSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (!skipSelect) ((CheckBox) findViewById(R.id.cbMove)).setChecked(true);
                    skipSelect = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // A button that pickVar hid before loading is clicked again, now that variables are
            // known, and then shown.
            if (varButtonFirst.getVisibility() == View.INVISIBLE) varButtonFirst.callOnClick();
            varButtonFirst.setVisibility(View.VISIBLE);
            if (varButton.getVisibility() == View.INVISIBLE) varButton.callOnClick();
            varButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Marks tasks as loaded and repeats a task-button click the user made too early.
            taskerReady = true;
            if (getTaskButton.getVisibility() == View.INVISIBLE) {
                getTaskButton.setVisibility(View.VISIBLE);
                getTaskButton.callOnClick();
            }
            // Re-runs the row logic, now that taskerBubbles can be matched.
            updateTaskRows(taskNameEdit.getText().toString());
            super.onProgressUpdate(values);
        }

    }
}
