/*
 * Closes a file through the bytestream handler registry: the handle in the first parameter is
 * looked up, then closed, which drops it from the registry so later lookups of it fail.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class CBL_CLOSE_FILE
    implements ICallTarget
{
    public Object call(boolean[] byrefs, Object[] params)
        throws Throwable
    {

        IDatatype handle = (IDatatype) params[0];
        BytestreamFileHandler bytestream = BytestreamFileHandler.obtainBytestream(handle);
        if (bytestream == null)
        {
            // A handle that was never issued or is closed: no file is open for the call.
            return new Integer(BytestreamRandomAccessFile.STATUS_NOT_PERMITTED);
        }
        boolean closeStream = true;

        try
        {
            if (params.length >= 2)
            {
                // An optional second parameter sets closeStream; if it can't be read as a boolean,
                // the default true stays.
                closeStream = ((IDatatype) params[1]).toBoolean();
            }
        }
        catch (Throwable e)
        {
        }

        int result = bytestream.close(closeStream);
        return new Integer(result);
    }

}
