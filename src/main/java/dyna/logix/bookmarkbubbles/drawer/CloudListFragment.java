/*
 * Lists bubble clouds from the shared static WelcomeActivity.cardList in a RecyclerView. Each
 * onResume starts a LoadBubblesTask that rebuilds the list from the "widgets" and "orphans"
 * preference sets and per-id link counts in BookmarkDatabase. A floating button menu opens add
 * dialogs that start a folder intent for a new id taken from maxId. Selecting items switches the
 * controls between delete and export and import, either through buttons in the small layout or
 * through the activity's options menu. The handler created in onCreateView carries the delayed
 * work and is nulled in onDestroyView, which also stops updateControls from showing anything.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bubbles.ui.BubbleEditor;
import app.cloud.EditorWrapper;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CloudListFragment extends BaseFragment {
  MyFloatingActionButton fabApps;
  MyFloatingActionButton fabBookmarks;
  MyFloatingActionButton fabContacts;
  MyFloatingActionButton fabWidgets;
  MyFloatingActionButton fabMain;
  TextView textApps;
  TextView textBookmarks;
  TextView textContacts;
  TextView textWidgets;
  RecyclerView recyclerView;
  /**
   * Set in onResume and cleared in onPostExecute; onResume and onDestroyView cancel it when it is
   * still running.
   */
  LoadBubblesTask loadTask = null;
  private ShortcutAdapter adapter;
  private Handler handler;
  /**
   * Written by the background task from db.nextLowWidgetId() and read on the UI thread as the id
   * of the next created cloud.
   */
  private int maxId = 100000;
  private int actionBarSize = 10;
  /**
   * Limits the delayed retries of updateControls while the options menu is not available yet; it
   * is only ever decremented.
   */
  int retryCount = 5;
  /**
   * Records which fabMain animation ran last: true after labelClose and false after labelOpen.
   * Each animation therefore plays only when applyHints changes.
   */
  boolean fabVisible = true;
  /**
   * Whether the button menu is open. Only toggleFabMenu flips it.
   */
  boolean expanded = false;
  boolean isPro;
  /**
   * Editor from the latest tap on the dialog bubble. Null means the default icon, so Create then
   * passes no bitmap.
   */
  BubbleEditor bubbleEditor;
  private Animation fabOpen;
  private Animation fabOpenFree;
  private Animation fabClose;
  private Animation rotateForward;
  private Animation rotateBackward;

  private Animation labelOpen;
  private Animation labelClose;

  /**
   * Uses the current value of expanded to choose between the open and close animations, then flips
   * expanded at the end. While the menu opens, the text labels show only when the list has at most
   * one card. With more cards, the list fades to 40% instead.
   */
  private void toggleFabMenu() {
    fabMain.startAnimation(expanded ? rotateBackward : rotateForward);
    fabApps.setVisibility(expanded ? View.GONE : View.VISIBLE);
    fabBookmarks.setVisibility(expanded ? View.GONE : View.VISIBLE);
    fabContacts.setVisibility(expanded ? View.GONE : View.VISIBLE);
    fabApps.setClickable(!expanded);
    fabBookmarks.setClickable(!expanded);
    fabContacts.setClickable(!expanded);
    fabWidgets.setClickable(!expanded);

    // With two or more cards the labels stay hidden. The same count also decides whether the list
    // is faded.
    boolean several = WelcomeActivity.cardList.size() > 1;
    textApps.setVisibility(expanded || several ? View.GONE : View.VISIBLE);
    textBookmarks.setVisibility(expanded || several ? View.GONE : View.VISIBLE);
    textContacts.setVisibility(expanded || several ? View.GONE : View.VISIBLE);
    if (!several) {
      textApps.startAnimation(expanded ? labelClose : labelOpen);
      textBookmarks.startAnimation(expanded ? labelClose : labelOpen);
      textContacts.startAnimation(expanded ? labelClose : labelOpen);
    }

    // actionBarSize is in pixels: 10 until onCreateView resolves the theme value. The widgets button is
    // animated only when it sits below that height.
    if (fabWidgets.getY() > actionBarSize) {
      fabWidgets.setVisibility(expanded ? View.GONE : View.VISIBLE);
      fabWidgets.startAnimation(expanded ? fabClose : fabOpen);
      // The widgets label uses a stricter test than the other labels and shows only while the list
      // is empty.
      textWidgets.setVisibility(expanded || WelcomeActivity.cardList.size() > 0 ? View.GONE : View.VISIBLE);
      if (WelcomeActivity.cardList.size() == 0) {
        textWidgets.startAnimation(expanded ? labelClose : labelOpen);
      }
    }
    fabApps.startAnimation(expanded ? fabClose : fabOpen);
    fabBookmarks.startAnimation(expanded ? fabClose : fabOpen);
    // Users without pro get the fabOpenFree animation on the contacts button.
    fabContacts.startAnimation(expanded ? fabClose : isPro ? fabOpen : fabOpenFree);
    if (several) {
      recyclerView.animate().setDuration(600).alpha(expanded ? 1f : 0.4f).start();
    }
    // The flip comes after the animations so that each one picks its direction from the old state.
    expanded = !expanded;
    // With nothing selected, updateControls gives the same result whatever expanded is, so the
    // call is skipped.
    if (hasSelectedItems()) {
      updateControls();
    }
  }

  /**
   * Clearing bubbleEditor makes Create fall back to the default icon and makes IconResultRunnable
   * return early. The ct % 10 index wraps the type: for example, type 2 uses entry 2 and type 12
   * would also use entry 2.
   */
  final void setBubbleIcon(View v, int ct) {
    bubbleEditor = null;
    ((ImageView) v.findViewById(R.id.bubble)).setImageResource(WidgetBubbleUtils.folderIconIds[ct % 10]);
  }

  @Override
  public void onResume() {
    // cancel(true) flags the old task, which checks isCancelled once per id and returns. The 100
    // ms sleep blocks the UI thread before the new task starts.
    if (loadTask != null) {
      loadTask.cancel(true);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Ignore
      }
    }
    loadTask = new LoadBubblesTask();
    loadTask.execute();
    super.onResume();
  }

  /**
   * Menu ids arrive here from the options menu, and from configClick for the small layout's
   * buttons.
   */
  public void onActionSelected(int id) {
    if (id == R.id.delete) {
      confirmDeleteOrphans();
    } else if (id == R.id.share) {
      exportOrImport();
    }
  }

  /**
   * Called from the menu buttons, so it first toggles the menu closed. The name is prefilled from
   * maxId and the type, and the icon starts as the type's folder icon.
   */
  public void showAddDialog(final int type) {
    toggleFabMenu();
    final AlertDialog alert;
    final View view = LayoutInflater.from(hostActivity).inflate(R.layout.add_popup_dialog, null);
    ((EditText) view.findViewById(R.id.pop_name)).setText(WidgetBubbleUtils.buildWidgetLabel(hostActivity, maxId, type));
    setBubbleIcon(view, type);
    view.findViewById(R.id.bubble).setOnClickListener(new BubbleClickListener(this, view, type));
    alert =
        new AlertDialog.Builder(hostActivity)
            .setView(view)
            .setIcon(WidgetBubbleUtils.typeIconIds[type])
            .setTitle(R.string.popup_title)
            .setPositiveButton(
                R.string.pop_create,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // The value read here is the cloud name typed into pop_name.
                    String webAddress = ((EditText) view.findViewById(R.id.pop_name)).getText().toString();
                    // Uses the same maxId that filled the label. The custom bitmap is passed only
                    // while an editor is still set.
                    Intent intent = WidgetBubbleUtils.createFolderIntentWithIcon(true, hostActivity, maxId, webAddress, type, bubbleEditor == null ? null : bubbleEditor.iconBitmap);
                    startActivity(intent);
                  }
                })
            .create();

    // The dialog's buttons exist only once it is shown, so fitButtonRow runs in the show listener.
    alert.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            WidgetBubbleUtils.fitButtonRow(alert.getButton(DialogInterface.BUTTON_POSITIVE));
          }
        });

    alert.show();
  }

  public void confirmDeleteOrphans() {
    // The flag only picks the stronger confirmation message shown when any selected card has
    // category 0.
    boolean godMode = false;
    for (ShortcutItem si : WelcomeActivity.cardList) {
      if (si.category == 0 && si.selected) {
        godMode = true;
        break;
      }
    }
    WidgetBubbleUtils.showConfirmDialogWithTitle(
        hostActivity,
        R.string.delete,
        godMode ? R.string.delete_clouds_widgets : R.string.delete_clouds,
        android.R.drawable.ic_delete,
        new Runnable() {
          @Override
          public void run() {
            try {
              int killed = 0;
              // Copies of the four sets are edited in memory and written back through a single
              // editor after the loop.
              Set<String> orphanlist = new HashSet<String>(prefs.getStringSet("orphans", new HashSet<String>()));
              Set<String> untouchedlist = new HashSet<String>(prefs.getStringSet("addnew", new HashSet<String>()));
              Set<String> autocontactslist = new HashSet<String>(prefs.getStringSet("autocontacts", new HashSet<String>()));
              Set<String> widgetlist = new HashSet<String>(prefs.getStringSet("widgets", new HashSet<String>()));
              EditorWrapper edit = prefs.edit();
              File filesdir = hostActivity.getFilesDir();
              List<Integer> relatedWidgets = new LinkedList<>();
              // Walks backwards so that remove(i) never shifts an index not yet visited.
              for (int i = WelcomeActivity.cardList.size() - 1; i >= 0; i--) {
                ShortcutItem si = WelcomeActivity.cardList.get(i);
                // A selected category 0 card is deleted only when it has no links. For example,
                // one with 3 apps stays in the list and keeps its data.
                if (si.selected && (si.category != 0 || (si.appsCount + si.bookmarkCount + si.contactsCount + si.taskerCount == 0))) {
                  relatedWidgets.add(si.targetId);
                  if (si.category == 2) {
                    WidgetBubbleUtils.createFolderIntentWithIcon(false, hostActivity, si.targetId, prefs.getString("name" + si.targetId, null), si.targetType, null);
                  }
                  // Ids are stored both plain and with a "-" prefix, so both forms are removed
                  // from the orphans and widgets sets.
                  if (si.targetType != 0) {
                    orphanlist.remove("" + si.targetId);
                    orphanlist.remove("-" + si.targetId);
                    untouchedlist.remove("" + si.targetId);
                    autocontactslist.remove("" + si.targetId);
                    widgetlist.remove("" + si.targetId);
                    widgetlist.remove("-" + si.targetId);
                  }
                  for (String prop : WidgetBubbleUtils.itemPrefKeys) {
                    edit.remove(prop + si.targetId);
                  }
                  WidgetBubbleUtils.removeWidgetPrefs(prefs, edit, si.targetId);
                  // Each id's "<id>.dat" file in the app's files directory goes with it.
                  File file = new File(filesdir, "" + si.targetId + ".dat");
                  if (file.exists()) file.delete();
                  WelcomeActivity.cardList.remove(i);
                  killed++;
                }
              }
              edit.putStringSet("orphans", orphanlist);
              edit.putStringSet("addnew", untouchedlist);
              edit.putStringSet("autocontacts", autocontactslist);
              edit.putStringSet("widgets", widgetlist);
              edit.apply();
              // Database rows for every deleted id are removed only after the preferences have
              // been applied.
              BookmarkDatabase db = new BookmarkDatabase(hostActivity);
              db.deleteWidgets(relatedWidgets);
              db.close();

              // After deleting, the controls and list are refreshed, and with fewer than two cards
              // left the menu opens after 2 s.
              updateControls();
              adapter.notifyDataSetChanged();
              scheduleHide();
              WidgetBubbleUtils.showSnackbarText(hostActivity, getResources().getQuantityString(R.plurals.orphans_killed, killed, killed), container);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
  }

  /**
   * Each selected card becomes a content URI named "BubbleCloud <id>[ <name>].zip". The name is
   * added only when it is non-blank, and characters outside the allowed set are stripped. For
   * example, id 7 named "Work/Home!" gives "BubbleCloud 7 WorkHome.zip".
   */
  public void shareBackups() {
    try {
      ArrayList<Uri> imageUris = new ArrayList<Uri>();
      for (ShortcutItem si : WelcomeActivity.cardList) {
        if (si.selected) {
          imageUris.add(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.cloud/BubbleCloud " + si.targetId + (prefs.getString("name" + si.targetId, "").trim().length() > 0 ? " " + prefs.getString("name" + si.targetId, "").replaceAll("[^a-zA-Z0-9-_\\. ]", "") : "") + ".zip"));
        }
      }
      this.adapter.notifyDataSetChanged();
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
      sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
      // The flags let the chosen receiving app read the URIs.
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      sendIntent.setType("*/*");
      String title = (getString(R.string.share_title));
      Intent chooser = Intent.createChooser(sendIntent, title);
      startActivity(chooser);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The backup dialog receives whether anything is selected. Its listener asks for consent first:
   * accepting runs shareBackups, and cancelling shows a snackbar. The last argument is null for
   * pro users and otherwise opens the pro page.
   */
  public void exportOrImport() {
    WidgetBubbleUtils.showBackupDialog(
        hostActivity,
        hasSelectedItems(),
        R.string.export_instructions1_widgets,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            WidgetBubbleUtils.showConsentDialog(
                hostActivity,
                R.string.v1010_consent,
                getString(R.string.v1010_permission_backup),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    shareBackups();
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    WidgetBubbleUtils.showSnackbarText(hostActivity, getString(R.string.v1010_no_backup), container);
                  }
                });
          }
        },
        null,
        isPro
            ? null
            : new Runnable() {
              @Override
              public void run() {
                WidgetBubbleUtils.openProPage(hostActivity, false, R.string.feature_import_settings);
              }
            });
  }

  /**
   * Controls show only while something is selected and the handler exists, so nothing shows after
   * onDestroyView. While they show and the menu is closed, the main button is hidden and not clickable.
   */
  public void updateControls() {
    boolean show = hasSelectedItems() && handler != null;
    boolean applyHints = show && !expanded;
    // Only a change of applyHints plays an animation, so repeated calls leave fabMain still.
    if (!fabVisible && applyHints) {
      fabMain.startAnimation(labelClose);
      fabVisible = true;
    } else if (fabVisible && !applyHints) {
      fabMain.startAnimation(labelOpen);
      fabVisible = false;
    }
    fabMain.setClickable(!applyHints);
    try {
      // Whether the layout contains cloud_export decides which controls are used: its own buttons
      // and bar, or the activity's static options menu and toolbar.
      boolean smallMode = rootView.findViewById(R.id.cloud_export) != null;
      if (smallMode) {
        rootView.findViewById(R.id.cloud_export).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.cloud_delete).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.cloud_import).setVisibility(show ? View.GONE : View.VISIBLE);
        ((View) rootView.findViewById(R.id.bar)).setBackgroundColor(hostActivity.getResources().getColor(show ? R.color.dark_gray : R.color.primaryColor));
      } else {
        if (WelcomeActivity.lastOptionsMenu != null) {
          WelcomeActivity.lastOptionsMenu.findItem(R.id.delete).setVisible(show);
          WelcomeActivity.lastOptionsMenu.findItem(R.id.share).setIcon(show ? R.drawable.ic_export : R.drawable.ic_import);
          WelcomeActivity.lastOptionsMenu.findItem(R.id.share).setTitle(show ? R.string.export : R.string.import_label);
          // Share stays visible whenever the handler exists, acting as import when nothing is
          // selected. It is hidden after onDestroyView.
          WelcomeActivity.lastOptionsMenu.findItem(R.id.share).setVisible(handler != null);
          WelcomeActivity.toolbar.setBackgroundColor(hostActivity.getResources().getColor(show ? R.color.dark_gray : R.color.primaryColor));
        } else {
          // The menu may not exist yet, so the update is retried every 1000 ms. Each run posts the
          // next retry before decrementing, so with retryCount 5 and no menu, six delayed calls
          // run before the chain stops.
          if (handler != null && retryCount > 0) {
            handler.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    updateControls();
                    retryCount--;
                  }
                },
                1000);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Type codes passed to showAddDialog are 1 for apps, 0 for bookmarks and 2 for contacts. Both
   * export and import go to share, because exportOrImport decides by the selection.
   */
  public void configClick(View v) {
    switch (v.getId()) {
      case R.id.fab:
        toggleFabMenu();
        break;
      case R.id.fab_apps:
        showAddDialog(1);
        break;
      case R.id.fab_bookmarks:
        showAddDialog(0);
        break;
      case R.id.fab_contacts:
        showAddDialog(2);
        break;
      case R.id.cloud_delete:
        onActionSelected(R.id.delete);
        break;
      case R.id.cloud_export:
      case R.id.cloud_import:
        onActionSelected(R.id.share);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_cloud_list, container, false);
    fabMain = (MyFloatingActionButton) rootView.findViewById(R.id.fab);
    fabApps = (MyFloatingActionButton) rootView.findViewById(R.id.fab_apps);
    fabBookmarks = (MyFloatingActionButton) rootView.findViewById(R.id.fab_bookmarks);
    fabContacts = (MyFloatingActionButton) rootView.findViewById(R.id.fab_contacts);
    fabWidgets = (MyFloatingActionButton) rootView.findViewById(R.id.fab_widgets);
    fabMain.setVisibility(View.VISIBLE);
    textApps = (TextView) rootView.findViewById(R.id.text_apps);
    textBookmarks = (TextView) rootView.findViewById(R.id.text_bookmarks);
    textContacts = (TextView) rootView.findViewById(R.id.text_contacts);
    textWidgets = (TextView) rootView.findViewById(R.id.text_widgets);
    fabClose = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_close);
    fabOpen = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_open);
    fabOpenFree = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_open_free);
    labelClose = AnimationUtils.loadAnimation(hostActivity, R.anim.label_close);
    labelOpen = AnimationUtils.loadAnimation(hostActivity, R.anim.label_open);
    rotateForward = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_forward);
    rotateBackward = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_backward);

    // Pro is bit 0 of the license status.
    isPro = (WidgetBubbleUtils.getLicenseStatus(prefs) & 1) > 0;
    if (!isPro) {
      textContacts.setText(getString(R.string.popup_create_contacts) + "\n(" + getString(R.string.action_go_pro) + ")");
      textContacts.setTextColor(Color.GRAY);
    }
    // Created here and nulled in onDestroyView. updateControls, its retries and scheduleHide all
    // post to it.
    this.handler = new Handler();
    // Below Lollipop, showing fabMain and the first control update are delayed by 300 ms.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      this.handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              fabMain.setAlpha(1.0f);
              updateControls();
            }
          },
          300);
    } else {
      fabMain.setAlpha(1.0f);
      updateControls();
    }
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    final WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(hostActivity);
    recyclerView.setLayoutManager(llm);
    // The adapter works on the same static cardList, and the runnable it receives re-runs
    // updateControls.
    adapter =
        new ShortcutAdapter(
            hostActivity,
            isPro,
            WelcomeActivity.cardList, new Runnable() {
          @Override
          public void run() {
            updateControls();
          }
        });
    recyclerView.setItemAnimator(null);
    recyclerView.setAdapter(adapter);
    // A touch on the list closes an open menu. Returning false lets the list still handle the
    // touch.
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (expanded) {
          toggleFabMenu();
        }
        return false;
      }
    });
    try {
      TypedValue typedValue = new TypedValue();
      // actionBarSize stays at 10 px if the theme lacks the attribute or the lookup throws.
      if (hostActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Pending retries and delayed hides are dropped. The handler is nulled before updateControls
    // so that show is false and no new retry is posted.
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    this.handler.removeCallbacksAndMessages(null);
    this.handler = null;
    updateControls();
    super.onDestroyView();
  }

  /**
   * With fewer than two cards and the menu closed, the menu opens after 2 s if it is still closed
   * then.
   */
  private void scheduleHide() {
    if (WelcomeActivity.cardList.size() < 2 && !expanded) {
      this.handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              if (!expanded) {
                toggleFabMenu();
              }
            }
          },
          2000);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * A linear scan of the shared list. It returns false for an empty list.
   */
  boolean hasSelectedItems() {
    for (ShortcutItem item : WelcomeActivity.cardList) {
      if (item.selected) return true;
    }
    return false;
  }

  /**
   * When the list is empty at the start, cards are appended live and each insertion is published.
   * Otherwise they are collected in results and swapped in by onPostExecute.
   */
  public class LoadBubblesTask extends AsyncTask<Void, Integer, Void> {
    boolean startedEmpty;
    List<ShortcutItem> results = new LinkedList<>();

    @Override
    protected Void doInBackground(Void... params) {
      WidgetBubbleUtils.cleanOrphanWidgets(prefs, hostActivity);
      startedEmpty = WelcomeActivity.cardList.isEmpty();
      // Selected ids are remembered so that the rebuilt cards keep their selection.
      Set<Integer> oldSelection = new HashSet<Integer>();
      for (ShortcutItem si : WelcomeActivity.cardList) {
        if (si.selected) {
          oldSelection.add(si.targetId);
        }
      }
      EditorWrapper edit = prefs.edit();
      BookmarkDatabase db = new BookmarkDatabase(hostActivity);
      maxId = db.nextLowWidgetId();
      List<String> sortedIds = null;
      Set<String> orphanlist = new HashSet<String>(prefs.getStringSet("widgets", new HashSet<String>()));
      Set<String> newList = new HashSet<String>();
      int targetId = 0, absTargetId = 0, importance = 0;
      // negative passes walk the widget ids, the others the orphan ids
      for (importance = -3; importance < 6; importance++) {
        // Pass 0 discards the ids collected during the widget passes and loads the orphan set. So
        // the "orphans" set written at the end holds only ids from passes 0 to 5.
        if (importance == 0) {
          newList.clear();
          orphanlist = new HashSet<String>(prefs.getStringSet("orphans", new HashSet<String>()));
        }
        // sortedIds is rebuilt only when a new source set was loaded, before pass -3 and at pass
        // 0. The sort is by string, so "9", "10", "-5" become "-5", "10", "9".
        if (orphanlist != null) {
          sortedIds = new ArrayList<String>(orphanlist);
          Collections.sort(sortedIds);
          orphanlist = null;
        }
        for (String s : sortedIds) {
          boolean used = false;
          // In the widget passes, targetId becomes db.findWidget's result, while absTargetId keeps
          // the parsed id's magnitude. On a parse failure the exception is printed and both keep
          // the previous id's values.
          try {
            targetId = Integer.parseInt(s);
            absTargetId = Math.abs(targetId);
            if (importance < 0) {
              targetId = db.findWidget(targetId);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Ids within 100 of Integer.MAX_VALUE are skipped in every pass.
          if (absTargetId >= Integer.MAX_VALUE - 100) {
            continue;
          }
          // Passes -3, -2 and -1 take findWidget results that are positive, zero and negative.
          // Passes 0 to 5 take orphan ids with a magnitude below 99999, from 99999 to 199998, and
          // above 199998, each range positive first and then negative. For example, "-150000"
          // falls in pass 3, and 0 meets both pass 0 and pass 1.
          switch (importance) {
            case -3:
              if (targetId <= 0) continue;
              break;
            case -2:
              if (targetId != 0) continue;
              break;
            case -1:
              if (targetId >= 0) continue;
              break;
            case 0:
              if (absTargetId < 99999 && targetId >= 0) break;
              else continue;
            case 1:
              if (absTargetId < 99999 && targetId <= 0) break;
              else continue;
            case 2:
              if (absTargetId >= 99999 && absTargetId <= 199998 && targetId >= 0) break;
              else continue;
            case 3:
              if (absTargetId >= 99999 && absTargetId <= 199998 && targetId <= 0) break;
              else continue;
            case 4:
              if (absTargetId > 199998 && targetId >= 0) break;
              else continue;
            case 5:
              if (absTargetId > 199998 && targetId <= 0) break;
              else continue;
          }
          // Checked once per id. Returning here skips the "orphans" write and edit.apply.
          if (isCancelled()) {
            db.close();
            return null;
          }
          // the id 99999 is counted as id 0
          int countId = targetId == 99999 ? 0 : targetId;
          // The "tasker" count is the sum of five prefixes: task, home, clock, folder and
          // shortcut.
          int amtApps = db.countLinksWithPrefix("app", countId);
          int amtLinks = db.countLinksWithPrefix("http", countId);
          int amtContacts = db.countLinksWithPrefix("contact", countId);
          int amtTasker = db.countLinksWithPrefix("task", countId) + db.countLinksWithPrefix("home", countId) + db.countLinksWithPrefix("clock", countId) + db.countLinksWithPrefix("folder", countId) + db.countLinksWithPrefix("shortcut", countId);
          int amtTotal = amtApps + amtLinks + amtContacts + amtTasker;
          // A low orphan id with no links loses its item preferences. Any other id is kept in
          // newList, and used is true only for low ids in the orphan passes.
          if (importance >= 0 && amtTotal <= 0 && absTargetId < 99999) {
            for (String prop : WidgetBubbleUtils.itemPrefKeys) {
              edit.remove(prop + absTargetId);
            }
            used = true;
          } else {
            used = importance >= 0 && absTargetId < 99999;
            newList.add("" + targetId);
          }

          // Low orphan ids lose their widget preferences whatever their counts are.
          if (absTargetId < 99999 && importance >= 0) {
            WidgetBubbleUtils.removeWidgetPrefs(prefs, edit, absTargetId);
          }
          boolean good = true;
          // When both an id and its negation are orphans, one copy is dropped, each judged by its
          // own counts. If apps outnumber contacts, the negative copy goes; otherwise the positive
          // one does. For example, with "5" and "-5" and 3 apps to 1 contact for -5, "-5" is
          // dropped.
          if (importance >= 0) {
            String af = "" + (-targetId);
            for (String e2 : sortedIds) {
              if (e2.equals(af)) {
                if ((targetId < 0) == (amtApps > amtContacts)) {
                  good = false;
                }
                break;
              }
            }
          }
          if (!good) {
            continue;
          }
          ShortcutItem si =
              new ShortcutItem(
                  hostActivity, targetId, prefs.getString("name" + absTargetId, null), amtApps, amtLinks, amtContacts, amtTasker, used, true);

          si.selected = oldSelection.contains(si.targetId);
          // targetType follows the strictly largest count: links give 0, contacts give 2, and
          // anything else gives 1. For example, 2 apps, 2 links and 1 contact gives 1, because
          // links do not exceed apps.
          if (si.category == 1) {
            si.targetType = amtLinks > amtContacts && amtLinks > amtApps ? 0 : amtContacts > amtApps && amtContacts > amtLinks ? 2 : 1;
          }
          // A card is listed if it has links, a non-zero targetType or category 0.
          if (amtTotal != 0 || si.targetType != 0 || si.category == 0) {
            results.add(si);
            if (startedEmpty) {
              WelcomeActivity.cardList.add(si);
              publishProgress(WelcomeActivity.cardList.size() - 1);
            }
          }
        }
      }
      // Ids kept during passes 0 to 5 become the new "orphans" set.
      edit.putStringSet("orphans", newList);
      edit.apply();
      db.close();
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      super.onPostExecute(result);
      // When the list had cards at the start, it is replaced in one step with the scan's results.
      if (!startedEmpty) {
        WelcomeActivity.cardList.clear();
        WelcomeActivity.cardList.addAll(results);
        adapter.notifyDataSetChanged();
      }
      loadTask = null;
      updateControls();
      scheduleHide();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      // The published value is the index of the card just appended to the shared list.
      adapter.notifyItemInserted(values[0]);
    }
  }
}
