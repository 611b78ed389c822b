package com.welbenex.pgm;

import java.io.File;

public class SORT {
	
	static public int utilRC = 0;

	public static void main(String[] argv) {
		String sortin = null;
		String sortout = null;

		// Extract input parameters from the command line to determine DD allocations
		Utils.parseArgs(argv);

		// See if there is a DD override for SYSOUT
		Utils.SYSPRINT = Utils.setupDD("SYSOUT", System.out);

	    // See if there is a DD override for SYSIN
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

		// Write version information to the audit trail
		Utils.welcome("SORT");

		// Read the control cards from SYSIN
		Utils.readControlCards();

		////////////////////////////////////////////////////////////////////////////////////////////////
		//                           List all the control cards (SYSIN)
		// INPUT_MEMBER=A
		// SORT=(1,10,CH,A)
		// INCLUDE=(392,2,ZD,1,64)
		// VERBOSE=YES
		//
		UtilsParser p = UtilsParser.sort(Utils.ControlCards);
	    if (p == null) {
			Utils.log(false, "HCI204I", new Object[] { "SEVERE SYNTAX ERROR ON COMMAND LINE" });
			utilRC = 32;
		} else if (!p.errors.isEmpty()) {
			// echo the control cards
			Utils.echoControlCards(p.errors);	
			utilRC = 16;
		} else {
			utilRC = 0;

			// Ensure that we will be able to access sortin
		    sortin = Utils.getDSNPath("sortin");
			if (sortin != null && (new File(sortin)).canRead()) {
				Utils.log(false, "HCI253D", new Object[] { "SORTIN", sortin });
			} else {
				Utils.log(false, "HCI252E", new Object[] { "SORTIN" });
				utilRC = 8;
			}
		   
		    // Ensure that we can write to sortout
			sortout = Utils.getDSNPath("sortout");
			if (sortout != null && ((new File(sortout)).canWrite() || !(new File(sortout)).exists()
					&& (new File(sortout)).getAbsoluteFile().getParentFile().canWrite())) {
				Utils.log(false, "HCI253D", new Object[] { "SORTOUT", sortout });
			} else {
				Utils.log(false, "HCI252E", new Object[] { "SORTOUT" });
				utilRC = 8;
			}
		}
	
	    // A null parser always leaves RC 32, so p is never null inside this block.
	    if (utilRC == 0) {
	    	// Verbose is tri-state; null means the cards never set it and it defaults to true.
	    	if (p.verbose == null) {
	    		p.verbose = true;			// default to true
	    	}
	    	  	
	    	if (p.verbose) {
	    		Utils.echoControlCards(null);
	    	}

	    	// Loop for all operations
	    	utilRC = 0;
	    	if (p.sortOperations.size() == 0) {
	    		// With no operations parsed, one default operation is added so the loop still runs
	    		// once.
	    		p.sortOperations.add(new UtilsParser.SortOperation());
	    	}
	    	for (UtilsParser.SortOperation anOperation : p.sortOperations) {
	    		int utilStepRC = 0;
	   	 		if (anOperation.isSort) {
	   	 			Utils.log(false, "HCI256I", new Object[] { "SORT" });

	   	 			// Default the format
	   	 			if (anOperation.format == null) anOperation.format = "CH";
	    		
	    			// Ensure that all fields have a valid format
	    			for (UtilsParser.SortFieldSpec aSpec : anOperation.fields) {
	    				if (aSpec.format == null) {
	    					aSpec.format = anOperation.format;
	    				}
	    				if (!aSpec.format.equals("CH") &&
	    					!aSpec.format.equals("AC") &&
	    					!aSpec.format.equals("ZD") &&
	    					!aSpec.format.equals("ASL") &&
	    					!aSpec.format.equals("UFF") &&
	    					!aSpec.format.equals("SFF")) {
	    					Utils.log(false, "HCI251E", new Object[] { aSpec.format });
	    					utilStepRC = 8;
	    					break;
	    				}
	    			}
	    			
	    			if (utilStepRC == 0) {
	    				String parms = "";
	    				for (UtilsParser.SortFieldSpec aSpec : anOperation.fields) {
	    					// Each field becomes a key over its own character positions, e.g.
	    					// start 5 with length 3 gives "-k 1.5,1.7"; "n" makes UFF and SFF
	    					// compare numerically and "r" reverses order for descending fields.
	    					parms += "-k 1." + aSpec.start + ",1." + (aSpec.start + aSpec.length - 1);
	    					if (aSpec.format.equals("UFF") || aSpec.format.equals("SFF")) {
	    						parms += "n";
	    					}
	    					if (!aSpec.ascending) {
	    						parms += "r";
	    					}
	    					parms += " ";
	    				}
	    				
	    				// Since we treat all the lines as one pseudo record, define the separator to NUL
	    				if (parms.length() > 0) {
	    					// Added only when there is at least one key, so a sort without fields
	    					// leaves the field separator at its default.
	    					parms += "-t \\0 ";					// \0
	    				}
	    				
	    				// Arguments from command line
	    				for (String anArg : Utils.UtilArgs) {
	    					parms += anArg + " ";
	    				}
	    				
	    				// Invoke sort
	    				String cmd = "sort " + parms;
	    				Utils.log(false, "HCI254D", new Object[] { cmd });
	    				// Splitting on runs of blanks keeps doubled spaces from producing empty
	    				// arguments.
	    				String[] args = cmd.trim().split(" +");	
	    				utilStepRC = Utils.system(args, "SORTIN","SORTOUT","SYSERR",null,null);
	    			}
					
					// Post the RC from the step
	   	 			Utils.log(false, "HCI257I", new Object[] { "SORT", utilStepRC });
	   	 		}
	    		
	   	 		// Propagate the greatest RC so far
	   	 		if (utilStepRC > utilRC) {
	   	 			// The overall RC is the highest step RC, so one failing operation is not
	   	 			// masked by later ones.
	   	 			utilRC = utilStepRC;
	   	 		}
	    	}
	    }

		Utils.goodBye("SORT", utilRC);
		System.exit(utilRC);
	}
}
