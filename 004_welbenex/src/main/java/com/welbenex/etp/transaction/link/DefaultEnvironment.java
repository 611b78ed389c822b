/*
 * Environment backed by Properties, whose inherited get, put and remove serve the interface; the
 * summary joins string-valued entries, defaults included, as key=value pairs separated by commas.
 */
package com.welbenex.etp.transaction.link;

import java.util.Properties;

public class DefaultEnvironment extends Properties implements Environment {
	private static final long	serialVersionUID	= 1L;

	public String getAllEnvironmentKeyValuePairs () {
		StringBuilder sb = new StringBuilder();
		for (String key : stringPropertyNames()) {
			sb.append(sb.length() > 0 ? ", " : "").append(key).append("=").append(getProperty(key));
		}
		return sb.toString();
	}
}
