package com.welbenex.ecs.exec;

/**
 * Keeps one key of an indexed file in a {@link bTree}. A subclass says how its nodes and
 * locations are stored; this class positions on keys and reads the data records the keys point at.
 */
public abstract class BTreeHandler {
	bTree tree;
	Object rootLocation;
	boolean allowsDuplicates;
	private int maximumKeySize;

	/** Opens the tree of a key; a null root makes a new, empty tree. */
	void open(int keySize, boolean duplicates, Object root) {
		maximumKeySize = keySize;
		allowsDuplicates = duplicates;
		tree = new bTree(this, root);
		// A null root has the tree make a new root; the caller copies rootLocation into the
		// header.
		rootLocation = tree.getRootLocation();
	}

	abstract int getBTreeType();

	abstract int getBTreeOrder();

	/** 0 when both locations name the same record. */
	abstract int compareLocation(Object location1, Object location2, boolean equalOnly);

	abstract bTreeNode getBTreeNode(comparableByteArray keyTemplate);

	abstract bTreeNode getBTreeNode(comparableByteArray keyTemplate, Object location);

	/** The data location of the entry at the cursor. */
	abstract Object getCurrentLocation();

	abstract int insertKey(comparableByteArray currentKey, Object location);

	int insertKeyAtCursor(comparableByteArray key, Object location, long keyDupCount) {
		// When addKey refuses, the root is left as it was.
		if (!tree.addKey(key, location, keyDupCount))
			return -FileConstants.STATUS_DUPLICATE;
		// An insert can split the root, so the root is read again after every add.
		rootLocation = tree.getRootLocation();
		return 0;
	}

	abstract int setDataForKey(comparableByteArray currentKey, Object oldLocation, Object newLocation);

	/** Puts the cursor on the entry of this key that points at location; -23 when there is none. */
	int align(comparableByteArray currentKey, Object location) {
		byte[] k = currentKey.toByteArray();
		// Long.MIN_VALUE seeks before every duplicate; the walk stops when the key changes.
		for (boolean f = tree.seek(k, Long.MIN_VALUE, false); f && tree.atKey(k); f = tree.next())
			if (compareLocation(getCurrentLocation(), location, true) == 0)
				return 0;
		return -FileConstants.STATUS_NOT_FOUND;
	}

	/** Removes the entry of this key that points at location. */
	int deleteKey(comparableByteArray currentKey, Object location) {
		int status = align(currentKey, location);
		if (status == 0)
			tree.removeCurrent();
		return status;
	}

	byte[] readData(Object location) {
		// Any node can read data, so the node is made without a key template.
		return getBTreeNode(null).readData(location);
	}

	int getMaximumKeySize() {
		return maximumKeySize;
	}

	long getTreeHeight() {
		return tree.height();
	}

	long getNumberOfSplits() {
		return tree.splits;
	}

	/** Entries are never moved between neighbours, only split. */
	long getNumberOfRedistributes() {
		return 0;
	}
}
