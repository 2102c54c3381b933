/*
 * Shows a dialog that lets a widget take over one of the entries in the orphans preference set, or
 * start fresh from an app or contact list. onCreate reads the kind and widget id from the intent,
 * then walks the orphans in six passes to build the rows and prune empty entries. It saves the
 * pruned set before the dialog opens. Picking an entry moves its database items and preferences to
 * this widget, removes it from the orphans set, refreshes the widgets and finishes. The header row
 * opens a list activity instead.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class RestoreOrphansActivity extends BaseActivity {
    /**
     * 1 or 2 from the iam extra. Kind 2 opens the contacts list and uses the negative widget id
     * for the database.
     */
    private int kind;
    private Context context;
    private int widgetId;
    /**
     * Row count at the end of passes 0 and 1: the header row plus the entries from the first id
     * range.
     */
    private int headerCount;
    boolean widgetGone=false;

    void openListActivity()
    {
        // Kind 2 picks the contacts list and any other kind the apps list. This activity closes
        // only if the start succeeds.
        Intent appPickerIntent=new Intent
                (context, kind == 2 ?
                        ListContactsActivity.class : ListAppsActivity.class);
        try {
            appPickerIntent.putExtra("widget", widgetId);
            startActivity(appPickerIntent);
            finish();
        }
        catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if(intent==null)
        {
            finish();
            return;
        }
        this.kind=intent.getIntExtra("iam",1);
        this.widgetId=intent.getIntExtra("widget",0);
        widgetId=Math.abs(widgetId);
        try {
            AdPromptActivity.activeInstance.finish();
        }
        catch (Exception ignore) {
        }
        this.context= this;
        app.cloud.EditorWrapper editor = prefs.edit();
        BookmarkDatabase database = new BookmarkDatabase(this);
        Set<String> orphans = prefs.getStringSet("orphans",new HashSet<String>());
        Set<String> newOrphans = new HashSet<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Row 0 is always this header. It reads the raw widget extra, so a negative id chooses
        // add_contacts and any other id add_apps; without an add extra, it offers a blank start.
        adapter.add("["+ getString(
                intent.hasExtra("add") ?
                        (intent.getIntExtra("widget",0)<0?R.string.add_contacts:R.string.add_apps)
                        : R.string.start_with_blank
        )+"]");
        LinkedList<Integer> ids = new LinkedList<>();
        int id=0, value=0;
        // Six passes: 0-1 take ids below 99999, 2-3 take 99999 to 199998, and 4-5 take ids above
        // 199998. Each even pass takes the own kind's sign and each odd pass the other kind's.
        for(int i=0; i<6; ++i)    {
            // list by id range (widgets before folders), own kind's sign before the other
            if(i==2) {
                this.headerCount = adapter.getCount();
            }
            for(String key : orphans) {
                try {
                    value = Integer.parseInt(key);
                    id = Math.abs(value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Example with kind 1: value 42 is its own kind and is taken in pass 0, while -42
                // is the other kind and is skipped in pass 0 but taken in pass 1.
                boolean otherKind = value < 0 && kind == 1 || value > 0 && kind == 2;
                boolean ownKind = value < 0 && kind == 2 || value > 0 && kind == 1;
                boolean wrongSign = i % 2 == 0 ? otherKind : ownKind;
                boolean wrongRange;
                if (i < 2) {
                    wrongRange = id >= 99999;
                } else if (i < 4) {
                    wrongRange = id < 99999 || id > 199998;
                } else {
                    wrongRange = id <= 199998;
                }
                // Ids at or above SENTINEL_ID are never listed and are left out of the saved set.
                if (id >= WidgetBubbleUtils.SENTINEL_ID || wrongRange || wrongSign) {
                    continue;
                }
                int count = database.countWidgetItems(value);
                // Entries with items stay in the set and are listed, and ids records their signed
                // values in row order. Empty entries below 99999 lose their per-widget keys and
                // leave the set. Empty entries from 99999 up stay in the set but are not listed.
                if (count > 0) {
                    newOrphans.add("" + value);
                    ids.add(value);
                    adapter.add(WidgetBubbleUtils.buildItemTitle(context, prefs, value, id, count));
                } else if (id < 99999) {
                    for (String prefix : WidgetBubbleUtils.widgetPrefKeys) {
                        editor.remove(prefix + id);
                    }
                } else {
                    newOrphans.add("" + value);
                }
                // Widget placement prefs are removed for every empty orphan and for every id below 99999.
                if (count == 0 || id < 99999) {
                    WidgetBubbleUtils.removeWidgetPrefs(prefs, editor, id);
                }
            }
        }

        widgetGone = database.countWidgetItems(widgetId)==0;

        // The pruned set is saved before the dialog shows, so closing the dialog without a choice
        // still keeps the pruning.
        editor.putStringSet("orphans", newOrphans);
        editor.apply();
        database.close();

        final LinkedList<Integer> finalIds = ids;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.restore_orphans)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setAdapter(adapter
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // For an empty widget with an id above 99999, rows before headerCount (the
                        // header and first-range entries) are refused with the pro-feature dialog
                        // unless isDeleteExpired is true.
                        if(widgetGone && widgetId> 99999 && position<headerCount
                                && !MyWidgetProvider.isDeleteExpired(prefs)) {
                            MyWidgetProvider.showFeatureDialog
                                    (R.string.popup_pro_feature,context);
                            return;
                        }
                        if(position==0) {
                            openListActivity();
                            return;
                        }
                        BookmarkDatabase database=new BookmarkDatabase(context);
                        // Uses position minus 1 because row 0 is the header and ids follows the
                        // rows after it.
                        int entry=finalIds.get(position-1);

                        // Kind 1 passes the positive widget id and kind 2 the negative one,
                        // matching the signs that mark each kind among the orphan values.
                        database.replaceWidget(kind == 1 ?
                                widgetId : -widgetId, entry);

                        database.close();

                        int suborphan=Math.abs(entry);
                        // Entries above 99999 also get a folder intent with their stored name,
                        // using kind 2 for a negative entry and 1 otherwise.
                        if(suborphan>99999) {
                            WidgetBubbleUtils.createFolderIntentWithIcon(false, context, entry,
                                    prefs.getString("name" + suborphan, null),
                                    entry < 0 ? 2 : 1, null);
                        }

                        // suborphan is the absolute value of entry, so both signed forms
                        // are removed.
                        newOrphans.remove(""+suborphan);
                        newOrphans.remove("-"+suborphan);

                        WidgetBubbleUtils.migrateItemPrefs(prefs,widgetId,suborphan)
                                .putStringSet("orphans",newOrphans)
                                .apply();
                        WidgetBubbleUtils.refreshWidgets(context,kind,-widgetId);
                        try {
                            // Widget ids below 99999 enable both providers and open looksOK when
                            // looks_ok_first is unset or the recorded SDK level differs from the
                            // current one.
                            if (widgetId < 99999) {
                                if (!prefs.getBoolean("looks_ok_first", false)
                                        || prefs.getInt("sdk_int", Build.VERSION.SDK_INT) != Build.VERSION.SDK_INT
                                ) {
                                    setActivityEnabled(MyContactsWidgetProvider.class, true);
                                    setActivityEnabled(MyWidgetProvider.class, true);
                                    startActivity(new Intent(context, looksOK.class));
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.action_kill_orphans, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(context, WelcomeActivity.class)
                                        .putExtra("go", R.id.nav_cloud_list)
                                );
                                finish();
                            }
                        })
                        .setIcon(WidgetBubbleUtils.tabIconIds[kind])
                        .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WidgetBubbleUtils.fitButtonRow(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }
}
