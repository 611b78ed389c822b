package com.welbenex.pgm;

import com.welbenex.ecs.isamsql.DCB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * A simple wrapper around the Syncsort tool.
 */
public class SYNCSORT {

	static public int utilRC = 0;
	
    private static final String DMXMMSRT = "DMXMMSRT";
    private static final String DMXSYSOUT = "sysout";
    private static final String DMXSYSERR = "syserr";
    private static final String name = "SYNCSORT";
    
    private static boolean debug = false;
    
    /**
     * Returns the first subparameter after "keyword=", with parentheses and quotes removed, or
     * null when the keyword is absent or appears more than once. For "DCB=(LRECL=80,RECFM=FB)" and
     * LRECL it gives "80".
     */
    private static String tokenize(String aCard, String keyword)
    {
        String[] splits = null;
        String token = null;

        //Get token after keyword
        splits = aCard.split(keyword + "=");
                            
        //Strip out other subparameters
        if(splits.length == 2)
        {
            String[] commaSeparated = splits[1].split(",");

            // String.split drops trailing empty strings, so a value that is only commas yields
            // length 0 and falls back to blank splitting.
            if(commaSeparated.length == 0)
            {
                String[] blankSeparated = splits[1].split(" ");

                if(blankSeparated.length == 0)
                {
                    token = splits[1];
                }
                else
                {
                    token = blankSeparated[0];
                }
            }
            else
            {
                token = commaSeparated[0];
            }
        }

        //Remove parentheses and single quotes
        if(token != null)
        {
            token = token.replace("(","").replace(")","").replace("'","");
        }

        return token;
    }
	
