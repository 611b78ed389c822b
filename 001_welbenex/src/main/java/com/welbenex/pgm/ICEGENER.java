package com.welbenex.pgm;

public class ICEGENER {

	/**
	 * Runs IEBGENER unchanged, so only the name used in its messages and properties differs.
	 */
	public static void main(String argv[]) {
    IEBGENER.name = "ICEGENER";  // Set the name of the utility to be ICEGENER before launching on to IEBGENER
		IEBGENER.main(argv);
	}

}
