package app.bubbles.ui;

/**
 * What BubbleEditor is handed for a watch or folder bubble (types 4 and 6): its title, its
 * preference key and the path of its icon, if any.
 */
public class TaskerShortcut {
	public String title;
	public String key;
	public String iconPath;
}
