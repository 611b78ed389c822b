package com.welbenex.ecs.mqi.api;

/**
 * The completion code and reason code of one MQI call.
 */
public class MQIResponse {
	/**
	 * code is the completion code (0 OK, 2 failed in JMSConnection), reason the reason code.
	 */
	private final int code;
	private final int reason;

	public MQIResponse(int code, int reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public int getReason() {
		return reason;
	}
}
