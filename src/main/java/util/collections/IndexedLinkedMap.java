package util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the IterableMap in order to search a key in O(1)
 * using an internal index map, while keeping the insertion order of the keys.
 */
public class IndexedLinkedMap extends IterableMap {

	private HashMap map = new HashMap();

	protected Node findNode(Object key) {
		return (Node) map.get(key);
	}

	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	public Object remove(Object key) {
		Object value = super.remove(key);
		map.remove(key);
		return value;
	}

	public Map.Entry getEntry(Object key) {
		return contains(key) ? (Node) map.get(key) : null;
	}

	/**
	 * Appends an element to the list of elements if the specified key
	 * isn't already included.
	 * 
	 * @return the value already stored for the key, or null if it was added
	 */
	public Object putIfAbsent(Object key, Object object) {

		Node node = findNode(key);
		if (node != null) {
			return node.value;
		}

		node = addNode(key, object);

		map.put(key, node);
		return null;
	}
}
