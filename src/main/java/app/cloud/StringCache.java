package app.cloud;

/**
 * Names of the text files that a watch theme keeps beside its icons (in "myth&lt;id&gt;/").
 * No caller names one, so the list is empty.
 */
public class StringCache {
	public static final String[] cachedNames = new String[0];
}
