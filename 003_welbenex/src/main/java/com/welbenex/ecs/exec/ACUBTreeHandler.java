package com.welbenex.ecs.exec;

/**
 * B-Tree handler whose locations are ACUFilePointer objects. Positive record keys are stored
 * negated in the tree and reported positive again by getCurrentLocation.
 */
public class ACUBTreeHandler extends BTreeHandler {

	// Flag for local debugging.
	private static final boolean debugMode = false;
	
	/**
	 * Pass information to the debugTrace method
	 * @param text	Text to report
	 */
	public static void debug(String text) {
		Utilities.debugOutput("ACUBTreeHandler: " + text);
	}
	
	/**
	 * Default order, used until initOrder derives the order from the node size.
	 */
	int order = 3 + 2;
	protected ACUFile file = null;
	private int bTreeIndex = -1;

	/**
	 * ACUBTreeHandler constructor
	 * @param file		ACUFile for this B-Tree
	 * @param indexNumber	Index number of this B-Tree index
	 */
	public ACUBTreeHandler(ACUFile file, int indexNumber) {
		bTreeIndex = indexNumber;
		this.file = file;
	}

	@Override
	int getBTreeType() {
		return 2;
	}

	@Override
	int getBTreeOrder() {
		return order;
	}

	/**
	 * Compares two objects of type ACUFilePointer.
	 * @param location1		First location of type ACUFilePointer
	 * @param location2		An other ACUFilePointer
	 * @param equalOnly		Flag passed on to ACUFilePointer.compare
	 */
	@Override
	int compareLocation(Object location1, Object location2, boolean equalOnly) {
		// Both locations must be ACUFilePointer; any other type throws.
		if (location1 instanceof ACUFilePointer && location2 instanceof ACUFilePointer){
			ACUFilePointer pointer1 = (ACUFilePointer) location1;
			ACUFilePointer pointer2 = (ACUFilePointer) location2;	
			return pointer1.compare(pointer2, equalOnly);
		} else {
			throw new RuntimeException("Location(s) are not of type ACUFilePointer");
		}
	}

	/**
	 * Order is the number of keys that fit in a node plus two. Example: node 512, max key 10, no
	 * duplicates: (512 - 22) / 8 = 61, so the order is 63. With duplicates: (512 - 26) / 12 = 40,
	 * so the order is 42.
	 */
	private void initOrder(ACUFile file){
		
		int maxKeySize = getMaximumKeySize();
		int nodeSize = file.getIndexNodeRecordSize();
		
		// Length of one key instance
		int keyOverhead = 8;
		if (allowsDuplicates) {
			keyOverhead += 4; // Additional overhead when duplicates are allowed
		}
		// Length of fixed part of data node
		int nodeOverhead = 9 + (3 + maxKeySize);
		if (allowsDuplicates) {
			nodeOverhead += 4; // Additional overhead when duplicates are allowed
		}
		order = ((nodeSize - nodeOverhead) / keyOverhead) + 1;
		order += 1;
	}
	
	@Override
	bTreeNode getBTreeNode(comparableByteArray keyTemplate) {
		// Recomputed on every node creation, so the order follows the current key size and
		// duplicates setting.
		initOrder(file);
		return new ACUBTreeNode(file, order, keyTemplate, bTreeIndex, getMaximumKeySize());
		
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keyTemplate, Object location) {
		if (!(location instanceof ACUFilePointer)){
			throw new RuntimeException("location not of type ACUFilePointer");
		}
		initOrder(file);
		ACUFilePointer pointer = (ACUFilePointer) location;
		long key = pointer.getRecordKey();
		return new ACUBTreeNode(file, order, key, keyTemplate, bTreeIndex, getMaximumKeySize());
	}
	
	/**
	 * Returns the data location stored with the current node. A negative record key
	 * is returned as a copy with the record key made positive.
	 * @return	The location of the current key, or null if there is none or it cannot be read
	 */
	@Override
	Object getCurrentLocation() {

		try {
			ACUFilePointer p = (ACUFilePointer) tree.getCurrentNodeDataLocation();
			if (p == null) {
				return null;
			}
			long recKey = p.getRecordKey();
			// A zero or negative stored key is reported positive. The change is made on the result
			// of copy(), not on the pointer obtained from the tree.
			if (recKey < 0) {
				recKey = -recKey;				// make it positive
				p = (ACUFilePointer) p.copy();
				p.setRecordKey(recKey);
			}
			return p;
		}
		catch (Exception ex) {
			// Any failure, including a location of another type, is reported as no location.
			return null;
		}
	}

	@Override
	int insertKey(comparableByteArray currentKey, Object location) {
		// location is a ACUFilePointer
		ACUFilePointer p = (ACUFilePointer) location;
		// A null location goes to addKey unchanged. Positive keys are negated, while zero and
		// negative keys are kept as they are.
		if (p != null) {
			long recKey = p.getRecordKey();
			if (recKey > 0) {
				p = (ACUFilePointer) p.copy();		// get a copy
				p.setRecordKey(-recKey);			// store the record key negated
			}
		}
		long keyDupCount = file.getCurrentRecordID();
		// Here the duplicate count is the current record id itself; insertKeyAtCursor uses that id
		// less one. On failure -30 is returned and rootLocation is left unchanged.
		if (!tree.addKey(currentKey, p, keyDupCount)) {
			return -30;
		}
		rootLocation = tree.getRootLocation();
		return 0;
	}


	/**
	 * Inserts a key at the cursor, storing a positive record key negated.
	 * @param key	Key to insert
	 * @param location	Record location for above key
	 * @param keyDupCount	Ignored; the current record id less one is used instead
	 */
	@Override
	int insertKeyAtCursor(comparableByteArray key, Object location, long keyDupCount) {
		
		// The caller's value is replaced.
		keyDupCount = file.getCurrentRecordID() - 1;
		ACUFilePointer p = null;
		// If the cast fails, p stays null. A failure after the cast keeps the pointer as obtained
		// so far.
		try {
			p = (ACUFilePointer) location;
			if (p != null) {
				long recKey = p.getRecordKey();
				if (recKey > 0) {
					p = (ACUFilePointer) p.copy();		// get a copy
					p.setRecordKey(-recKey);			// store the record key negated
				}
			}
		}
		catch (Exception e) {
			// keep whatever location was obtained so far
		}
		return super.insertKeyAtCursor(key, p, keyDupCount);
	}

	/**
	 * Aligns on the given key and old location and replaces the data location of that key.
	 * @param currentKey	Key for which the record location was changed
	 * @param oldLocation	Old record location
	 * @param newLocation	New record location
	 * @return	Status indicating result
	 */
	@Override
	int setDataForKey(comparableByteArray currentKey, Object oldLocation, Object newLocation) {
		
		// A nonzero align status is returned unchanged and the tree is not touched.
		int returnCode = align(currentKey, oldLocation);
		if (returnCode != 0) {
			return returnCode;
		}
		ACUFilePointer p = null;
		try {
			p = (ACUFilePointer) newLocation;
			if (p != null) {
				long recKey = p.getRecordKey();
				if (recKey > 0) {
					p = (ACUFilePointer) p.copy();		// get a copy
					p.setRecordKey(-recKey);			// store the record key negated
				}
			}
		}
		catch (Exception e) {
			// keep whatever location was obtained so far
		}
		// -23 when the located key's data cannot be replaced.
		if (!tree.setCurrentNodeDataLocation(p)) {
			return -FileConstants.STATUS_NOT_FOUND;
		}
		return 0;
	}
}
