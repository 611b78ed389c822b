package com.welbenex.ecs.exec;

/**
 * Implements the multi-key BTree variant of the BTreeIndexedFile for Synkronix.
 */

public class SynkronixIndexedFile extends BTreeIndexedFile
{
    /**
     * The major version number of the Synkronix Indexed File format.
     */
    public static final byte fileMajorVersion = 1;
    /**
     * The minor version number of the Synkronix Indexed File format.
     */
    public static final byte fileMinorVersion = 0;

    public static void debug(String text)
    {
        LogSetup.LOGGER.finer("SynkronixIndexedFile: " + text);
    }


    private recordBlockFile file = null;
    private int headerSize = -1;
    // current counter for getting a unique BTreeHandler object
    private int numHandlers = 0;


    /**
     * Layout: byte 0 holds the key count. Each key then takes 17 bytes: 4 length, 8 start block, 4
     * record key, 1 duplicates flag. These are followed by 4 bytes maximum and 4 bytes minimum.
     * Two keys give 1+34+8 = 43 bytes, which must equal headerSize and match fromHeaderBytes.
     */
    private final byte[] toHeaderBytes() {

        byte[] extendedHeader = new byte[headerSize];

        //first byte number of keys
        extendedHeader[0] = (byte) (numberOfKeys - 128);

        long startBlock;
        int recKey;

        //set key info and stuff
        int index = 1;
        for (int count = 0; count < numberOfKeys; count++) {
            byte[] tempInt = ConvertData.intToBytes(keyLength[count]);
            System.arraycopy(tempInt, 0, extendedHeader, index, 4);
            Object startLocation = keyStartLocation[count];
            startBlock = 0;
            recKey = 0;
            // A start location that is not a recordPointer is written as block 0, record 0.
            if (startLocation instanceof recordPointer) {
                startBlock = ((recordPointer) startLocation).getBlockNumber();
                recKey = ((recordPointer) startLocation).getRecordKey();
            }

            // set start location
            // (set block and record to 0 if object is not a recordPointer)
            byte[] tempLong = ConvertData.longToBytes(startBlock);
            System.arraycopy(tempLong, 0, extendedHeader, index + 4, 8);
            tempInt = ConvertData.intToBytes(recKey);
            System.arraycopy(tempInt, 0, extendedHeader, index + 4 + 8, 4);

            if (keyDuplicates[count])
                extendedHeader[index + 16] = 0x01;
            else
                extendedHeader[index + 16] = 0x00;

            index += (4 + 8 + 4 + 1);
        }

        byte[] tempInt = ConvertData.intToBytes(maximum);
        System.arraycopy(tempInt, 0, extendedHeader, index, 4);
        index += 4;

        tempInt = ConvertData.intToBytes(minimum);
        System.arraycopy(tempInt, 0, extendedHeader, index, 4);

        return extendedHeader;

    }

    private final boolean fromHeaderBytes(
            byte[] extendedHeader
    ) {

        byte[] tempInt = new byte[4];
        byte[] tempLong = new byte[8];

        int index = 1;
        long startBlock;
        int startKey;

        // Any difference in size, key count, key lengths, duplicate flags, maximum or minimum
        // rejects the header. Start locations are the only values taken from the file.
        if (extendedHeader.length != headerSize)
            return false;

        int tempNumberOfKeys = (extendedHeader[0] + 128);
        if (numberOfKeys != tempNumberOfKeys)
            return false;

        for (int count = 0; count < numberOfKeys; count++) {
            System.arraycopy(extendedHeader, (index), tempInt, 0, 4);
            int length = ConvertData.bytesToInt(tempInt);
            if (keyLength[count] != length) {
                return false;
            }
            // Only a flag byte of exactly 1 means duplicates are allowed.
            boolean Duplicates = (int) extendedHeader[index + 16] == 1;
            if (keyDuplicates[count] != Duplicates)
                return false;
            // get start location
            System.arraycopy(extendedHeader, (index + 4), tempLong, 0, 8);
            startBlock = ConvertData.bytesToLong(tempLong);
            System.arraycopy(extendedHeader, (index + 4 + 8), tempInt, 0, 4);
            startKey = ConvertData.bytesToInt(tempInt);

            // Entries are replaced as keys are read, so a mismatch on a later key returns false
            // after earlier start locations were already overwritten.
            keyStartLocation[count] = new recordPointer(startBlock, startKey);

            //step index up size of one key+key-start+key-duplicates
            index += 4 + 8 + 4 + 1;
        }

        System.arraycopy(extendedHeader, index, tempInt, 0, 4);
        int max = ConvertData.bytesToInt(tempInt);
        if (max != maximum)
            return false;
        index += 4;

        System.arraycopy(extendedHeader, index, tempInt, 0, 4);
        int min = ConvertData.bytesToInt(tempInt);
        if (min != minimum)
            return false;

        return true;
    }


