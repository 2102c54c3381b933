/*
 * Folder dialog variant that creates folders of type 2.
 */
package dyna.logix.bookmarkbubbles.util;

public class CreateContactsFolder extends CreateAppsFolder {
    @Override
    protected int getFolderType() {
        return 2;
    }
}
