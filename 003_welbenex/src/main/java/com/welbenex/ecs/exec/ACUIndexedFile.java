package com.welbenex.ecs.exec;

/**
 * This class extends the BTreeIndexedFile class to support ACUCOBOL indexed files.
 */
public class ACUIndexedFile extends BTreeIndexedFile {
	
	// Flag for local debugging.
	private static final boolean debugMode = false;
	
	/**
	 * Pass information to the debugTrace method
	 * @param text	Text to report
	 */
	public static void debug(String text) {
		Utilities.debugOutput("ACUIndexedFile: " + text);
	}
	

	private ACUFile file = null;
	private int nodeSize = -1;
	private int bTreeIndex = 0;

	/**
	 * Determine the ACUFile and B-Trees block size based on keys
	 */
	@Override
	boolean file_init(String filename) {
		
		// Resets state so that a repeated file_init starts from scratch.
		file = null;
		nodeSize = -1;
		bTreeIndex = 0;
		// check key sizes and determine ACU BTREE node size
		// If any key is large we will use ACU's large (1024) node sizes.
		// Otherwise we will use 512
		int maxKeyLth = -1;
		// With no keys, maxKeyLth stays -1 and the size starts at 512.
		for (int i=0; i<numberOfKeys; i++) {
			if (keyLength[i] > maxKeyLth) {
				maxKeyLth = keyLength[i];
			}
    	}

		// Example: a longest key of 126 gives 1024, and one of 125 gives 512.
		if (maxKeyLth > 125) {
			// Long record keys used
			nodeSize = 1024;
		}
		else {
			nodeSize = 512;
		}
		
		// Honor index block size if specified
		int blockSize = 512;
		// In records, blockTo 4 with maximum 200 gives 800. In bytes, blockTo is used only when it
		// exceeds maximum.
		if (maximum > 0 && blockTo > 0) {
			if (isRecords) {
				// block size given in records
				blockSize = blockTo * maximum;
			}
			else if (blockTo > maximum) {
				blockSize = blockTo;
			}
		}
		if (blockSize > nodeSize) {
			// we need to fill up to the block size
			nodeSize = blockSize;
		}
		// Only 512 or 1024 are ever used: 800 becomes 1024, and any size up to 512 becomes 512.
		if (nodeSize > 512) {
			nodeSize = 1024;
		}
		else {
			nodeSize = 512;
		}
		
		file = new ACUFile(
				nodeSize, 
				numberOfKeys, 
				recordFrom, 
				recordTo, 
				dependingOn, 
				keyCompression, 
				dataCompression, 
				idxFormat,
				keyLength,
				keyDuplicates,
				keyStartLocation,
				keyOffsets,
				keyArray,
				masterRecord,
				newModes,
				dataLockRecord,
				idxLockRecord
				);
		
		return file_setFilename(filename);
	}
	
	/**
	 * Setup the file name information for this ACUCOBOL indexed file
	 * This is called to access the file being described by this file specification
	 * @param filename	File to be created or accessed
	 */
	@Override
	boolean file_setFilename(String filename) {
		if (file == null) {
			return false;
		}
		// The status is recorded as the IO status whether or not it is 0.
		int status = file.setFilename(filename);
		setIOStatus(status);
		return (status == 0);
	}
	
	/**
	 * Open the file
	 */
	@Override
	int file_open(int mode) {
		// Assumes file_init has created file.
		return file.open(mode);
	}

	/**
	 * Close the file with the specified mode
	 */
	@Override
	int file_close(int mode) {
		int status = file.close(mode);
		if (status == 0) {
			// Index numbering restarts at 0 only after a successful close.
			bTreeIndex = 0;
		}
		return status;
	}

	/**
	 * Close the file with the default mode for this indexed file
	 */
	@Override
	int file_close() {
		int status = file.close();
		if (status == 0) {
			bTreeIndex = 0;
		}
		return status;
	}

	/**
	 * Update the header with key start locations, tree heights and
	 * the counts of transactions, splits and redistributes.
	 */
	@Override
	int file_setHeaderInformation() {
		int[] heights = null;
		// Non-writable files leave the header as it is and report 0.
		if (!file_isWritable()) {
			return 0;
		}
		long numberOfTransactions = getTotalNumberOfTransactions();

		long numberOfSplitsAndRedistributes = 0;
		// With no B-Trees, heights is passed as null.
		if (keyBTree != null) {
			heights = new int[keyBTree.length];
			for (int i=0; i<keyBTree.length; i++) {
				heights[i] = (int) keyBTree[i].getTreeHeight();
				numberOfSplitsAndRedistributes += keyBTree[i].getNumberOfSplits() + keyBTree[i].getNumberOfRedistributes();
			}
		}
		
		int status = file.updateHeaderInformation(
				keyStartLocation,
				heights,
				numberOfTransactions,
				numberOfSplitsAndRedistributes
			);

		return status;
	}

