package com.welbenex.ecs.libcall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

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

    /**
     * The open file, or null.
     */
    private RandomAccessFile file;

    /**
     * The access mode the file was opened with.
     */
    private int accessMode;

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
        int result = openFile(new File(filenameString(filename)), accessMode | ACCESS_MODE_W);
        if (result == 0)
        {
            try
            {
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
        if (!f.isFile())
        {
            return STATUS_NOT_FOUND;
        }
        return openFile(f, accessMode);
    }

    private int openFile(File f, int accessMode)
    {
        this.accessMode = accessMode;
        try
        {
            file = new RandomAccessFile(f, (accessMode & ACCESS_MODE_W) != 0 ? "rw" : "r");
            return 0;
        }
        catch (IOException e)
        {
            return STATUS_NOT_PERMITTED;
        }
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
            file = null;
        }
    }
}
