/*
 * Joins the card images queued in a unit of work into one text deck and, on commit, posts it over
 * HTTP to the submit URL taken from the environment's parameters. The server's reply lines are
 * then queued through the base class, so a later deq reads them, and the base commit completes the
 * unit of work.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The internal reader: the card images written in a unit of work form one JCL deck, which commit
 * posts to the batch server's submit endpoint (parameter &lt;name&gt;.url, else intrdr.url; BASIC
 * authorisation from &lt;name&gt;.user and &lt;name&gt;.password). The server's answer lines are
 * kept for reading with deq; a line containing "error" fails the commit.
 */
public class TransactionQueueINTRDR extends TransactionQueueBase
{
	private final String name;
	private final TransactionEnvironment env;

	public TransactionQueueINTRDR(String name, TransactionEnvironment env)
	{
		this.name = name;
		this.env = env;
	}

	private String parameter(String key)
	{
		// A queue-specific key such as RDR1.url wins, and intrdr.url is read only when that key is
		// absent.
		String value = env.getParameter(name + "." + key);
		return value != null ? value : env.getParameter("intrdr." + key);
	}

	@Override
	public synchronized void commit()
	{
		StringBuilder deck = new StringBuilder();
		for (Object card : pending())
		{
			// Trailing whitespace is stripped from each card so padded fixed-length records become
			// short lines; an 80-byte card holding JOB1 and 76 blanks becomes "JOB1\n".
			deck.append(new String(convertToBytes(card)).replaceAll("\\s+$", "")).append('\n');
		}
		// Pending cards are cleared before any check, so an empty unit of work returns here
		// without sending a request.
		pending().clear();
		if (deck.length() == 0)
		{
			return;
		}
		String url = parameter("url");
		if (url == null)
		{
			throw new TransactionException("INTRDR " + name + ": no submit url", 16);
		}
		List<String> answer = new ArrayList<String>();
		try
		{
			HttpURLConnection http = (HttpURLConnection)new URL(url.endsWith("?") ? url : url + "?").openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/plain");
			String user = parameter("user");
			if (user != null)
			{
				String token = user + ":" + (parameter("password") == null ? "" : parameter("password"));
				http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			}
			OutputStream out = http.getOutputStream();
			out.write(deck.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Any status of 300 or above, including redirects, fails the commit with code 16
			// before the body is read.
			if (http.getResponseCode() >= 300)
			{
				throw new TransactionException("INTRDR " + name + ": HTTP " + http.getResponseCode(), 16);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;)
			{
				answer.add(line);
			}
			in.close();
		}
		catch (IOException e)
		{
			throw new TransactionException(e, 16);
		}
		// Lines are checked case-insensitively in order, so lines before the first one containing
		// error are already queued when it throws.
		for (String line : answer)
		{
			if (line.toLowerCase().contains("error"))
			{
				throw new TransactionException("INTRDR " + name + ": " + line, 16);
			}
			super.enq(line);
		}
		super.commit();
	}
}
