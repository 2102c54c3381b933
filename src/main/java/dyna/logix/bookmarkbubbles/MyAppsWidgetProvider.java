/*
 * Specializes MyWidgetProvider only by reporting widget type 1.
 */
package dyna.logix.bookmarkbubbles;

public class MyAppsWidgetProvider extends MyWidgetProvider {

    @Override
    protected int getWidgetType() {
        return 1;
    }

}
