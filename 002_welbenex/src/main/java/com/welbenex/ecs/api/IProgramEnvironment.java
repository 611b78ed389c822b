package com.welbenex.ecs.api;

/**
 * What the runtime hands to an {@link ICallTarget2} call: the program's socket context and,
 * inside a transaction environment, the JMS connection shared by the program's MQ calls.
 */
public interface IProgramEnvironment {
	IEzasoketContext getEzasoketContext();
	boolean isExecutingInTransactionEnvironment();
	/**
	 * Connections are kept by name, so the MQ calls of one program can share one.
	 */
	Object getJMSConnection(String name);
	void setJMSConnection(String name, Object connection);
}
