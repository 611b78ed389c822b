package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IEzasoketContext;
import com.welbenex.ecs.api.IProgramEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * What a program's ICallTarget2 calls see: its sockets, the JMS connections it holds by name, and
 * whether it runs inside the transaction monitor (set by the monitor).
 */
public class ProgramEnvironment implements IProgramEnvironment {
	/**
	 * One socket context per environment, made with it and never replaced.
	 */
	private final IEzasoketContext ezasoketContext = new EzasoketContext();
	private boolean inTransactionEnvironment;
	/**
	 * Not synchronized; setting a name again replaces its connection, and an unknown name reads as
	 * null.
	 */
	private final Map<String, Object> jmsConnections = new HashMap<>();

	@Override
	public IEzasoketContext getEzasoketContext() {
		return ezasoketContext;
	}

	@Override
	public boolean isExecutingInTransactionEnvironment() {
		return inTransactionEnvironment;
	}

	public void setExecutingInTransactionEnvironment(boolean b) {
		// Set by the transaction monitor; false until it is set.
		inTransactionEnvironment = b;
	}

	@Override
	public Object getJMSConnection(String name) {
		return jmsConnections.get(name);
	}

	@Override
	public void setJMSConnection(String name, Object connection) {
		jmsConnections.put(name, connection);
	}
}
