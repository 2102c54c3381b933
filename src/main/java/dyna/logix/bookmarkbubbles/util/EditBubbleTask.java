/*
 * Opens an editor for one stored bookmark bubble and writes the user's edits back to the database.
 * onCreate reads the bubble id, widget id and picker mode from the launching intent and loads the
 * bookmark. It splits the bookmark's colon-separated link to choose a bubble type, title, colours
 * and icon, and hands these to a BubbleEditor with a finishing runnable and a delete runnable.
 * When the editor finishes, the finishing runnable may start a picker, uninstall, app-details or
 * store screen. It then either offers a move dialog or saves at once through applyEdits, which
 * rewrites the link for the type, stores the bookmark, refreshes widgets and closes. Image pick
 * and crop results are passed back into the same editor session.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.bubbles.ui.BubbleEditor;
import app.bubbles.ui.IconPackHelper;
import app.cloud.Bookmark;
import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditBubbleTask extends PremiumActivity {
    private String tag5 = getClass().getSimpleName();
    /**
     * Row id of the bookmark being edited; a zero id from the intent means there is nothing to
     * edit, and the activity finishes at once.
     */
    long bubbleId;
    private BubbleEditor bubbleSession;
    private int widgetId;
    /**
     * Read from the "amI" extra; a non-zero value is passed to the editor as a flag, and 2 selects
     * the contact list instead of the app list when the finisher restarts a picker.
     */
    private int pickerMode;
    /**
     * Filled in parallel by collectWidgetEntries in showMoveDialog; entry i of each list matches
     * row i of the move dialog and gives the new weight and the size passed to applyEdits.
     */
    private List<Integer> moveKeys, moveIds;
    /**
     * Both are set to the bookmark's weight when the move dialog opens; when moved is true,
     * applyEdits also refreshes the widget for originalPosition.
     */
    int previousPosition=-1, originalPosition=-1;
    boolean moved=false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // 7171: picked image, 7172: cropped image
