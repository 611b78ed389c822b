package com.welbenex.pgm;

import java.io.File;
import java.io.PrintStream;

public class PSBGEN {
	
	static public String name = "PSBGEN";

	public static void main(String[] argv) {
		// Extract input parameters from the command line to determine DD allocations
		Utils.parseArgs(argv);

		// See if there is a DD override for SYSPRINT
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", (PrintStream)null);

		// Write version information to the audit trail
		Utils.welcome(name);

		// Set up for an RC of 0
		int utilRC = 0;
		
		try {
			// See if we can access the PSBGEN utility
			Class.forName("com.welbenex.eims.util.PSBGEN");

			// Do we have a RESLIB via JCL?
			String[] ss = Utils.DataLib(true);
			
			// Is one of our RESLIB's in the ReferenceData path?
			for(String aDir : ss) {
				File f = new File(aDir);
				if (f.exists() && f.canWrite()) {
					// A writable RESLIB is passed as an extra leading DIRECTORY= argument; only
					// the first such directory is used and the caller's arguments follow
					// unchanged.
					String[] argvplus1 = new String[argv.length+1];
					System.arraycopy(argv, 0, argvplus1, 1, argv.length);
					argvplus1[0] = "DIRECTORY=" + aDir;
					argv = argvplus1;
					break;
				}
			}

			// Now catch errors thrown by the PSBGEN utility
			try {
				// Ensure that input control cards are listed
				com.welbenex.eims.util.PSBGEN.setListing(Utils.SYSPRINT);
				// Any exception from the utility is reported and turned into RC 16 rather than
				// ending the JVM abnormally.
				com.welbenex.eims.util.PSBGEN.main(argv);
			}
			catch(Exception f) {
				Utils.log(false, "HCI205E", new Object[] { f.getMessage() });
				utilRC = 16;
			}
			
		} catch (ClassNotFoundException e) {
			Utils.log(false, "HCI205E", new Object[] { "PSBGEN UTILITY NOT FOUND.  ENSURE ETRANS.JAR IS IN THE CLASSPATH OR CLASSLIB.1..9 CONFIGURATION" });
			// RC 32 marks that the utility class could not be loaded at all, above the RC 16 used
			// for a failing run.
			utilRC = 32;
		}

		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

}
