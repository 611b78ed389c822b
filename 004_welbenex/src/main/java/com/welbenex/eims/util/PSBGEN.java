package com.welbenex.eims.util;

import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Command-line tool that reads PSB source statements, drives them through a fixed state machine,
 * and serializes the resulting PSB with its PCB, SENSEGs and SENFLDs to one file. All state is
 * static, so one run builds exactly one PSB.
 */
public class PSBGEN {
    private static final Boolean DEBUG = true;

    private static enum State { START, PCB, SENSEG, SENFLD, PSBGEN, END }
    private static State state = State.START;
    /**
     * Null means no choice has been made yet; a PRINT statement only decides the listing setting
     * while this is still null, so command-line and setListing choices win.
     */
    private static Boolean listing = null;

    private static String listfile = null;
    private static String outfile = null;
    private static String outdir = null;

    private static PrintStream liststream = null;
    private static PCB Pcb = null;
    private static PSB Psb = null;

	/**
	 * 
	 * Process a psb statement and leave the state machine in a valid state for further processing.
	 * 
	 * @param op the psb operation
	 * @param stmt the attributes and values associated with the psb op 
	 * @return true if the statement could not be processed
	 * 
	 */
	private static boolean process(String op, HashMap<String, String> stmt) {

		/*
		  if state = start
			if op = print
			   turn the listing on with no params or gen requested, if listing wasn't set
			else if op = pcb
				start accumulating a new pcb
				state = pcb
			else
				error
		  else if state = pcb or senseg or senfld
			if op = senseg
				allocate senseg detail
				state = senseg
			else if op = senfld (not in state pcb)
				allocate senfld detail
				state = senfld
			else if op = psbgen (not in state pcb)
				create the psb
				state = psbgen
			else
				error
		  else if state = psbgen
			if op = END
				state = end
			else
				error
		  else
			error
		*/
		if (state == State.START && "PRINT".equals(op)) {
			// Only the first PRINT, with no listing chosen earlier, sets listing and prints the
			// header; later PRINT statements leave it unchanged.
			if (listing == null) {
				if (stmt.size() == 0 || (stmt.get("GEN") != null))
					listing = true;                 // default with no params or gen requested
				else
					listing = false;

				headerFooter();
			}
			state = State.START;
		} else if (state == State.START && "PCB".equals(op)) {
			String name = stmt.get("DBDNAME");
			String type = stmt.get("TYPE");
			String procopt = stmt.get("PROCOPT");
			// KEYLEN may be absent, so a null string is passed to DBDGEN.str2int.
			Integer keylen = DBDGEN.str2int(stmt.get("KEYLEN"));
			
			Pcb = new PCB(type, name, procopt, keylen);

			state = State.PCB;
		} else if ((state == State.PCB || state == State.SENSEG || state == State.SENFLD) && "SENSEG".equals(op)) {
			String name = stmt.get("NAME");
			String parent = stmt.get("PARENT");
			String procopt = stmt.get("PROCOPT");

			// SENSEG may repeat, and each one is added to the single PCB opened by the PCB
			// statement.
			Pcb.addSENSEG(name, parent, procopt);
			
			state = State.SENSEG;
		} else if ((state == State.SENSEG || state == State.SENFLD) && "SENFLD".equals(op)) {
			String name = stmt.get("NAME");
			int start = DBDGEN.str2int(stmt.get("START"));
			String repl = stmt.get("REPL");

			Pcb.addSENFLD(name, start, repl);

			state = State.SENFLD;
		} else if ((state == State.SENSEG || state == State.SENFLD) && "PSBGEN".equals(op)) {
			String name = stmt.get("PSBNAME");
			String lang = stmt.get("LANG");

			Psb = new PSB(Pcb, name, lang);
			
			state = State.PSBGEN;
		} else if (state == State.PSBGEN && "END".equals(op)) {
			state = State.END;
		} else {
			String errmsg = "invalid PSB operation '" + op + "' while in state '" + state.toString() + "'";
			System.err.println("PSB File processing error: " + errmsg);
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN ERROR: " + errmsg);
			
			return true;
		}

		return false;
	}

	/**
	 *
	 * Analyze aspects of the psb we just generated.
	 *
	 */
	private static boolean analyze() {
		int wcount = 0;  // warnings
		int nseg = 0;
		int nsensfld = 0;
		
		if (listing == Boolean.TRUE)
			liststream.println();
		if (listing == Boolean.TRUE)
			liststream.println("PSBGEN ANALYSIS PHASE");
		
		/*
		 *  Detect SENFLDs whose start position is not positive
		 */
		if (Psb.getPcb().getSenSegs() != null) {
			for (PCB.SENSEG senseg : Psb.getPcb().getSenSegs()) {
				nseg++;

				if (senseg.getSenFlds() != null) {
					// Because last stays 0 and is never advanced, this only flags starts of 0 or
					// below, not starts out of order.
					int last = 0;
					for (PCB.SENFLD senfield : senseg.getSenFlds()) {
						nsensfld++;

						if (senfield.getStart() <= last) {
							if (listing == Boolean.TRUE)
								liststream.println("PSBGEN WARNING: INVALID START ON SENSFLD '" + senfield.getName() + "' OF SENSEG '" + senseg.getName() + "'");
							wcount++;
						}
					}
				}
			}
		}

		// Count limits only add warnings; they do not block creation of the PSB file.
		if (nseg > 256) {
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN WARNING: MORE THAN 256 SENSEGS DEFINED");
			wcount++;
		}

		if (nsensfld > 1000) {
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN WARNING: MORE THAN 1000 SENFLDS DEFINED");
			wcount++;
		}

		if (listing == Boolean.TRUE)
			liststream.println("PSBGEN ANALYSIS PHASE " + wcount + " WARNINGS DETECTED");
		else if (wcount > 0)
			System.err.println("PSB CONTAINS " + wcount + " INCONSISTENCIES, USE 'PRINT GEN' FOR DETAILS");

		// True means at least one warning; main ignores the result and writes the file anyway.
		return (wcount != 0);
	}