switch(requestCode) {
    case 7171:
        if(bubbleSession!= null)
            bubbleSession.onPhotoPicked(resultCode, imageReturnedIntent);
        break;
    case 7172:
        if(bubbleSession!= null)
            bubbleSession.onCropResult(resultCode, imageReturnedIntent);
        break;

    default:
        break;
}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            Intent intent = getIntent();
            // A missing id extra yields 0, which the check below treats as nothing to edit.
            bubbleId = intent.getLongExtra("id", 0);
            widgetId = intent.getIntExtra("widget", 0);
            pickerMode=intent.getIntExtra("amI", 0);
            if (bubbleId==0) {
                // Android requires super.onCreate to be called even when the activity finishes
                // immediately.
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        try {
            // Finishes whatever activity AdPromptActivity.activeInstance holds before this editor
            // is set up; any error while doing so is ignored.
            if(AdPromptActivity.activeInstance != null){
                AdPromptActivity.activeInstance.finish();
            }
        }catch(Exception ignored){ }
        super.onCreate(savedInstanceState);

        File filesDir = getFilesDir();
        Bitmap b=null;
        int defaultColor=0;
        // A file named icon<id>.png in private storage supplies the bitmap used as the shortcut
        // icon and a default colour derived from it; without the file, b stays null and the colour
        // stays 0.
        File danglingResized = new File(filesDir, "icon" + bubbleId + ".png");
        if(danglingResized.exists()) {
            b = BitmapFactory.decodeFile(filesDir + "/icon" + bubbleId + ".png");
            defaultColor = WidgetBubbleUtils.adjustColorForBackground(b, -2);
        }
        BookmarkDatabase db=new BookmarkDatabase(this);
        // The database is closed right after the read; a null result means the row no longer
        // exists, so a toast is shown and the activity ends.
        Bookmark bookmark = db.readBookmark(bubbleId);db.close();
        if(bookmark==null){
            Toast.makeText(this, R.string.v965_missing_components, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String title="";

        int type=1;
        int color = defaultColor;
        int resId = 0;
        String[] params={};
        Drawable selectedIcon=null;
        ResolveInfo resolveInfo=null;
        String url=null, targetDesc=null;
        // Links are colon-separated: "task:Label:12:-1" splits to task, Label, 12, -1, giving
        // title Label, resId 12 and colour -1. If the split throws, a fixed three-part app link is
        // used so the index lookups below still find parts.
        try{
            params=bookmark.link.split(":");
        } catch(Exception e){
            e.printStackTrace();
            params="app:dyna.logix.bookmarkbubbles:data.corruption".split(":");
        }
        // Type codes handed to BubbleEditor: 1 for app:, 6 for folder:, 3 for contact:, 0 for
        // task:, 10 for shortcut:, 9 for home:, and 2 for anything else, where the whole link is
        // the title.
        if(bookmark.link.startsWith("app:")) {
            type = 1;
            try {
                PackageManager pm = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // First tries the exact package and class from app:<package>:<class>. If that no
                // longer resolves, any launcher activity of the same package is used instead.
                mainIntent.setClassName(params[1], params[2]);
                resolveInfo = pm.resolveActivity(mainIntent, 0);
                if (resolveInfo == null) {
                    mainIntent = new Intent();
                    mainIntent.setPackage(params[1]);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    resolveInfo =  pm.resolveActivity(mainIntent, 0);
                    title = resolveInfo.loadLabel(pm).toString();
                }
                title = resolveInfo.activityInfo.loadLabel(pm).toString();
                // The icon is loaded into a throwaway ImageView through IconPackHelper and read
                // back as a Drawable; restoreDisplayMetrics is called once loading is done.
                ImageView imageView = new ImageView(this);
                IconPackHelper iconPackHelper = new IconPackHelper(this, widgetId);
                resolveInfo = pm.resolveActivity(mainIntent, 0);
                iconPackHelper.loadActivityIcon(imageView, resolveInfo);
                selectedIcon = imageView.getDrawable();
                iconPackHelper.restoreDisplayMetrics();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (bookmark.link.startsWith("folder:")) {
                type = 6;
                try {
                    PackageManager pm = getPackageManager();
                    final Intent mainIntent = new Intent();
                    // folder:<key>:<class> names a class inside this app. The folder's name is
                    // kept in prefs under "name" plus the key with dashes removed, the same key
                    // applyEdits writes back.
                    mainIntent.setClassName(getPackageName(), params[2]);
                    resolveInfo = pm.resolveActivity(mainIntent, 0);
                    title = prefs.getString("name" + params[1].replace("-", ""), "");
                    ImageView imageView = new ImageView(this);
                    IconPackHelper iconPackHelper = new IconPackHelper(this, widgetId);
                    resolveInfo = pm.resolveActivity(mainIntent, 0);
                    iconPackHelper.loadActivityIcon(imageView, resolveInfo);
                    selectedIcon = imageView.getDrawable();
                    iconPackHelper.restoreDisplayMetrics();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }else if(bookmark.link.startsWith("contact:")){
            type=3;
            // The title comes from the third part only when that part exists.
            if(params.length>2)
                title=params[2];
        } else if(bookmark.link.startsWith("task:")){
            type=0;
            // A malformed number stops parsing at that field; fields already read are kept and the
            // rest keep their defaults.
            try {
                if (params.length > 1)
                    title = params[1];

                if (params.length > 2)
                    resId = Integer.parseInt(params[2]);

                if (params.length > 3)
                    color = Integer.parseInt(params[3]);
            }catch (NumberFormatException ignored){ }
        } else if(bookmark.link.startsWith("shortcut:")){
            type=10;
            // Everything after the first colon becomes the title; the bitmap from icon<id>.png
            // becomes the icon when that file existed.
            title = bookmark.link.substring(bookmark.link.indexOf(":")+1);
            if(b!=null)
                selectedIcon=new BitmapDrawable(b);

        } else if(bookmark.link.startsWith("home:")){
            type=9;
            try {
                if (params.length > 1)
                    title = params[1].replace("▓", ":");

                if (params.length > 2)
                    url = params[2];

                if (params.length > 3)
                    resId = Integer.parseInt(params[3]);

                if (params.length > 4)
                    color = Integer.parseInt(params[4]);

                if (params.length > 5)
                    targetDesc = params[5];
            }catch (NumberFormatException ignored){ }
        }else{
            type=2;
            title = bookmark.link;
        }
        // Final copies so the anonymous runnables can read the type and the link parts.
        final int bubbleType = type;
        final String[] parts = params;
        final EditBubbleTask self = this;
        final Runnable finisher= new Runnable() {
            @Override
            public void run() {
                // On applyRequested, edit state is cleared and a picker is started in a new,
                // cleared task. For a folder with a non-zero key, the key becomes the widget id,
                // and a negative key selects the contact picker: key "-5" gives widgetId -5 and
                // pickerMode 2.
                if(bubbleSession.applyRequested){
                    clearEditState();

                    if(bubbleType==6 &&  !"0".equals(parts[1])){
                        widgetId = Integer.parseInt(parts[1]);
                        pickerMode= widgetId <0?2:1;
                    }
                    Intent myIntent = new Intent(self, pickerMode==2?ListContactsActivity.class:ListAppsActivity.class);
                    try {
                        myIntent.putExtra("widget", widgetId);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                        startActivity(myIntent);
                    }catch(Exception ignored){
                        ignored.printStackTrace();
                    }
                }else if (bubbleSession.selectedAction==R.id.uninstall) {

                    try {
                        Uri packageUri = Uri.parse("package:" + parts[1]);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        startActivity(uninstallIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(bubbleSession.selectedAction==R.id.info){
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", parts[1], null));
                    startActivity(intent);
                } else if (bubbleSession.selectedAction==R.id.store) {
                    try{
                        Uri uri = Uri.parse("market://details?id="+parts[1]);
                        // The store intent is limited to the com.android.vending package; if
                        // startActivity throws, the error is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW,uri).setPackage("com.android.vending"));
                    }catch(Exception e){e.printStackTrace();}
                }
                // Whatever action ran, the edits are saved afterwards. With useDefault the move
                // dialog is offered first; otherwise applyEdits uses the editor's size.
                if(bubbleSession.useDefault)
                    showMoveDialog(bookmark, bubbleType);
                else
                    applyEditsDefault(bookmark, bubbleType);
            };
        };
        // The second runnable deletes the bubble, sets "reusable" to false, refreshes the widget
        // for the bookmark's weight and closes. Home bubbles pass their url in place of
        // resolveInfo.
        bubbleSession = new BubbleEditor(type, this, title, color, resId, (int) bookmark.id, finisher, bookmark.size, selectedIcon,
                new Runnable() {
                    @Override
                    public void run() {
                        BookmarkDatabase db = new BookmarkDatabase(self);
                        db.deleteById(bubbleId);db.close();
                        prefs.edit().putBoolean("reusable", false).apply();
                        notifyWidgetSize(bookmark.weight);
                        finish();
                    }
                }, pickerMode!=0,
                widgetId, false, url==null?resolveInfo:url, null, targetDesc);
    }
    /**
     * Copies the editor's changes into bookmark, stores it and closes the activity. position is
     * the new size, and -1 or below means the editor's size value. A size that differs from the
     * stored one runs applyFreezeState for the bubble's widget and shows any warning it returns.
     */
    void applyEdits(Bookmark bookmark, int type, int position){
        BookmarkDatabase db = new BookmarkDatabase(context);
        if(position <= -1)
            position = bubbleSession.getSizeValue();
        if(position!=bookmark.size){
            String warn=WidgetBubbleUtils.applyFreezeState(context, prefs, bookmark.weight);
            if(warn!=null)
                Toast.makeText(context, getString(R.string.v9778_size_changed) + ":\n" +warn, Toast.LENGTH_LONG).show();
        }
        bookmark.setSize(position);
        // For plain links, the edited name becomes the link itself.
        if(type == 2)
            bookmark.link=bubbleSession.getName();

        if(type == 6 ) {
            try{
                // This is the same prefs key onCreate read the folder title from.
                String widgetKey = bookmark.link.split(":")[1].replace("-", "");
                prefs.edit().putString("name"+widgetKey, bubbleSession.getName()).apply();
            } catch (Exception e) { e.printStackTrace();}
        } else if(type == 0){
            // Task links are rebuilt from the editor's label and its two colours.
            bookmark.link="task:"+bubbleSession.label+":"+bubbleSession.foregroundColor+":"+bubbleSession.backgroundColor;
        }else if(type == 10){
            // Colons in the new label become '=' so the link keeps its structure. Searching from
            // index 9 skips the colon of "shortcut:", so the old label is dropped:
            // "shortcut:Old:xyz" renamed to New gives "shortcut:New:xyz".
            String label=bubbleSession.getName().replace(":", "=");
            String intent = bookmark.link;
            bookmark.link="shortcut:"+label+intent.substring(intent.indexOf(":", 9));
        }else if(type == 9){
            bookmark.link="home:"+ bubbleSession.getName().replace(":", "▓")+":"+
                    bubbleSession.serializeFields()+":"+bubbleSession.foregroundColor+":"+bubbleSession.backgroundColor +(bubbleSession.undoText==null?"":":"+bubbleSession.undoText);
        }
        // When icons were edited but saveIcons returns false, getFreshFile is called for
        // link<id>.png instead.
        if(bubbleSession.dirty && !bubbleSession.saveIcons(""+bookmark.id, true))
                bubbleSession.getFreshFile("link"+bookmark.id+".png");
        db.updateBookmark(bookmark);db.close();
        notifyWidgetSize(bookmark.weight);
        // A moved bubble also refreshes the widget whose weight it had before the move.
        if(moved)
            notifyWidgetSize(originalPosition);
        finish();
    }

    /**
     * Lists the widgets that collectWidgetEntries returns; picking one sets the bookmark's weight
     * from moveKeys and saves with the size from moveIds. Cancel, back, or an empty list saves
     * without moving. Bit 0 of flags marks pro; a non-pro user whose weight is 0 or 99999 sees a
     * go-pro toast when the list is empty.
     */
    void showMoveDialog(final Bookmark bookmark, final int type) {
        moveKeys = new LinkedList<>();
        moveIds = new LinkedList<>();
        ArrayList<String> moveTargetNames = new ArrayList<>();
        boolean pro=(flags&1)>0;
        int desired = bookmark.weight;
        WidgetBubbleUtils.collectWidgetEntries(this, prefs, pro, moveTargetNames, moveKeys, moveIds, desired);
        if (moveTargetNames.isEmpty()) {
            if(!pro && (desired == 0 || desired == 99999))
                Toast.makeText(this, R.string.action_go_pro, Toast.LENGTH_SHORT).show();
            applyEditsDefault(bookmark, type);
            return;
        }
                ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_1);
                for (String target : moveTargetNames) {
                    modeAdapter.add(target);
                }
        previousPosition=desired;
        originalPosition=desired;
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setTitle(R.string.move_to_cloud)
                .setIcon(WidgetBubbleUtils.shortcutIconIds[type])
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                applyEditsDefault(bookmark, type);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                applyEditsDefault(bookmark, type);
            }
        })
                        .setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bookmark.weight= moveKeys.get(which);
                                moved=true;
                                applyEdits(bookmark, type, moveIds.get(which));
                            }
                        }).create();
        // The negative button exists only once the dialog is shown, so its row is fitted in the
        // show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                WidgetBubbleUtils.fitButtonRow(btn);
            }
        });
        dialog.show();
    }
    /**
     * -1 makes applyEdits take the size from the editor.
     */
    void applyEditsDefault(Bookmark bookmark, int type) {
        applyEdits(bookmark, type, -1);
    }

    /**
     * Only weights with an absolute value below 99999 refresh widgets. A positive weight is
     * negated and sent with code 1, a negative one is sent unchanged with code 2, and zero uses
     * code 0: 7 sends (1, -7) and -7 sends (2, -7).
     */
    void notifyWidgetSize(int position) {
        if(Math.abs(position)<99999) {
            int waxChange = position > 0? 1 : (position < 0 ? 2 : 0);
            int newValue = position > 0 ? -position : position;
            WidgetBubbleUtils.refreshWidgets(this, waxChange, newValue);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Disables the transition animation when the editor leaves the screen.
        overridePendingTransition(0, 0);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Menu listeners on the editor are cleared and any error is ignored; a garbage collection
        // is then requested.
        try{
            if(bubbleSession!= null)
            bubbleSession.clearMenuListeners();
        }catch(Exception ignored){}
        System.gc();

    }
}
