/*
 * Handles the neutral button that DialogShowListener wires up: bubbleType 9 runs a new
 * UrlCallTask, 10 starts an activity built from the second colon-separated field of data, and
 * other types do nothing.
 */
package app.bubbles.ui;

import android.view.View;

import dyna.logix.bookmarkbubbles.shared.CallURL;

class ActionClickListener implements View.OnClickListener{
    final DialogShowListener dialogListener;
    @Override
    public void onClick(View v) {
        if(dialogListener.editor.bubbleType == 9){
            dialogListener.editor.new UrlCallTask().execute();
        }else if(dialogListener.editor.bubbleType == 10){
            // Data with no colon, or any failure building or starting the Intent, is printed and
            // ignored.
            try {
                dialogListener.editor.activity.startActivity(CallURL.intentFromBase64(dialogListener.data.split(":")[1]));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    ActionClickListener(DialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }
}