    /**
     * Used to initialize the logical file.
     *
     * @return TRUE if the file could be initialized.
     */
    @Override
    boolean file_init(String filename) {
        // Clears earlier state so a repeated init starts fresh.
        file = null;
        headerSize = -1;
        numHandlers = 0;

        int blockSize = 512;        //default is 512

        if (maximum > 0) {

            if (blockTo > 0) {
                if (isRecords)
                    blockSize = blockTo * maximum;
                else if (blockTo > maximum)
                    blockSize = blockTo;
            }

            //largest block size (minus headerNodes)
            int maxb = 16351;

            // maxr = max.records + 1 (for eoi) + 4 bytes (for a uint)
            // (this is the maximum size a record can be if we only want 1 in a block
            int maxr = maximum + 5;

            int desiredRecsPerBlock;

            // check to see if we can fit more records in one block

            // desired = { ( (max.block - max.record) / desired tiles) } + 1
            desiredRecsPerBlock = ((maxb - maxr) / (maxb / 5));
            desiredRecsPerBlock++;
            if (desiredRecsPerBlock < 1)    //if it's zero, make sure it's at least 1
                desiredRecsPerBlock = 1;

            // find out the block size needed for this many records (+33 for recnum and header)
            blockSize = (desiredRecsPerBlock * (maximum + 5)) + 33;
        }

        // Must equal the length toHeaderBytes produces: 1 + 17 per key + 8.
        headerSize = 1 + (17 * numberOfKeys) + 8;
        // The block must hold at least the extended header plus 52 bytes of fixed overhead.
        if ((headerSize + 32 + 20) > blockSize)
            blockSize = headerSize + 32 + 20;

        //block sizes must be powers of two.  Given blockSize includes overhead,
        //the program won't care, so just round-up to the appropriate block size.
        int bSize = 512;
        // Rounds up to a power of two no smaller than 512, so 558 becomes 1024 and 512 stays 512.
        while (blockSize > bSize)
            bSize = bSize << 1;
        blockSize = bSize;

        int fileBlockSize = blockSize;

        short fileHeaderSize = (short) (32 + headerSize);

        // headerSize must already be set, because toHeaderBytes sizes its array from it.
        byte[] extendedHeader = toHeaderBytes();

        file = new recordBlockFile(
                fileMajorVersion, fileMinorVersion, fileHeaderSize, fileBlockSize,
                extendedHeader, dataLockRecord, idxLockRecord
        );

        // Called only after file exists, since file_setFilename returns false while file is null.
        file_setFilename(filename);

        return true;

    }

    /**
     * Used to set the file name for the index file.  Must be called after
     * init and before open.
     *
     * @param filename The file name where the data should be held.
     * @return TRUE if the filename could be set.
     */
    @Override
    boolean file_setFilename(String filename) {
        if (file == null)
            return false;
        file.setFilename(filename);
        return true;
    }

