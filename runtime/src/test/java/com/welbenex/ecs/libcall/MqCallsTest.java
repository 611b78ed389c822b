/*
 * Tests the MQBEGIN, MQCMIT, MQBACK and MQCLOSE calls against an embedded, non-persistent ActiveMQ
 * broker that the program environment reaches through JNDI. MQBEGIN leaves a transacted JMS
 * Session in the program environment. The test sends on that session, and a separate
 * non-transacted watcher connection shows whether the message has been committed. The
 * transaction-environment flag is set on the environment before MQBEGIN, and reasonCodes clears it
 * to reach the no-connection case.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecs.exec.Variable;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MqCallsTest {
	/**
	 * A single broker is shared by every test in the class; it is started once before all of them
	 * and stopped once after.
	 */
	static BrokerService broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("mqcalls");
		broker.setPersistent(false);
		// With JMX off, the broker registers no management beans.
		broker.setUseJmx(false);
		broker.start();
		// the default queue manager: the JNDI ConnectionFactory
		System.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// create=false makes the vm transport join the broker started above instead of starting a
		// new embedded one.
		System.setProperty("java.naming.provider.url", "vm://mqcalls?create=false");
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
		System.clearProperty("java.naming.factory.initial");
		System.clearProperty("java.naming.provider.url");
	}

	final TestProgram p = new TestProgram(200);
	/**
	 * The connection handle, completion code and reason code are reused by every MQ call in a
	 * test.
	 */
	final Variable hconn = p.bin(4, 0, null), cc = p.bin(4, 0, null), reason = p.bin(4, 0, null);

	Variable beginOptions(String strucId) {
		// Size 0 makes bo a group. The three items below are placed inside it, and end sets its
		// size from where they stop: 4 + 4 + 4 = 12 bytes.
		Variable bo = p.x(0, null, null);
		p.x(4, strucId, bo);
		p.bin(4, 1, bo);
		p.bin(4, 0, bo);
		return p.end(bo);
	}

	@Test
	void beginCommitBackOutInTheBrokersTransactedSession() throws Exception {
		p.context.getProgramEnvironment().setExecutingInTransactionEnvironment(true);
		p.call("MQBEGIN", hconn, beginOptions("BO"), cc, reason);
		assertEquals(0, cc.toInt());
		assertEquals(0, reason.toInt());
		// The session MQBEGIN opened is fetched from the environment under the null connection
		// name.
		Session session = (Session) p.context.getProgramEnvironment().getJMSConnection(null);

		Connection watcher = new ActiveMQConnectionFactory("vm://mqcalls?create=false").createConnection();
		try {
			watcher.start();
			Queue queue = session.createQueue("MQCALLS.Q");
			MessageConsumer seen = watcher.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
			session.createProducer(queue).send(session.createTextMessage("first"));
			// Nothing arrives within 300 ms because the send has not been committed yet.
			assertNull(seen.receive(300)); // not yet committed
			p.call("MQCMIT", hconn, cc, reason);
			assertEquals(0, cc.toInt());
			assertEquals("first", ((TextMessage) seen.receive(2000)).getText());

			p.call("MQBEGIN", hconn, beginOptions("BO"), cc, reason);
			session.createProducer(queue).send(session.createTextMessage("second"));
			// MQBACK rolls back the send, so the later MQCMIT has nothing to deliver.
			p.call("MQBACK", hconn, cc, reason);
			assertEquals(0, cc.toInt());
			p.call("MQCMIT", hconn, cc, reason);
			assertNull(seen.receive(300)); // backed out
		} finally {
			watcher.close();
		}
	}

	@Test
	void reasonCodes() {
		p.context.getProgramEnvironment().setExecutingInTransactionEnvironment(true);
		p.call("MQBEGIN", hconn, beginOptions("XX"), cc, reason);
		assertEquals(2134, reason.toInt()); // not a begin-options structure
		p.call("MQBEGIN", hconn, beginOptions("BO"), cc, reason);
		p.call("MQBEGIN", hconn, beginOptions("BO"), cc, reason);
		// The second MQBEGIN finds a unit already open. The MQCMIT below ends that unit, and the
		// session stays on the environment.
		assertEquals(2, cc.toInt());
		assertEquals(2128, reason.toInt()); // a unit of work is in progress
		p.call("MQCMIT", hconn, cc, reason);
		assertEquals(0, reason.toInt());
		assertNotNull(p.context.getProgramEnvironment().getJMSConnection(null));

		// Handle 5 was never returned by any open.
		Variable hobj = p.bin(4, 5, null);
		p.call("MQCLOSE", hconn, hobj, p.bin(4, 0, null), cc, reason);
		assertEquals(2, cc.toInt());
		assertEquals(2019, reason.toInt()); // never opened

		p.context.getProgramEnvironment().setExecutingInTransactionEnvironment(false);
		p.call("MQCMIT", hconn, cc, reason);
		assertEquals(2018, reason.toInt()); // no connection
	}
}
