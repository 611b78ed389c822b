package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Index;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.Version;
import com.welbenex.ecs.exec.parameterList;

/**
 * CBL_GET_OS_INFO:
 * Get information about the operating system on which this run-time
 * is executing.
 *
 * Syntax:
 *       CALL "CBL_GET_OS_INFO" USING  area-name
 *
 * The 88s are either defined in the Programming Manual as byte values
 * or they are run time dependent byte values, and are noted as such
 *
 * Parameters
 *  .01[ OS-INFO-STRUCT.      (linkage: -)    usage: group
 *          05  OS-VERSION.        (linkage: -)    usage: group
 *              10 OS-MAJOR        (linkage: -)    usage: binary-short unsigned
 */
public class CBL_GET_OS_INFO
    implements ICallableProgramGiving
{
    /**
     * callGiving
     *
     * @param param
     * @return the Object to use
     */
    public Object callGiving(parameterList param)
    {
        // Without a result area the call returns status "1" and reads no system properties.
        if (param == null || param.size() < 1)
        {
            return new Variable("1");
        }

        /**
         * Get the values. os.name string is of the form "Win..." or "Mac..."
         */
        String nameOS = System.getProperty("os.name");
        // Missing version parts stay 0; for example "10.0" gives major 10, minor 0 and
        // sub-versions 0.
        String os_version = System.getProperty("os.version");
        String countryCode = System.getProperty("user.country");

        int os_type     = 0;
        int os_sub1     = 0;
        int os_sub2     = 0;
        int os_minor    = 0;
        int os_major    = 0;

        int os_product = 9;
        int os_product_major = Version.getMajor();
        int os_product_minor = Version.getMinor();
        int os_product_sub   = Version.getSubMinor();

        byte result[] = new byte[28];

        // os.version should be of the following form in the format of OS-VERSION-X.
        //     05  OS-VERSION.        group
        //          10 OS-MAJOR        binary-short unsigned
        //          10 OS-MINOR        binary-short unsigned
        //          10 OS-SUB-1        binary-short unsigned
        //          10 OS-SUB-2        binary-short unsigned
        //          10 OS-TYPE         binary-short unsigned
        String[] os_version_array = os_version.split("\\.");
        // A non-numeric part such as "4-generic" stops parsing and keeps the parts already read.
        try
        {
            for ( int i = 0; i < os_version_array.length; i++ )
            {
                switch ( i )
                {
                    case 0:
                        os_major = Integer.parseInt(os_version_array[0]);
                        break;
                    case 1:
                        os_minor = Integer.parseInt(os_version_array[1]);
                        break;
                    case 2:
                        os_sub1 = Integer.parseInt(os_version_array[2]);
                        break;
                    case 3:
                        os_sub2 = Integer.parseInt(os_version_array[3]);
                        break;
                }
            }
        }
        catch ( Throwable e )
        {
            ;
        }

        // OS-TYPE computed from os.name
        if ( nameOS.startsWith("Win" ))
        {
            // The OS type code depends only on the prefix of os.name.
            os_type     = 0x83;
        }
        else if ( nameOS.startsWith("Mac" ))
        {
            os_type     = 0x7f;
        }
        else
        {
            os_type     = 0x80;
        }

        // Check for binary reverse of result comparing against parameter 0
        int reversed = 0;  // Index shift
        // If any variable along the first-child chain is a BinaryRev, the product bytes move back
        // one position.
        if (param.isVariable(0)) // Result Parameter
        {
            for ( Variable pvar = param.getVariable(0); pvar != null; pvar = pvar.getChild(0) )
            {
                if ( pvar instanceof BinaryRev )
                {
                    reversed = 1;
                }
            }
        }

        // Version bytes go in reverse order from offset 2; each value is cut to its low byte.
        result[2] = (byte) os_type;
        result[3] = (byte) os_sub2;
        result[4] = (byte) os_sub1;
        result[5] = (byte) os_minor;
        result[6] = (byte) os_major;

        // Product id and product version
        result[19-reversed] = (byte) os_product;
        result[21-reversed] = (byte) os_product_major;
        result[23-reversed] = (byte) os_product_minor;
        result[25-reversed] = (byte) os_product_sub;

        Variable newVar = new Variable(result);
        // The country code is placed at offset 10 of the 28-byte area.
        newVar.string(countryCode, null, new Index(28).setTo(10)); // Store the country code in the result area
        param.set(0, newVar);

        return new Variable("0");
    }

    /**
     * call
     *
     * @param param
     */
    public void call(parameterList param)
    {
        callGiving(param);
    }

    /**
     * callGiving
     *
     * @return the Object to use
     */
    public Object callGiving()
    {
        return  callGiving(null);
    }

    /**
     * call
     */
    public void call()
    {
        call(null);
    }

    /**
     * cancel
     */
    public void cancel()
    {
        //@TODO: NYI
    }

    /**
     * redirectCall
     *
     * @return the String to use
     */
    public String redirectCall()
    {
        //@TODO: NYI
        return null;
    }
}
