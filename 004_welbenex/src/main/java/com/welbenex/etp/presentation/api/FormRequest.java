package com.welbenex.etp.presentation.api;

import java.util.Iterator;
import java.util.Map;

/**
 * An incoming client request whose named parameters may have several values each.
 */
public interface FormRequest {
    /*
     * Get the names of the request parameters.
     */
    public Iterator<Object> getParameterNames();

    /*
     * Retrieve the complete map of mapped request parameters.  Should be a safe copy with no effect on subsequent result of the API.
     */
    public Map<String, String[]> getParameterMap();

    /*
     * Retrieve attribute pertaining to the operation.
     */
    public String getParameterValue(String name);

    /*
     * Retrieve attribute pertaining to the operation with int conversion and default supported.
     */
    public int getIntParameterValue(String name, int defaultValue);

    /*
     * Retrieve attribute pertaining to the operation with boolean conversion and default supported.
     */
    public boolean getBooleanParameterValue(String name, boolean defaultValue);

    /*
     * Retrieve attribute value list pertaining to the operation.
     */
    public String[] getParameterValues(String name);


}
