/*
 * Tests each queue transport through environments made by Engine.env. Enqueued data stays pending
 * until commit and is dropped by rollback, and end() commits. Output transports are checked by
 * capturing System.out and System.err around the work. The JMS, mail and internal-reader tests
 * start an embedded ActiveMQ broker, a GreenMail server and a JDK HttpServer on local ports. The
 * JNDI context is shared across tests, so bindings are rebound and subcontexts may already exist.
 */
package com.welbenex.etp.transaction.env;

import static com.welbenex.etp.transaction.env.Engine.env;
import static com.welbenex.etp.transaction.env.Engine.resp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/** Each queue transport's enq/deq/browse and its commit/rollback, through the engine. */
class QueuesTest
{
	/**
	 * Swaps in a capturing stream for the chosen standard stream, runs the work, and answers what
	 * was printed. The finally restores the old stream even when the work throws.
	 */
	private static String captured(boolean err, Runnable work)
	{
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		PrintStream capture = new PrintStream(bytes, true);
		if (err)
		{
			System.setErr(capture);
		}
		else
		{
			System.setOut(capture);
		}
		try
		{
			work.run();
		}
		finally
		{
			if (err)
			{
				System.setErr(old);
			}
			else
			{
				System.setOut(old);
			}
		}
		return bytes.toString();
	}

	/**
	 * Makes sure the subcontext exists, then answers the root context, not the subcontext; callers
	 * bind "jms/etp" or "mail" on that root.
	 */
	private static Context naming(DefaultTransactionEnvironment env, String sub) throws Exception
	{
		Context context = env.getNamingContext(null);
		try
		{
			context.createSubcontext(sub);
		}
		catch (NameAlreadyBoundException e)
		{
			// bound by an earlier test
		}
		return context;
	}

	/**
	 * Shows that rollback drops pending items, that enq answers the new item's position, and that
	 * browsing leaves items in place for deq.
	 */
	@Test
	void internalCommitRollbackBrowse()
	{
		DefaultTransactionEnvironment env = env();
		TransactionQueue q = env.obtainTransactionQueue("INTERNAL:Q1");
		q.enq("lost");
		// The pending "lost" is dropped, so the queue starts empty.
		env.rollback();
		assertEquals(0, q.size());
		assertEquals(0, q.enq("a"));
		assertEquals(1, q.enq("b"));
		env.commit();
		assertEquals("b", q.browse(false, 1));
		// After item 1, the last one, is browsed, a further browse answers null.
		assertNull(q.browse(false));
		assertEquals("a", q.deq(false));
		assertEquals(1, q.size());
		assertTrue(env.exists("INTERNAL:Q1"));
		assertTrue(!env.exists("INTERNAL:Q2"));
		// An unknown transport prefix still yields a queue instead of an error, and its deq finds
		// nothing.
		assertNull(env.obtainTransactionQueue("NOSUCHPROTOCOL:Q1").deq(false), "default protocol INTERNAL");
	}

	@Test
	void sessionQueuesBelongToTheirTaskAndNullKeepsNothing()
	{
		DefaultTransactionEnvironment one = env();
		one.obtainTransactionQueue("SESSION:S").enq("mine");
		// A SESSION queue belongs to its environment, so a new one sees nothing while the first
		// still holds its item.
		assertEquals(0, env().obtainTransactionQueue("SESSION:S").size());
		assertEquals(1, one.obtainTransactionQueue("SESSION:S").size());
		TransactionQueue nul = one.obtainTransactionQueue("NULL:N");
		nul.enq("x");
		one.commit();
		// A NULL queue drops what it is given, even after commit.
		assertNull(nul.deq(true));
	}

