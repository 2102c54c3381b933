/*
 * Lets the user turn phone contacts into bubbles on one widget and keeps those bubbles in step
 * with the bubble database, which is keyed by the negated widgetId. A background ContactsLoadTask
 * builds a ContactMatcher for the current search text, category filter and orphan selection, then
 * fills the grid. Tapping a grid item adds or removes a "contact:<title>" bubble, and a long press
 * opens the bubble editor. The category spinner mixes the all-contacts entry, three call-log
 * entries and the phone's contact groups; showCategorySpinner must fill the static filterNames and
 * categoryIds lists before filterCategory maps names back to ids. Contact, call-log, phone and SMS
 * permissions are requested through dialogs whose request codes return through
 * onRequestPermissionsResult and onActivityResult. The sentinel widget id gets a wear layout with
 * a drawer, seek bars and resync, and onPause pushes any dirty changes to the widget provider or
 * to the watch.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest.permission;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.bubbles.ui.CachedItem;
import app.bubbles.ui.ContactAdapter;
import app.bubbles.ui.ContactMatcher;
import app.bubbles.ui.LegacyShortcutStub;
import app.cloud.Bookmark;
import app.cloud.KeyValue;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.AppGlobals;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ListContactsActivity extends BubbleSettingsActivity {
    /**
     * Matcher from the last finished load, shared by every instance. onCreate nulls it so each new
     * screen reloads, and the grid adapter and the add-all count read its results.
     */
    private static ContactMatcher cachedContacts;
    /**
     * Ids parallel to filterNames: -1 for all contacts, -2, -3 and -4 for the call-log entries,
     * then one id per contact group in cursor order.
     */
    private static List<Long> categoryIds;
    /**
     * Spinner labels parallel to categoryIds, so the label at index i belongs to the id at index
     * i.
     */
    private static List<String> filterNames;

    /**
     * Read from READ_CONTACTS in onCreate, and forced false in showCategorySpinner when the
     * sentinel widget lacks phone permissions. While it is false the load task returns without
     * loading.
     */
    boolean hasContactsPermission = true;
    /**
     * One-shot flag. showCategorySpinner clears it the first time it asks for permissions, so a
     * later call in this instance does not force the combined request again.
     */
    boolean needsCallPermission = true;
    /**
     * Non-null only while a package-added receiver is registered. registerPackageReceiver checks
     * it to avoid a second registration.
     */
    BroadcastReceiver packageReceiver = null;
    /**
     * Gates the call-log categories (ids -2, -3, -4). Set in onCreate and after a grant, and
     * checkCallLogPermission reads it.
     */
    boolean hasCallLogPermission = true;
    /**
     * Item whose bubble editor was opened by a long press. flushPending uses it to undo that
     * item's dirty flag and highlight.
     */
    private CachedItem pendingContact;
    /**
     * Kept as a field so the color dialog's onReset callback can still read the color worked out
     * when the dialog opened.
     */
    private int autoColor;
    /**
     * Debounced filter run, queued through applyOffset. It first checks that a filter with
     * call-log ids has permission and stops if a dialog was shown for it.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            if (checkCallLogPermission(selectedCategory.contains(allCategoryLabel) ? null : "|" + selectedCategory + "|"))
                return;

            startContactsLoad();
        }
    };
    /**
     * Reload without the call-log check. It is posted after permissions are granted or stripped,
     * when that check has already been settled.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            startContactsLoad();
        }
    };
    /**
     * Load currently running, or null. Each task clears it only if it still points to that task,
     * so a newer load is never forgotten.
     */
    private ContactsLoadTask loadTask;

    /**
     * Builds the bubble for one contact, or moves its existing links to an orphan widget, then
     * flags the data as changed. Any exception is logged and no bubble is made.
     */
    private void createContactBubble(final CachedItem item,  final View anchor, BookmarkDatabase db) {
        try {
            final String title = item.title;
            // Fallback color: the first palette entry with the alpha byte forced to opaque.
            autoColor = WidgetBubbleUtils.paletteColors[0] | 0xFF000000;
            try {
                // Takes the second word of the url, or the only word, strips accents through NFD
                // decomposition and lowercases it. For example "Ann Émile" gives "emile", so 'e' -
                // 'a' + 1 = 5 picks paletteColors[5].
                String[] names = item.url.split(" ");
                String firstName = Normalizer.normalize(names.length > 1 ? names[1] : names[0], Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                // An empty word, a non-letter first character or an index past the palette throws
                // here, and the empty catch keeps the fallback color.
                autoColor = WidgetBubbleUtils.paletteColors[firstName.charAt(0) - 'a' + 1] | 0xFF000000;
            } catch (Exception e) {
            }

            // Spinner indices at or past categoryCount stand for orphan widgets. With
            // categoryCount 3 and selectedOrphanIndex 5, the links move to orphanIds.get(2) and no
            // new bubble is built.
            if(selectedOrphanIndex >= categoryCount) {
                //move the bubble to the selected orphan widget
                db.moveWidgetLinks("contact:" + title, -widgetId, orphanIds.get(selectedOrphanIndex - categoryCount));
                onDataChanged(true);
            } else if (anchor == null || prefs.getBoolean("auto_color_contacts", true))
            {
                new ContactIconBuilder(context, -widgetId, item, anchor, prefs.getInt("contact_border", 3), -1,
                        WidgetBubbleUtils.getBubbleColor(prefs, widgetId), true);
                onDataChanged(true);
            }
            else
            {
                // Otherwise a color picker opens, seeded with autoColor. OK builds with the picked
                // color, reset builds with autoColor, and cancel builds nothing, so no data change
                // is reported.
                new yuku.ambilwarna.AmbilWarnaDialog(this, autoColor, false, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                            new ContactIconBuilder(context, -widgetId, item, anchor, prefs.getInt("contact_border", 3), color,
                                    WidgetBubbleUtils.getBubbleColor(prefs, widgetId), true);
                            onDataChanged(true);
                        }

                        @Override
                        public void onReset(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                            new ContactIconBuilder(context, -widgetId, item, anchor, prefs.getInt("contact_border", 3), autoColor,
                                    WidgetBubbleUtils.getBubbleColor(prefs, widgetId), true);
                            onDataChanged(true);
                        }

                        @Override
                        public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                        }
                    }


                ).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkCallLogPermission(String filter) {
        // Ids -2, -3 and -4 are the call-log entries built in showCategorySpinner. The surrounding
        // pipes stop "|-2|" from matching an id like -20. Returns true when a dialog was shown,
        // so the caller stops; the 19712 result or the filter reset below resumes the flow.
        if (!hasCallLogPermission && filter != null && (filter.contains("|-2|") || filter.contains("|-3|") || filter.contains("|-4|"))) {
            // When the other package is at version 199 or later, permission is asked through a
            // dialog with request code 19712. Its runnable calls updateCategoryFilter(null), which
            // drops the call-log ids.
            if (WidgetBubbleUtils.isAppVersionAtLeast(context, "dyna.logix.summary", 199)) {
                WidgetBubbleUtils.showPermissionDialog(this, R.string.permission_call_log, R.drawable.ic_find_phone,
                        new String[]{"permission.READ_CALL_LOG"},
                        19712, new Runnable() {
                            @Override
                            public void run() {
                                ListContactsActivity.this.updateCategoryFilter(null);
                            }
                        });
                return true;
            }
            // Otherwise a package-added receiver is registered so that an install restarts this
            // screen, and an info dialog is shown with a read-more link.
            registerPackageReceiver(false);

            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_wear_contacts_killed)
                    .setIcon(R.drawable.ic_contacts)
                    .setMessage(R.string.contacts_killed)
                    .setNegativeButton(android.R.string.ok, null)
                    .setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playVideo(null, R.string.summary2_link, null);
                        }
                    })
                    .show();
            // The filter is stripped of call-log ids at once, so loading goes on without them
            // while the dialog is showing.
            updateCategoryFilter(null);
            return true;
        }
        return false;
    }

    /**
     * Returns true when SMS is enabled in prefs (the default) but SEND_SMS is missing, so callers
     * can uncheck the option. Notification 25 is always cancelled first.
     */
    private boolean checkSmsPermission() {
        WidgetBubbleUtils.cancelNotification(this, 25);
        if(prefs.getBoolean("enablesms", true) && !WidgetBubbleUtils.hasPermission(context, "permission.SEND_SMS")) {
            // Version 299 or later of the other package gets a permission dialog (request code
            // 19714). Its runnable sets the checkbox and pref to the real permission state.
            if (WidgetBubbleUtils.isAppVersionAtLeast(context, "dyna.logix.summary", 299)) {
                WidgetBubbleUtils.showPermissionDialog(this, R.string.sms_permission, R.drawable.action_sms,
                        new String[]{"permission.SEND_SMS"},
                        19714, new Runnable() {
                            @Override
                            public void run() {
                                setSmsEnabled(WidgetBubbleUtils.hasPermission(context, "permission.SEND_SMS"));
                            }
                        });
            }
            else {
                // The receiver is registered with sms_fallback true, so a package install turns
                // SMS back on before the screen restarts.
                registerPackageReceiver(true);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.title_wear_contacts_killed)
                        .setIcon(R.drawable.ic_contacts)
                        .setMessage(R.string.v985_sms_killed)
                        .setNegativeButton(android.R.string.ok, null)
                        .setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                playVideo(null, R.string.summary2_link, null);
                            }
                        })
                        .show();
            }
            return true;
        }
        return false;
    }

    /**
     * Used only for the sentinel widget. It wires the border width and update frequency bars to
     * prefs and sends the border value through bubbleCallback.
     */
    private void setupSeekBars() {
        SeekBar contactBorderBar = findViewById(R.id.contact_border);
        // A wear-specific border value wins, then the shared "contact_border", then 3. The value
        // is sent once here because the listener is attached only after setProgress.
        int wear_bp2 = prefs.getInt("contact_border_wear", prefs.getInt("contact_border", 3));
        contactBorderBar.setProgress(wear_bp2);
        bubbleCallback.sendKeyValue(new KeyValue("contact_border", wear_bp2));

        contactBorderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is saved and sent at once, not only when the drag ends.
                prefs.edit().putInt("contact_border_wear", progress).apply();

                bubbleCallback.sendKeyValue(new KeyValue("contact_border", progress));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar updateIntervalBar = findViewById(R.id.update_interval);
        // update_freq is stored 1-based while the bar is 0-based. The default 4 shows as progress
        // 3 because setUpdateIntervalLabel returns its argument minus one.
        int pref_ui = prefs.getInt("update_freq", 4);
        updateIntervalBar.setProgress(setUpdateIntervalLabel(pref_ui));

        updateIntervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 stores 1, so the stored frequency never drops below 1.
                prefs.edit().putInt("update_freq", progress + 1).apply();

                setUpdateIntervalLabel(progress + 1);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Keeps the "enablesms" pref and the SMS checkbox in step.
     */
    private void setSmsEnabled(boolean smsEnabled) {
        prefs.edit().putBoolean("enablesms", smsEnabled).apply();
        CheckBox sc = findViewById(R.id.sms);
        sc.setChecked(smsEnabled);
    }

    private void unregisterPackageReceiver() {
        // The field is cleared only when unregistering succeeds. A failure is logged and the
        // reference is kept.
        if (packageReceiver != null) {
            try {
                unregisterReceiver(packageReceiver);
                packageReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String filterCategory(String categoryFilter) {
        // filterNames and categoryIds are parallel lists, so a name at index i maps to the id
        // at the same index. Both are only filled by showCategorySpinner, which must run first.
        // Since the all-contacts name sits at index 0 with id -1, a filter containing it yields
        // allCategoryLabel + "|-1..." here. The load task turns that back into all categories.
        String result = categoryFilter.contains(allCategoryLabel) ? allCategoryLabel : "";
        // Running index into categoryIds, kept in step with the loop over filterNames. For the
        // filter "Family [12]", where that label is at index 4, the result is the group id at
        // categoryIds index 4.
        int bookmarkId = 0;
        for (String filterName : filterNames) {
            if (categoryFilter.contains(filterName)) {
                result += (result.length() < 1 ? "" : "|") + categoryIds.get(bookmarkId);
            }
            bookmarkId++;
        }
        return result;
    }

    @Override
    protected void showCategorySpinner() {
        // The stored value is either allCategoryLabel or ids joined by "|", as produced by
        // filterCategory.
        selectedCategory =  prefs.getString("categ" + widgetId, allCategoryLabel);
        // Wrapping the ids in pipes lets each later check search for "|id|" without matching
        // longer ids.
        String currentFilter = selectedCategory.contains(allCategoryLabel) ? null : "|" + selectedCategory + "|";
        // The sentinel widget also needs CALL_PHONE and READ_PHONE_STATE. Forcing
        // hasContactsPermission false routes it into the combined request below.
        // needsCallPermission is cleared just below, so later calls in this instance do not force it
        // again.
        if (needsCallPermission && WidgetBubbleUtils.isSentinelId(widgetId) && (!WidgetBubbleUtils.hasPermission(this, permission.CALL_PHONE) ||
                !WidgetBubbleUtils.hasPermission(this, permission.READ_PHONE_STATE))) {
            hasContactsPermission = false;
        }

        if(!hasContactsPermission) {
            // From here on the permission request is shown at most once per instance. The sentinel
            // asks for contacts plus both phone permissions (code 19715) and other widgets only
            // for contacts (code 19711), and each dialog's runnable finishes the activity.
            needsCallPermission = false;
            if (WidgetBubbleUtils.isSentinelId(widgetId)) {
                WidgetBubbleUtils.showPermissionDialog(this, R.string.permission_wear_contacts, R.drawable.ic_wear_contacts,
                        new String[]{permission.READ_CONTACTS, permission.CALL_PHONE
                                , permission.READ_PHONE_STATE
                        },
                        19715, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }
            else
                WidgetBubbleUtils.showPermissionDialog(this, R.string.v1000_permission_read_contacts, R.drawable.ic_contacts,
                    new String[]{permission.READ_CONTACTS},
                    19711, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });

            // The spinner is not built without contact permission. It is rebuilt when the result
            // handler for 19711 or 19715 calls back in.
            return;
        }

        if (checkCallLogPermission(currentFilter)) {
            return;
        }

        // The sentinel screen's SMS checkbox starts from the pref and is unchecked when the
        // permission is missing.
        if (WidgetBubbleUtils.isSentinelId(widgetId)) {
            CheckBox smsList = findViewById(R.id.sms);
            smsList.setChecked(prefs.getBoolean("enablesms", true));
            if(checkSmsPermission())
                setSmsEnabled(false);

        }


        // Only groups with members, largest first. The cursor may be null and is closed after the
        // groups are added.
        Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null,
                ContactsContract.Groups.SUMMARY_COUNT + ">0", null, ContactsContract.Groups.SUMMARY_COUNT + " DESC");
        //reset the category to all contacts if it matches a built-in one
        for (String categoryName : getResources().getStringArray(R.array.categories)) {
            if (selectedCategory.contains(categoryName) && !categoryName.equals(allCategoryLabel)) {
                selectedCategory = allCategoryLabel;
                prefs.edit().putString("categ" + widgetId, selectedCategory).apply();
                break;
            }
        }

        // Collects the labels to reselect, joined by "|". With a stored "-2|57", currentFilter is
        // "|-2|57|" and this ends as the incoming-calls label, then "|", then group 57's label.
        String selected = currentFilter == null ? allCategoryLabel : "";
        filterNames = new LinkedList<>();
        categoryIds = new LinkedList<>();
        // The fixed entries must keep this order and come first, because filterCategory maps a
        // label's index straight to an id.
        categoryIds.add(-1L);
        filterNames.add(allCategoryLabel);

        categoryIds.add(-2L);
        String incoming = "\uD83D\uDCDE" + getResources().getString(R.string.recent_incoming);
        filterNames.add(incoming);
        if(currentFilter != null && currentFilter.contains("|-2|"))
            selected += (selected.length() < 1 ? "" : "|") + incoming;
        categoryIds.add(-3L);
        incoming = "\uD83D\uDCDE" + getResources().getString(R.string.recent_outgoing);
        filterNames.add(incoming);
        if(currentFilter != null && currentFilter.contains("|-3|"))
            selected += (selected.length() < 1 ? "" : "|") + incoming;
        categoryIds.add(-4L);
        incoming = "\uD83D\uDCDE" + getResources().getString(R.string.recent_missed);
        filterNames.add(incoming);
        if(currentFilter != null && currentFilter.contains("|-4|"))
            selected += (selected.length() < 1 ? "" : "|") + incoming;
        // Stays 0 when the groups query returns no cursor, so only a stored all-contacts category
        // then marks allSelected.
        allCategoryCount = 0;

        if (cursor != null) {
            // Counts only contact groups, not the four fixed entries. So allSelected, set below, is
            // true when the number of selected indices equals the group count, or when the stored
            // category is all.
            allCategoryCount = cursor.getCount();
            if (allCategoryCount > 0) {
                while (cursor.moveToNext()) {
                    Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    categoryIds.add(id);
                    Long count = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT));
                    // The label includes the member count, for example "Family [12]". The
                    // selection below is matched against this same label.
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)) + " [" + count + "]";

                    // The prefix is added before the name goes into both filterNames and
                    // selected, so the spinner finds the selected label.
                    if(name.startsWith(getResources().getString(R.string.starred)))
                        name = "\u2B50" + name;
                    filterNames.add(name);
                    // Id 5 is searched as "|5|", so a filter with id 57 does not select group 5.
                    if(currentFilter != null && currentFilter.contains("|" + id + "|"))
                        selected += (selected.length() < 1 ? "" : "|") + name;
                }
            }
            cursor.close();
        }

        // Items go in first so that setSelection can find the labels collected above.
        categorySpinner.setItems(filterNames);
        super.showCategorySpinner();
        categorySpinner.setSelection(selected);
        allSelected = categorySpinner.getSelectedIndicies().size() == allCategoryCount || selectedCategory.equals(allCategoryLabel);
    }


    public void onContactItemClick(AdapterView<?> parent, View view, final int position, BookmarkDatabase db) {
        // A press counts as a long press when it hits the same position as the previous press
        // within 700 ms. The long-click listener sets lastClickTime and lastClickedPosition just before
        // calling here, so its elapsed time is about 0 and it always qualifies. Math.max keeps a
        // clock that moves backwards from producing a negative gap.
        boolean longPress = Math.max(0, System.currentTimeMillis() - lastClickTime) < 700 && position == lastClickedPosition;
        lastClickTime = System.currentTimeMillis();
        lastClickedPosition = position;
        // Four outcomes: a new item gets a bubble if a slot is free; a full widget shows a hint
        // and stops; a short tap on a dirty item deletes its bubble; a long press opens the
        // editor. A long press on a new item first creates the bubble, then falls through to the
        // editor.
        if (!((CachedItem) parent.getItemAtPosition(position)).dirty) {
            // The free-slot count is per widget, taken from the database for the negated id.
            if (db.getFreeSlots(prefs, -widgetId) > 0) {
                createContactBubble((CachedItem)parent.getItemAtPosition(position), view.findViewById(R.id.imageView), db);
                ((CachedItem) parent.getItemAtPosition(position)).dirty = true;
                // Highlight marks the item as holding a bubble. The undo branch and flushPending
                // clear it again.
                view.setBackgroundColor(getResources().getColor(R.color.highlight));
            } else {
                WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.bubble_not_fit), hintView);
                return;
            }
        } else {
            if (!longPress) {
                //undo
                ((CachedItem) parent.getItemAtPosition(position)).dirty = false;
                view.setBackgroundColor(Color.TRANSPARENT);
                try {
                    // A failed lookup or delete is ignored. The item is still unmarked and the
                    // change is still reported.
                    db.deleteById(db.findBookmarkId(-widgetId, "contact:" + ((CachedItem) parent.getItemAtPosition(position)).title));
                } catch (Exception e) {

                }
                onDataChanged(true);
                return;
            }
        }
        if (longPress) {
            try {
                // layoutView and pendingContact are saved so flushPending can undo the highlight
                // if the edit is dropped.
                layoutView = view;
                pendingContact = ((CachedItem) parent.getItemAtPosition(position));
                int bookmarkId = db.findBookmarkId(-widgetId, "contact:" + ((CachedItem) parent.getItemAtPosition(position)).title);
                editBubble(bookmarkId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isCloseAllowed() {
        // The sentinel screen resyncs the watch and refuses the close. Every other widget closes
        // normally.
        if (WidgetBubbleUtils.isSentinelId(widgetId)) {
            resync_watch_contacts(null);
            return false;
        } else
            return true;
    }

    @Override
    protected void flushPending() {
        // When no long press has set pendingContact, the null access throws and is only logged.
        try {
            pendingContact.dirty = false;
            layoutView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with permission results, or with null to mean denied. A grant only sets the flag.
     * Otherwise the call-log ids are removed from the stored category and it is saved back.
     */
    public void updateCategoryFilter(int[] grantResults) {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasCallLogPermission = true;
        } else {
            // Example: a stored "-2|57" becomes "|-2|57|", then "|57|" after the replaces, then
            // "57". A stored "-3" ends as "|", which has no ids left, so all contacts is stored.
            selectedCategory = "|" + prefs.getString("categ" + widgetId, allCategoryLabel) + "|";
            selectedCategory = selectedCategory.replace("|-2|", "|").replace("|-3|", "|").replace("|-4|", "|");

            if (selectedCategory.replace("|", "").length() == 0)
                selectedCategory = allCategoryLabel;
            else
                selectedCategory = selectedCategory.substring(1, selectedCategory.length() - 1);

            prefs.edit().putString("categ" + widgetId, selectedCategory).apply();
        }

        // The spinner is rebuilt at once, and the reload is posted after one second through
        // reloadRunnable, which skips the call-log check.
        showCategorySpinner();
        AppGlobals.uiHandler.postDelayed(reloadRunnable, 1000);
    }

    protected void finishWelcomeActivity() {
        // The welcome screen is finished so that navigation opens a fresh copy rather than an old
        // one.
        if (WelcomeActivity.instance != null) {
            try {
                WelcomeActivity.instance.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when contact permission is refused: shows a toast, opens this app's system settings
     * page, kept out of recents, and finishes this screen.
     */
    void showPermissionDeniedAndExit() {
        Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Only one load runs at a time. The previous task is cancelled with interrupt before a new one
     * starts on the shared executor, and the wait text tells a full load from a group load.
     */
    public void startContactsLoad() {
        try {
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new ContactsLoadTask();
            loadTask.executeOnExecutor(executor);
            progressBox.setVisibility(View.VISIBLE);
            waitText.setText(allSelected ? R.string.loading_contacts : R.string.loading_group);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void applyOffset(int delay) {
        // Debounce: each call drops the pending filter run and queues a new one. Three calls 100
        // ms apart with delay 500 run the filter once, 500 ms after the last call.
        AppGlobals.uiHandler.removeCallbacks(filterRunnable);
        AppGlobals.uiHandler.postDelayed(filterRunnable, delay);
    }

    /**
     * Waits for any package install. It then optionally turns SMS on, unregisters itself, finishes
     * and restarts this screen with the same intent. While one is registered, further calls do
     * nothing, so the first call's sms_fallback value stands.
     */
    void registerPackageReceiver(final boolean sms_fallback) {
        if (packageReceiver != null)
            return;
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (sms_fallback)
                    setSmsEnabled(true);
                unregisterPackageReceiver();
                finish();
                // The context passed to onReceive starts the new copy, since this activity has
                // just been asked to finish.
                context.startActivity(getIntent());
            }
        };

        registerReceiver(packageReceiver, packageFilter);
    }

    public void enable_sms(View view) {
        // Saves the checkbox state first. If SMS is now on but the permission is missing, a dialog
        // is shown and the box is reset to unchecked.
        prefs.edit().putBoolean("enablesms", ((CheckBox) view).isChecked()).apply();

        if (checkSmsPermission())
            setSmsEnabled(false);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Cases that break finish this screen and return false. nav_wear does only that.
        // nav_wear_contacts is the current screen, so it just closes the drawer. Unknown items
        // close the drawer and return true.
        switch (item.getItemId()) {
            case R.id.nav_cloud_list:
            case R.id.nav_cloud_list2:
                // last_nav records the section chosen, 1 for the cloud list and 2 for widgets.
                prefs.edit().putInt("last_nav", 1).apply();

                finishWelcomeActivity();
                Intent siIntent = new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("go", R.id.nav_cloud_list);
                startActivity(siIntent);
                break;
            case R.id.nav_widget:
            case R.id.nav_widget2:
                finishWelcomeActivity();
                prefs.edit().putInt("last_nav", 2).apply();

                Intent degIntent = new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(degIntent);
                break;
            case R.id.nav_premium:
                finishWelcomeActivity();
                Intent appIntent = new Intent(context, WelcomeActivity.class).putExtra("go", R.id.card_premium).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(appIntent);
                break;
            case R.id.nav_cloud_edit:
                Intent dspIntent = new Intent(context, BubbleSettingsActivity2.class).putExtra("custom_layout", false).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(dspIntent);
                break;
            case R.id.nav_wear:
                break;
            case R.id.nav_wear_contacts:
                drawerLayout.closeDrawer(GravityCompat.START);
                return false;
            default:
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
        }
        this.finish();
        return false;
    }

    public void gmailAuth(View view) {
        // Cancels notification 23 and starts request 1971. onActivityResult then reads the account
        // from the returned intent.
        WidgetBubbleUtils.cancelNotification(context, 23);
        Intent new_i = LegacyShortcutStub.createEmptyIntent();
        startActivityForResult(new_i, 1971);
    }

    public void noWearMenu(MenuItem item) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.no_wear_device)
                .setMessage(R.string.no_wear_connection)
                .setNegativeButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLink(R.string.help_wear_link);
                    }
                }).setNeutralButton(android.R.string.ok, null)
                .setPositiveButton(R.string.title_wear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WidgetBubbleUtils.openWearCompanion(context, prefs.getString("wearmodel", "x"));
                    }
                })
                .setIcon(R.drawable.wear_pro)
                .setCancelable(true)
                .create();
        // The button row is adjusted once the dialog is shown, since buttons exist only after
        // show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }
    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 199 turns RESULT_OK into {0}. PERMISSION_GRANTED is 0, so updateCategoryFilter
        // treats it as a grant, and any other result strips the call-log ids.
        if (requestCode == 199)
            updateCategoryFilter(resultCode == RESULT_OK ? new int[]{0} : null);

        else if (requestCode == 299) {
            setSmsEnabled(resultCode == RESULT_OK);
        }
        else if (requestCode == 1971 && resultCode == RESULT_OK) {
            // The "authAccount" extra is the account name; it is stored under "gmail" and used to
            // build the Account below.
            final String accessToken = data.getStringExtra("authAccount");
            final String type = data.getStringExtra("accountType");
            AccountManager accountManager = AccountManager.get(this);
            //invalidate previous token
            if (prefs.contains("token"))
                accountManager.invalidateAuthToken(type, prefs.getString("token", ""));
            prefs.edit()
                    .putString("gmail", accessToken)
                    .putString("gmail_type", type)
                    .remove("token")
                    .apply();
            // The token request runs asynchronously. The callback stores the new token, and on any
            // failure it logs and leaves "token" unset. A code 1971 result other than OK falls
            // through to the base class.
            accountManager.getAuthToken(new android.accounts.Account(accessToken, type), "oauth2:https://mail.google.com/", null, this, new AccountManagerCallback<Bundle>() {

                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle unGetK = future.getResult();
                        String token = unGetK.getString(AccountManager.KEY_AUTHTOKEN);
                        prefs.edit().putString("token", token).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is handled in order of priority: close the drawer, then stop a running load,
            // then stop a running add task. Only when none applies does the base handler run.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return;
            }

            // While loading with a group or orphan selected, back cancels the load, returns to the
            // widget and all contacts, and reruns the filter after 100 ms. While loading all
            // contacts for the widget itself, back does nothing.
            if (loadTask != null && !loadTask.isCancelled()) {
                if (!allSelected || selectedOrphanIndex != 0) {
                    loadTask.cancel(true);
                    if (orphansSpinner != null) {
                        selectedOrphanIndex = 0;
                        orphansSpinner.setSelection(0);
                    }
                    resetCategorySelection();
                    AppGlobals.uiHandler.postDelayed(filterRunnable, 100);
                }
                return;
            }
            if (addTask != null && !addTask.isCancelled()) {
                addTask.cancel(true);
                return;
            }
        } catch (Exception e) {
        }

        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        PrefsWrapper pctx = PrefsWrapper.defaultPrefs(this);
        language = WidgetBubbleUtils.applyLanguage(this, pctx);

        // Both flags are read before super.onCreate, so they hold real values by the time the base
        // setup runs.
        hasContactsPermission = WidgetBubbleUtils.hasPermission(this, permission.READ_CONTACTS);
        hasCallLogPermission = WidgetBubbleUtils.hasPermission(this, "permission.READ_CALL_LOG");

        super.onCreate(icicle);

        setTitle(R.string.add_contacts);
        // The sentinel screen hides the widget-only controls, shows the wear seek bars and sets up
        // a toolbar with a navigation drawer.
        if (WidgetBubbleUtils.isSentinelId(widgetId)) {
            findViewById(R.id.editName).setVisibility(View.GONE);

            findViewById(R.id.distorted).setVisibility(View.GONE);
            findViewById(R.id.gray_line_distorted).setVisibility(View.GONE);
            findViewById(R.id.restore_orphans).setVisibility(View.GONE);
            findViewById(R.id.yt_how).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.contact_wear_text)).setText(R.string.wear_instructions);
            findViewById(R.id.wear_bars).setVisibility(View.VISIBLE);
            setupSeekBars();

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();

            boolean most_recent = prefs.getBoolean("primary_wear", false);
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            // primary_wear decides which copy of the duplicated widget and cloud-list menu items
            // is hidden.
            menu.findItem(most_recent ? R.id.nav_widget : R.id.nav_widget2).setVisible(false);
            menu.findItem(most_recent ? R.id.nav_cloud_list : R.id.nav_cloud_list2).setVisible(false);
            menu.findItem(R.id.nav_wear_contacts).setVisible(true).setChecked(true);
            menu.findItem(R.id.nav_cloud_edit).setVisible(true);

            navigationView.setNavigationItemSelectedListener(this);
            // The FABs are set up one second later, after the layout has been created.
            AppGlobals.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initFabs();
                }
            }, 1000);
        } else {
            // Widget screens get two radio groups for the tap action, and the dial_whatsapp option
            // appears only when that package is installed.
            findViewById(R.id.card_icon_pack).setVisibility(View.GONE);
            findViewById(R.id.card_icon_pack_div).setVisibility(View.GONE);
            findViewById(R.id.dial_whatsapp).setVisibility(WidgetBubbleUtils.isAppVersionAtLeast(context, "com.whatsapp", 0) ? View.VISIBLE : View.GONE);

            final RadioGroup rgAll = findViewById(R.id.rgAction);
            final RadioGroup rgFlower = findViewById(R.id.rgAction2);

            // A per-widget action overrides the shared one, which defaults to 9. Values 1 to 5 and
            // 8 check a specific button, and any other value checks pick_action.
            int pref_action = prefs.getInt("revised_contact_action" + widgetId, prefs.getInt("revised_contact_action", 9));
            switch (pref_action) {
                case 1:rgAll.check(R.id.dial_contact);break;
                case 2:rgAll.check(R.id.call_contact);break;
                case 3:rgAll.check(R.id.email_contact);break;
                case 4:rgAll.check(R.id.sms_contact);break;
                case 5:rgFlower.check(R.id.dial_whatsapp);break;
                case 8:rgFlower.check(R.id.flower_contact);break;
                default:
                    rgAll.check(R.id.pick_action);
            }
            final ListContactsActivity self = this;
            rgAll.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // clearCheck on one group calls the other group's listener with -1, and
                        // this return stops that from saving anything.
                        if (checkedId == -1) {
                            return;
                        }
                        RadioButton checkedRadioButton = findViewById(checkedId);
                        boolean isChecked = checkedRadioButton.isChecked();
                        if (isChecked) {
                            // The action number comes from the button's tag. Choosing 2 without
                            // CALL_PHONE requests it with code 19713 and saves 1 meanwhile, and
                            // the result handler then checks call or dial.
                            int action = Integer.parseInt((String) findViewById(checkedId).getTag());
                            if (action == 2 && !WidgetBubbleUtils.hasPermission(context, permission.CALL_PHONE)) {
                                ActivityCompat.requestPermissions(self, new String[]{permission.CALL_PHONE}, 19713);
                                action = 1;
                            }
                            // When the choice equals the shared default, the per-widget key is
                            // removed so the widget keeps following the shared value.
                            if (action == prefs.getInt("revised_contact_action", 9))
                                prefs.edit().remove("revised_contact_action" + widgetId).apply();
                            else
                                prefs.edit().putInt("revised_contact_action" + widgetId, action).apply();

                            // Clearing the other group keeps a single action checked across both
                            // groups.
                            rgFlower.clearCheck();
                            Toast.makeText(context, findViewById(checkedId).getContentDescription(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final CheckBox flowerBox = findViewById(R.id.flower);
            rgFlower.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == -1) {
                        return;
                    }
                    RadioButton checkedRadioButton = findViewById(checkedId);
                    boolean isChecked = checkedRadioButton.isChecked();
                    if (isChecked) {
                        rgAll.clearCheck();
                        int id = checkedId;
                        int action = Integer.parseInt((String) findViewById(checkedId).getTag());

                        // The flower action also turns on the flower checkbox and its per-widget
                        // pref, and redraws.
                        if (id == R.id.flower_contact) {
                            flowerBox.setChecked(true);
                            WidgetBubbleUtils.putBoolOrDefault(widgetId, prefs, "flower", true, true);
                            onDataChanged(true);
                        }
                        if (action == prefs.getInt("revised_contact_action", 9))
                            prefs.edit().remove("revised_contact_action" + widgetId).apply();
                        else
                            prefs.edit().putInt("revised_contact_action" + widgetId, action).apply();
                    }
                }
            });
        }
        //reset standard caching/processing
        cachedContacts = null;
        loadTask = null;
        addTask = null;
        // Points the orphan tracking at this widget's own id.
        lastSelectedOrphan = widgetId;

        extraBox = findViewById(R.id.addNew);
        // Widget ids, stored as strings, that take part in auto-adding contacts. Both here and in
        // the listener the set is copied before it is read or edited.
        final Set<String> autopopulate_contacts = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<String>()));
        extraBox.setChecked(autopopulate_contacts.contains("" + widgetId));
        extraBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                final Set<String> updatedSet = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<String>()));
                // Checking the box asks for consent first, and only confirmation adds the id.
                // Cancelling unchecks the box, which runs this listener again with false and
                // removes the id.
                if (b)
                    WidgetBubbleUtils.showConsentDialog(context, R.string.v1010_consent, getString(R.string.v1010_permission_auto_populate) + "\n\n" + getString(allSelected ? R.string.auto_contact : R.string.auto_contact_categ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updatedSet.add("" + widgetId);
                            WidgetBubbleUtils.showSnackbarText(context, context.getString(allSelected ? R.string.auto_contact : R.string.auto_contact_categ), hintView);
                            prefs.edit().putStringSet("autocontacts", updatedSet).apply();

                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            extraBox.setChecked(false);
                        }
                    });
                else {
                    updatedSet.remove("" + widgetId);
                    prefs.edit().putStringSet("autocontacts", updatedSet).apply();

                }
            }
        });
        // Drops an orphan index that points past orphanIds. With categoryCount 3 and two orphans,
        // index 5 gives 2 > 1, so it resets to 0.
        if (selectedOrphanIndex - categoryCount > orphanIds.size() - 1) {
            selectedOrphanIndex = 0;
            cachedContacts = null;
        }
        if (cachedContacts == null) {
            loadTask = new ContactsLoadTask();
            loadTask.executeOnExecutor(executor);
        } else {
            progressBar.setMax(cachedContacts.size());
            bubbleGrid.setAdapter(new ContactAdapter(context, cachedContacts.getResults()));
            progressBox.setVisibility(View.GONE);
            if (orphansSpinner != null)
                orphansSpinner.setSelection(selectedOrphanIndex);
        }
        // Each tap opens its own database handle and closes it once the click is handled.
        bubbleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                WidgetBubbleUtils.playTestSound(context, prefs.getInt("click", 0));
                BookmarkDatabase db = new BookmarkDatabase(context);
                onContactItemClick(parent, v, position, db);
                db.close();
            }
        });
        bubbleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                VibrationHelper.vibrate(context, 10L);
                BookmarkDatabase db = new BookmarkDatabase(context);
                // The time and position are set before delegating, so onContactItemClick treats
                // this as a long press. Returning true consumes the event so the plain click does
                // not fire too.
                lastClickTime = System.currentTimeMillis();
                lastClickedPosition = i;
                onContactItemClick(adapterView, view, i, db);
                db.close();
                return true;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sentinel screen uses the drawer menu, with the done icon replaced by a sync icon and
        // the disconnected item hidden.
        if(WidgetBubbleUtils.isSentinelId(widgetId))
        {
            optionsMenu = menu;
            getMenuInflater().inflate(R.menu.drawer, menu);
            menu.findItem(R.id.done).setIcon(android.R.drawable.ic_popup_sync);
            menu.findItem(R.id.disconnected).setVisible(false);

            return true;
        }
        else
            return super.onCreateOptionsMenu(menu);
    }

    public void action_click(MenuItem item) {
    }

    public void star_issue(View v) {
        // A view tagged "tracker" opens the issue tracker link; any other view opens the summary
        // link.
        playVideo(null, "tracker".equals(v.getTag()) ? R.string.issuetracker : R.string.summary2_link, null);
    }

    @Override
    public void onDestroy() {
        // Seek bar listeners are removed before teardown, so no late progress change writes prefs
        // or sends values.
        if (WidgetBubbleUtils.isSentinelId(widgetId)) {
            SeekBar contactBorderBar = findViewById(R.id.contact_border);
            contactBorderBar.setOnSeekBarChangeListener(null);
            SeekBar ui = findViewById(R.id.update_interval);
            ui.setOnSeekBarChangeListener(null);
        }
        unregisterPackageReceiver();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Skipped while the bubble editor is open, so leaving for the editor pushes nothing.
        if (!prefs.getBoolean("ineditbubble", false)) {
            if (extraBox.isChecked()) {
                // With auto-add on, contacts are synced in the background. When the data is dirty
                // there is a 500 ms pause before the widget update below.
                new ContactsSyncTask().executeOnExecutor(executor);
                if (dirty) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (dirty) {
                try {
                    // Ids whose magnitude is below 99999 update the contacts widget provider
                    // directly. Others resync only when they are the sentinel id.
                    if (Math.abs(widgetId) < 99999) {
                        MyContactsWidgetProvider cwp = new MyContactsWidgetProvider();
                        // flags bit 1 decides whether the negated id is passed or null.
                        cwp.onUpdate(this, AppWidgetManager.getInstance(getApplication()), (flags & 1) > 0 ? new int[]{-widgetId} : null);
                        checkLooksOk();
                    }
                    else {
                        if(WidgetBubbleUtils.isSentinelId(widgetId))
                            resync_watch_contacts(null);
                    }

                    onDataChanged(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The contact update is scheduled on every pause, dirty or not.
        AppInstalled.scheduleContactUpdate(context, prefs);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 19711 is the contacts-only request. A grant rebuilds the spinner and reloads after
            // one second, and a denial leaves through the settings page.
            case 19711: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasContactsPermission = true;
                    showCategorySpinner();
                    AppGlobals.uiHandler.postDelayed(reloadRunnable, 1000);
                } else {
                    showPermissionDeniedAndExit();
                }
                break;
            }
            case 19712: {
                updateCategoryFilter(grantResults);
                break;
            }
            case 19713: {
                boolean granted;
                RadioGroup rgAll = findViewById(R.id.rgAction);
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // The action falls back to dial when the call permission is refused, which undoes
                // the temporary choice made in the radio listener.
                rgAll.check(granted ? R.id.call_contact : R.id.dial_contact);
                if (!granted)
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.permission_denied), hintView);
                break;
            }
            case 19715: {
                // 19715 asked for several permissions, so the result array is not read. Contact
                // permission is checked again and call-log permission is refreshed at the same
                // time.
                if (WidgetBubbleUtils.hasPermission(this, permission.READ_CONTACTS))
                {
                    hasContactsPermission = true;
                    hasCallLogPermission = WidgetBubbleUtils.hasPermission(this, "permission.READ_CALL_LOG");
                    showCategorySpinner();
                    AppGlobals.uiHandler.postDelayed(reloadRunnable, 1000);
                } else {
                    showPermissionDeniedAndExit();
                }
                break;
            }
        }
    }

    @Override
    protected void refreshBubble(int bookmarkId, View view, BookmarkDatabase db) {
        // The parameter is used as a grid position. Positions past the adapter's end are ignored.
        if(bookmarkId < bubbleGrid.getAdapter().getCount())
            createContactBubble((CachedItem) bubbleGrid.getAdapter().getItem(bookmarkId), view, db);
    }

    public void resync_watch_contacts(View view) {
        // Marks all watch data as invalid and starts the Marker service with "/dial_send", then
        // asks the watch to open contacts unless this screen is finishing.
        prefs.edit().putBoolean("invalidate_all", true).apply();
        Intent androidIntent = new Intent(context, Marker.class);
        androidIntent.putExtra("message", "/dial_send");
        VibrationHelper.startServiceCompat(context, androidIntent);
        onDataChanged(false);

        if (!isFinishing())
            bubbleCallback.sendPath("/start_contacts");
    }

    @Override
    boolean applyBubble(Bookmark bookmark, BookmarkDatabase db) {
        try {
            // Only links of the form "contact:<title>" are handled here. A link without ':' throws
            // on url_parts[1], which is caught and returns false.
            String[] url_parts = bookmark.getLink().split(":");
            if (!url_parts[0].equals("contact"))
                return false;
            // The bookmark's id is passed so the existing bubble is rebuilt in place, using the
            // recolored flag instead of the constant true used for new bubbles.
            new ContactIconBuilder(context, -widgetId, new CachedItem(url_parts[1], null, -1L), null,
                    prefs.getInt("contact_border", 3), -1, bookmark.getId(), WidgetBubbleUtils.getBubbleColor(prefs, widgetId), recolored);
            onDataChanged(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showWearContacts(View view) {
        bubbleCallback.sendPath("/start_contacts");
        // Sends the path, then shows the hint on the UI thread, so this can also be called from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WidgetBubbleUtils.showSnackbarText(context, context.getString(R.string.check_contacts_on_watch), hintView);
            }
        });
    }

    @Override
    protected void prepareMeasure() {
        // Cancels any running load and waits 100 ms before measuring. With no load it returns at
        // once.
        if (loadTask == null)
            return;

        try {
            //cancel the loading task
            loadTask.cancel(true);
            loadTask = null;
            Thread.sleep(100);

        } catch (Exception e) {
        }
    }

    @Override
    protected boolean isDigitalOnly() {
        return false;
    }

    /**
     * Shows the plural label for the stored frequency and returns the matching bar position. For
     * example, 4 returns 3.
     */
    private int setUpdateIntervalLabel(int pref_ui) {
        TextView pt = findViewById(R.id.update_label);
        String a = getResources().getQuantityString(R.plurals.times_per_day,pref_ui, pref_ui);
        pt.setText(a);
        return pref_ui - 1;
    }

    /**
     * Builds a ContactMatcher for the current category in the background for the auto-add flow.
     * The toggles are read in onPreExecute, which runs on the UI thread.
     */
    private class ContactsSyncTask extends AsyncTask<Void, Void, Void> {

        boolean includeNames;
        boolean includeNumbers;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                new ContactMatcher(context, selectedCategory,
                        allCategoryLabel,
                        widgetId, null, includeNames, includeNumbers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            includeNames = photoToggle.isChecked();
            includeNumbers = phoneToggle.isChecked();
        }

    }
    /**
     * Runs one contact load. onPreExecute reads the search text and toggles on the UI thread, and
     * doInBackground builds the matcher and then posts the grid update.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, Void> {

        String searchText;
        boolean includeNames;
        boolean includeNumbers;

        @Override
        protected Void doInBackground(Void... params) {
            //category id -1 stands for all contacts
            if (selectedCategory != null && (selectedCategory.endsWith("|-1") || selectedCategory.contains("|-1|")))
                selectedCategory = allCategoryLabel;
            // Without contact permission the task only clears itself and ends.
            if (!hasContactsPermission) {
                if (loadTask == this)
                    loadTask = null;
                return null;
            }
            // The whole load happens in this constructor, which is given the progress bar, the
            // orphan data and this task.
            ContactMatcher matcher = new ContactMatcher(AdPromptActivity.activeInstance, context, searchText, selectedCategory, allCategoryLabel,
                    selectedOrphanIndex, widgetId, progressBar, orphanIds, categoryCount, this, includeNames, includeNumbers);
            // A load that a newer one replaced leaves the shared fields to that load.
            if (isCancelled() && loadTask != this)
                return null;
            cachedContacts = matcher;
            // Null results reset the search field and category to all contacts and rerun the
            // filter after one second.
            if (cachedContacts.getResults() == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchField.setText("");
                    }
                });
                selectedCategory = allCategoryLabel;
                allSelected = true;
                AppGlobals.uiHandler.postDelayed(filterRunnable, 1000);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cachedContacts == null)
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }
                        if (cachedContacts != null)
                            bubbleGrid.setAdapter(new ContactAdapter(context, cachedContacts.getResults()));
                        if (cachedContacts == null || cachedContacts.getResults() == null || cachedContacts.size() == 0)
                            waitText.setText(R.string.no_items);
                        else
                            progressBox.setVisibility(View.GONE);
                        bubbleGrid.setVisibility(View.VISIBLE);
                        // Items not yet selected. The add-all button shows when at least 1 and at
                        // most twice the widget's max size remain, and a referenceFab exists. With
                        // a max size of 6, that is 1 to 12 items.
                        int availableSize = bubbleGrid.getCount() - (cachedContacts == null ? 0 :cachedContacts.selectedCount);
                        findViewById(R.id.addAll).setVisibility(referenceFab != null && availableSize >= 1 && availableSize <= WidgetBubbleUtils.getMaxSize(widgetId, prefs) * 2 ? View.VISIBLE : View.GONE);

                        // The shown category and orphan index are saved as the baseline for later
                        // changes.
                        previousCategory = selectedCategory;
                        defaultOrphanIndex = selectedOrphanIndex;
                        // A filtered load rebuilds the spinner so its labels and counts match the
                        // groups that were loaded.
                        if (!allSelected)
                            showCategorySpinner();
                    }
                });
            }
            // Cleared only if no newer load has replaced this one.
            if (loadTask == this)
                loadTask = null;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read here because onPreExecute runs on the UI thread, while doInBackground does not.
            searchText = searchField.getText().toString();
            includeNames = photoToggle.isChecked();
            includeNumbers = phoneToggle.isChecked();
        }
    }
}