	/**
	 * 
	 * Write the PSB out.
	 * 
	 */
	@SuppressWarnings(value={"unchecked"})
	private static boolean createPSB(String filename) {

		ObjectOutputStream out;
		File outf = new File(filename);
		
		try {
			// createNewFile returns false when the file exists; FileOutputStream then truncates
			// it, so an old file is overwritten.
			outf.createNewFile();
			out = new ObjectOutputStream (new FileOutputStream(outf));

			/*
			 *  Write the PSB
			 */
			out.writeObject(Psb);
			
			/*
			 *  Write the main PCB
			 */
			PCB pcb = Psb.getPcb();
			// Record order is PSB, PCB, then each SENSEG followed by its own SENFLDs; ReadPSB
			// depends on this to attach each SENFLD to the last SENSEG read.
			out.writeObject(pcb);
			
			/*
			 *  Output senseg, senflds (they are already in the desired order from the input file)
			 */
			if (pcb.getSenSegs() != null)
				for (PCB.SENSEG senseg : pcb.getSenSegs()) {
					out.writeObject(senseg);

					if (senseg.getSenFlds() != null)
						for (PCB.SENFLD senfld : senseg.getSenFlds())
							out.writeObject(senfld);
				}

			out.close();
		}
		catch (Exception e) {
			String errmsg = "CANNOT CREATE DMB FILE '" + filename + "'";
			
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN:  " + errmsg);

			// When the listing goes to System.out, the message already printed there is not
			// repeated on stderr.
			if (listing != Boolean.TRUE || liststream != System.out)
				System.err.println(errmsg);
			
			return true;
		}

		return false;
	}

	/**
	 * 
	 * Debug function to read a PSB back in.
	 *
	 */
	@SuppressWarnings(value={"unchecked"})
	public static PSB ReadPSB(String path) {
		ObjectInputStream in;
		PSB psb = null;
		File outf = new File(path);
		
		try {
			in = new ObjectInputStream(new FileInputStream(outf));

			Object obj = in.readObject();
			PCB.SENSEG senseg = null;

			// Reading ends at EOFException, because the writer adds no end marker.
			while (obj != null) {
				if (obj instanceof PSB) {
					psb = (PSB)obj;
				} else if (obj instanceof PCB) {
					// A PCB or SENSEG before any PSB record would throw on the null psb and return
					// null through the outer catch.
					psb.setPcb((PCB)obj);
				} else if (obj instanceof PCB.SENSEG) {
					senseg = (PCB.SENSEG)obj;
					// The PSB record already holds its SENSEGs and SENFLDs; these come back as the same objects.
					if (!psb.getPcb().getSenSegs().contains(senseg))
						psb.getPcb().addSENSEG(senseg);
				} else if (obj instanceof PCB.SENFLD) {
					// SENFLDs that appear before any SENSEG are dropped without notice.
					if (senseg != null && (senseg.getSenFlds() == null || !senseg.getSenFlds().contains(obj))) {
						senseg.addSENFLD((PCB.SENFLD)obj);
					}
				}

				try {
					obj = in.readObject();
				}
				catch (EOFException end) {
					break;
				}
			}
			
			in.close();
		}
		catch (Exception e) {
			String errmsg = "CANNOT READ DMB FILE '" + path + "'";

			if (listing == Boolean.TRUE)
				liststream.println("READDMB:  " + errmsg);

			if (liststream != System.out)
				System.err.println(errmsg);

			return null;
		}

		return psb;
	}


	/**
	 * 
	 * General PSBGEN header/footer details.
	 * 
	 */
	private static void headerFooter() {
		if (listing == Boolean.TRUE) {
			liststream.println();
			liststream.println("PSBGEN            Heirloom Computing PSBGEN Utility            " + new SimpleDateFormat().format(new Date()));
			liststream.println();
		}
	}

	public static void setListing(PrintStream stream) {
		liststream = stream;
		listing = true;
	}

