package com.welbenex.ecc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A RAC module over an access file (setting rac.file: a file, else a class-path resource), in
 * properties form:
 * <pre>
 * user.ALICE=secret clerks           password, then the user's groups
 * TRANSACTION.ORDR=clerks:execute    rules of a resource: group (or user, or *):right ...
 * FILE.ORDERS=clerks:read managers:all
 * </pre>
 * Resource types are FILE, JOBCLASS, SYSOUTCLASS, TRANSACTION and OTHER; the right "all" grants
 * every right. Without a rule access is refused. rac.on=no turns access control off.
 */
public class FileRAC implements IRAC
{
	/**
	 * resourceType indexes this table from 0; any other number uses "OTHER".
	 */
	private static final String[] TYPES = { "FILE", "JOBCLASS", "SYSOUTCLASS", "TRANSACTION" };

	private final Properties access = new Properties();
	private boolean on;

	public boolean Setup(Properties props)
	{
		String name = props.getProperty("rac.file");
		// On unless rac.on is "no" in any case. It is set even when the access file fails to load.
		on = !"no".equalsIgnoreCase(props.getProperty("rac.on"));
		if (name == null)
		{
			return false;
		}
		// A file path wins over a class-path resource of the same name.
		try (InputStream in = new java.io.File(name).isFile() ? new FileInputStream(name)
				: FileRAC.class.getClassLoader().getResourceAsStream(name))
		{
			if (in == null)
			{
				return false;
			}
			access.load(in);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean IsRACon()
	{
		return on;
	}

	public List<String> Authenticate(String user, String password)
	{
		String entry = access.getProperty("user." + user);
		if (entry == null)
		{
			return null;
		}
		List<String> words = new ArrayList<String>(Arrays.asList(entry.trim().split("\\s+")));
		// The first word is the password and the rest are the groups, so "secret clerks" gives
		// [clerks]. null means an unknown user or a wrong password.
		return words.remove(0).equals(password) ? words : null;
	}

	public boolean Authorize(String user, List<String> groups, int resourceType, String resource, String right)
	{
		String rules = access.getProperty((resourceType >= 0 && resourceType < TYPES.length ? TYPES[resourceType] : "OTHER") + "." + resource);
		// No rules for the resource, or a null right, refuses access.
		if (rules == null || right == null)
		{
			return false;
		}
		for (String rule : rules.trim().split("\\s+"))
		{
			// A rule without ':' grants nothing. With limit 2, "a:b:c" names the right "b:c".
			String[] who = rule.split(":", 2);
			// "*" matches everyone, and a rule may name the user directly. groups may be null.
			boolean member = who[0].equals("*") || who[0].equals(user) || groups != null && groups.contains(who[0]);
			// The first matching rule grants access; rules cannot refuse it.
			if (member && who.length == 2 && (who[1].equals("all") || who[1].equals(right)))
			{
				return true;
			}
		}
		return false;
	}
}
