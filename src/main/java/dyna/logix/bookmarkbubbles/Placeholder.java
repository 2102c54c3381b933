package dyna.logix.bookmarkbubbles;

/**
 * Has no members; it is used only as a type.
 */
public class Placeholder
{
}
