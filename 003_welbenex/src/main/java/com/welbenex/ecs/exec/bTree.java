package com.welbenex.ecs.exec;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The B+tree of one key of an indexed file, over the nodes its handler makes. Entries are ordered
 * by key bytes (unsigned), then by duplicate number. The root node keeps its location for the life
 * of the file, so openers that read the root from the header always find the whole tree. A cursor
 * stands on one leaf entry after a seek.
 */
public class bTree {
	private final BTreeHandler handler;
	private final Object root;
	private bTreeNode cur;
	private int curIndex;
	long splits;

	/**
	 * A null location makes a new empty leaf and writes it. Its location becomes the root for the
	 * life of the file.
	 */
	bTree(BTreeHandler handler, Object rootLocation) {
		this.handler = handler;
		if (rootLocation == null) {
			bTreeNode n = handler.getBTreeNode(null);
			rootLocation = n.write();
		}
		root = rootLocation;
	}

	/** A key object for the bytes of a record. */
	static comparableByteArray key(byte[] bytes) {
		return () -> bytes;
	}

	private bTreeNode node(Object location) {
		return handler.getBTreeNode(null, location);
	}

	/**
	 * Keys are padded with zero bytes or cut to the maximum key size, so every stored key has one
	 * length. For example, with a maximum of 8, a 5-byte key gains 3 zero bytes.
	 */
	private byte[] fit(byte[] k) {
		return k.length == handler.getMaximumKeySize() ? k : Arrays.copyOf(k, handler.getMaximumKeySize());
	}

	/**
	 * Orders by key bytes taken as unsigned, then by duplicate number.
	 */
	private static int compare(bTreeNode n, int i, byte[] k, long d) {
		int c = Arrays.compareUnsigned(n.keys[i], k);
		return c != 0 ? c : Long.compare(n.dups[i], d);
	}

	private bTreeNode descend(byte[] k, long d, Deque<Object[]> path) {
		bTreeNode n = node(root);
		while (!n.leaf) {
			// Takes the last child whose least entry is not above (k, d). Index 0 is taken when
			// all are above, so keys below every entry go down the left-most child.
			int i = n.count - 1;
			while (i > 0 && compare(n, i, k, d) > 0)
				i--;
			// The path records each inner node and the child index taken, so a split can insert
			// into the parent next to that child.
			if (path != null)
				path.push(new Object[] { n, i });
			n = node(n.locs[i]);
		}
		return n;
	}

	/** Moves the cursor to the first entry not below (strict: above) key k and number d. */
	boolean seek(byte[] k, long d, boolean strict) {
		cur = descend(k, d, null);
		curIndex = 0;
		// Non-strict stops at the first entry not below (k, d); strict stops at the first entry
		// above it.
		while (curIndex < cur.count && compare(cur, curIndex, k, d) < (strict ? 1 : 0))
			curIndex++;
		return settle();
	}

	private boolean settle() {
		// Steps over the end of a leaf, and over leaves that removals have left empty.
		while (cur != null && curIndex >= cur.count) {
			cur = cur.next == null ? null : node(cur.next);
			curIndex = 0;
		}
		return cur != null;
	}

	boolean next() {
		if (cur == null)
			return false;
		curIndex++;
		return settle();
	}

	byte[] getCurrentKey() {
		return cur == null ? null : cur.keys[curIndex];
	}

	/**
	 * There is no null check, so call this only after a seek or next has returned true.
	 */
	long getCurrentDup() {
		return cur.dups[curIndex];
	}

	/** True when the cursor stands on an entry whose key is k. */
	boolean atKey(byte[] k) {
		return cur != null && Arrays.equals(cur.keys[curIndex], fit(k));
	}

	public Object getCurrentNodeDataLocation() {
		return cur == null ? null : cur.locs[curIndex];
	}

	public boolean setCurrentNodeDataLocation(Object location) {
		if (cur == null)
			return false;
		cur.locs[curIndex] = location;
		cur.write();
		return true;
	}

	/** Removes the entry at the cursor; the leaf may stay empty in the chain. */
	boolean removeCurrent() {
		if (cur == null)
			return false;
		int n = cur.count - curIndex - 1;
		System.arraycopy(cur.keys, curIndex + 1, cur.keys, curIndex, n);
		System.arraycopy(cur.dups, curIndex + 1, cur.dups, curIndex, n);
		System.arraycopy(cur.locs, curIndex + 1, cur.locs, curIndex, n);
		cur.count--;
		cur.write();
		return true;
	}

