package app.bubbles.ui;

import dyna.logix.bookmarkbubbles.Marker;

/**
 * Watch sync service started after the watch settings arrive; works as Marker does.
 */
public class Stub extends Marker {
}
