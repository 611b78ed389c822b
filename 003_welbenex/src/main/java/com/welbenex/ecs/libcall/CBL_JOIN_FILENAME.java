package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.io.File;

/**
 * CBL_JOIN_FILENAME:
 * Join the elements of a filespec (path, name, and ext) into
 * a complete filespec
 *
 * Syntax:
 *       CALL "CBL_JOIN_FILENAME" USING split-struct,
 *                                      join-buff,
 *                                      path-buff,
 *                                      basename-buff,
 *                                      extension-buff
 *
 * Parameters
 *    01    WS-SPLIT-STRUCT.          (linkage: -)    usage: group
 *          05  WS-SPLITJOIN-FLG1     (linkage: -)    usage: character
 *              bit 0x01: fold result to upper case
 *              bit 0x02: fields are null terminated
 *
 *          05  WS-SPLITJOIN-FLG2     (linkage: -)    usage: character
 *
 *          05  WS-PATH-STRT          (linkage: -)    usage: binary-short unsigned
 *          05  WS-PATH-LEN           (linkage: -)    usage: binary-short unsigned
 *
 *          05  WS-FILENAME-STRT      (linkage: -)    usage: binary-short unsigned
 *          05  WS-FILENAME-LEN       (linkage: -)    usage: binary-short unsigned
 *
 *          05  WS-EXTENSION-STRT     (linkage: -)    usage: binary-short unsigned
 *          05  WS-EXTENSION-LEN      (linkage: -)    usage: binary-short unsigned
 *
 *          05  WS-TOTAL-LENGTH       (linkage: -)    usage: binary-short unsigned
 */
public class CBL_JOIN_FILENAME
    implements ICallableProgramGiving
{

    /**
     * Reads a two-byte big-endian value held in two chars; for example chars 0x01 and 0x02 give
     * 258.
     */
    private int parse(String s, int offset)
    {
        int h = s.charAt(offset) & 0xff;
        int l = s.charAt(offset+1) & 0xff;
        return h<<8|l;
    }

    /**
     * callGiving
     *
     * @param param
     * @return the Object to use
     */
    public Object callGiving(parameterList param)
    {
        if (param == null || param.size() < 5)
        {
            return new Variable("1");
        }


        // Areas shorter than 24 bytes are left unchanged, and the call still returns "0".
        if (param.getSize(0) >= 24) // At least 24 bytes
        {
            String sjp = param.getString(0);
            int splitjoin_flg1 = sjp.charAt(2) & 0xff;
            int path_strt      = parse(sjp,4);
            int path_len       = parse(sjp,6);
            int basename_strt  = parse(sjp,8);
            int basename_len   = parse(sjp,10);
            int extension_strt = parse(sjp,12);
            int extension_len  = parse(sjp,14);
            int total_length   = parse(sjp,16);

            boolean nullTerminated = (splitjoin_flg1 & 0x02) == 0x02;
            boolean foldToUpperCase = (splitjoin_flg1 & 0x01) == 0x01;

            // Offsets start at 1
            path_strt--;
            extension_strt--;
            basename_strt--;

            String pathName = param.getString(2);
            String baseName = param.getString(3);
            String extensionName = param.getString(4);

            if (nullTerminated)
            {
                int index = 0;

                index = pathName.indexOf(0);
                if (index >= 0)
                {
                    pathName = pathName.substring(0, index);
                }

                index = baseName.indexOf(0);
                if (index >= 0)
                {
                    baseName = baseName.substring(0, index);
                }

                index = extensionName.indexOf(0);
                if (index >= 0)
                {
                    extensionName = extensionName.substring(0, index);
                }
            }

            /**
             * If fields are to be joined without a termination character,
             * they should be terminated with SPACEs.  If we
             * find trailing or leading NULs, strip them off.
             */
            pathName = pathName.trim();
            baseName = baseName.trim();
            extensionName = extensionName.trim();

            //--------------------------------------------
            // Adjust fields to given offets and lengths.
            //

            int path_end      =  path_strt      + path_len;
            int basename_end  =  basename_strt  + basename_len;
            int extension_end =  extension_strt + extension_len;

            // Each end is clipped to the field's trimmed length; for example start 1 and length 20
            // on "abc" gives chars 0 to 3.
            if ( path_end > pathName.length() )
            {
                path_end = pathName.length();
            }

            if ( basename_end > baseName.length() )
            {
                basename_end = baseName.length();
            }

            if ( extension_end > extensionName.length() )
            {
                extension_end = extensionName.length();
            }

            //---------------------------------------------
            // Normalize trailing path (must have separator)
            //

            if ( pathName.length() > 0 )
            {
                try
                {
                    char c = pathName.charAt( pathName.length() -1 );
                    // A trailing ':' counts as a complete path, so "C:" gets no separator added.
                    if ( c != File.separatorChar && c != ':' )
                    {
                        pathName += File.separatorChar;
                        // a path taken to its end takes the added separator too
                        if ( path_end == pathName.length() - 1 )
                        {
                            path_end++;
                        }
                    }
                }
                catch ( Exception e )
                {
                }
            }

            if ( path_strt > path_end || basename_strt > basename_end || extension_strt > extension_end )
            {
                return new Variable("1");
            }

            String filename =  pathName.substring( path_strt, path_end )        +
                               baseName.substring( basename_strt, basename_end ) +
                               extensionName.substring( extension_strt, extension_end );


            //---------------------------------------------
            // Fold to upper
            //
            if ( foldToUpperCase )
            {
                filename = filename.toUpperCase();
            }

            //---------------------------------------------
            // Ensure we don't run off the destination to display
            //

            total_length = filename.length();
            // A result longer than the destination returns "1" and leaves both buffers unchanged.
            if (total_length > param.getSize(1))
            {
                return new Variable("1");
            }

            param.set(1, filename);

            // Output the total length back to the caller as two bytes
            String totalLength = new StringBuffer(2).append((char) ((total_length >> 8) & 0xff)).append((char) (total_length & 0xff)).toString();

            // Store the total length in the split-join structure
            sjp = sjp.substring(0,16) +totalLength + sjp.substring(18);
            param.set(0, sjp);
        }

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
