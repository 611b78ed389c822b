package com.welbenex.pgm;

import com.welbenex.ecs.isamsql.DCB;

import java.io.File;

public class TMSCLEAN {
	
	// These are the extra characters needed for a newline
	public static final int NEWLINESIZE = System.getProperty("line.separator").length();
	
	static public String name = "TMSCLEAN";
	
	/**
	 * Removes a directory tree depth-first; a security refusal on any entry is skipped and the
	 * walk goes on.
	 */
	private static void deleteAll(File dir) {
		if (dir.isDirectory()) {
			for (File aFile : dir.listFiles()) {
				// See if nested directories exist
				if (aFile.isDirectory()) {
					deleteAll(aFile);
				}
				try {
					aFile.delete();
				} catch(SecurityException e) {}
			}
		}
		try {
			dir.delete();						
		} catch(SecurityException e) {}
	}
	
	private static int cleanDir(String dir) {
		int count = 0;

		DCB dcb = new DCB();		// Working instance
		dcb.setDatasetNamePath(dir);
		dcb.loadDCB(true);

		// Manage the DCB entries
		if (dcb.isOpen()) {
			// Delete expired
			for (String[] expiredDSN : dcb.expiredDSNs()) {
				// The first existing alternative path for an expired name is deleted; the DCB
				// entry is removed and counted even when no file is found.
				for(String alt : Utils.alternativeDSNPaths(expiredDSN[0], false)) { 
					File expCandidate = new File(dir + File.separator + alt);
					if(expCandidate.isDirectory() || expCandidate.isFile()) {
						deleteAll(expCandidate);
						break;
					}
				}
				dcb.removeDCB(expiredDSN[0]);
				Utils.log(false, "HCI287I", new Object[] { expiredDSN[0], expiredDSN[1] });
				count++;
			}			
			// The DCB is saved after all removals so expired entries drop out in one update.
			dcb.saveDCB();
		}

		// Now recursively for each subdirectory
	    File d = new File(dir);
	    // Subdirectories that cannot be both read and written are skipped.
	    for(File subFile : d.listFiles()) {
	    	if(subFile.isDirectory() && subFile.canWrite() && subFile.canRead()) {
	    		count += cleanDir(subFile.getAbsolutePath());
	    	}
	    }
		return count;
	}
	
	private static int clean() {
		int count = 0;
		for(String oneDataLib : Utils.DataLib(true)) {
			// A configured data library that does not exist has nothing to clean.
			if (new File(oneDataLib).isDirectory()) count += cleanDir(oneDataLib);
		}
		return count;
	}
	
	public static void main(String[] argv) {
		int utilRC = 0;
		
		// Extract input parameters from the command line to determine I/O allocations
		Utils.parseArgs(argv);
					
		// Defaults
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

		// Write version information to the audit trail
		Utils.welcome(name);

		// Read the control cards from SYSIN
		Utils.readControlCards();

		// List any control cards (SYSIN); they are not used and produce a warning
		if (!Utils.ControlCards.isEmpty()) {
			for(String s : Utils.ControlCards) {
				Utils.log(false, "HCI204I", new Object[] {s.trim()});
			}
			// Control cards and arguments are ignored and only raise RC to 4.
			utilRC = 4;
			Utils.log(false, "HCI285W", new Object[] { "(SYSIN CONTROL CARDS)" });
		}

		if (!Utils.UtilArgs.isEmpty()) {
			utilRC = 4;
			Utils.log(false, "HCI285W", new Object[] { Utils.UtilArgs.getFirst() });
		}
		
		Utils.log(false, "HCI286I", new Object[] { });
		
		int count = clean();
		// A negative count is treated as an error RC, e.g. -8 gives RC 8 and a reported count of
		// 0.
		if (count < 0) {
			utilRC = -count;
			count = 0;
		}
		
		Utils.log(false, "HCI288I", new Object[] { count });

		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

}
