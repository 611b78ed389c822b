package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * The <code>CBL_FLUSH_FILE</code> implements the CBL_FLUSH_FILE Microfocus routine.
 *
 *
 * public Object call(boolean byrefs[], Object[] params)
 */
public class CBL_FLUSH_FILE
    implements ICallTarget
{

    /**
     * The call implementation.
     *<p>
     * Parameters
     * handle of the file whose output data is to be flushed out.
     * </p>
     *
     * @param byrefs indicates by ref, always ignored.
     * @param params parameter array
     * @return 0 on success, and error code otherwise.
     */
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

        // The result of the flush is returned as the status.
        int result = bytestream.flushFile();
        return new Integer(result);


    }

}
