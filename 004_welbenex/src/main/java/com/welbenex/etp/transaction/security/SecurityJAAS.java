package com.welbenex.etp.transaction.security;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.Environment;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A security implementation for ETP that delegates password verification
 * and resource authorization to the RAC configured through the "rac."
 * environment settings.
 * <p>
 * Password changes are not supported, and only a user that has signed on
 * through {@link #verifyPassword(String, char[])} is authorized.
 */
public class SecurityJAAS implements SecurityInterface
{
	/**
	 * Static and shared by every instance, so each call to isRACon() that builds a RAC replaces
	 * the one seen by all other instances.
	 */
	public static IRAC OurRAC = null;
	/**
	 * 0 means not checked yet, 1 means RAC is on and 2 means RAC is off or could not be set up;
	 * once it is 1 or 2 it never goes back to 0.
	 */
	private int RACState = 0;
	private TransactionEnvironment env = null;
	/**
	 * Stays null until verifyPassword() succeeds, and both querySecurity methods deny everything
	 * while it is null.
	 */
	private String authenticatedUser = null;
	private List<String> groupMembership = null;
	private Properties props = null;
	
	/**
	 * Constructor taking the calling Transaction Engine's environment.
	 * @param env the transaction environment for the calling transaction
	 */
	public SecurityJAAS(TransactionEnvironment env)
	{
		this.env = env;
	}
	
	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#authenticate(java.lang.String, char[])
	 */
	public boolean authenticate(String userid, char[] password)
		throws IllegalArgumentException, SecurityException
	{
		return false;
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#canAlter(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean canAlter(String userid, String resourceType, String resource)
		throws IllegalArgumentException, SecurityException
	{
		return false;
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#canControl(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean canControl(String userid, String resourceType, String resource)
		throws IllegalArgumentException, SecurityException
	{
		return false;
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#canRead(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean canRead(String userid, String resourceType, String resource)
		throws IllegalArgumentException, SecurityException
	{
		return false;
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#canUpdate(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean canUpdate(String userid, String resourceType, String resource)
		throws IllegalArgumentException, SecurityException
	{
		return false;
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#isMemberOfGroup(java.lang.String, java.lang.String)
	 */
	public boolean isMemberOfGroup(String userid, String group) throws IllegalArgumentException
	{
		return false;
	}

	private SecurityCommandResponse good()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Both dates are in seconds since the epoch; enddate is one calendar year after startdate,
		// which is 366 days across a leap day even though PROCDAYS is 365.
		long startdate = cal.getTimeInMillis() / 1000;
		cal.add(Calendar.YEAR, 1);
		long enddate = cal.getTimeInMillis() / 1000;
		
		return new SecurityCommandResponse(
				startdate, // PROCDATE
				365, // PROCDAYS
				enddate, // PROCENDD
				0, // PROCLIND
				startdate, // PASSBEGD
				0, // PASSBEGT
				0);	// AUTHVAL
	}

	private SecurityCommandResponse queryResponse(boolean read, boolean update, boolean control, boolean alter)
	{
		return new SecurityCommandResponse(read, update, control, alter,
				0, // LASTCICS 
				0); // LASTBTCH
	}
	
	// test whether RACON or not
	private boolean isRACon()
	{
		// The rac. settings are read and the RAC is built only on the first call; later calls use
		// the cached RACState.
		if (RACState == 0)
		{
			props = new Properties();
			Environment environment = env.getEnvironment();
			String envstr = null;
			
			if (environment != null)
				envstr = environment.getAllEnvironmentKeyValuePairs();
			
			if (envstr != null)
			{
				// Entries are split on a comma followed by a space, so a value that contains ", "
				// is broken into pieces and the later pieces are dropped unless they begin with
				// "rac.".
				String[] envitems = envstr.split(", ");
				for (String envitem: envitems)
				{
					if (! envitem.startsWith("rac."))
						continue;
					
					// The limit of 2 keeps any further '=' inside the value, so "rac.x=a=b" gives
					// the key "rac.x" and the value "a=b".
					String[] keyval = envitem.split("=", 2);
					if (keyval.length == 2)
					{
						// A value of "default" in any case is stored as an empty string.
						if ("default".equalsIgnoreCase(keyval[1]))
							props.put(keyval[0], "");
						else
							props.put(keyval[0], keyval[1].trim());
					}
					else
						props.put(keyval[0].trim(), keyval[0].trim());
				}
			}
			
			// This throws on every call while nothing is configured, because RACState is still 0.
			if (props.isEmpty()) // RAC not configured
				throw new TransactionException("You must configure RAC settings before using EXEC CICS SIGNON", 16, 18);
			
			// create the RAC implementation
			OurRAC = RACFactory.getRAC(props.getProperty("rac.class"), props.getProperty("rac.classpath"));
			if (OurRAC != null && OurRAC.Setup(props))
			{
				if (OurRAC.IsRACon())
					RACState = 1; // RAC is on
				else
					RACState = 2; // RAC will not be available
			}
			else
				RACState = 2; // RAC could not be created or set up
		}
		
		// A state of 2 is remembered, so a RAC that failed setup is never tried again by this
		// instance.
		return (RACState == 1) ? true : false;
	}
	
	private int resType2RACResourceType(String resourceType)
	{
		// Types that are not listed map to -1, and the RAC is given that value unchanged.
		if (resourceType.equalsIgnoreCase("FILE"))
			return 0;
		else if (resourceType.equalsIgnoreCase("TRANSACTION"))
			return 3;
		else if (resourceType.equalsIgnoreCase("JOBCLASS"))
			return 1;
		else if (resourceType.equalsIgnoreCase("SYSOUTCLASS"))
			return 2;
		else
			return -1; // not in our list
	}
	
	private String resType2RACAccessRight(String resourceType)
	{
		if (resourceType.equalsIgnoreCase("FILE"))
			return "all";
		else if (resourceType.equalsIgnoreCase("TRANSACTION"))
			return "execute";
		else if (resourceType.equalsIgnoreCase("JOBCLASS"))
			return "submit";
		else if (resourceType.equalsIgnoreCase("SYSOUTCLASS"))
			return "view";
		else
			return null; // not in our list
	}
	
	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#changePassword(java.lang.String, char[], char[])
	 */
	public SecurityCommandResponse changePassword(String userid,
			char[] oldpassword,
			char[] newpassword)
	{
		throw new TransactionException("Cannot change LDAP passwords through ETP - See your security administrator", 16,	2);
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#verifyPassword(java.lang.String, char[])
	 */
	public SecurityCommandResponse verifyPassword(String userid, char[] password)
	{
		if (isRACon())
		{
			// Surrounding whitespace is trimmed from the password before the check; a null group
			// list means the sign on failed.
			groupMembership = OurRAC.Authenticate(userid, new String(password).trim());
			if (groupMembership != null)
			{
				// if successful sign on, then save the userid and return good()
				authenticatedUser = userid;
				return good();
			}
		}
		// otherwise, throw a TransactionException
		throw new TransactionException("The supplied password or password phrase is wrong", 70, 2);
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#querySecurity(java.lang.String, java.lang.String, int)
	 */
	public SecurityCommandResponse querySecurity(String resourceName, String resourceType, int reqId)
	{
		// check if signon already done and RAC on
		if (isRACon() && authenticatedUser != null)
		{
			if (OurRAC.Authorize(authenticatedUser, groupMembership,
					resType2RACResourceType(resourceType), resourceName, resType2RACAccessRight(resourceType)))
				return good(); // only return good if authorized
		}
			
		return queryResponse(false, false, false, false);
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#querySecurity(java.lang.String, java.lang.String, int, int)
	 */
	public SecurityCommandResponse querySecurity(String resourceName, String resourceType,
			int reqId, int reqId2)
	{
		// check if signon already done and RAC on
		if (isRACon() && authenticatedUser != null)
		{
			// The REQUEST_ constants all have the high bits set, so they are negative; a negative
			// reqId checks each of the four rights on its own.
			if (reqId < 0)
			{ // negative requests given
				boolean read = false;
				boolean update = false;
				boolean control = false;
				boolean alter = false;
				
				// Every mask shares the high bits 0xFFFFFF00, so any negative reqId passes all
				// four tests, and each right is checked whatever its low bit is.
				if ((reqId & 0xFFFFFF01) != 0)
					read = OurRAC.Authorize(authenticatedUser, groupMembership,
							resType2RACResourceType(resourceType), resourceName, "read");
				if ((reqId & 0xFFFFFF02) != 0)
					update = OurRAC.Authorize(authenticatedUser, groupMembership,
							resType2RACResourceType(resourceType), resourceName, "update");
				if ((reqId & 0xFFFFFF04) != 0)
					control = OurRAC.Authorize(authenticatedUser, groupMembership,
							resType2RACResourceType(resourceType), resourceName, "control");
				if ((reqId & 0xFFFFFF08) != 0)
					alter = OurRAC.Authorize(authenticatedUser, groupMembership,
							resType2RACResourceType(resourceType), resourceName, "alter");
				
				return queryResponse(read, update, control, alter);
			}
			else
			{
				// otherwise, only read access is reported
				if (OurRAC.Authorize(authenticatedUser, groupMembership,
						resType2RACResourceType(resourceType), resourceName, resType2RACAccessRight(resourceType)))
					return queryResponse(true, false, false, false);
			}
		}
		
		return queryResponse(false, false, false, false);
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#performSecurityRebuild()
	 */
	public SecurityCommandResponse performSecurityRebuild()
	{
		return good();
	}

	/**
	 * @see com.welbenex.etp.transaction.security.SecurityInterface#getACEE()
	 */
	public byte[] getACEE()
	{
		return env.getACEE();
	}
}
