package dyna.logix.bookmarkbubbles;

//<editor-fold desc="boilerplate">
public final class ResourceHolder
{
}
//</editor-fold>
