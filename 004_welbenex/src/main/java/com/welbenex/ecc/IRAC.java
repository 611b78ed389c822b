package com.welbenex.ecc;

import java.util.List;
import java.util.Properties;

/**
 * A resource access control (RAC) module: authenticates users and authorizes their access to
 * resources. Resource types: 0 FILE, 1 JOBCLASS, 2 SYSOUTCLASS, 3 TRANSACTION, -1 other; rights:
 * all, execute, submit, view, read, update, control, alter.
 */
public interface IRAC
{
	/** Takes the rac.* settings; false when the module cannot work with them. */
	boolean Setup(Properties props);

	/** Whether access control is on. */
	boolean IsRACon();

	/** The user's groups when the password is right, else null. */
	List<String> Authenticate(String user, String password);

	/**
	 * Whether the user, with these groups, holds the right on the resource; resourceType is one of
	 * the codes listed above.
	 */
	boolean Authorize(String user, List<String> groups, int resourceType, String resource, String right);
}
