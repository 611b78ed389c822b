package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * The <code>CBL_CREATE_FILE</code> class provides implementation of
 * the MicroFocus routine CBL_CREATE_FILE.
 *
 * public Object call(boolean byrefs[], Object[] params)
 */
public class CBL_CREATE_FILE
    implements ICallTarget
{

    /**
     * The call implementation.
     *
     * <p>
     * The parameters are assumed to be <br>
     * filename, access-type, deny-type, block-size, and handle. A status <br>
     * of zero returned from the procedure means everything is OK.<br>
     * </p>
     * @param byrefs indicates by ref, always ignored.
     * @param params parameter array
     * @return 0 on success, and error code otherwise.
     */
    public Object call(boolean[] byrefs, Object[] params)
        throws Throwable
    {
        int result = 0;

        int accessMode = 0;
        int denyMode = 0;

        // The filename is passed as is; a stream object here selects a stream handler.
        Object filename = params[0];

        try
        {
            // A numeric access mode is used directly; a value of 0 also allows the text forms "r",
            // "w" and "rw".
            accessMode = ((IDatatype) params[1]).toInt();

            // Text that matches none of the forms leaves the mode at 0.
            if (accessMode == 0)
            {
                String access = ((IDatatype) params[1]).toText().trim();

                if (access.equalsIgnoreCase("rw"))
                {
                    accessMode = BytestreamFileHandler.ACCESS_MODE_RW;
                }
                else if (access.equalsIgnoreCase("r"))
                {
                    accessMode = BytestreamFileHandler.ACCESS_MODE_R;
                }
                else if (access.equalsIgnoreCase("w"))
                {
                    accessMode = BytestreamFileHandler.ACCESS_MODE_W;
                }
            }
        }
        catch ( Throwable e )
        {
        }


        try
        {
            // Unreadable deny modes stay at 0, which equals DENY_RW.
            denyMode = ((IDatatype) params[2]).toInt();
        }
        catch (Throwable e)
        {
        }

        int blockSize = 0; // default
        if (params.length >= 4)
        {
            try
            {
                // A missing or unreadable block size stays at 0, and then no block size is set.
                blockSize = ((IDatatype) params[3]).toInt();
            }
            catch ( Throwable e )
            {
            }
        }

        // A handler is registered before createFile runs, so the handle is issued even when
        // creation fails.
        BytestreamFileHandler bytestream = BytestreamFileHandler.obtainBytestream(filename);
        result = bytestream.createFile(accessMode, denyMode);
        ((IDatatype) params[4]).fromInt(bytestream.getFileHandle());
        // The block size is applied after creation, so createFile always sees the default of 0.
        if (blockSize > 0)
        {
            bytestream.setBlockSize(blockSize);
        }
        return new Integer(result);
    }
}
