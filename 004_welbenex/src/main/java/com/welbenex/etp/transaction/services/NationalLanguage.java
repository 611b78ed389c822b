package com.welbenex.etp.transaction.services;

/**
 * Host code page names as the DOCUMENT commands give them (a CCSID, optionally with leading zeros
 * or blanks) to Java charset names, through CodePage.
 */
public class NationalLanguage
{
	private NationalLanguage()
	{
	}

	/**
	 * Null or blank input returns null.
	 */
	public static String iso(String hostCodePage)
	{
		if (hostCodePage == null || hostCodePage.trim().length() == 0)
		{
			return null;
		}
		String cp = hostCodePage.trim();
		String java = CodePage.getJavaCodePage(cp);
		// Other spellings are tried only when the lookup gave back the name itself and the name is
		// all digits. For example "0037" tries "037", and then "37" if the result is still all
		// digits.
		if (java.equals(cp) && cp.matches("0*\\d+"))
		{
			// CodePage writes 37 as "037"; try the other spellings of the number
			java = CodePage.getJavaCodePage(String.format("%03d", Integer.parseInt(cp)));
			if (java.matches("\\d+"))
			{
				java = CodePage.getJavaCodePage(String.valueOf(Integer.parseInt(cp)));
			}
		}
		return java;
	}
}
