package com.welbenex.ecs.mqi.jms;

import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIResponse;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A connection whose unit of work is a transacted JMS session: MQCMIT commits it, MQBACK rolls
 * it back.
 */
public class JMSConnection implements MQIConnection {
	static final int MQCC_OK = 0;
	static final int MQCC_FAILED = 2;
	static final int MQRC_NONE = 0;
	static final int MQRC_BACKED_OUT = 2003;
	static final int MQRC_CONNECTION_BROKEN = 2009;
	static final int MQRC_UOW_IN_PROGRESS = 2128;

	private final Session session;
	/**
	 * Set by mqBegin, cleared by mqCommit and mqBack. A second mqBegin before either fails with
	 * MQRC_UOW_IN_PROGRESS.
	 */
	private boolean inUnitOfWork;
	/**
	 * Until the first call, h() reports OK.
	 */
	private MQIResponse response = new MQIResponse(MQCC_OK, MQRC_NONE);

	public JMSConnection(Session session) {
		this.session = session;
	}

	/**
	 * @return the transacted session, shared by the MQ calls of one program
	 */
	public Object getConnectionInstance() {
		return session;
	}

	/**
	 * options are ignored.
	 */
	@Override
	public void mqBegin(int options) {
		if (inUnitOfWork) {
			response = new MQIResponse(MQCC_FAILED, MQRC_UOW_IN_PROGRESS);
			return;
		}
		inUnitOfWork = true;
		response = new MQIResponse(MQCC_OK, MQRC_NONE);
	}

	@Override
	public void mqCommit() {
		// Cleared before the commit, so a failed commit still ends the unit of work and the next
		// mqBegin is accepted.
		inUnitOfWork = false;
		try {
			session.commit();
			response = new MQIResponse(MQCC_OK, MQRC_NONE);
		} catch (JMSException e) {
			// A failed commit is reported as backed out.
			response = new MQIResponse(MQCC_FAILED, MQRC_BACKED_OUT);
		}
	}

	@Override
	public void mqBack() {
		inUnitOfWork = false;
		try {
			session.rollback();
			response = new MQIResponse(MQCC_OK, MQRC_NONE);
		} catch (JMSException e) {
			response = new MQIResponse(MQCC_FAILED, MQRC_CONNECTION_BROKEN);
		}
	}

	@Override
	public MQIResponse h() {
		return response;
	}

	/**
	 * No MQI call opens objects on this connection, so no object handle is open.
	 */
	@Override
	public MQIBaseEntity getOpenedQueue(int hobj) {
		return null;
	}
}
