package com.welbenex.ecs.libcall;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>BytestreamOutputFile</code> class implements a byte-stream
 * file on an output stream: data is appended in call order, the offset
 * is not used.
 */
class BytestreamOutputFile extends BytestreamFileHandler
{
    /**
     * Bytes written to the stream so far.
     */
    private long written = 0;

    /**
     * constructor
     *
     * @param stream the OutputStream to write
     */
    BytestreamOutputFile(Object stream)
    {
        // The stream is kept in the handler's filename field.
        super(stream);
    }

    public int writeFile(long offset, int length, byte [] byteArray)
    {
        try
        {
            // The offset is ignored, and at most the array's length is written.
            int count = Math.min(length, byteArray.length);
            ((OutputStream) filename).write(byteArray, 0, count);
            // Counts only bytes written through this handler.
            written += count;
            return 0;
        }
        catch (IOException e)
        {
            return BytestreamRandomAccessFile.STATUS_IO_ERROR;
        }
    }

    public long length()
    {
        return written;
    }

    public int flushFile()
    {
        try
        {
            ((OutputStream) filename).flush();
            return 0;
        }
        catch (IOException e)
        {
            return BytestreamRandomAccessFile.STATUS_IO_ERROR;
        }
    }

    public int close(boolean closeStream)
    {
        // A false closeStream only flushes, leaving the stream open for its owner.
        super.close(closeStream);
        try
        {
            if (closeStream)
            {
                ((OutputStream) filename).close();
            }
            else
            {
                ((OutputStream) filename).flush();
            }
            return 0;
        }
        catch (IOException e)
        {
            return BytestreamRandomAccessFile.STATUS_IO_ERROR;
        }
    }
}