	@Test
	void systemAndSyserrWriteOnCommitOnly()
	{
		DefaultTransactionEnvironment env = env();
		String out = captured(false, () -> {
			env.obtainTransactionQueue("SYSTEM:OUT").enq("to stdout");
			// Both pending items, the first "to stdout" included, are dropped by the rollback
			// below. Only the item enqueued after it prints.
			env.obtainTransactionQueue("SYSTEM:OUT").enq("rolled back");
			env.rollback();
			env.obtainTransactionQueue("SYSTEM:OUT").enq("to stdout");
			env.commit();
			// A second commit with nothing pending prints nothing more.
			env.commit();
		});
		assertEquals("to stdout" + System.lineSeparator(), out);
		String err = captured(true, () -> {
			env.obtainTransactionQueue("SYSERR:ERR").enq("to stderr");
			// end() commits, so the SYSERR item prints here.
			env.end();
		});
		assertEquals("to stderr" + System.lineSeparator(), err);
	}

	@Test
	void pipePassesThroughItsStagesAndTeeCopiesToEach()
	{
		// Each short name maps through a queue. setting to a real queue: p1 and t1 to INTERNAL
		// queues, p2 to stdout, and t2 to stderr.
		DefaultTransactionEnvironment env = env("queue.p1", "INTERNAL:PIPE1", "queue.p2", "SYSTEM:PIPE2", "queue.t1", "INTERNAL:TEE1",
				"queue.t2", "SYSERR:TEE2");
		String out = captured(false, () -> {
			// The item passes through INTERNAL:PIPE1 into SYSTEM:PIPE2, and the commit prints it
			// once.
			env.obtainTransactionQueue("PIPE:p1>p2").enq("piped");
			env.commit();
		});
		assertEquals("piped" + System.lineSeparator(), out);
		TransactionQueue single = env.obtainTransactionQueue("PIPE:p2");
		assertEquals("single stage" + System.lineSeparator(), captured(false, () -> {
			single.enq("single stage");
			// A one-stage pipe prints on its own commit, without the environment's commit.
			single.commit();
		}));
		String err = captured(true, () -> {
			env.obtainTransactionQueue("TEE:t1&t2").enq("teed");
			env.prepare();
			env.commit();
		});
		assertEquals("teed" + System.lineSeparator(), err);
		// The tee's INTERNAL copy stays readable through the tee name after commit.
		assertEquals("teed", env.obtainTransactionQueue("TEE:t1&t2").deq(false));
	}

