/*
 * Edits the clock bubble of one widget in a dialog-sized window. onCreate reads the widget slot
 * from the intent, sizes the window to the screen and sets up controls for the clock's id. When an
 * id is given, a background task collects move targets and enables the move control only if any
 * exist. The plus and minus buttons change the clock size and save it at once, move reassigns the
 * clock's weight, and delete removes the clock; each marks a change through onDataChanged. onPause
 * then refreshes the widgets, and also applies the freeze state when the size differs from its
 * value before the first resize.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditClockBubble extends AppGlobals {
    /**
     * Set through onDataChanged; onPause acts on it once and then resets it.
     */
    boolean sizeChanged=false;
    /**
     * Clock size before the first plus or minus press; it stays null until then, so onPause checks
     * the freeze state only after a resize.
     */
    Integer originalSize=null;
    int savedWidgetId;
    private ArrayList<String> moveTargetNames;
    private List<Integer> moveKeys, moveIds;
    int pendingWidgetId;

    @Override
    void onThemeChanged(){
        // Reveals the save and resize controls once; if save is already visible, the call changes
        // nothing.
        Button btnSave = findViewById(R.id.save);
        if(btnSave.getVisibility()==View.VISIBLE)
            return;
        btnSave.setVisibility(View.VISIBLE);
        findViewById(R.id.resize).setVisibility(View.VISIBLE);
        updateSizeText();
    }

    @Override
    protected void applyOffset(int i) {
        // clock bubbles have no offset to apply
    }

    @Override
    protected void onDataChanged(boolean dirty) {
        sizeChanged = dirty;
    }


    /**
     * Collects move targets off the UI thread, using AdPromptActivity.activeInstance as the
     * context; if that is null, the lists stay empty and the move control ends up disabled.
     */
    class MoveTargetsLoader extends AsyncTask {
        @Override
        protected Object doInBackground( final Object... params) {
            moveKeys = new LinkedList<>();
            moveIds = new LinkedList<>();
            moveTargetNames = new ArrayList<>();
            PremiumActivity activity = AdPromptActivity.activeInstance;
            if(activity != null) {
                WidgetBubbleUtils.collectWidgetEntries(activity, prefs, (flags & 1) > 0, moveTargetNames, moveKeys, moveIds, themeSlot);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if(findViewById(R.id.cbMove)!=null)
                findViewById(R.id.cbMove).setEnabled(!moveTargetNames.isEmpty());
        }
    }

    public void delete(View view) {
        // With no clock, nothing is deleted, but the activity still closes.
        if(themeModel.clock!=null) {
            BookmarkDatabase db = new BookmarkDatabase(this);
            db.deleteById(themeModel.clock.id);db.close();
            onDataChanged(true);
        }
        finish();
    }

    public void move(View view) {
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1);
        for (String target : moveTargetNames) {
            modeAdapter.add(target);
        }
        // Both ids record the slot the clock is in when the dialog opens.
        pendingWidgetId = savedWidgetId = themeSlot;
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setTitle(R.string.move_to_cloud).setIcon(R.drawable.ic_analog)
                .setNegativeButton(android.R.string.cancel, null)
                .setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The new weight is stored with the clock. A failure is logged and the
                            // dialog still closes.
                            themeModel.clock.weight = moveKeys.get(which);
                            themeModel.saveClock();
                            onDataChanged(true);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        uiHandler=new Handler();
        super.onCreate(savedInstance);
        if(getIntent()==null){
            finish();
            return;
        }
        themeSlot=getIntent().getIntExtra("widget_id", 0);

        setContentView(R.layout.edit_widget_clock_bubble);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // In portrait the window takes the full width and expandSize is set to 70; in landscape it
        // takes 70% of the width, so 2000 px gives 1400.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            params.width = metrics.widthPixels;
            expandSize = 70;
        }
        else {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            params.width = (metrics.widthPixels * 70) / 100;
        }
        window.setAttributes(params);
        setupControls(getIntent().getLongExtra("id", 0));
        // Without an id extra, the move control is hidden and the delete button is relabelled as
        // cancel.
        if(getIntent().hasExtra("id"))
            new MoveTargetsLoader().executeOnExecutor(executor);
        else{
            findViewById(R.id.cbMove).setVisibility(View.GONE);
            ((Button)findViewById(R.id.delete)).setText(R.string.button_cancel);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(sizeChanged) {
            // The weight is always sent negative with code -1, so a weight of 5 or -5 both send
            // -5.
            WidgetBubbleUtils.refreshWidgets(this, -1, -Math.abs(themeModel.clock.weight));
            if(originalSize!=null && originalSize!=themeModel.clock.size) {
                String warn = WidgetBubbleUtils.applyFreezeState(context, prefs, themeModel.clock.weight);
                if (warn != null)
                    Toast.makeText(context, getString(R.string.v9778_size_changed) + ":\n" + warn, Toast.LENGTH_LONG).show();
            }
        }
        // Cleared even when nothing changed, so the next pause refreshes only after a new change.
        sizeChanged=false;
    }

    public void plusminus(View view) {
        if(originalSize==null)
            originalSize=themeModel.clock.size;
        // Minus stops at 1; pressing it at size 1 returns before anything is marked or saved.
        if(view.getId()==R.id.plus){
            themeModel.clock.size++;
        }else if(themeModel.clock.size>1){
            themeModel.clock.size--;
        } else return;
        onDataChanged(true);
        updateSizeText();
        themeModel.saveClock();
    }

    /**
     * Size changes are saved as they are made, so save only closes the activity and onPause does
     * the refresh.
     */
    public void save(View view) {
        finish();
    }

    private void updateSizeText() {
        ((TextView)findViewById(R.id.size)).setText(String.valueOf(themeModel.clock.getSize()));
    }
}