    /**
     * Opens the index file in the specified mode.
     *
     * @param mode The open mode.
     * @return The status code if the open call failed (non-zero),
     *         otherwise a zero status code.
     */
    @Override
    int file_open(int mode) {
        // file_init must have run first, because file is dereferenced unconditionally here.
        if (readOnlyCaching)
            file.setReadOnlyCaching(true);
        file.setCharsetName(getCharsetName());
        return file.open(mode);
    }

    /**
     * Closes the index file in the specified mode.
     *
     * @param mode The close mode.
     * @return The status code if the close call failed (non-zero),
     *         otherwise a zero status code.
     */
    @Override
    int file_close(int mode) {
        int status = file.close(mode);
        // Handler numbering restarts only after a successful close.
        if (status == 0)
            numHandlers = 0;
        return status;
    }

    /**
     * Closes the index file.
     */
    @Override
    int file_close() {
        int status = file.close();
        if (status == 0)
            numHandlers = 0;
        return status;
    }

    /**
     * Sets the extended header information in the index.
     *
     * @return zero success or a non-zero status code.
     */
    @Override
    int file_setHeaderInformation() {
        byte[] extendedHeader = toHeaderBytes();
        file.setExtendedHeader(extendedHeader);
        return (file.updateHeaderInformation());
    }

    /**
     * Retrieves extended header information from the file and checks it
     * against the current key information.
     */
    @Override
    boolean file_getHeaderInformation() {
        byte[] myExtendedHeader = file.getExtendedHeader();
        return (fromHeaderBytes(myExtendedHeader));
    }

    /**
     * Returns a new BTreeHandler object that can be used to modify and
     * retrieve the data in the index file.
     *
     * @return A BTreeHandler object for the index file.
     */
    @Override
    BTreeHandler file_getBTreeHandler() {
        // Each handler gets the next number, counting from 0 after init or a successful close.
        return ((BTreeHandler) (new RecordBlockFileBTreeHandler(file, numHandlers++)));
    }

    /**
     * Adds the given data into the underlying data file.
     *
     * @param data The data to add to the file.
     * @return The location in the data file where this data can be found,
     *         if addData fails then null is returned.
     */
    @Override
    Object file_addData(byte[] data) {
        return (file_addData(data, 0, data.length));
    }

    @Override
    Object file_addData(byte[] data, int offset, int length) {

        try {

            if (LogSetup.IS_LOGGING)
                debug("Called file_addData");

            // Returns null when no block is found or the record key is negative. Any Throwable is
            // reported through runtimeError and also yields null.
            long blockNumber = file.findRecordBlock(length);

            if (blockNumber < 0) {
                if (LogSetup.IS_LOGGING)
                    debug("blockNumber < 0!, blockNumber=" + blockNumber);
                return null;
            }

            if (LogSetup.IS_LOGGING)
                debug("Calling addRecord(" + blockNumber + ", " + new String(data) + ")");

            int recordKey = file.addRecord
                    (blockNumber, data, offset, length);

            if (recordKey < 0) {
                if (LogSetup.IS_LOGGING)
                    debug("recordKey < 0!, recordKey=" + recordKey);
                return null;
            }

            return new recordPointer(blockNumber, recordKey);

        } catch (Throwable t) {
            CobolException.runtimeError("Error adding record to indexed file", t);
            return null;
        }

    }

    /**
     * Removes the given data from the underlying data file.
     *
     * @param location The location in the data file that should be removed.
     * @return The file return code.
     */
    @Override
    int file_removeData(Object location) {

        // -30 is returned for any location that is not a recordPointer.
        if (!(location instanceof recordPointer))
            return -30;

        recordPointer p = (recordPointer) location;

        long blockNumber = p.getBlockNumber();
        int recordKey = p.getRecordKey();

        int result = file.deleteRecord(blockNumber, recordKey);

        return result;

    }

