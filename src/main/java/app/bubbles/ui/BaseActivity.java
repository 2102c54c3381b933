package app.bubbles.ui;

/**
 * Declares no members of its own. Subclasses get everything from AppCompatActivity through it.
 */
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

}
