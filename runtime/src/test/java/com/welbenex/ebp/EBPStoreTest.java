/*
 * Checks that EBP's store brings back job classes, initiators, submitted jobs and job groups, and
 * outputs when EBP is stopped and started again on the same home directory. The first test fills
 * each kind, snapshots them as text through stored, compares that snapshot after two restarts, and
 * then reads details back. The second test stops the server and expects nothing restored and a
 * submission refused. EBP keeps its maps in static fields, so each test ends with stop.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.jcl.JECJobGroup;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EBPStoreTest {
	static final String JOB = "//PAYROLL JOB (ACCT),'SMITH',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n//SYSIN DD *\n<data> & more\n/*\n";
	static final String GROUP = "//GRPA JOBGROUP (ACCT),'SMITH',ERROR=(RC>8),ONERROR=STOP\n"
			+ "//JOBA GJOB FLUSHTYP=ALLFLUSH\n"
			+ "//JOBB GJOB\n"
			+ "// AFTER NAME=JOBA,WHEN=(RC<=4),ACTION=SATISFY,OTHERWISE=FLUSH\n"
			+ "// CONCURRENT NAME=JOBE\n"
			+ "//SETA JOBSET FLUSHTYP=ANYFLUSH\n"
			+ "// AFTER NAME=(JOBB,JOBE)\n"
			+ "//JOBC SJOB\n"
			+ "//JOBD SJOB\n"
			+ "// ENDSET\n"
			+ "//JOBE GJOB\n"
			+ "//GRPA ENDGROUP\n";

	@AfterEach
	void stop() {
		EBP.stop();
	}

	@Test
	void eachStoredKindSurvivesTwoRestarts(@TempDir Path home) {
		EBP.start(home.toString());
		EBP.ParmsDict parms = new EBP.ParmsDict();
		for (String[] kv : new String[][] {{"class", "a"}, {"type", "jcl"}, {"maxcputime", "60"}, {"maxmemorysize", "0"},
				{"maxnetworksize", "0"}, {"maxfilesize", "0"}, {"maxwalltime", "86400"}}) {
			parms.put(kv[0], kv[1]);
		}
		// In this flow, each define and save call is expected to return false.
		assertFalse(EBP.defineJobClass(parms));
		Initiator init = new Initiator("INIT1", "A,B");
		assertFalse(init.save());
		EBP.initiators.put(init.name, init);
		// Two decks in one submission get consecutive ids, and after the restarts the next
		// submission is expected to continue at 3.
		assertEquals(List.of("JOB00001 PAYROLL submitted", "JOB00002 GRPA submitted"), EBP.submit(JOB + GROUP, "bob", false));
		JobInput job = (JobInput) EBP.jobs.get(1);
		job.setCC(4);
		assertFalse(job.save());
		JobOutput output = new JobOutput(job);
		assertFalse(output.save());
		EBP.outputs.put(output.id, output);
		String before = stored();
		JECJobGroup group = ((JobGroup) EBP.jobs.get(2)).jec;
		// The group's GJOB members come first, in deck order, followed by the SJOB members of the
		// set.
		assertEquals(List.of("JOBA", "JOBB", "JOBE", "JOBC", "JOBD"), group.allJobNames());

		for (int restart = 0; restart < 2; restart++) {
			EBP.stop();
			EBP.start(home.toString());
			assertEquals(before, stored());
		}
		job = (JobInput) EBP.jobs.get(1);
		assertEquals(JOB, job.deck);
		assertEquals(4, job.getCC());
		group = ((JobGroup) EBP.jobs.get(2)).jec;
		assertEquals(List.of("JOBA", "JOBB", "JOBE", "JOBC", "JOBD"), group.allJobNames());
		// JOBC takes its set's AFTER list, JOBB and JOBE.
		assertEquals(List.of("JOBB", "JOBE"), group.dependsUpon("JOBC"));
		assertEquals("(RC>8)", group.Error().toString());
		assertEquals(List.of("JOB00003 PAYROLL submitted"), EBP.submit(JOB, null, false));
	}

	/** Every object as the store writes it, in the server's order. */
	private static String stored() {
		StringBuilder sb = new StringBuilder();
		EBP.jobClasses.values().forEach(c -> sb.append(c.repr()).append('\n'));
		EBP.initiators.values().forEach(i -> sb.append(i.repr()).append('\n'));
		EBP.jobs.values().forEach(j -> sb.append(j instanceof JobGroup ? ((JobGroup) j).repr(true) : ((JobInput) j).repr()).append('\n'));
		EBP.outputs.values().forEach(o -> sb.append(o.repr("")).append('\n'));
		return sb.toString();
	}

	@Test
	void storeTurnedOffWritesNothing(@TempDir Path home) {
		EBP.start(home.toString());
		EBP.stop();
		assertNull(EBPPersistent.restore());
		// The same deck without CLASS=A gets an error line instead of a job id.
		assertEquals(List.of("error: JOB PAYROLL could not be stored"), EBP.submit(JOB.replace(",CLASS=A", ""), null, false));
	}
}