	@Test
	void jmsQueuesOnTheEmbeddedBroker() throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setBrokerName("etp");
		// Non-persistent and without JMX, so the broker leaves nothing behind and opens no
		// management port.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try
		{
			DefaultTransactionEnvironment env = env("jms.default.factory", "jms/etp");
			// create=false makes the VM transport connect only to the broker started above, never
			// start its own.
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://etp?create=false");
			naming(env, "jms").rebind("jms/etp", factory);
			TransactionQueue q = env.obtainTransactionQueue("JMS:ORDERS");
			q.enq("never sent");
			env.rollback();
			// The rolled-back send never reached the broker, so browsing finds nothing.
			assertNull(q.browse(true, 0));
			q.enq("first");
			// A byte array is sent as-is and comes back as a byte array in the deq below.
			q.enq(new byte[] { 1, 2, 3 });
			env.commit();
			assertEquals("first", q.browse(true, 0));
			assertEquals(2, q.size());
			assertEquals("first", q.deq(true));
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])q.deq(true));
			// The queue is empty after both items were taken, so deq answers null.
			assertNull(q.deq(false));

			TransactionQueue reply = env.obtainTransactionQueue("JMSTQS:REPLY");
			reply.enq("answer");
			env.commit();
			assertEquals("answer", reply.deq(true));

			env.setParameter("jms.default.factory", "jms/none");
			// The factory is looked up when the queue is obtained, so an unbound JNDI name fails
			// at once with RESP 44.
			assertEquals(44, resp(() -> env.obtainTransactionQueue("JMS:OTHER")));
		}
		finally
		{
			broker.stop();
		}
	}

	@Test
	void mailSentOnCommitAndReadFromTheStore() throws Exception
	{
		// Port 0 gives SMTP and IMAP free ports, read back below with getPort.
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.start();
		try
		{
			mail.setUser("clerk@localhost", "clerk", "secret");
			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			props.put("mail.store.protocol", "imap");
			DefaultTransactionEnvironment env = env();
			// The Session is bound at "mail" on the root context; the "unused" subcontext is only
			// there so naming() can be reused.
			naming(env, "unused").rebind("mail", Session.getInstance(props));
			// The queue name carries the IMAP host and port, login, folder and subject after
			// MAIL:.
			TransactionQueue q = env.obtainTransactionQueue("MAIL:/host=127.0.0.1:" + mail.getImap().getPort()
					+ "/user=clerk/password=secret/folder=INBOX/subject=ETP");
			q.enq(new QueueMessage("rolled back").setProperty("TO", "clerk@localhost"));
			env.rollback();
			q.enq(new QueueMessage("order 42 shipped").setProperty("TO", "clerk@localhost").setProperty("FROM", "etp@localhost"));
			env.commit();
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			Message[] received = mail.getReceivedMessages();
			// Only the committed message arrives; the rolled-back one was never sent.
			assertEquals(1, received.length);
			assertEquals("ETP", received[0].getSubject());
			assertEquals(1, q.size());
			// deq reads the stored mail back from the folder as a javax.mail Message.
			Message read = (Message)q.deq(false);
			assertEquals("order 42 shipped", String.valueOf(read.getContent()).trim());
		}
		finally
		{
			mail.stop();
		}
	}

	@Test
	void mailBrowsedInTheInboxIsKept() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.start();
		try
		{
			mail.setUser("clerk@localhost", "clerk", "secret");
			// The message is placed in the mailbox directly over SMTP, not through the queue.
			GreenMailUtil.sendTextEmail("clerk@localhost", "etp@localhost", "ETP", "order 43 shipped", mail.getSmtp().getServerSetup());
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			Properties props = new Properties();
			props.put("mail.store.protocol", "imap");
			DefaultTransactionEnvironment env = env();
			naming(env, "unused").rebind("mail", Session.getInstance(props));
			TransactionQueue q = env.obtainTransactionQueue("MAIL:/host=127.0.0.1:" + mail.getImap().getPort() + "/user=clerk/password=secret/delete");
			assertEquals("order 43 shipped", String.valueOf(((Message)q.browse(false, 0)).getContent()).trim());
			env.commit();
			// Browsing, even with the delete option, leaves the message in the mailbox after
			// commit.
			assertEquals(1, q.size());
		}
		finally
		{
			mail.stop();
		}
	}

	@Test
	void intrdrSubmitsTheDeckOnCommit() throws Exception
	{
		StringBuilder deck = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each submitted deck and answers a job message only when the deck contains EXEC,
		// so the second commit below can fail.
		server.createContext("/submit", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			deck.append(body);
			byte[] answer = (body.contains("EXEC") ? "JOB00001 submitted" : "error: no EXEC statement").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try
		{
			DefaultTransactionEnvironment env = env("intrdr.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/submit");
			TransactionQueue rdr = env.obtainTransactionQueue("INTRDR:RDR1");
			// Trailing spaces are cut from each record, and String and byte[] records are joined
			// alike with a newline after each, as the deck assertion shows.
			rdr.enq("//PAYROLL  JOB (ACCT),'ETP'                                                  ");
			rdr.enq("//STEP1    EXEC PGM=IEFBR14".getBytes());
			env.commit();
			assertEquals("//PAYROLL  JOB (ACCT),'ETP'\n//STEP1    EXEC PGM=IEFBR14\n", deck.toString());
			// The server's answer to the submit is read back from the same queue.
			assertEquals("JOB00001 submitted", rdr.deq(false));
			rdr.enq("//BAD      JOB");
			// The server rejects a deck with no EXEC, and the commit fails with RESP 16.
			assertEquals(16, resp(env::commit));
		}
		finally
		{
			server.stop(0);
		}
	}
}
