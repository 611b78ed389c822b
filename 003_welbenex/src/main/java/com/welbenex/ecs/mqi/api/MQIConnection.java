package com.welbenex.ecs.mqi.api;

/**
 * One connection to the queue manager. Each call leaves its result in {@link #h()}.
 */
public interface MQIConnection {
	/**
	 * Results are read through h(), not returned.
	 */
	void mqBegin(int options);

	void mqCommit();

	void mqBack();

	/**
	 * @return the response of the latest call on this connection
	 */
	MQIResponse h();

	/**
	 * @return the object opened under the handle, or null
	 */
	MQIBaseEntity getOpenedQueue(int hobj);
}
