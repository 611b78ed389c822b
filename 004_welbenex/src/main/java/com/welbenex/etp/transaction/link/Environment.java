/*
 * Key-value contract handed to a program link. The constants are key names, and the servlet
 * environment class stores the HTTP request and response under the two HTTP keys.
 */
package com.welbenex.etp.transaction.link;

public interface Environment {
	public static final String HTTP_SERVLET_REQUEST  = "http.servlet.request";
	public static final String HTTP_SERVLET_RESPONSE = "http.servlet.response";
	public static final String EJB_SESSION_CONTEXT   = "ejb.session.context";
	public static final String INITIAL_CONTEXT       = "initial.context";
	public static final String USER_TRANSACTION      = "user.transaction";

	public Object get (Object key);
	public Object put (Object key, Object value);
	public Object remove (Object key);
	public String getAllEnvironmentKeyValuePairs ();
}
