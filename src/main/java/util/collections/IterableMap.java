/*
 * Doubly linked list of unchangeable key-value nodes kept in insertion order, where keys are found
 * by a linear scan unless a subclass overrides findNode. Each iterator handed out is registered in
 * a weak map, so that remove can notify it of the node being unlinked before the links change.
 * This lets iteration carry on past removals. Ascending and descending iterators walk between
 * fixed start and end nodes, while the listener iterator starts at head and tracks the last node
 * it returned.
 */
package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * implementation of link list of map.
 * It's possible to iterate the elements in inverse/direct order, using the Collections API
 * and the other iterator : {@link ListenerIterator}
 */
public class IterableMap implements Iterable {

	/**
	 * Entries cannot be changed once created; equals and hashCode call methods on key and value,
	 * so a null key or value throws NullPointerException there.
	 */
	static class Node implements Map.Entry {
		Node next;
		Node prev;

		final Object key;
		final Object value;

		Node(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {

			if (obj == this)
				return true;

			if (!(obj instanceof Node))
				return false;

			Node entry = (Node) obj;

			return key.equals(entry.key) && value.equals(entry.value);
		}

		@Override
		public Object getKey() {
			return key;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public Object setValue(Object object) {

			throw new UnsupportedOperationException(
					"An entry modification is not supported");
		}

		public String toString() {

			return key + "=" + value;
		}
	}

	interface RemoveListener {
		void removed(Node node);
	}

	/**
	 * Holds the live iterators as keys; because the keys are weak, an iterator that is no longer
	 * referenced can be collected without being unregistered.
	 */
	private WeakHashMap iterators = new WeakHashMap();

	private int count = 0;
	Node head;
	private Node tail;

	/**
	 * Appends at the tail without checking for an existing key; in an empty list the new node
	 * becomes both head and tail.
	 */
	protected Node addNode(Object key, Object value) {
		Node node = new Node(key, value);

		++count;

		Node oldTail = tail;
		if (oldTail == null) {
			head = node;
		} else {
			oldTail.next = node;
			node.prev = oldTail;
		}

		tail = node;

		return node;
	}

	public Iterator descendingIterator() {

		DescendingIterator it = new DescendingIterator(tail, head);
		iterators.put(it, Boolean.FALSE);
		return it;
	}

	public Map.Entry eldest() {
		return head;
	}

	protected Node findNode(Object key) {
		for (Node t = head; t != null; t = t.next) {
			if (t.key.equals(key)) {
				return t; // found
			}
		}
		return null; // not found
	}

	public ListenerIterator listenerIterator() {
		ListenerIterator it = new ListenerIterator();
		iterators.put(it, Boolean.FALSE);
		return it;
	}

	public Map.Entry newest() {
		return tail;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (!(obj instanceof IterableMap))
			return false;

		IterableMap map = (IterableMap) obj;

		// Sizes are compared first and then entries pairwise in iteration order, so equal maps
		// must hold equal entries in the same order.
		if (size() != map.size())
			return false;

		Iterator iter1 = iterator();
		Iterator iter2 = map.iterator();

		while (iter1.hasNext() && iter2.hasNext()) {

			Map.Entry entry = (Map.Entry) iter1.next();
			Object object = iter2.next();

			if (entry == null && object != null
					|| (entry != null && !entry.equals(object))) {
				return false;
			}

		}

		if (iter1.hasNext() || iter2.hasNext())
			return false;

		return true;
	}

	public Object remove(Object key) {
		Node node = findNode(key);
		if (node == null) {
			return null;
		}

		--count;

		// Listeners run before the node is unlinked, so the iterators can still read the removed
		// node's prev and next.
		if (!iterators.isEmpty()) {
			for (RemoveListener removeListener : (Set<RemoveListener>) iterators
					.keySet()) {
				removeListener.removed(node);
			}
		}
		Node prev = node.prev;
		Node next = node.next;
		if (prev != null) {
			prev.next = next;
		} else {
			head = next;
		}
		if (next != null) {
			node.next.prev = prev;
		} else {
			tail = prev;
		}

		// Clearing the links stops the detached node from holding on to its former neighbours.
		node.next = node.prev = null;

		return node.value;
	}

	@Override
	public int hashCode() {
		int i = 0;
		// This is a sum of entry hashes, so it does not depend on order, although equals does.
		for (Object entry : this) {
			i += entry.hashCode();
		}

		return i;
	}

	@Override
	public Iterator iterator() {
		AscendingIterator it = new AscendingIterator(head, tail);
		iterators.put(it, Boolean.FALSE);
		return it;
	}

	public int size() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");

		Iterator iter = iterator();
		while (iter.hasNext()) {
			builder.append(iter.next().toString());
			if (iter.hasNext())
				builder.append(", ");
		}
		return builder.append("]").toString();
	}

	private class ListenerIterator implements Iterator, RemoveListener {

		private boolean beforeFirst = true;

		// current element is last one returned by next
		private Node current;

		/**
		 * Moving current back to its predecessor makes the next call return the removed node's
		 * successor; when there is no predecessor, the iterator restarts at head, which by then is
		 * that same successor.
		 */
		@Override
		public void removed(Node node) {
			if (node == current) {
				current = current.prev;
				beforeFirst = (current == null);
			}
		}

		@Override
		public Map.Entry next() {

			if (beforeFirst) {
				beforeFirst = false;
				current = head;
			} else {
				current = current != null ? current.next : null;
			}

			return current;
		}

		@Override
		public boolean hasNext() {

			if (beforeFirst) {
				return head != null;
			} else {
				return (current != null && current.next != null);
			}
		}
	}

	private abstract static class LinkedIterator implements Iterator,
			RemoveListener {

		// The end of the iteration.
		Node end;
		// The next element to return (unless we're at the end).
		Node next;

		/**
		 * An empty map passes null for both nodes, so hasNext is false from the start.
		 */
		LinkedIterator(Node next, Node end) {
			this.end = end;
			this.next = next;
		}

		private Node computeNext() {
			// Nothing follows once the end node has been returned, or when end is null.
			if ((next == end) || end == null) {
				return null;
			} else {
				return step(next);
			}
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public void removed(Node node) {
			// When the removed node was both next and end, the iteration is over.
			if (end == node && node == next) {
				next = end = null;
			}

			// the end node was removed: move it back one step
			if (end == node) {
				end = reverseStep(end);
			}
			// the next node was removed: advance past it
			if (next == node) {
				next = computeNext();
			}
		}

		abstract Node reverseStep(Node node);

		@Override
		public Map.Entry next() {
			Node result = next;
			next = computeNext();
			return result;
		}

		abstract Node step(Node node);
	}

	/**
	 * Walks from tail back to head: its forward step is prev, and reverseStep moves a removed end
	 * back toward the tail through next.
	 */
	private static class DescendingIterator extends LinkedIterator {

		DescendingIterator(Node next, Node end) {
			super(next, end);
		}

		@Override
		Node reverseStep(Node node) {
			return node.next;
		}

		@Override
		Node step(Node node) {
			return node.prev;
		}
	}

	static class AscendingIterator extends LinkedIterator {

		AscendingIterator(Node next, Node end) {
			super(next, end);
		}

		@Override
		Node reverseStep(Node node) {
			return node.prev;
		}

		@Override
		Node step(Node node) {
			return node.next;
		}
	}

}
