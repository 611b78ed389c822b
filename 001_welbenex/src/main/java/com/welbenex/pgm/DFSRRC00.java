/*
 * Runs the external DFSRRC00 utility with the step's arguments and its listing directed to
 * SYSPRINT. It exits with the utility's own return code, or with 16 when it throws.
 */
package com.welbenex.pgm;

import java.io.PrintStream;

public class DFSRRC00 {
	public static String name="DFSRRC00";

	public static void main(String argv[]) {
		Utils.parseArgs(argv);

		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", (PrintStream)null);
    Utils.welcome(name);

    if (!Utils.loadUtilProperties(name))
      Utils.mergeUtilPropertiesWithSystem();

	  int utilRC = 0;

    try {
      com.welbenex.eims.util.DFSRRC00.setListing(Utils.SYSPRINT);
      com.welbenex.eims.util.DFSRRC00.main(argv);
      utilRC = com.welbenex.eims.util.DFSRRC00.getReturnCode();
    }
    catch(Exception e) {
      Utils.log(false, "HCI205E", e.getMessage());
      utilRC = 16;
    }

		Utils.goodBye(name, utilRC);

		System.exit(utilRC);
	}

}
