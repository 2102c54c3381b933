/*
 * Holds the data for one adapter row, deriving the target type and category from a signed target
 * id.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

public class ShortcutItem {
    String label;
    int targetType;
    int targetId;
    int category;
    boolean selected;
    int appsCount=0;
    int bookmarkCount=0;

    public ShortcutItem(Context context, int targetId, String displayLabel, int cntApps, int cntBookmarks, int cntContacts, int cntTasker, boolean isFolder, boolean selected) {
        category = isFolder ? 1 : 0;
        appsCount = cntApps;
        bookmarkCount = cntBookmarks;
        contactsCount = cntContacts;
        taskerCount = cntTasker;
        this.selected = selected;

        this.targetId = Math.abs(targetId);
        // An id of 0 or 99999 gives type 0, a negative id gives 2 and a positive id gives 1; for
        // example, -42 becomes targetId 42 with type 2.
        targetType = this.targetId == 0 || this.targetId == 99999 ? 0 : (targetId < 0 ? 2 : 1);
        // Ids of 99999 or more override the folder flag: 99999 to 199997 give category 2, and
        // 199998 or more give category 3.
        category = this.targetId >= 99999 ? (this.targetId >= 99999 * 2 ? 3 : 2) : category;
        label = displayLabel == null ? WidgetBubbleUtils.buildWidgetLabel(context, this.targetId, targetType) : displayLabel;
    }

    int contactsCount=0;
    int taskerCount=0;
}
