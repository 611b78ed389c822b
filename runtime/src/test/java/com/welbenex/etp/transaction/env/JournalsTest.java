/*
 * Tests the journal protocols obtained by name from getProtocolHandler. BinaryFile appends a
 * binary record to a file whose name is built from a pattern. Queue puts a Hashtable record on the
 * transaction queue its name maps to. Null keeps nothing but counts writes. Each writeJournal
 * answers a running record count, and failures come back as TransactionException RESPs.
 */
package com.welbenex.etp.transaction.env;

import static com.welbenex.etp.transaction.env.Engine.env;
import static com.welbenex.etp.transaction.env.Engine.resp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.journal.JournalProtocol;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each journal protocol writing a record that is read back. */
class JournalsTest
{
	@TempDir
	Path dir;

	@Test
	void binaryFileAppendsHeaderPrefixAndMessage() throws Exception
	{
		DefaultTransactionEnvironment env = env();
		// {/} stands for the path separator and {CAL:YEAR} for the current year, as the resolve
		// below rebuilds the name.
		JournalProtocol journal = (JournalProtocol)env.getProtocolHandler("BinaryFile", dir + "{/}j{CAL:YEAR}.jnl");
		// The first write on this journal answers 1.
		assertEquals(1, journal.writeJournal(env, "AB", "message", "ref", true, false));
		// The file is read only after end(), so the check covers what the task leaves on disk.
		env.end();
		byte[] file = Files.readAllBytes(dir.resolve("j" + Calendar.getInstance().get(Calendar.YEAR) + ".jnl"));
		ByteBuffer packet = ByteBuffer.wrap(file);
		// The record length is the 38-byte header plus prefix and message: 38+3+7=48. The last
		// assertion shows the file holds just this record.
		assertEquals(38 + 3 + 7, packet.getInt(0));
		// The two-character type id sits at bytes 28 and 29, followed by the prefix length at 30
		// and the message length at 34.
		assertEquals('A', file[28]);
		assertEquals('B', file[29]);
		assertEquals(3, packet.getInt(30));
		assertEquals(7, packet.getInt(34));
		// The prefix comes right after the header, then the message: "ref"+"message".
		assertEquals("refmessage", new String(file, 38, 10));
		assertEquals(file.length, packet.getInt(0));
	}

	@Test
	void binaryFileWithoutARecordEndsTheTask()
	{
		DefaultTransactionEnvironment env = env();
		// The handler is opened but never written to, and end() must still finish normally.
		env.getProtocolHandler("BinaryFile", dir + "{/}unused.jnl");
		assertDoesNotThrow(env::end);
	}

	@Test
	void queueJournalPutsTheRecordOnItsQueue()
	{
		// queue.AUDIT maps the journal name AUDIT to the INTERNAL queue the record is then read
		// from.
		DefaultTransactionEnvironment env = env("queue.AUDIT", "INTERNAL:AUDITQ");
		JournalProtocol journal = (JournalProtocol)env.getProtocolHandler("Queue", "AUDIT");
		assertEquals(1, journal.writeJournal(env, "X", "paid", "INV1", true, false));
		Hashtable<?, ?> record = (Hashtable<?, ?>)env.obtainTransactionQueue("INTERNAL:AUDITQ").deq(false);
		// The one-character type id is padded with a NUL to two characters.
		assertEquals("X\0", record.get("TYPEID"));
		assertArrayEquals("paid".getBytes(), (byte[])record.get("USERDATA"));
		assertEquals(1, record.get("ID"));
		// NOQ has no queue. setting, so the write fails with RESP 44.
		assertEquals(44, resp(() -> ((JournalProtocol)env.getProtocolHandler("Queue", "NOQ")).writeJournal(env, "X", "m", "r", false, false)));
	}

	@Test
	void nullJournalCountsRequests()
	{
		DefaultTransactionEnvironment env = env();
		JournalProtocol journal = (JournalProtocol)env.getProtocolHandler("Null", "none");
		// A wait with no record written answers RESP 16.
		assertEquals(16, resp(() -> journal.waitJournal(env, 1)));
		// Null writes keep nothing, yet each one advances the count: 1, then 2.
		assertEquals(1, journal.writeJournal(env, null, (byte[])null, null, true, false));
		assertEquals(2, journal.writeJournal(env, null, (byte[])null, null, false, false));
	}
}
