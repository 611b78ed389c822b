/*
 * Test helpers shared across the engine tests. Each env call builds a fresh
 * DefaultTransactionEnvironment on its own settings. The other helpers wrap tag lists, build
 * byte-backed CommArea items, and pull the response code out of a command expected to throw
 * TransactionException.
 */
package com.welbenex.etp.transaction.env;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.DefaultEnvironment;

import org.junit.jupiter.api.function.Executable;

/** What the tests share: an engine on settings, tags, data items and the RESP of a failing command. */
final class Engine
{
	private Engine()
	{
	}

	/**
	 * Settings come as key, value pairs. An odd count makes settings[i + 1] run past the end of
	 * the array.
	 */
	static DefaultTransactionEnvironment env(String... settings)
	{
		DefaultEnvironment environment = new DefaultEnvironment();
		// The JNDI factory is set before the loop, so a setting with the same key overrides it.
		environment.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");
		for (int i = 0; i < settings.length; i += 2)
		{
			environment.setProperty(settings[i], settings[i + 1]);
		}
		return new DefaultTransactionEnvironment(environment);
	}

	static TransactionTags tags(String... tags)
	{
		return TransactionTags.valueOf(tags);
	}

	/**
	 * The item is zero-filled, ready to receive an item number, a length or data.
	 */
	static CommArea item(int length)
	{
		return new CommArea(new byte[length]);
	}

	/**
	 * The bytes come from the platform charset.
	 */
	static CommArea item(String text)
	{
		return new CommArea(text.getBytes());
	}

	/**
	 * Fails the test if the command returns normally or throws another type; otherwise it answers
	 * the exception's RESP.
	 */
	static int resp(Executable command)
	{
		return assertThrows(TransactionException.class, command).getResponseCode();
	}
}
