package com.welbenex.ecs.mqi.jms;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Connections over JMS. The queue manager is a JMS ConnectionFactory found through JNDI under
 * the queue manager's name, "ConnectionFactory" for the default one; each connection works in
 * one transacted session.
 */
public class JMSConnectionManager extends MQIConnectionManagerAbstract {
	/**
	 * @param jmsConnection the transacted javax.jms.Session of a connection made before
	 */
	@Override
	public synchronized MQIConnection mqConnect(Object jmsConnection) {
		for (MQIConnection connection : connections.values()) {
			if (((JMSConnection) connection).getConnectionInstance() == jmsConnection) return connection;
		}
		return register(new JMSConnection((Session) jmsConnection));
	}

	@Override
	public MQIConnection mqConnect(String queueManagerName, Object connectOptions) {
		String name = queueManagerName == null || queueManagerName.trim().isEmpty() ? "ConnectionFactory" : queueManagerName.trim();
		Connection connection = null;
		try {
			ConnectionFactory factory = (ConnectionFactory) new InitialContext().lookup(name);
			connection = factory.createConnection();
			connection.start();
			return mqConnect(connection.createSession(true, Session.SESSION_TRANSACTED));
		} catch (NamingException | JMSException e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException closing) {
				}
			}
			return null;
		}
	}
}