    /**
     * Returns TRUE if the underlying data file is open.
     *
     * @return TRUE if the underlying data file is open.
     */
    @Override
    boolean file_isOpen() {
        if (file == null)
            return false;
        return file.fileIsOpen();
    }

    /**
     * Returns TRUE if the underlying data file is currently open for input.
     *
     * @return TRUE if the file is currently open for input.
     */
    @Override
    boolean file_isInput() {
        if (file == null)
            return false;
        return file.isInput();
    }

    /**
     * Returns TRUE if the underlying data file is currently open for output.
     *
     * @return TRUE if the file is currently open for output.
     */
    @Override
    boolean file_isOutput() {
        if (file == null)
            return false;
        return file.isOutput();
    }

    /**
     * Returns TRUE if the underlying data file is currently open for I/O.
     *
     * @return TRUE if the file is currently open for I/O.
     */
    @Override
    boolean file_isIO() {
        if (file == null)
            return false;
        return file.isIO();
    }

    /**
     * Returns TRUE if the underlying data file is currently open for extend.
     *
     * @return TRUE if the file is currently open for extend.
     */
    @Override
    boolean file_isExtend() {
        if (file == null)
            return false;
        return file.isExtend();
    }

    /**
     * Returns TRUE if a record can be written to the underlying data file.
     *
     * @return TRUE if the file is writable.
     */
    @Override
    boolean file_isWritable() {
        if (file == null)
            return false;
        return file.isWritable();
    }

    /**
     * Returns TRUE if a record can be read from the underlying data file.
     *
     * @return TRUE if the file is readable.
     */
    @Override
    boolean file_isReadable() {
        if (file == null)
            return false;
        return file.isReadable();
    }

    /**
     * Returns TRUE if the index file is new.
     *
     * @return TRUE if the file is new; FALSE if not.
     */
    @Override
    boolean file_isNewFile() {
        if (file == null)
            return false;
        return file.isNewFile();
    }

    /**
     * Flushes any open caches in the underlying data file.
     */
    @Override
    void file_flushCache() {
        if (file != null)
            file.flushCache();
    }

    /**
     * Resets the indexed file.
     */
    @Override
    void file_reset() {
        if (file != null)
            file.reset();
    }

    /**
     * Deletes the indexed file.
     */
    @Override
    boolean file_deleteFile() {
        if (file != null)
            return file.deleteFile();
        return false;
    }

    /**
     * Locks a record in the data file.
     *
     * @param lockObject The record to lock.
     * @return True if the lock was granted.
     */
    @Override
    boolean file_dataLock(Object lockObject) {

        if (!(lockObject instanceof recordPointer)) {
            return false;
        }

        recordPointer p = (recordPointer) lockObject;

        long blockNum = p.getBlockNumber();
        int key = p.getRecordKey();

        // Lock value is ((blockNum+1) << 8 | low byte of key) + 1. Block 0, key 5 gives 256|5 =
        // 261, plus 1 = 262. Only the low eight bits of the key enter the value.
        long val = ((((blockNum + 1) << 8) | ((key) & 0xFF)) + 1);

        return dataLockRecord.lock(val);
    }

    /**
     * Unlocks a record in the data file.
     *
     * @param lockObject The record to unlock.
     * @return True if the unlock was successful.
     */
    @Override
    boolean file_dataUnlock(Object lockObject) {
        if (!(lockObject instanceof recordPointer)) {
            return false;
        }
        recordPointer p = (recordPointer) lockObject;
        long blockNum = p.getBlockNumber();
        int key = p.getRecordKey();
        // Must be computed exactly as in file_dataLock so the same value is released. Returns true
        // whatever unlock does.
        long val = ((((blockNum + 1) << 8) | ((key) & 0xFF)) + 1);
        dataLockRecord.unlock(val);
        return true;
    }

    /**
     * Maps the given code to a status code understood by the underlying
     * file type.
     *
     * @return The given status code unchanged.
     */
    @Override
    int file_mapStatusCode(int status) {
        return status;
    }

}
