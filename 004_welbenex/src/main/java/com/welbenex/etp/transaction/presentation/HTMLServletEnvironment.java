/*
 * Servlet-side environment that lays servlet init parameters over a private Properties map. The
 * constructor keeps the config and calls update, which stores the current request and response
 * under the standard keys. update can be called again to swap in a later request's objects.
 * Lookups check init parameters first, so a parameter hides a map entry of the same name.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.link.Environment;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLServletEnvironment implements Environment
{
	private ServletConfig		servletConfig;
	private final Properties	properties = new Properties();

	HTMLServletEnvironment (ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response)
	{
		this.servletConfig = servletConfig;
		update(request, response);
	}

	public void update (HttpServletRequest request, HttpServletResponse response) {
		put(Environment.HTTP_SERVLET_REQUEST, request);
		put(Environment.HTTP_SERVLET_RESPONSE, response);
	}

	public Object get (Object key) {
		Object value = null;
		if (servletConfig != null) {
			// Init parameters are matched on the key's string form, so an Integer key 5 finds a
			// parameter named "5".
			String keyname = String.valueOf(key);
			value = servletConfig.getInitParameter(keyname);
			if (value != null) {
				return value;
			}
		}
		value = properties.get(key);
		return value;
	}

	public Object put (Object key, Object value) {
		return properties.put(key, value);
	}

	public Object remove (Object key) {
		return properties.remove(key);
	}

	public String getAllEnvironmentKeyValuePairs () {
		StringBuilder sb = new StringBuilder();

		Enumeration<?> e;
		// With a config present, only init parameter names are listed, so the request, the
		// response and any other put entries are left out.
		if (servletConfig != null) {
			e = servletConfig.getInitParameterNames();
		}
		else {
			e = properties.keys();
		}

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = get(key).toString();
			sb.append(key).append("=").append(value).append(", ");
		}

		// Removes the ", " after the last pair, so "a=1, b=2, " becomes "a=1, b=2". An empty
		// builder stays the empty string.
		if (sb.length() > 1) {
			int ii = sb.length();
			sb.delete(ii - 2, ii);
		}
		return sb.toString();
	}
}
