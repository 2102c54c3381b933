package app.ui;

/**
 * Implemented by the drawer screen that hosts the drawer pages: told when a page's view has been
 * laid out, so that it can refresh its cards and buttons.
 */
public interface WearStateListener {
    void onRefreshUi();
}
