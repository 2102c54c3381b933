package app.bubbles.ui;

/**
 * Declares no members of its own. Subclasses get everything from e_2 through it.
 */
public class BaseActivity extends androidx.appcompat.app.e_2 {

}
