package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * The <code>CBL_READ_FILE</code> class implements the Microfocus
 * CBL_READ_FILE routine.
 *
 *  public Object call(boolean byrefs[], Object[] params)
 */
public class CBL_READ_FILE
    implements ICallTarget
{
    /**
     * The call implementation.
     * This is a call implementation that is compatible with the Micro
     * Focus CBL_READ_FILE routine.
     *
     * @param byrefs indicates by ref, always ignored.
     * @param params parameter array
     * @return 0 on success, and error code otherwise.
     */
    public Object call(boolean[] byrefs, Object[] params)
        throws Throwable
    {
        int result = 0;

        IDatatype handle = (IDatatype) params[0];
        BytestreamFileHandler bytestream = BytestreamFileHandler.obtainBytestream(handle);
        if (bytestream == null)
        {
            // A handle that was never issued or is closed: no file is open for the call.
            return new Integer(BytestreamRandomAccessFile.STATUS_NOT_PERMITTED);
        }
        int flags = ((IDatatype) params[3]).toInt();

        // With bit 0x80 set, parameter 1 receives the file length and no data is read.
        if ( (flags & 0x80) == 128)
        {
            // Flag 0x80 requests the file size
            long fileLength = bytestream.length();
            ((IDatatype) params[1]).fromLong(fileLength);
        }
        else
        {
            long fileOffset = 0;
            int length = 0;

            try
            {
                // An unreadable offset or length falls back to 0.
                fileOffset = ((IDatatype) params[1]).toLong();
            }
            catch (Throwable e)
            {
            }

            try
            {
                length = ((IDatatype) params[2]).toInt();
            }
            catch (Throwable e)
            {
            }

            // The buffer is read into a copy of parameter 4 and then written back.
            byte[] buffer = ((IDatatype) params[4]).toByteArray();

            result = bytestream.readFile(fileOffset, length, buffer);

            ((IDatatype) params[4]).fromByteArray(buffer);
        }
        return new Integer(result);
    }

}
