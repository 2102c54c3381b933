package dyna.logix.bookmarkbubbles;

//<editor-fold desc="boilerplate">
public final class ConstantsHolder
{
}
//</editor-fold>
