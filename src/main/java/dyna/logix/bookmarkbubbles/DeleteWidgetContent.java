/*
 * Shows a dialog that the back button cannot dismiss, for the items of widgets being removed. The
 * user can delete the items, keep them, or move them to another target. When exactly one widget id
 * is passed, onCreate gathers candidate targets from other app widgets, contact widgets, stored
 * orphan ids and, outside mode 0, the main bookmark at id 0. It keeps choiceIds in step with the
 * visible labels. The tapped index lands in selectedChoice, which assignChosenTarget turns into a
 * target id before moving items and preferences there and finishing.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;
import app.cloud.EditorWrapper;

public class DeleteWidgetContent extends PremiumActivity {
    /**
     * Both arrays are indexed by mode, so mode must be 0, 1 or 2; the same index also picks the
     * dialog icon.
     */
    private static final int[] deleteTitleIds = {R.string.delete_links_title, R.string.delete_apps_title, R.string.delete_contacts_title};
    private static final int[] deletePromptIds = {R.string.delete_links_prompt, R.string.delete_apps_prompt, R.string.delete_contacts_prompt};

    /**
     * Target ids parallel to the labels in choices, so dialog index i maps to choiceIds.get(i);
     * 399996 marks the create-folder entry, contact widget ids are stored negated, and 0 is the
     * main bookmark.
     */
    private List<Integer> choiceIds;
    /**
     * Holds -1 while nothing is picked and a list index after a tap; assignChosenTarget then
     * overwrites it with the resolved target id.
     */
    private int selectedChoice = -1;
    private int mode;
    private int[] widgetIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mode = intent.getIntExtra("iam", 0);
        widgetIds = intent.getIntArrayExtra("ids");
        // Any exception, including a null activeInstance, is swallowed so the dialog still opens.
        try {
            AdPromptActivity.activeInstance.finish();
        } catch (Exception ignored) {
        }

        super.onCreate(savedInstanceState);

        ContextThemeWrapper contextTheme = new ContextThemeWrapper(DeleteWidgetContent.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder popDialog = new AlertDialog.Builder(contextTheme);
        final ArrayList<String> choices = new ArrayList<>();
        boolean asList = false;
        // Targets are only gathered for a single widget; otherwise choiceIds stays null and asList
        // false, giving the plain delete/keep/create-folder prompt.
        if (widgetIds.length == 1) {
            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
            // Mode 0 always works on the main bookmark set at id 0.
            if (mode == 0) widgetIds[0] = 0;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            int[] validBubbleIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
            // Nothing to ask when the widget is empty, or in mode 0 while bubble widgets still
            // exist, so it clears, refreshes and closes without a dialog.
            if (bookmarks.countWidgetItems(widgetIds[0]) == 0 || (mode == 0 && validBubbleIds.length > 0)) {
                try {
                    bookmarks.close();
                    clearOrphanEntries();
                    finishAndRefresh();//make sure to refresh launcher
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;//show nothing
            }
            choiceIds = new LinkedList<>();
            // With flag bit 0 set, the create-folder entry always sits at index 0.
            if ((flags & 1) > 0) {
                choiceIds.add(399996);
                choices.add(getString(R.string.pop_create_folder));
            }
            int[] appIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppsWidgetProvider.class));
            for (int appId : appIds) {
                try {
                    // The source widget is skipped so it cannot be merged into itself.
                    if (widgetIds[0] != appId) {
                        int numChilds = bookmarks.countWidgetItems(appId);
                        choiceIds.add(appId);
                        String title = WidgetBubbleUtils.buildItemTitle(context, prefs, appId, Math.abs(appId), numChilds);
                        choices.add(title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ((flags & 1) > 0) {
                int[] contactIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyContactsWidgetProvider.class));
                for (int contactId : contactIds) {
                    try {
                        if (widgetIds[0] != contactId) {
                            int numChilds = bookmarks.countWidgetItems(contactId);
                            // Negating keeps contact ids apart from app widget ids in the same
                            // list; the absolute value is passed as the base id for the title.
                            choiceIds.add(-contactId);
                            String title = WidgetBubbleUtils.buildItemTitle(context, prefs, -contactId, Math.abs(contactId), numChilds);
                            choices.add(title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Set<String> workingSet = prefs.getStringSet("orphans", new HashSet<String>());
            for (String wId : workingSet) {
                int id = Integer.parseInt(wId);
                int baseId = Math.abs(id);
                // Only orphans whose absolute id is 100000 to 399995 are offered, which excludes
                // the 399996 sentinel; with flag bit 0 clear, empty orphans are skipped too.
                if (baseId > 99999 && baseId < 399996) {
                    int numChilds = bookmarks.countWidgetItems(id);
                    if (numChilds > 0 || (flags & 1) > 0) {
                        //add this to cloud choices
                        choiceIds.add(id);
                        String title = WidgetBubbleUtils.buildItemTitle(context, prefs, id, baseId, numChilds);
                        choices.add(title);
                    }
                }
            }
            // The list needs a real target: with flag bit 0 set the create-folder entry does not
            // count, so 1 entry gives false and 2 give true; any existing bubble widget forces the
            // list.
            asList = choices.size() > ((flags & 1) > 0 ? 1 : 0)
                    || (validBubbleIds.length > 0);

            int numWidgets = bookmarks.countWidgetItems(0);
            // Added after asList is computed, so the main bookmark alone never switches the dialog
            // to list form.
            if (mode != 0) {//offer the main bookmark as a target
                choiceIds.add(0);
                choices.add(numWidgets + " " + getResources().getString(R.string.bookmark));
            }
            bookmarks.close();
        }

        popDialog.setIcon(WidgetBubbleUtils.typeIconIds[mode])
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            BookmarkDatabase bookmarks = new BookmarkDatabase(context);
                            // Mode 0 deletes only the main set; other modes delete every passed
                            // widget id.
                            bookmarks.deleteWidgetItems(mode == 0 ? new int[]{0} : widgetIds);
                            bookmarks.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clearOrphanEntries();
                        finishAndRefresh();
                    }

                }).setNeutralButton(R.string.keep, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finishAndRefresh();
            }
        }).setCancelable(false);
        if (!asList) {
            popDialog.setTitle(deleteTitleIds[mode])
                    .setPositiveButton(R.string.pop_create_folder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // selectedChoice is still -1 here, so assignChosenTarget creates a new
                            // folder.
                            assignChosenTarget();
                        }

                    }).setMessage(deletePromptIds[mode]);
        } else {
            popDialog.setTitle(R.string.add_to_cloud)
                    .setSingleChoiceItems(choices.toArray(new CharSequence[choices.size()]),
                            -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedChoice = which;
                                }
                            })
                    .setPositiveButton(R.string.merge_into, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Merging with nothing selected just closes and leaves the items where
                            // they are.
                            if (selectedChoice > -1)
                                assignChosenTarget();
                            else
                                finishAndRefresh();
                        }

                    });
        }
        popDialog.show();
    }

    private void clearOrphanEntries() {
        // Mode 0 skips this, so the 0 entry and its preferences remain.
        if (mode != 0)//don't remove the 0-entry
            try {
                //clear orphans
                Set<String> workingSet = new HashSet<>(prefs.getStringSet("orphans", new HashSet<String>()));
                EditorWrapper editor = prefs.edit();
                for (int widgetId : widgetIds) {
                    // Each id is removed in both its plain and minus-prefixed form, because orphan
                    // ids may be stored with either sign.
                    workingSet.remove(widgetId + "");
                    workingSet.remove("-" + widgetId);
                    for (String k : WidgetBubbleUtils.widgetPrefKeys)
                        editor.remove(k + widgetId);
                }
                editor.putStringSet("orphans", workingSet);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void finishAndRefresh() {
        // Widgets are refreshed only when flag bit 0 is clear; with it set the activity just
        // finishes.
        if ((flags & 1) == 0)
            WidgetBubbleUtils.refreshWidgets(context, 1, 0);
        finish();
    }

    public void assignChosenTarget() {
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        Intent intent = null;
        // No selection, an out-of-range index or the create-folder entry all lead to a fresh id
        // from nextLowWidgetId; the new folder takes the source widget's stored name or a
        // generated label.
        if (selectedChoice < 0 || selectedChoice >= choiceIds.size() || choiceIds.get(selectedChoice) == 399996) {
            selectedChoice = bookmarks.nextLowWidgetId();
            String title = prefs.getString("name" + widgetIds[0], WidgetBubbleUtils.buildWidgetLabel(context, selectedChoice, mode));
            prefs.edit().putString("name" + selectedChoice, title).apply();
            intent = WidgetBubbleUtils.createFolderIntentWithIcon(true, context, selectedChoice, title, mode, null);
        } else
            selectedChoice = choiceIds.get(selectedChoice);
        // The source widget's items move to the target first, then its item preferences follow.
        bookmarks.replaceWidget(selectedChoice, widgetIds[0]);
        bookmarks.close();
        WidgetBubbleUtils.migrateItemPrefs(prefs, selectedChoice, widgetIds[0]).apply();
        if (mode != 2) {
            // Copies the contact action to the target's absolute id; the default 9 is never used
            // because contains was checked first.
            if (prefs.contains("revised_contact_action" + widgetIds[0]))
                prefs.edit().putInt("revised_contact_action" + Math.abs(selectedChoice), prefs.getInt("revised_contact_action" + widgetIds[0], 9)).apply();
        }
        clearOrphanEntries();
        // Arguments by target id: 5 gives (1, -5) with flag bit 0 set or (1, 0) without; 0 gives
        // (0, 0); -7 gives (2, -7) with the flag or (0, 0) without.
        WidgetBubbleUtils.refreshWidgets(context, selectedChoice > 0 ? 1 : selectedChoice == 0 || (flags & 1) == 0 ? 0 : 2, (flags & 1) != 0 ? (selectedChoice > 0 ? -selectedChoice : selectedChoice) : 0);
        // Only a newly created folder has an intent, started after items are moved and widgets
        // refreshed.
        if (intent != null)
            startActivity(intent);
        finish();
    }
}
