/*
 * Runs whole programs through the engine's run(Linkable, null). One test starts the engine's own
 * main in a child JVM on a properties file and checks the program's output and journal file.
 * Others check what happens when the task ends: tee copies reach both targets, and the SQL
 * connection handed to the program is closed. The last checks an abend: the RESP escapes run, the
 * task's writes are undone, and a HandledTransactionException is kept in the environment.
 */
package com.welbenex.etp.transaction.env;

import static com.welbenex.etp.transaction.env.Engine.env;
import static com.welbenex.etp.transaction.env.Engine.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** The engine running a program: the README example in a child JVM as its users start it, and an abend. */
class EngineTest
{
	@Test
	void readmeExampleRunsStandalone() throws Exception
	{
		// The journal is deleted first so the file holds only this run's record.
		File journal = new File("target/orders.jnl");
		journal.delete();
		// The child's arguments are the properties file, the program class and the transaction id
		// ORDR. stderr is merged so the assertion messages show both streams.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				DefaultTransactionEnvironment.class.getName(), "src/test/resources/etp/example.properties", ExampleProgram.class.getName(), "ORDR")
				.redirectErrorStream(true).start();
		// Output is read to end of stream before waiting, so the child never blocks on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("<h1>Order ORD-0002 1 X GADGET</h1><p>ETP example</p>"), out);
		// The program's ITEM area holds 2 after its second TS write, and that count is what
		// reaches CSMT.
		assertTrue(out.contains("ORDERS holds 2 items"), out);
		byte[] record = Files.readAllBytes(journal.toPath());
		// Skips the 38-byte record header that JournalsTest lays out. What remains is the prefix
		// ORDERS followed by the 19-byte item 2 the program read back.
		assertEquals("ORDERSORD-0002 1 X GADGET", new String(record, 38, record.length - 38));
	}

	@Test
	void teeQueueDeliversToEachTargetAtTheTasksEnd()
	{
		// queue.X maps the queue name X to a tee of two INTERNAL queues.
		env("queue.X", "TEE:INTERNAL:TEEA&INTERNAL:TEEB").run(new Linkable()
		{
			public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment)
			{
				env.obtainTransactionQueue(env.getBaseSysidName("queue.", null, "X")).enq("teed");
			}

			public void close()
			{
			}
		}, null);
		// A separate environment reads both copies, so INTERNAL queues outlive the task that wrote
		// them.
		assertEquals("teed", env().obtainTransactionQueue("INTERNAL:TEEA").deq(false));
		assertEquals("teed", env().obtainTransactionQueue("INTERNAL:TEEB").deq(false));
	}

	@Test
	void sqlConnectionIsClosedAtTheTasksEnd() throws Exception
	{
		// Needs a PostgreSQL server on localhost:5432 with that database and login, or
		// getSqlConnection fails inside link.
		PGSimpleDataSource db = new PGSimpleDataSource();
		db.setURL("jdbc:postgresql://localhost:5432/welbenex");
		db.setUser("welbenex");
		db.setPassword("welbenex");
		// sql.DB names the JNDI entry "db", which the next line binds to the data source.
		DefaultTransactionEnvironment task = env("sql.DB", "db");
		task.getNamingContext(null).rebind("db", db);
		// A one-slot array lets the anonymous program hand the connection back to the test.
		java.sql.Connection[] connection = new java.sql.Connection[1];
		task.run(new Linkable()
		{
			public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment)
			{
				try
				{
					connection[0] = env.getSqlConnection("DB");
				}
				catch (java.sql.SQLException e)
				{
					// link cannot throw SQLException, so the failure is rethrown unchecked and
					// fails the task.
					throw new IllegalStateException(e);
				}
			}

			public void close()
			{
			}
		}, null);
		assertTrue(connection[0].isClosed());
	}

	@Test
	void abendRollsBackAndKeepsTheHandledException()
	{
		DefaultTransactionEnvironment env = env("sysid", "ETPA");
		env.setTransactionId("ABND");
		Linkable program = new Linkable()
		{
			public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment)
			{
				env.obtainServiceTemporaryStorageControl(null).write(env, tags("QUEUE", "FROM"), new Object[] { "ABENDQ", "undone" });
				// The queue holds only item 1 after the write, so reading item 5 fails with RESP
				// 26 and aborts the task.
				env.obtainServiceTemporaryStorageControl(null).read(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "ABENDQ", new CommArea(new byte[6]), 5 });
			}

			public void close()
			{
			}
		};
		// The RESP escapes run after the task is rolled back.
		assertEquals(26, assertThrows(TransactionException.class, () -> env.run(program, null)).getResponseCode());
		// TS queue names are kept as AUTOGEN_-prefixed transaction queues. The rollback left this
		// one empty, checked from a separate environment.
		assertEquals(0, env().obtainTransactionQueue("AUTOGEN_ABENDQ").size());
		HandledTransactionException handled = (HandledTransactionException)env.getObject("_handle_exception");
		assertEquals("AEI26", handled.getAbendCode());
		assertEquals(26, handled.getResponseCode());
		assertEquals("ABND", handled.getTranidErr());
		assertEquals("ETPA", handled.getApplid());
		// An anonymous class has an empty simple name, so this checks the program name the engine
		// recorded for it.
		assertEquals(program.getClass().getSimpleName(), handled.getProgramErr());
	}
}
