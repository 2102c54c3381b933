package app.cloud;

/**
 * One setting for the watch: a key and its value (a Boolean, Integer, Long, Float or String).
 */
public class KeyValue {
	public final String key;
	public final Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
