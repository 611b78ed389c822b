/*
 * Gives a byte-stream file on a named path, read and written at any offset through a
 * RandomAccessFile, with each call returning a status code instead of throwing. createFile or
 * openFile must succeed first; before that, readFile and writeFile return STATUS_NOT_PERMITTED. A
 * static set of open handles is shared by all instances. Each open checks it and refuses a path
 * another handle holds when their deny and access modes clash, and close takes the handle out of
 * the set.
 */
package com.welbenex.ecs.libcall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>BytestreamRandomAccessFile</code> class implements a byte-stream
 * file on a named file, read and written at any offset.
 */
class BytestreamRandomAccessFile extends BytestreamFileHandler
{
    /**
     * Status codes returned by the routines.
     */
    static final int STATUS_END_OF_FILE = 10;
    static final int STATUS_IO_ERROR = 30;
    static final int STATUS_NOT_FOUND = 35;
    static final int STATUS_NOT_PERMITTED = 37;
    static final int STATUS_LOCKED = 93;

    /**
     * The files open in this process, for their deny modes.
     */
    private static final Set<BytestreamRandomAccessFile> opened = ConcurrentHashMap.newKeySet();

    /**
     * The open file, or null.
     */
    private RandomAccessFile file;

    /**
     * The access mode the file was opened with.
     */
    private int accessMode;

    /**
     * The deny mode and the absolute path the file was opened with.
     */
    private int denyMode;
    private String path;

    /**
     * constructor
     *
     * @param filename
     */
    BytestreamRandomAccessFile(Object filename)
    {
        super(filename);
    }

    public int createFile(int accessMode, int denyMode)
    {
        // Write access is added so the RandomAccessFile is opened "rw", which makes the file when
        // it is absent. The requested mode is put back after the truncation, so a create without
        // write access still refuses writeFile.
        int result = openFile(new File(filenameString(filename)), accessMode | ACCESS_MODE_W, denyMode);
        if (result == 0)
        {
            try
            {
                // Empties a file that already exists, so a created file starts at length 0.
                file.setLength(0);
            }
            catch (IOException e)
            {
                return STATUS_IO_ERROR;
            }
            this.accessMode = accessMode;
        }
        return result;
    }

    public int openFile(int accessMode, int denyMode)
    {
        File f = new File(filenameString(filename));
        // A missing path or a directory gives STATUS_NOT_FOUND; unlike createFile, this never
        // makes a new file.
        if (!f.isFile())
        {
            return STATUS_NOT_FOUND;
        }
        return openFile(f, accessMode, denyMode);
    }

    /**
     * A file another handle holds open is refused when either one's deny mode excludes the
     * other's access.
     */
    private int openFile(File f, int accessMode, int denyMode)
    {
        // Absolute and normalized, so that two spellings of one path, such as x/./y and x/y,
        // compare equal in the lock check below.
        String path = f.getAbsoluteFile().toPath().normalize().toString();
        for (BytestreamRandomAccessFile other : opened)
        {
            // Example: another handle holds the path with DENY_W and this open asks for write
            // access, so denies(DENY_W, accessMode) is true and STATUS_LOCKED is returned.
            if (other.path.equals(path) && (denies(other.denyMode, accessMode) || denies(denyMode, other.accessMode)))
            {
                return STATUS_LOCKED;
            }
        }
        this.accessMode = accessMode;
        this.denyMode = denyMode;
        this.path = path;
        try
        {
            file = new RandomAccessFile(f, (accessMode & ACCESS_MODE_W) != 0 ? "rw" : "r");
            // Added to the set only after the file really opens, so a failed open never blocks
            // other handles.
            opened.add(this);
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_NOT_PERMITTED;
        }
    }

    private static boolean denies(int denyMode, int accessMode)
    {
        // DENY_RW refuses every access; DENY_W and DENY_R refuse only an access mode that has the
        // matching bit set.
        return denyMode == DENY_RW
            || denyMode == DENY_W && (accessMode & ACCESS_MODE_W) != 0
            || denyMode == DENY_R && (accessMode & ACCESS_MODE_R) != 0;
    }

    public int readFile(long offset, int length, byte [] byteArray)
    {
        if (file == null || (accessMode & ACCESS_MODE_R) == 0)
        {
            return STATUS_NOT_PERMITTED;
        }
        try
        {
            int count = Math.min(length, byteArray.length);
            file.seek(offset);
            int done = 0;
            // One read may return fewer bytes than asked, so the loop goes on until count bytes
            // are in. Example: file length 10, offset 8, length 5: two bytes arrive, the next read
            // gives -1, and STATUS_END_OF_FILE is returned with those two bytes already stored.
            while (done < count)
            {
                int n = file.read(byteArray, done, count - done);
                if (n < 0)
                {
                    return STATUS_END_OF_FILE;
                }
                done += n;
            }
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_IO_ERROR;
        }
    }

    public int writeFile(long offset, int length, byte [] byteArray)
    {
        if (file == null || (accessMode & ACCESS_MODE_W) == 0)
        {
            return STATUS_NOT_PERMITTED;
        }
        try
        {
            file.seek(offset);
            // At most the array's length is written, and writing after a seek past the end makes
            // the file longer.
            file.write(byteArray, 0, Math.min(length, byteArray.length));
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_IO_ERROR;
        }
    }

    public long length()
    {
        try
        {
            // A closed handle or an I/O error reports length 0.
            return file == null ? 0 : file.length();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public int flushFile()
    {
        try
        {
            if (file != null)
            {
                // Forces the written bytes down to the storage device, not just out of this
                // process.
                file.getFD().sync();
            }
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_IO_ERROR;
        }
    }

    public int close(boolean closeStream)
    {
        super.close(closeStream);
        // Taken out of the set before the close is tried, so other handles may open the path even
        // when closing fails.
        opened.remove(this);
        try
        {
            if (file != null)
            {
                file.close();
            }
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_IO_ERROR;
        }
        finally
        {
            // Cleared in every case, so later reads and writes return STATUS_NOT_PERMITTED.
            file = null;
        }
    }
}
