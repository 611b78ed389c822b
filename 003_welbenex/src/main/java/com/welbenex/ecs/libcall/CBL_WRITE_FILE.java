package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * The <code>CBL_WRITE_FILE</code> class implements the CBL_WRITE_FILE Microfocus routine.
 *
 *
 * public Object call(boolean byrefs[], Object[] params)
 */
public class CBL_WRITE_FILE
    implements ICallTarget
{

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

        // The data comes from parameter 4; parameter 3 is never read.
        byte[] buffer = ((IDatatype) params[4]).toByteArray();

        result = bytestream.writeFile(fileOffset, length, buffer);

        return new Integer(result);

    }
}