	public Object getRootLocation() {
		return root;
	}

	/**
	 * Adds an entry. A key that refuses duplicates is refused when present; for a key that allows
	 * them, a negative number means one past the highest number the key has.
	 */
	public boolean addKey(comparableByteArray key, Object location, long dupCount) {
		byte[] k = fit(key.toByteArray());
		if (!handler.allowsDuplicates) {
			// Long.MIN_VALUE sorts before every duplicate number, so the seek lands on the key's
			// first entry if it has one.
			if (seek(k, Long.MIN_VALUE, false) && atKey(k))
				return false;
			dupCount = 0;
		} else if (dupCount < 0) {
			dupCount = 0;
			// Entries of one key come in number order, so the last one read is the highest. For
			// example, numbers 0, 1 and 4 give 5.
			for (boolean f = seek(k, Long.MIN_VALUE, false); f && atKey(k); f = next())
				dupCount = getCurrentDup() + 1;
		}
		Deque<Object[]> path = new ArrayDeque<>();
		bTreeNode n = descend(k, dupCount, path);
		int i = 0;
		while (i < n.count && compare(n, i, k, dupCount) < 0)
			i++;
		insert(n, i, k, dupCount, location);
		// A split adds an entry to the parent, which may overfill it in turn, so this climbs the
		// path. An empty path means the root itself splits.
		while (n.count > n.capacity) {
			Object[] up = path.poll();
			n = split(n, up == null ? null : (bTreeNode) up[0], up == null ? 0 : (Integer) up[1]);
		}
		// Split has already written every node it changed below; this writes the last node
		// touched.
		n.write();
		return true;
	}

	private static void insert(bTreeNode n, int i, byte[] k, long d, Object location) {
		// Node arrays hold capacity + 1 entries, so one extra entry fits until the split.
		System.arraycopy(n.keys, i, n.keys, i + 1, n.count - i);
		System.arraycopy(n.dups, i, n.dups, i + 1, n.count - i);
		System.arraycopy(n.locs, i, n.locs, i + 1, n.count - i);
		n.keys[i] = k;
		n.dups[i] = d;
		n.locs[i] = location;
		n.count++;
	}

	private bTreeNode copy(bTreeNode from, int start, int end, Object next) {
		bTreeNode to = handler.getBTreeNode(null);
		to.leaf = from.leaf;
		to.count = end - start;
		System.arraycopy(from.keys, start, to.keys, 0, to.count);
		System.arraycopy(from.dups, start, to.dups, 0, to.count);
		System.arraycopy(from.locs, start, to.locs, 0, to.count);
		to.next = next;
		to.write();
		return to;
	}

	/** Splits a full node; returns the node that takes the new entry (the parent, or the root). */
	private bTreeNode split(bTreeNode n, bTreeNode parent, int at) {
		splits++;
		// For example, 4 entries in a node of capacity 3 split into 2 and 2.
		int mid = n.count / 2;
		// The right half takes over the old leaf's next link, so the leaf chain stays in key
		// order.
		bTreeNode right = copy(n, mid, n.count, n.leaf ? n.next : null);
		if (parent == null) {
			// the root stays where it is: both halves move out under it
			bTreeNode left = copy(n, 0, mid, n.leaf ? right.location : null);
			// The root becomes an inner node over the two new halves, and its location is
			// unchanged.
			n.leaf = false;
			n.next = null;
			n.count = 0;
			insert(n, 0, left.keys[0], left.dups[0], left.location);
			insert(n, 1, right.keys[0], right.dups[0], right.location);
			return n;
		}
		// The left half stays in place, so the parent's entry for it stays valid.
		n.count = mid;
		if (n.leaf)
			n.next = right.location;
		n.write();
		insert(parent, at + 1, right.keys[0], right.dups[0], right.location);
		return parent;
	}

	long height() {
		long h = 1;
		// Follows the left-most children; every leaf lies at the same depth.
		for (bTreeNode n = node(root); !n.leaf; n = node(n.locs[0]))
			h++;
		return h;
	}
}
