package ant.utils;

import java.util.HashMap;

/**
 * A HashMap whose get creates, stores and returns a value from createValue() when the key is absent.
 */
public abstract class LazyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public abstract V createValue();

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		if (!containsKey(key)) {
			V value = createValue();
			put((K) key, value);
			return value;
		}
		return super.get(key);
	}
}
