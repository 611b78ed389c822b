package com.welbenex.etp.transaction.link;

import java.util.Properties;

public class DefaultEnvironment extends Properties implements Environment {
	private static final long	serialVersionUID	= 1L;

	public String getAllEnvironmentKeyValuePairs () {
		return "";
	}
}
