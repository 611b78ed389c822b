/*
 * Builds one job group through its builder-style calls and checks which jobs each job must wait
 * for, and how a predecessor's completion code decides between satisfying and flushing the waiting
 * job.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ebp.JobInput;
import com.welbenex.jcl.JECJobGroup.CardType;
import com.welbenex.jcl.JECJobGroup.ModType;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class JECJobGroupTest {

	/** JOBB runs after JOBA (when RC<=4, else flush), JOBA is concurrent with JOBC, JOBD runs before JOBB, set S1 after JOBD. */
	private static JECJobGroup group() {
		// Each currentGJob, currentJobSet or currentModifier call comes right after the add it
		// refers to, so each modifier attaches to the job or set just added; endJobSet closes S1.
		JECJobGroup g = new JECJobGroup(1);
		g.Name("GRP");
		g.addGJob("JOBA");
		g.currentGJob().addModifier(CardType.CONCURRENT);
		g.currentModifier().Name("JOBC");
		g.addGJob("JOBB");
		g.currentGJob().addModifier(CardType.AFTER);
		g.currentModifier().Name("JOBA");
		g.currentModifier().When(new Expression("(RC<=4)"));
		g.currentModifier().Action(ModType.SATISFY);
		g.currentModifier().Otherwise(ModType.FLUSH);
		g.addGJob("JOBC");
		g.addGJob("JOBD");
		g.currentGJob().addModifier(CardType.BEFORE);
		g.currentModifier().Name("JOBB");
		g.addJobSet("S1");
		g.currentJobSet().addSJob("JOBE");
		g.currentJobSet().addModifier(CardType.AFTER);
		g.currentModifier().Name("JOBD");
		g.endJobSet();
		return g;
	}

	private static HashMap<String, JobInput> states(String job, Integer cc) {
		HashMap<String, JobInput> states = new HashMap<String, JobInput>();
		// The cast selects the XMLDoc constructor for the null argument; only the completion code
		// is set.
		JobInput in = new JobInput((com.welbenex.ebp.EBPPersistent.XMLDoc) null);
		in.setCC(cc);
		states.put(job, in);
		return states;
	}

	@Test
	void dependsUponFollowsAfterBeforeConcurrentAndSets() {
		JECJobGroup g = group();
		// JOBB waits on JOBA through its AFTER, on JOBD through JOBD's BEFORE, and on JOBC, which
		// JOBA runs concurrently with; JOBA's own CONCURRENT gives JOBA no predecessor.
		assertEquals(List.of("JOBA", "JOBC", "JOBD"), g.dependsUpon("JOBB"));
		assertEquals(List.of("JOBD"), g.dependsUpon("JOBE"));
		assertEquals(List.of(), g.dependsUpon("JOBA"));
	}

	@Test
	void isSatisfiedTestsThePredecessorsCompletion() {
		JECJobGroup g = group();
		// the waiting job first, then the job whose completion is tested
		assertEquals(ModType.SATISFY, g.isSatisfied("JOBB", "JOBA", states("JOBA", 4)));
		assertEquals(ModType.FLUSH, g.isSatisfied("JOBB", "JOBA", states("JOBA", 12)));
		// A code of -4 flushes even though it is numerically below 4, and so does a missing code.
		assertEquals(ModType.FLUSH, g.isSatisfied("JOBB", "JOBA", states("JOBA", -4)));
		assertEquals(ModType.FLUSH, g.isSatisfied("JOBB", "JOBA", states("JOBA", null)));
		// Neither JOBD's BEFORE nor the set's AFTER has a WHEN, so even a code of 16 satisfies
		// them.
		assertEquals(ModType.SATISFY, g.isSatisfied("JOBB", "JOBD", states("JOBD", 16)));
		assertEquals(ModType.SATISFY, g.isSatisfied("JOBE", "JOBD", states("JOBD", 16)));
	}
}
