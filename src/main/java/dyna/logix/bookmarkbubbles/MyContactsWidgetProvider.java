/*
 * Specializes MyWidgetProvider only by reporting widget type 2.
 */
package dyna.logix.bookmarkbubbles;

public class MyContactsWidgetProvider extends MyWidgetProvider {

    @Override
    protected int getWidgetType() {
        return 2;
    }

}
