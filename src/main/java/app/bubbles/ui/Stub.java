package app.bubbles.ui;

/**
 * Empty class with no fields or methods.
 */
public class Stub {
}
