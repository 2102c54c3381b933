package dyna.logix.bookmarkbubbles.io;

/**
 * Second import entry (the strict importer), switched on and off from the widget settings page.
 */
public class CloudZipReceiver2 extends CloudZipReceiver {
}
