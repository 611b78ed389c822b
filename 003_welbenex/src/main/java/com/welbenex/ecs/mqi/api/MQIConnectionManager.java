package com.welbenex.ecs.mqi.api;

/**
 * Makes connections and finds them again by connection handle.
 */
public interface MQIConnectionManager {
	/**
	 * @return the connection of the handle, or null
	 */
	MQIConnection getExistingConnection(int hconn);

	/**
	 * Connects through a messaging object the caller already holds.
	 */
	MQIConnection mqConnect(Object jmsConnection);

	/**
	 * Connects to the named queue manager (null: the default one); null when it cannot be reached.
	 */
	MQIConnection mqConnect(String queueManagerName, Object connectOptions);
}
