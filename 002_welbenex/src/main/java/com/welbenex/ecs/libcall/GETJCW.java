package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;

/**
 * This libcall returns the JCW value which was passed into Java
 * as the "jcw" system property, or 0 if it is missing or not a number.
 * This implementation does not consider any arguments which are passed to
 * getJCW.
 */
public class GETJCW implements ICallTarget {
    
    public java.lang.Object call(boolean[] set, java.lang.Object args[])
        throws java.lang.Throwable {
        // Surrounding whitespace is trimmed before parsing, so " 5 " reads as 5.
        String jcw = System.getProperty("jcw");
        int jcwInt = 0;
        try {
            if (jcw != null) {
                jcw = jcw.trim();
                // Only decimal integer text in int range parses. Anything else leaves the result
                // at 0.
                jcwInt = Integer.valueOf(jcw).intValue();
            }
        } catch(Throwable t) {
            // JCW from command line is bad. We ignore it.
        }
        return Integer.valueOf(jcwInt);
    }
}
