/*
 * Each test builds its own terminal from settings that name a file-based RAC class and its access
 * file. Every expected user, group and rule therefore comes from etp-access.properties, not from
 * this code. Sign-on state lives in the returned security interface, so tests do not share it.
 */
package com.welbenex.etp.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.env.DefaultTransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.security.SecurityInterface;

import org.junit.jupiter.api.Test;

/** SIGNON (VERIFY PASSWORD) and QUERY SECURITY of a terminal, against the shipped access file. */
class SecurityTest {
	/** A terminal's security over the RAC settings. */
	static SecurityInterface terminal() {
		DefaultEnvironment settings = new DefaultEnvironment();
		settings.put("rac.class", "com.welbenex.ecc.FileRAC");
		settings.put("rac.file", "etp-access.properties");
		DefaultTransactionEnvironment env = new DefaultTransactionEnvironment(settings);
		DefaultTerminalBridgeFacility facility = new DefaultTerminalBridgeFacility("T001");
		// The facility must be initialized with the environment before its security interface
		// carries the RAC settings.
		facility.initialize(env);
		return facility.getUserSecurityInterface();
	}

	@Test
	void signedOnUserGetsTheRightsOfItsGroups() {
		SecurityInterface security = terminal();
		// Before sign-on the same query that later fails for a non-clerk reason also reads false,
		// so the first assertion only covers the unsigned state.
		assertFalse(security.querySecurity("ORDERS", "FILE", 1, 0).isRead(), "nobody signed on");
		assertEquals(365, security.verifyPassword("ALICE", "secret".toCharArray()).getProcDays());
		assertTrue(security.querySecurity("ORDR", "TRANSACTION", 1, 0).isRead());
		assertFalse(security.querySecurity("ORDERS", "FILE", 1, 0).isRead(), "clerks may read ORDERS, not all");
		// Only the third argument differs from the query above: -1 gives read but not update,
		// while 1 gives no read.
		assertTrue(security.querySecurity("ORDERS", "FILE", -1, 0).isRead());
		assertFalse(security.querySecurity("ORDERS", "FILE", -1, 0).isUpdate());
		assertFalse(security.querySecurity("PAYROLL", "FILE", -1, 0).isRead(), "no rule");
	}

	@Test
	void wrongPasswordOrUnknownUserIsRefused() {
		SecurityInterface security = terminal();
		// A wrong password for a known user and an unknown user both give response code 70, so the
		// two cases cannot be told apart by code.
		assertEquals(70, assertThrows(TransactionException.class, () -> security.verifyPassword("ALICE", "guess".toCharArray())).getResponseCode());
		assertEquals(70, assertThrows(TransactionException.class, () -> security.verifyPassword("MALLORY", "secret".toCharArray())).getResponseCode());
	}
}
