package dyna.logix.bookmarkbubbles;

/**
 * Watch sync service started after the watch settings arrive; works as Marker does.
 */
public class Placeholder extends Marker
{
}