	/**
	 * 
	 * Main processing.
	 * 
	 */
	public static void main(String args[]) {

		String infile = null;
		
		for (int index = 0; index < args.length; index++) {
			/*
			 * Process command line arguments
			 */
			String key = null;
			String value = null;

			// Both "KEY=VALUE" and "KEY VALUE" are accepted; in the second form the next argument
			// is taken as the value.
			String[] tokens = args[index].split("=", 2);
			if (tokens.length == 1) {
				// Advancing index here takes the next argument, so a lone input-file name also
				// takes the argument after it as its value.
				key = args[index++];
				if (index < args.length)
					value = args[index];
			} else {
				key = tokens[0];
				if (index < args.length)
					value = tokens[1];
			}

			// Both "-DKEY" and "-KEY" prefixes are removed, so "-DPRINT=GEN" and "PRINT=GEN" mean
			// the same.
			if (key.startsWith("-D"))
				key = key.substring(2);
			if (key.startsWith("-"))
				key = key.substring(1);

			if (key.equalsIgnoreCase("DATASET") || key.equalsIgnoreCase("MBR")) {
				outfile = value;
			} else if (key.equalsIgnoreCase("DIRECTORY")) {
				outdir = value;
			} else if (key.equalsIgnoreCase("LISTING")) {
				listfile = value;
				listing = true;
			} else if (key.equalsIgnoreCase("PRINT")) {
				if ("1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "gen".equalsIgnoreCase(value))
					listing = true;
				else
					listing = false;
			} else if ((new File(key)).exists() && infile == null && value == null) {
				infile = key;
			} else {
				System.err.println("Usage: psbgen [LISTING=listing-file]  [MBR|DATASET=output-psb-dataset-name] [DIRECTORY=output-psb-dataset-location] [PRINT=GEN|NOGEN|0|1|YES|NO|TRUE|FALSE] [input-file]");
				System.exit(1);
			}
		}
		
		if (listfile != null) {
			try {
				liststream = new PrintStream(new FileOutputStream(listfile));
			} catch (FileNotFoundException e) {
				System.err.println("Listing file could not be created: " + listfile);
				// The listing is turned off, but liststream stays null; code that writes whenever
				// listing is true must never see it true here.
				listing = false;
			}
		} else if (liststream == null) {
			liststream = System.out;
		}
		
		headerFooter();

		/*
		 * Obtain input stream
		 */
		BufferedReader in = null;
		if (infile == null) {
			in = new BufferedReader(new InputStreamReader(System.in));
		} else {
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(infile)));
			} catch (FileNotFoundException e) {
				System.err.println("File not found or readable: " + infile);
				System.exit(3);
			}
		}
	
		/*
		 * Process statements as they are read in
		 */
		boolean errors = false;  // set by the processing function, prevents PSB generation rather than aborting immediately
		String stmt;
		try {
			while ((stmt = in.readLine()) != null) {
				// Statements are split on whitespace: label, operation, operands. A line with
				// leading whitespace yields an empty parts[0], so the operation still lands in
				// parts[1].
				String[] parts = stmt.split("\\s+");
				HashMap<String, String> map = new HashMap<String, String>();
				
				// the third column holds the comma separated KEY=VALUE operands
				if (parts.length >= 3) {
					String last = null;
					String sym = null;
					for (String part : parts[2].split(",")) {
						String[] valparts = part.split("=", 2);
						if (valparts.length == 2) {
							sym = valparts[0];
							last = valparts[1];
						} else {                       // comes through here with second and third entries for multi-entry parms
							if (last == null)
								last = sym = valparts[0];
							else
								last += "," + valparts[0];    // place1,place2,place3
						}
						
						// For "PLACE=A,B,C" the map ends up holding PLACE -> "A,B,C"; each part
						// after the first rewrites the same key with the longer value.
						map.put(sym, last);
					}
				}

				if (listing == Boolean.TRUE)
					liststream.println("PSBGEN INPUT: " + stmt);

				// Blank lines and lines whose label starts with '*' are comments. A non-blank line
				// that has no second token is processed with an empty operation and reported.
				if (!stmt.trim().isEmpty() && (parts[0].length() < 1 || parts[0].charAt(0) != '*'))
					errors |= process(parts.length > 1 ? parts[1] : "", map);
			}
		} catch (IOException e) {
		}
		
		// Without END, no file is written even when every statement was valid.
		if (!errors && !(state == State.END)) {
			String errmsg = "input file did not contain an END statement";
			System.err.println("PSB File processing error: " + errmsg);
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN ERROR: " + errmsg);
			errors = true;
		}
		
		if (errors) {
			String errmsg = "prior error prevents generation of PSB files";
			System.err.println("PSB File processing error: " + errmsg);
			if (listing == Boolean.TRUE)
				liststream.println("PSBGEN ERROR: " + errmsg);
		} else {
			analyze();

			if (outdir == null)
				outdir = ".";
			if (outfile == null)
				outfile = Psb.getPsbName() + ".PSB";
			String path = outdir + File.separator + outfile;
			if (!createPSB(path) && listing == Boolean.TRUE) {
				liststream.println();
				liststream.println("PSBGEN PSB CREATED ('" + path + "')");
				liststream.println();
				headerFooter();
			}
			// Always true, so each generated file is read back once as a check; the result is
			// discarded.
			if (DEBUG == true)
				ReadPSB(path);
		}
	}
}
