package com.welbenex.ecc;

/**
 * Stand-in for the product's licensing client, which checks a licence file and fetches licences from a licence
 * server that cannot be had here. It always refuses: there is no licence file (HCI103E), the server cannot be
 * reached, and the last check is never 1 (licensed).
 */
public class HCILicensing {

	private static String lastMessage = "";
	private static String lastTitle = "";

	/** {"false", reason}: the licence server is not reachable. */
	public static String[] getLicense(String email, String password) {
		return new String[] { "false", "HCI104E The license server cannot be reached; no license was downloaded." };
	}

	/** The plug-ins run on Java 17. */
	public static boolean isJDKSupported(double version) {
		return version == 17;
	}

	public static String LicenseCheck(String feature, int version, boolean flag) {
		lastTitle = "License Error";
		lastMessage = "HCI103E No license file found for " + feature + " version " + version + ".";
		return lastMessage;
	}

	public static String LastLicenseMessage() {
		return lastMessage;
	}

	public static String LastLicenseMessageTitle() {
		return lastTitle;
	}

	/** 1 would mean licensed. */
	public static int LastLicenseCheck() {
		return 0;
	}
}
