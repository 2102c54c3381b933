/*
 * Folder dialog variant that creates folders of type 0.
 */
package dyna.logix.bookmarkbubbles.util;

public class CreateBookmarkFolder extends CreateAppsFolder {
    @Override
    protected int getFolderType() {
        return 0;
    }
}