	public static void main(String[] argv) {

		// Extract input parameters from the command line to determine I/O allocations
		Utils.parseArgs(argv);

		// Turn on debug messages
		debug = true;

		Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
	    
		// Write version information to the audit trail
		Utils.welcome("SYNCSORT");

		//Set rc to zero for now
		utilRC = 0;

		//Create map file and sysin file to be passed to Syncsort
		PrintStream ps = null;
		FileOutputStream sin = null;

		//Placeholder for JCL
		String[] jclCards = null;

		//Placeholder for dd names
		HashMap<String, String> dds = Utils.getDDNames();

		try
		{
			ps = new PrintStream("mapfile.dat");
			sin = new FileOutputStream("sysin.dat");
		}
		catch(FileNotFoundException e)
		{
			Utils.log(false, "HCI258E", new Object[] {});
			utilRC = 16;
		}

		//Read the JCL cards
        jclCards = Utils.getJCLCards();
       
		if (jclCards == null) {
			Utils.log(false, "HCI250E", new Object[] { "SORT.JCL" });
			utilRC = 16;
		} else if (debug) {
			for(String aCard : jclCards)
			{
				Utils.log(false, "HCI001I", new Object[] { "JCL FILE  : " + aCard });
			}
		}
		
		//Process sysin
		String line = "";
		int ch;
		
		try
		{
			// SYSIN is copied byte for byte into sysin.dat; if that file could not be opened
			// nothing is read.
			while(sin != null && (ch = System.in.read()) >= 0)
			{
				sin.write(ch);

				if(debug)
				{
					// CR is dropped from the logged line and LF ends it, so CRLF and LF input log
					// the same.
					if(ch == 10 || ch == 13)
					{
						if(ch == 10)
						{
							Utils.log(false, "HCI001I", new Object[] { "SYSIN FILE: " + line });
							line = "";
						}
					}
					else
					{
						line += (char)ch;
					}
				}	
			}
		}
		catch(IOException e)
		{
			utilRC = 16;
		}

		//Write sysin info to map file
		if(ps != null)
		{
			ps.println("SYSIN_DSN=sysin.dat");
		}
		
		if(debug)
		{
			Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + "SYSIN_DSN=sysin.dat" });
		}
		
		//Process JCL to do two things:
		//1) build map file entries for Syncsort, and
		//2) override data definitions based on JCL information
		//For example, RECFM via DD info versus DCB
		if(dds == null)
		{
			Utils.log(false, "HCI259E", new Object[] {});

			utilRC = 8;
		}

		// Mapping and the run happen only when the JCL, both work files and the DD map are all
		// available.
		if(jclCards != null && ps != null && dds != null && sin != null)
		{
			Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
			
			//Process each file name
			while(iter.hasNext())
			{
				Map.Entry<String, String> pairs = iter.next();
				String ddName = pairs.getKey();
				String path = pairs.getValue();

				//DCB information for data set definition
				DCB dcb = new DCB();
				DCB overrideDcb = new DCB();

				//Initially set DCB information based on file name
				dcb.setDatasetNamePath(path);
				dcb.loadDCB(false);
				
				// Output DDs are deleted beforehand so the sort writes a fresh file instead of
				// adding to an old one.
				if(ddName.equals("sortout") || ddName.startsWith("sortof"))
				{
					File f = new File(path);

					if(f.exists())
					{
						//Purge pre-existing file for outputs
						f.delete();
					}
				}

				//Default false until we hit DD statement for a given file
				boolean lookAtIt = false;

				//Process JCL to modify DCB
				for(String aCard : jclCards)
				{
					//Look at the DD statement and its continuation cards only
					if(aCard.startsWith("//" + ddName.toUpperCase() + " "))
					{				
						lookAtIt = true;
					}
					else if(lookAtIt == true)
					{
						if(!aCard.startsWith("// "))
						{
							break;	
						}	
					}
					
					String token = null;

					if(lookAtIt == true)
					{
						token = tokenize(aCard, "DSN");

						if(token != null)
						{
							// A DSN holding "&" is a symbolic name, so the last component of the
							// resolved path is used as the data set name instead.
							if(token.contains("&"))
							{
								//Use the last path component as the data set name
								String[] splitPath = path.split("\\" + File.separator);

								if(splitPath.length > 0)
								{
									token = splitPath[splitPath.length - 1];
								}
							}

							dcb.setDatasetName(token);
							dcb.loadDCB(false);
						}
                    }

					if(lookAtIt == true)
					{						
						//Set LRECL
						token = tokenize(aCard, "LRECL");

						if(token != null)
						{
							try { 
								//Override
								overrideDcb.setLrecl(Integer.parseInt(token)); }
							catch(NumberFormatException e) { }
						}

						//Set BLKSIZE
						token = tokenize(aCard, "BLKSIZE");

						if(token != null)
						{
							try { 
								//Override
								overrideDcb.setBlksize(Integer.parseInt(token)); }
							catch(NumberFormatException e) { }
						}
	
						//Set RECFM
						token = tokenize(aCard, "RECFM");
						
						if(token != null)
						{
							if("LSEQ".equals(token) || "LN".equals(token))
							{
								overrideDcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
							}
					
							// Any valid RECFM, LSEQ and LN included if accepted, ends with
							// NONINDEXED orientation; an invalid RECFM is ignored and leaves any
							// earlier orientation.
							try { 
								overrideDcb.setRecordFormat(token);
								overrideDcb.setOrientation(DCB.Orientation.NONINDEXED);
							} catch(DCB.InvalidDCBException e) { }
						}
					}
				}
				
				//Write info to map file if defined
				if(dcb.getDatasetName() != null)
				{
					// Values from the JCL cards override those loaded from the data set's DCB.
					dcb.merge(overrideDcb);

					String ddUC = ddName.toUpperCase();

					ps.println(ddUC + "_DSN=" + path);
					
					if(debug)
					{
						Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + ddUC + "_DSN=" + path });
					}

					// Line sequential files get only RECFM=LN; LRECL and BLKSIZE are written only
					// for record files.
					if(dcb.getOrientation() != null && dcb.getOrientation() == DCB.Orientation.LINESEQUENTIAL)
					{
						ps.println(ddUC + "_RECFM=LN");

						if(debug)
						{
							Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + ddUC + "_RECFM=LN" });
						}
					}
					else
					{
						if(dcb.getLrecl() != null)
						{
							ps.println(ddUC + "_LRECL=" + dcb.getLrecl());

							if(debug)
							{
								Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + ddUC + "_LRECL=" + dcb.getLrecl() });
							}
						}
						
						if(dcb.getBlksize() != null)
						{
							ps.println(ddUC + "_BLKSIZE=" + dcb.getBlksize());

							if(debug)
							{
								Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + ddUC + "_BLKSIZE=" + dcb.getBlksize() });
							}
						}
						
						if(dcb.getRecordFormat() != null)
						{
							ps.println(ddUC + "_RECFM=" + dcb.toString(dcb.getRecordFormat()));

							if(debug)
							{								
								Utils.log(false, "HCI001I", new Object[] { "MAP FILE  : " + ddUC + "_RECFM=" + dcb.toString(dcb.getRecordFormat()) });
							}
						}
					}

					dcb.unlockDCB();
				}
			}

			try
			{
				// Both files are closed before the external sort runs so it sees their full
				// contents.
				ps.close();
				sin.close();
			}
			catch(IOException e) { }

			//Get command name
			if(utilRC == 0)
			{
				String dmxmmsrt = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "command");
				String library = Utils.getPropertyString(DMXMMSRT.toLowerCase() + "library");

				if(dmxmmsrt == null)
				{
					dmxmmsrt = DMXMMSRT;
				}
				
				// The configured command may include its own arguments, separated by single
				// blanks, ahead of the fixed map and JCL options.
				String[] syncSortCmd = dmxmmsrt.split(" ");
				String[] syncSortArgs = {"-m", "mapfile.dat", "-i" , "sort.jcl"};

				String[] syncSortCombined = new String[syncSortCmd.length + syncSortArgs.length];

				System.arraycopy(syncSortCmd, 0, syncSortCombined, 0, syncSortCmd.length);
			    System.arraycopy(syncSortArgs, 0, syncSortCombined, syncSortCmd.length, syncSortArgs.length);

				//Prepare Syncsort command;

				//Debug whole command to help diagnose a typo in the properties file
				if(debug)
				{
					String cmd = "";
					
					for(String a: syncSortCombined) {
						cmd += a + " ";
					}	

					Utils.log(false, "HCI001I", new Object[] { "COMMAND   : " + cmd });
				}
			
				//Execute Syncsort
				Utils.log(false, "HCI256I", new Object[] { "SYNCSORT" });
				utilRC = Utils.system(syncSortCombined, null, DMXSYSOUT, DMXSYSERR, library, null);
			}
		}

		Utils.log(false, "HCI257I", new Object[] { "SYNCSORT", utilRC });
		Utils.goodBye("SYNCSORT", utilRC);	
		System.exit(utilRC);
	}
}
