/*
 * Walks the resource-lock calls through one lifecycle. GETLOCRIN allocates a pool of numbered
 * resources, LOCKLOCRIN and UNLOCKLOCRIN take and release one, and FREELOCRIN releases the pool.
 * Each step is checked by the condition code it leaves. The calls keep shared state, so the test
 * first calls FREELOCRIN to clear any pool left behind, and the order of the steps matters.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.viewj.api.StringDatatype;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class LocrinCallsTest {
	/**
	 * These are the equal, greater and less values that CONDITION_CODE reports.
	 */
	static final int CCE = 0, CCG = 1, CCL = -1;

	static int cc() {
		return CONDITION_CODE.getConditionCodeValue();
	}

	@Test
	void allocateLockUnlockFree() throws Throwable {
		boolean[] byRef = {true, true};
		new FREELOCRIN().call(byRef, null);
		assertNull(new GETLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "2")}));
		assertEquals(CCE, cc());
		new GETLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "3")});
		assertEquals(CCG, cc()); // a second pool is refused

		StringDatatype flags = DateTimeCallsTest.item(4, "0");
		new LOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1"), flags});
		assertEquals(CCE, cc());
		// another thread cannot take it without waiting
		int other = CompletableFuture.supplyAsync(() -> {
			try {
				// The same resource 1 is already held by the test thread, and flags 0 is passed
				// here as well.
				new LOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1"), DateTimeCallsTest.item(4, "0")});
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			// The condition code is read inside the other thread, right after its own LOCKLOCRIN,
			// and reaches the test through get.
			return cc();
		}).get();
		assertEquals(CCG, other);
		// Resource 3 lies outside the pool of 2 allocated above.
		new LOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "3"), flags});
		assertEquals(CCL, cc()); // no such resource

		// Freeing the pool while resource 1 is still locked gives STATUS_FREE_LOCKED and a code of
		// less.
		assertEquals(GETLOCRIN.STATUS_FREE_LOCKED, new FREELOCRIN().call(byRef, null));
		assertEquals(CCL, cc());
		new GETLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1")});
		new LOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1"), flags});
		assertEquals("Successful unlock", new UNLOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1")}));
		assertEquals(CCE, cc());
		assertEquals("Unsuccessful unlock, not previously locked", new UNLOCKLOCRIN().call(byRef, new Object[] {DateTimeCallsTest.item(4, "1")}));
		assertEquals(CCG, cc());
		// With nothing locked, freeing gives STATUS_FREE_GRANTED. A second free finds no pool and
		// returns STATUS_FREE_NONE.
		assertEquals(GETLOCRIN.STATUS_FREE_GRANTED, new FREELOCRIN().call(byRef, null));
		assertEquals(GETLOCRIN.STATUS_FREE_NONE, new FREELOCRIN().call(byRef, null));
		assertEquals(CCG, cc());
	}
}
