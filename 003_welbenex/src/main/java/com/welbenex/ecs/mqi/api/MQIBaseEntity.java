package com.welbenex.ecs.mqi.api;

/**
 * An object opened on a connection (a queue), known by its object handle.
 */
public interface MQIBaseEntity {
	void mqClose(int options);

	/**
	 * The completion and reason codes of the latest call on this object.
	 */
	MQIResponse getResponse();
}
