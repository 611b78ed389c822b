package com.welbenex.ecs.exec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The runtime's global parameters: a system property of the same name wins over the properties
 * file named by the system property {@code runtime.properties} (default {@code runtime.properties}
 * in the working directory).
 */
public class RuntimeEnvironment {
	/**
	 * Loaded once, when the class is first used; later edits to the file are not seen.
	 */
	private static final Properties FILE = new Properties();
	static {
		String name = System.getProperty("runtime.properties", "runtime.properties");
		// A missing or unreadable file leaves FILE empty, so only system properties answer.
		try (InputStream in = new FileInputStream(name)) {
			FILE.load(in);
		} catch (IOException e) {
			// no file: system properties only
		}
	}

	public static String getGlobalParameter(String name) {
		// The system property is read on every call, so one set at run time wins from then on.
		String value = System.getProperty(name);
		return value != null ? value : FILE.getProperty(name);
	}

	public static boolean isGlobalParameter(String name) {
		return getGlobalParameter(name) != null;
	}
}
