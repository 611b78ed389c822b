package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A queue on a named JMS queue. The connection factory is the naming-context entry named by the
 * parameter &lt;uri&gt;.factory (else jms.default.factory), with user and password from
 * &lt;uri&gt;.name and &lt;uri&gt;.password; the destination is the naming-context entry named by
 * &lt;uri&gt;.queue, else a queue called &lt;uri&gt;.
 */
public class TransactionQueueJMS extends TransactionQueueJMSBase
{
	public TransactionQueueJMS(String identifier, TransactionEnvironment environment)
	{
		// These are set before open(), which reads them.
		env = environment;
		uri = identifier;
		open();
	}

	@Override
	public void open()
	{
		super.open();
		Context context = env.getNamingContext(null);
		String factoryName = env.getParameter(uri + ".factory");
		if (factoryName == null)
		{
			// The factory setting of the queue itself takes precedence over jms.default.factory.
			factoryName = env.getParameter("jms.default.factory");
		}
		String queueName = env.getParameter(uri + ".queue");
		try
		{
			ConnectionFactory factory = (ConnectionFactory)context.lookup(factoryName);
			connection = createConnection(factory, env.getParameter(uri + ".name"), env.getParameter(uri + ".password"));
			session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
			// A naming-context entry, when one is named, wins over a queue created under the uri.
			destination = queueName != null ? (Destination)context.lookup(queueName) : session.createQueue(uri);
		}
		catch (NamingException ex)
		{
			// Naming and JMS failures alike become RESP 44.
			throw new TransactionException(ex, 44);
		}
		catch (JMSException ex)
		{
			throw new TransactionException(ex, 44);
		}
	}
}
