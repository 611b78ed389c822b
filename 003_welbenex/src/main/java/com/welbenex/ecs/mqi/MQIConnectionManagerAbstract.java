/*
 * Keeps one process-wide table mapping connection handles, counted from 1, to connections.
 * Subclasses add connections through register, and callers find them again by handle. getInstance
 * makes the single JMSConnectionManager on first use.
 */
package com.welbenex.ecs.mqi;

import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.jms.JMSConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The table of connection handles (1, 2, ...) shared by the MQ calls of the process.
 */
public abstract class MQIConnectionManagerAbstract implements MQIConnectionManager {
	private static MQIConnectionManager instance;

	protected final Map<Integer, MQIConnection> connections = new HashMap<Integer, MQIConnection>();
	private int nextHandle = 1;

	public static synchronized MQIConnectionManager getInstance() {
		if (instance == null) instance = new JMSConnectionManager();
		return instance;
	}

	@Override
	public synchronized MQIConnection getExistingConnection(int hconn) {
		return connections.get(hconn);
	}

	protected synchronized MQIConnection register(MQIConnection connection) {
		// The handle is taken before the increment, so the first connection goes under 1 and the
		// next under 2. The counter only grows, so handles are never reused.
		connections.put(nextHandle++, connection);
		return connection;
	}
}
