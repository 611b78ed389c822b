/*
 * Parses job decks given as text and checks the jobs, statement counts and error messages that
 * Deck collects, then evaluates Expression conditions against NameValue trees that describe a
 * job's run state.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeckTest {

	@Test
	void goodDeckSplitsIntoJobs() {
		// Because SYSIN uses DLM=$$, the //NOT A STATEMENT line is in-stream data up to $$; the
		// lone // ends JOB1, and JOB2's last line is data with no DD before it, yet the deck
		// produces no errors.
		Deck d = new Deck("//* two jobs\n"
				+ "//JOB1 JOB (ACCT),'A B',CLASS=A,  comment\n"
				+ "//             MSGCLASS=X\n"
				+ "//S1 EXEC PGM=SORT,PARM='X Y'\n"
				+ "//SYSIN DD DATA,DLM=$$\n"
				+ "//NOT A STATEMENT\n"
				+ "$$\n"
				+ "//S2 EXEC MYPROC\n"
				+ "//S2.DD1 DD DSN=A.B,DISP=SHR\n"
				+ "//       DD DUMMY\n"
				+ "//\n"
				+ "//JOB2 JOB\n"
				+ "//S1 EXEC PGM=IEFBR14\n"
				+ "data without a DD\n");
		assertEquals(List.of(), d.errors);
		assertEquals(2, d.jobs.size());
		assertEquals("A", d.jobs.get(0).jobClass);
		// Six matches the JOB statement taken once together with its continuation, plus the two
		// EXEC statements and the three DD statements, including the unnamed concatenated DD.
		assertEquals(6, d.jobs.get(0).statements);
		assertTrue(d.jobs.get(1).text().startsWith("//JOB2 JOB\n"));
	}

	@Test
	void badStatementsAreReported() {
		// Each deck yields exactly one message, numbered by the line where the problem is found: a
		// dangling comma reports the statement's first line, and a missing ENDGROUP reports the
		// last line read.
		String[][] cases = {
			{"//S1 EXEC PGM=X\n", "line 1: error: EXEC statement outside a job"},
			{"//1JOB JOB\n//S EXEC PGM=X\n", "line 1: error: JOB name 1JOB is not valid"},
			{"//J JOB\n//S EXEC PARM=X\n", "line 2: error: EXEC needs PGM= or a procedure name"},
			{"//J JOB\n//S EXEC PGM=(X\n", "line 2: error: parentheses do not balance"},
			{"//J JOB CLASS=A,\n//S EXEC PGM=X\n", "line 1: error: the statement ends with a comma but no continuation follows"},
			{"//J JOB\n//S EXEC PGM=X\n//D DD FOO\n", "line 3: error: DD parameter FOO is not valid"},
			{"//J JOB\n//S FOO\n//S EXEC PGM=X\n", "line 2: error: unknown statement FOO"},
			{"//J JOB\n", "line 1: error: JOB J has no EXEC statement"},
			{"//G JOBGROUP\n//A GJOB\n// AFTER NAME=X\n//G ENDGROUP\n", "line 4: error: AFTER names X, which is not a job of JOBGROUP G"},
			{"//G JOBGROUP\n// AFTER NAME=A\n//A GJOB\n//G ENDGROUP\n", "line 2: error: AFTER must follow a GJOB or JOBSET"},
			{"//G JOBGROUP\n//A GJOB\n// BEFORE NAME=A,WHEN=(RC<)\n//G ENDGROUP\n", "line 3: error: WHEN=(RC<): unexpected ')' in condition (RC<)"},
			{"//G JOBGROUP\n//A SJOB\n//G ENDGROUP\n", "line 2: error: SJOB outside a JOBSET"},
			{"//G JOBGROUP\n//S JOBSET\n//A SJOB\n", "line 3: error: JOBGROUP G has no ENDGROUP"},
			{"//G JOBGROUP\n//S EXEC PGM=X\n//G ENDGROUP\n", "line 2: error: EXEC inside JOBGROUP G"},
		};
		for (String[] c : cases) {
			// The deck text is passed as the failure message, so a failing case identifies itself.
			assertEquals(List.of(c[1]), new Deck(c[0]).errors, c[0]);
		}
	}

	@Test
	void execNamesItsProcedureByKeyword() {
		assertEquals(List.of(), new Deck("//J JOB\n//S EXEC PROC=MYPROC\n").errors);
	}

	@Test
	void conditionsEvaluateOverTheJobsState() {
		NameValue ended4 = new NameValue("RUN").set(true).add(new NameValue("RC").set(4));
		NameValue abended = new NameValue("RUN").set(true).add(new NameValue("ABENDCC").set(-4));
		assertTrue(new Expression("(RC<=4 & RUN)").evaluate(ended4));
		assertFalse(new Expression("RC GT 4 | ¬RUN").evaluate(ended4));
		// The abended state has ABENDCC but no RC, so ABEND holds while RC<8 is false: a
		// comparison on an absent RC does not hold.
		assertTrue(new Expression("(ABEND|RC>8)").evaluate(abended));
		assertFalse(new Expression("RC<8").evaluate(abended));
		assertTrue(new Expression("NOT (RC=0 OR RC=8)").evaluate(ended4));
		// Syntax errors surface when the Expression is constructed, not when it is evaluated.
		assertThrows(IllegalArgumentException.class, () -> new Expression("RC=4)"));
		assertThrows(IllegalArgumentException.class, () -> new Expression("RC;4"));
	}
}
