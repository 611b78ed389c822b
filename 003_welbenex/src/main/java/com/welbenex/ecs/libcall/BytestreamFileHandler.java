package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The <code>BytestreamFileHandler</code> class implements a file i/o
 * handler based on streams.
 */
class BytestreamFileHandler
{
    /**
     * Filler byte
     */
    protected static final byte FILLER_BYTE = ' ';

    /**
     * Access modes.
     */
    public static final int ACCESS_MODE_R = 1;
    /**
     * Access modes are bit flags, so read-write is the OR of read and write: 1 | 2 = 3.
     */
    public static final int ACCESS_MODE_W = 2;
    public static final int ACCESS_MODE_RW = ACCESS_MODE_R | ACCESS_MODE_W;

    /**
     * Deny modes.
     */
    public static final int DENY_RW = 0;
    /**
     * Deny modes are plain values, not flags; DENY_RW is 0, so an unset or unparsed deny mode
     * means deny both.
     */
    public static final int DENY_W = 1;
    public static final int DENY_R = 2;
    public static final int DENY_N = 3;

    /**
     * Handle counter.
     */
    private static int handleCounter = 0;

    /**
     * List of active handles.
     */
    private static Hashtable<Integer, BytestreamFileHandler> handles = new Hashtable<Integer, BytestreamFileHandler>();

    /**
     * File handle.
     */
    protected int fileHandle;

    /**
     * Filename.
     */
    protected Object filename;

    /**
     * Current block size.
     */
    protected int blockSize = 0;

    /**
     * obtainBytestream
     *
     * @param filename
     * @return the BytestreamFileHandler to use
     */
    public static BytestreamFileHandler obtainBytestream(Object filename)
    {
        // Stream arguments are matched first; any other object, such as a name string or a
        // datatype, is taken as a path for random access.
        if (filename instanceof InputStream)
        {
            return new BytestreamInputFile(filename);
        }
        if (filename instanceof OutputStream)
        {
            return new BytestreamOutputFile(filename);
        }
        return new BytestreamRandomAccessFile(filename);
    }

    /**
     * obtainBytestream
     *
     * @param handle
     * @return the BytestreamFileHandler to use
     */
    public static BytestreamFileHandler obtainBytestream(int handle)
    {
        // Returns null for a handle that was never issued or has already been closed.
        return handles.get(new Integer(handle));
    }

    /**
     * obtainBytestream
     *
     * @param handle
     * @return the BytestreamFileHandler to use
     */
    public static BytestreamFileHandler obtainBytestream(IDatatype handle)
    {
        // The datatype is reduced to its int value, so a handle stored in any numeric field
        // resolves the same way.
        return obtainBytestream(handle.toInt());
    }

    /**
     * constructor
     *
     * @param filename
     */
    protected BytestreamFileHandler(Object filename)
    {
        // Every handler registers itself here, so a handle exists from construction until close
        // and is never reused within a run.
        this.filename = filename;
        // Handles start at 0 and rise by one per handler; the static counter and table are shared
        // by all callers.
        this.fileHandle = handleCounter;
        handleCounter++;
        handles.put(new Integer(fileHandle), this);
    }

    /**
     * The file handle for this instance.
     *
     * @return an int which represents the file handle
     */
    public int getFileHandle()
    {
        return fileHandle;
    }

    /**
     * Close file.
     *
     * @param closeStream if true, closes stream before closing
     *
     * @return 0
     */
    public int close(boolean closeStream)
    {
        // Only the registry entry is removed here; closeStream is not used at this level.
        handles.remove(new Integer(fileHandle));
        return 0;
    }

    /**
     * Create file.
     * @param accessMode one of ACCESS_MODE_xxx
     * @param denyMode one of DENY_xxx
     * @return 0
     */
    public int createFile(int accessMode, int denyMode)
    {
        // open is the same as create for streams
        return 0;
    }

    /**
     * Open file.
     * @param accessMode one of ACCESS_MODE_xxx
     * @param denyMode one of DENY_xxx
     * @return 0
     */
    public int openFile(int accessMode, int denyMode)
    {
        // open is the same as create for streams
        return 0;
    }

    /**
     * Read data from file.
     * @param offset offset in file
     * @param length length of data to read
     * @param byteArray data buffer
     * @return 0
     */
    public int readFile(long offset, int length, byte [] byteArray)
    {
        return 0;
    }

    /**
     * Write data to file.
     * @param offset offset in file
     * @param length length of data to write
     * @param byteArray data buffer
     * @return 0
     */
    public int writeFile(long offset, int length, byte [] byteArray)
    {
        return 0;
    }

    /**
     * Return length of data in file.
     * @return length of data in file.
     */
    public long length()
    {
        return 0;
    }

    /**
     * Flush file buffers.
     * @return 0
     */
    public int flushFile()
    {
        return 0;
    }


    /**
     * Set the block size.
     * @param blockSize block size to set
     */
    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }

    /**
     * Converts the filename to a String and sanitizes it.
     *
     * <p>Sanitizing truncates at the first null, removes leading and trailing
     * white space, and replaces any forward (/) or back (\) slashes
     * with the correct file separator character for the platform (e.g.
     * / on Unix, \ on Windows).</p>
     *
     * @param filename The filename to sanitize.
     *
     * @return the sanitized filename.
     */
    protected String filenameString(Object filename)
    {
        // A null filename gives an empty string rather than an exception.
        if (filename == null)
        {
            return "";
        }

        String file = String.valueOf(filename);
        // Truncation at the first NUL comes before trimming, so "a.dat\0xx " becomes "a.dat".
        int index = file.indexOf(0);

        if (index >= 0)
        {
            file = file.substring(0, index);
        }

        file = file.trim();

        // Both slash kinds map to the platform separator, so "dir\\f" and "dir/f" name the same
        // file on any host.
        file = file.replace('/', File.separatorChar);
        file = file.replace('\\', File.separatorChar);

        return file;
    }

    /**
     * The toString representation of this instance.
     *
     * @return a String value.
     */
    public String toString()
    {
        return "[BytestreamFileHandler: filename='" + filename + "', handle=" + fileHandle + "]";
    }
}
