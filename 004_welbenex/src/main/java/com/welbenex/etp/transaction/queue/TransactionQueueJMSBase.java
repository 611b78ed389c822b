/*
 * Puts a transactional queue on a JMS destination whose connection, session and destination a
 * subclass builds in open, after calling this class's open. Writes stay in the base class's
 * element list until commit sends each one through a single producer, and rollback drops them.
 * Reads go straight to the destination through a consumer created on first use, while browse and
 * size walk a fresh QueueBrowser on every call. Connection and session creation switch to the
 * queue-specific JMS calls once a LinkageError shows that the generic ones are missing.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * A queue on a JMS destination. Subclasses open the connection, session and destination. Items
 * written in the unit of work are sent on commit (byte[] as BytesMessage, String as TextMessage,
 * others as ObjectMessage); rollback drops them. deq receives, browse uses a QueueBrowser.
 */
public abstract class TransactionQueueJMSBase extends TransactionQueueBase
{
	/** Milliseconds deq(true) waits for a message; parameter &lt;uri&gt;.timeout. */
	public static final long DEFAULT_TIMEOUT = 2000;

	protected TransactionEnvironment env;
	protected String uri;
	protected Connection connection;
	protected Session session;
	protected Destination destination;
	/**
	 * Set on the first LinkageError from a generic factory or connection call; after that only the
	 * queue-specific calls are tried.
	 */
	protected boolean isJMS102;

	private MessageConsumer consumer;
	/**
	 * Position of the message that browse(wait) returns next; open sets it to 0 and each
	 * successful browse(wait, pos) sets it to pos + 1.
	 */
	private int cursor;

	public TransactionQueueJMSBase()
	{
	}

	protected Connection createConnection(ConnectionFactory factory, String user, String password) throws JMSException
	{
		Connection result = null;
		if (!isJMS102)
		{
			try
			{
				result = user == null ? factory.createConnection() : factory.createConnection(user, password);
			}
			catch (LinkageError e)
			{
				isJMS102 = true;
			}
		}
		if (result == null)
		{
			QueueConnectionFactory qfactory = (QueueConnectionFactory)factory;
			result = user == null ? qfactory.createQueueConnection() : qfactory.createQueueConnection(user, password);
		}
		// The connection is started here because consumers created later receive nothing from a
		// connection that has not been started.
		result.start();
		return result;
	}

	protected Session createSession(Connection connection, boolean transacted, int acknowledgeMode) throws JMSException
	{
		if (!isJMS102)
		{
			try
			{
				return connection.createSession(transacted, acknowledgeMode);
			}
			catch (LinkageError e)
			{
				isJMS102 = true;
			}
		}
		return ((QueueConnection)connection).createQueueSession(transacted, acknowledgeMode);
	}

	@Override
	public void open()
	{
		cursor = 0;
	}

	@Override
	public void close()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (JMSException e)
		{
			throw new TransactionException(e, 16);
		}
		finally
		{
			// These references are cleared even when close throws, so a new open is needed before
			// the queue is used again.
			consumer = null;
			session = null;
			connection = null;
		}
	}

	private long timeout()
	{
		String t = env == null ? null : env.getParameter(uri + ".timeout");
		// Without the parameter the wait is 2000 ms; blanks are trimmed, so " 500 " waits half a
		// second.
		return t == null ? DEFAULT_TIMEOUT : Long.parseLong(t.trim());
	}

	@Override
	public synchronized Object deq(boolean wait)
	{
		try
		{
			if (consumer == null)
			{
				consumer = session.createConsumer(destination);
			}
			// Both receive calls return null when no message arrives, and fromMessage passes that
			// null back unchanged.
			return fromMessage(wait ? consumer.receive(timeout()) : consumer.receiveNoWait());
		}
		catch (JMSException e)
		{
			throw new TransactionException(e, 16);
		}
	}

	@Override
	public synchronized Object browse(boolean wait)
	{
		return browse(wait, cursor);
	}

	@Override
	public synchronized Object browse(boolean wait, int pos)
	{
		try
		{
			QueueBrowser browser = session.createBrowser((Queue)destination);
			try
			{
				Enumeration<?> e = browser.getEnumeration();
				for (int i = 0; e.hasMoreElements(); i++)
				{
					Object message = e.nextElement();
					if (i == pos)
					{
						cursor = pos + 1;
						return fromMessage((Message)message);
					}
				}
				// Past the last message null is returned and the cursor is left unchanged.
				return null;
			}
			finally
			{
				browser.close();
			}
		}
		catch (JMSException e)
		{
			throw new TransactionException(e, 16);
		}
	}

	@Override
	public synchronized int size()
	{
		// Counting calls browse(false, n) for n = 0, 1, ... until null, which moves the cursor, so
		// the cursor is saved and restored; three messages take four browser passes.
		int saved = cursor;
		int count = 0;
		while (browse(false, count) != null)
		{
			count++;
		}
		cursor = saved;
		return count;
	}

	/**
	 * Drains the destination; on backout only the pending items go.
	 */
	@Override
	public synchronized void delete(boolean onBackout)
	{
		super.delete(true);
		if (!onBackout)
		{
			// Each message is received without waiting and discarded, and the loop stops at the
			// first null.
			while (deq(false) != null)
			{
			}
		}
	}

	@Override
	public synchronized void commit()
	{
		try
		{
			MessageProducer producer = session.createProducer(destination);
			try
			{
				// One producer carries every item and is closed even when a send fails; elements
				// are cleared only after all sends succeed, so after a failure every item stays
				// pending, including those already sent.
				for (Object element : elements)
				{
					producer.send(toMessage(element));
				}
			}
			finally
			{
				producer.close();
			}
			elements.clear();
		}
		catch (JMSException e)
		{
			throw new TransactionException(e, 16);
		}
	}

	@Override
	public synchronized void rollback()
	{
		elements.clear();
	}

	private Message toMessage(Object element) throws JMSException
	{
		// A Message is sent as it is; any other type besides byte[] and String must be
		// Serializable, or the cast throws.
		if (element instanceof Message)
		{
			return (Message)element;
		}
		if (element instanceof byte[])
		{
			BytesMessage message = session.createBytesMessage();
			message.writeBytes((byte[])element);
			return message;
		}
		if (element instanceof String)
		{
			return session.createTextMessage((String)element);
		}
		return session.createObjectMessage((Serializable)element);
	}

	private static Object fromMessage(Message message) throws JMSException
	{
		if (message instanceof BytesMessage)
		{
			BytesMessage bytes = (BytesMessage)message;
			// reset moves to the start of the body so that readBytes fills an array of the whole
			// body length.
			bytes.reset();
			byte[] data = new byte[(int)bytes.getBodyLength()];
			bytes.readBytes(data);
			return data;
		}
		if (message instanceof TextMessage)
		{
			return ((TextMessage)message).getText();
		}
		if (message instanceof ObjectMessage)
		{
			return ((ObjectMessage)message).getObject();
		}
		return message;
	}
}
