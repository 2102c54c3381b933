/*
 * Dialog activity that creates a folder widget. On creation it reserves the next low widget id
 * from the database, shows the folder icon and pre-fills a label. The user may replace the icon
 * through a BubbleEditor, whose picker and crop results arrive in onActivityResult. configClick
 * returns the id, the name, the type plus 10 and any custom bitmap as the result. Subclasses
 * change only getFolderType.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.bubbles.ui.BubbleEditor;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

public class CreateAppsFolder extends PremiumActivity {
    /**
     * Reserved once in onCreate and returned unchanged in the result intent.
     */
    private int nextFolderId;
    /**
     * Null means the default folder icon; editImage creates it and resetIcon clears it.
     */
    private BubbleEditor iconEditor;

    private void resetIcon() {
        iconEditor = null;
        ((ImageView) findViewById(R.id.bubble)).setImageResource(WidgetBubbleUtils.folderIconIds[getFolderType() % 10]);
    }

    public void configClick(View v) {
        Context context = getApplicationContext();
        // The type is offset by 10, so an apps folder of type 1 is sent as 11; the bitmap is null
        // when no custom icon was applied.
        setResult(RESULT_OK,
                WidgetBubbleUtils.createFolderIntentWithIcon(true, context, nextFolderId,
                        ((EditText) findViewById(R.id.pop_name)).getText().toString(),
                        getFolderType() + 10, iconEditor == null ? null : iconEditor.iconBitmap));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only while an editor exists: 7171 carries a picked photo and 7172
        // a crop result.
        if (iconEditor != null)
            if (requestCode == 7171)
                iconEditor.onPhotoPicked(resultCode, data);
            else if (requestCode == 7172)
                iconEditor.onCropResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_popup_dialog);
        findViewById(R.id.pop_create).setVisibility(View.VISIBLE);
        BookmarkDatabase db = new BookmarkDatabase(this);
        nextFolderId = db.nextLowWidgetId();
        db.close();
        ((EditText) findViewById(R.id.pop_name)).setText(
            WidgetBubbleUtils.buildWidgetLabel(context, nextFolderId, getFolderType()));

        resetIcon();
    }

    public void editImage(View v) {
        iconEditor = new BubbleEditor(this, 0, true, ((ImageView) findViewById(R.id.bubble)).getDrawable(),
            new Runnable() {@Override public void run() {
                // Runs when the editor reports back: useDefault restores the table icon, while
                // applyRequested shows the new bitmap and warns with its width when it is narrower
                // than the system app icon size.
                if (iconEditor != null) {
                    if (iconEditor.useDefault)
                        resetIcon();
                    else if (iconEditor.applyRequested) {
                        int icon_size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                        if (iconEditor.iconBitmap.getWidth() < icon_size)
                            Toast.makeText(context, getString(R.string.ideal_dial) +  " [" +
                                    iconEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
                        WidgetBubbleUtils.setPreviewBitmap((ImageView) findViewById(R.id.bubble), iconEditor.iconBitmap);
                    }
                }
            }}
        );
    }
    public void popup_youtube(View v) {
        showTroubleshootLicense(null, R.string.popup_video_link, "u");
    }

    /**
     * Base type 1; subclasses return other values to change both the icon and the result type.
     */
    protected int getFolderType() {
        return 1;
    }
}
