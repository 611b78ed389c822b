package com.welbenex.ecs.libcall;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>BytestreamInputFile</code> class implements a byte-stream
 * file on an input stream: reads go forward only, an offset behind the
 * current position is read from the current position.
 */
class BytestreamInputFile extends BytestreamFileHandler
{
    /**
     * Bytes consumed from the stream so far.
     */
    private long position = 0;

    /**
     * constructor
     *
     * @param stream the InputStream to read
     */
    BytestreamInputFile(Object stream)
    {
        super(stream);
    }

    public int readFile(long offset, int length, byte [] byteArray)
    {
        InputStream in = (InputStream) filename;
        try
        {
            position += in.skip(Math.max(0, offset - position));
            int count = Math.min(length, byteArray.length);
            int done = in.readNBytes(byteArray, 0, count);
            position += done;
            return done < count ? BytestreamRandomAccessFile.STATUS_END_OF_FILE : 0;
        }
        catch (IOException e)
        {
            return BytestreamRandomAccessFile.STATUS_IO_ERROR;
        }
    }

    public int close(boolean closeStream)
    {
        super.close(closeStream);
        try
        {
            if (closeStream)
            {
                ((InputStream) filename).close();
            }
            return 0;
        }
        catch (IOException e)
        {
            return BytestreamRandomAccessFile.STATUS_IO_ERROR;
        }
    }
}