	/**
	 * Get header information.  
	 * Called after file has been opened.
	 */
	@Override
	boolean file_getHeaderInformation() {

		// Key start locations are read only once the header check succeeds.
		boolean flag = file.checkHeaderInformation();
		if (!flag) {
			return false;
		}
		
		// Read the start location of each key from the header
		for (int i=0; i<numberOfKeys; i++) {
			keyStartLocation[i] = file.getKeyStartLocation(i);						
	    }
		
		return true;
	}

	/**
	 * Gets the B-Tree object that handles ACU indexes 
	 */
	@Override
	BTreeHandler file_getBTreeHandler() {
		// Each call takes the next index, so handlers must be requested in key order.
		return (new ACUBTreeHandler(file, bTreeIndex++));
	}

	/**
	 * Adds a data record.
	 */
	@Override
	Object file_addData(byte[] data) {
		return file_addData(data, 0, data.length);
	}

	/**
	 * Adds a data record from part of a byte array.
	 */
	@Override
	Object file_addData(byte[] data, int offset, int length) {
		
		// data is added and the record key is returned as a long
		long recordKey = file.addDataRecord(data, offset, length);
		// A negative record key means the add failed. The current record id is increased only on
		// success.
		if (recordKey < 0) {
			return null;
		}
		// update the current record id
		file.increaseCurrentRecordID();
		
		// create a file pointer and return it to the B-Tree
		return(new ACUFilePointer(recordKey));
	}
	
	/**
	 * Remove a data element.  Returns file status
	 */
	@Override
	int file_removeData(Object location) {
		if (!(location instanceof ACUFilePointer)){
			// -30 for a location that is not an ACUFilePointer.
			return -30;
		}
		ACUFilePointer p = (ACUFilePointer) location;
		long recordKey = p.getRecordKey();
		return file.deleteDataRecord(recordKey);
	}
	
	/**
	 * Identifies if file is in open state
	 */
	@Override
	final boolean file_isOpen() {
		if (file == null) {
			return false;
		}
		return file.fileIsOpen();
	}
	
	/**
	 * Identifies if file is in Input mode
	 */
	@Override
	final boolean file_isInput() {
		if (file == null) {
			return false;
		}
		return file.isInput();
	}

	/**
	 * Identifies if file is in output mode
	 */
	@Override
	final boolean file_isOutput() {
		if (file == null) {
			return false;
		}
		return file.isOutput();
	}

	/**
	 * Identifies if file is in I-O mode
	 */
	@Override
	final boolean file_isIO() {
		if (file == null) {
			return false;
		}
		return file.isIO();
	}

	/**
	 * Identifies if file is opened in extend mode
	 */
	@Override
	final boolean file_isExtend() {
		if (file == null) {
			return false;
		}
		return file.isExtend();
	}

	/**
	 * Identifies if file is in a writable mode
	 */
	@Override
	final boolean file_isWritable() {
		if (file == null) {
			return false;
		}
		return file.isWritable();
	}

	/**
	 * Identifies if data can be read
	 */
	@Override
	final boolean file_isReadable() {
		if (file == null) {
			return false;
		}
		return file.isReadable();
	}

	/**
	 * Identifies if this file is new
	 */
	@Override
	final boolean file_isNewFile() {
		if (file == null) {
			return false;
		}
		return file.isNewFile();
	}

	/**
	 * Flush the cache buffer
	 */
	@Override
	void file_flushCache() {
		if (file != null) {
			file.flushCache();
		}
	}

	/**
	 * Reset the file
	 */
	@Override
	void file_reset() {
		if (file != null) {
			file.reset();
		}
	}

	/**
	 * Delete the file
	 */
	@Override
	boolean file_deleteFile() {
		if (file != null) {
			return file.deleteFile();
		}
		return false;
	}

	/**
	 * Lock the specified data record 
	 */
	@Override
	boolean file_dataLock(Object lockObject) {
		if (!(lockObject instanceof ACUFilePointer)){
			return false;
		}
		ACUFilePointer p = (ACUFilePointer) lockObject;
		// Lock ids are record key + 1, so record key 0 locks id 1. Unlock uses the same offset and
		// must stay in step.
		return dataLockRecord.lock(p.getRecordKey()+1);
	}
	
	/**
	 * Unlock the specified data record
	 */
	@Override
	boolean file_dataUnlock(Object lockObject) {
		if (!(lockObject instanceof ACUFilePointer)){
			return false;
		}
		ACUFilePointer p = (ACUFilePointer) lockObject;
		dataLockRecord.unlock(p.getRecordKey()+1);
		return true;
	}
	
	/**
	 * ACU is passed through directly
	 */
	@Override
	final int file_mapStatusCode(int status) {
		// Statuses are returned unmapped.
		return status;
	}
	
}
