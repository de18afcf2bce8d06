// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** String options by key. */
public class Config implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> values = new HashMap<String, String>();

	/** The value of key; NoSuchConfigOptionException when absent. */
	public String getValue(String key) {
		String v = values.get(key);
		if (v == null) {
			throw new NoSuchConfigOptionException(key);
		}
		return v;
	}

	public String getValue(String key, String defaultValue) {
		String v = values.get(key);
		return v == null ? defaultValue : v;
	}

	public int getIntValue(String key) {
		return Integer.parseInt(getValue(key).trim());
	}

	public int getIntValue(String key, int defaultValue) {
		return values.containsKey(key) ? getIntValue(key) : defaultValue;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void setIntValue(String key, int value) {
		setValue(key, String.valueOf(value));
	}

	public Set<String> getAllKeys() {
		return Collections.unmodifiableSet(values.keySet());
	}

	/** Copies every key of other into this config. */
	public void merge(Config other) {
		values.putAll(other.values);
	}
}
