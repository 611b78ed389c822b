/*
 * Runs an external DBDGEN utility when its class is on the classpath, sending its listing to
 * SYSPRINT. The first existing, writable data library directory is passed to it as a leading
 * DIRECTORY= argument. The step ends with 16 when the utility throws and 32 when it cannot be
 * found.
 */
package com.welbenex.pgm;

import java.io.File;
import java.io.PrintStream;

public class DBDGEN {
	public static String name = "DBDGEN";

	public static void main(String argv[]) {
		Utils.parseArgs(argv);

		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", (PrintStream)null);
    Utils.welcome(name);

    int utilRC = 0;

    if (!Utils.loadUtilProperties(name))
      Utils.mergeUtilPropertiesWithSystem();

    Boolean propagate = true;
    boolean eLibAvailable = false;
    // The class is probed by name, so its absence is a logged error with return code 32 rather
    // than a failed start.
    try {
    	Class.forName("com.welbenex.eims.util.DBDGEN");
    	eLibAvailable = true;
    } catch (ClassNotFoundException e) {
    }

    if (eLibAvailable) {

	    /**
			 * Need to tell dbdgen utility about our special MVS data layout,
			 * using the first data library directory that exists and is writable
			 */
			String aDir = null;
			// For example, argv {"X"} with writable directory /d becomes {"DIRECTORY=/d", "X"}; if
			// no directory qualifies, argv is passed unchanged.
			for (String aDir1 : Utils.DataLib(propagate)) {
				aDir = aDir1;
				File f = new File(aDir);
				if (!f.exists()) continue;
				if (!f.canWrite()) continue;

				String[] argvplus1 = new String[argv.length + 1];
				System.arraycopy(argv, 0, argvplus1, 1, argv.length);
				argvplus1[0] = "DIRECTORY=" + aDir;
				argv = argvplus1;
				break;
			}

			try {
				com.welbenex.eims.util.DBDGEN.setListing(Utils.SYSPRINT);
				// A normal return keeps code 0; any exception is logged with its message and gives
				// 16.
				com.welbenex.eims.util.DBDGEN.main(argv);
			} catch (Exception e1) {
				Utils.log(false, "HCI205E", e1.getMessage());
				utilRC = 16;
			}
		} else {
			Utils.log(false, "HCI205E", "DBDGEN UTILITY NOT FOUND.  ENSURE ETRANS.JAR IS IN THE CLASSPATH OR CLASSLIB.1..9 CONFIGURATION");
			utilRC = 32;
		}

		Utils.goodBye(name, utilRC);

		System.exit(utilRC);
	}
}
