package com.welbenex.eims.util;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * DL/I batch region controller. PARM: region type, application program, PSB name (default the
 * program's name), e.g. {@code DLI,DLIEXAMP,DLIPSB}. It loads {@code <PSB>.PSB} (PSBGEN) and the
 * {@code <DBD>.DMB} (DBDGEN) of its PCB from the data libraries (the setting datalib, a path list;
 * default "."), opens the DBD's cluster (the data set its DD1 DD allocates, else the one named as the
 * DBD beside the DMB), CALLs the program (the class of that name, an ICallableProgramGiving) with
 * the PCB mask, closes the cluster and keeps the program's return code. CBLTDLI finds the PSB, DBD
 * and cluster here by DBD name.
 */
public class DFSRRC00 {
	/**
	 * Static state for one region per process: main stores the PSB, DBD and cluster under the DBD
	 * name, for CBLTDLI.
	 */
	private static PrintStream listing = null;
	private static int returnCode = 0;
	private static String dbName = "";
	private static final HashMap<String, PSB> psbs = new HashMap<String, PSB>();
	private static final HashMap<String, DBD> dbds = new HashMap<String, DBD>();
	private static final HashMap<String, COBOLFile> files = new HashMap<String, COBOLFile>();

	public static void setListing(PrintStream ps) {
		listing = ps;
	}

	public static PrintStream getListing() {
		return listing;
	}

	public static int getReturnCode() {
		return returnCode;
	}

	public static String getDBName() {
		return dbName;
	}

	public static PSB getPSB(String dbdName) {
		return psbs.get(dbdName);
	}

	public static DBD getDBD(String dbdName) {
		return dbds.get(dbdName);
	}

	public static COBOLFile getFile(String dbdName) {
		return files.get(dbdName);
	}

	public static void main(String[] args) throws Exception {
		if (listing == null)
			listing = System.out;
		// The arguments are joined, so "DLI,PROG,PSB" and "DLI PROG PSB" give the same PARM;
		// commas and blanks both separate, and a run of them counts once.
		String[] parm = String.join(",", args).trim().split("[,\\s]+");
		if (parm.length < 2)
			throw new IllegalArgumentException("PARM must be DLI,program[,psb]");
		String program = parm[1];
		String psbName = parm.length > 2 ? parm[2] : program;
		listing.println("DFSRRC00 REGION " + parm[0] + " PROGRAM " + program + " PSB " + psbName);

		String psbPath = find(psbName + ".PSB");
		PSB psb = psbPath == null ? null : PSBGEN.ReadPSB(psbPath);
		if (psb == null || psb.getPcb() == null)
			throw new IllegalStateException("PSB " + psbName + " NOT FOUND IN DATA LIBRARY");
		PCB pcb = psb.getPcb();
		String dbdName = pcb.getDbdName();
		String dmbPath = find(dbdName + ".DMB");
		DBD dbd = dmbPath == null ? null : DBDGEN.ReadDMB(dmbPath);
		if (dbd == null)
			throw new IllegalStateException("DMB " + dbdName + " NOT FOUND IN DATA LIBRARY");

		// The DD's value is read as a system property naming the cluster's data set.
		String dsn = dbd.getDD() == null ? null : System.getProperty(dbd.getDD());
		File cluster = dsn != null ? new File(dsn) : new File(new File(dmbPath).getParentFile(), dbd.getName());
		// The catalog entry is found by the cluster's file name, without a lock, so the catalog is
		// not held during the run.
		DCB dcb = new DCB(cluster.getName(), cluster.getPath(), false);
		COBOLFile file = new COBOLFile(dcb);
		// The open does not create: with VDB exceptions on, a missing cluster throws here, before
		// the program runs.
		file.open(COBOLFile.Mode.INPUT_OUTPUT);
		listing.println("DFSRRC00 DATABASE " + dbdName + " OPENED: " + cluster.getPath());
		// Registered before the CALL, so the program's DL/I calls can find them.
		psbs.put(dbdName, psb);
		dbds.put(dbdName, dbd);
		files.put(dbdName, file);
		dbName = dbdName;

		try {
			Object prog = Class.forName(program).getDeclaredConstructor().newInstance();
			Object rc = ((ICallableProgramGiving) prog).callGiving(new parameterList(new Object[] { mask(pcb, dbd) },
					new boolean[] { true }));
			// A result that is neither Numeric nor Number gives return code 0.
			returnCode = rc instanceof Numeric ? ((Numeric) rc).toInt() : rc instanceof Number ? ((Number) rc).intValue() : 0;
		} finally {
			// The cluster is closed even when the program throws; the exception still ends main.
			file.close();
			listing.println("DFSRRC00 DATABASE " + dbdName + " CLOSED, STATUS " + file.getStatus());
		}
		listing.println("DFSRRC00 PROGRAM " + program + " ENDED, RC=" + returnCode);
	}

	/** The DB PCB mask: DBD name, level, status, processing options, segment name, key feedback length, sensitive segments. */
	private static Variable mask(PCB pcb, DBD dbd) {
		// The PCB's key feedback length when positive, else the DBD's SSA key size.
		int keyLen = pcb.getLengthFbKey() != null && pcb.getLengthFbKey() > 0 ? pcb.getLengthFbKey() : dbd.getSSAKeySize();
		// 39 bytes: name 8, level 2 and status 2 (blank), processing options 4, 5 blank, segment
		// name 8 (blank), then key feedback length and sensitive segment count as 5 digits each.
		// The key feedback area follows, so keyLen 10 gives 49 bytes.
		String text = String.format("%-8.8s  %-2.2s%-4.4s%-5s%-8s%05d%05d", dbd.getName(), "", nz(pcb.getProcOpts()), "", "",
				keyLen, pcb.getNumbSensSegs() == null ? 0 : pcb.getNumbSensSegs());
		Memory m = new Memory(text.length() + keyLen);
		Variable v = new Variable().declare(m, 0, text.length() + keyLen, "DB-PCB", null, null, null, null, null, 0);
		v.move(text);
		return v;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** The file of that name in the first data library that holds it, or null. */
	private static String find(String name) {
		for (String dir : System.getProperty("datalib", ".").split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.isFile())
				return f.getPath();
		}
		return null;
	}
}
