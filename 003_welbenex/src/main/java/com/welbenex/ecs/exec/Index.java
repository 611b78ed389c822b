package com.welbenex.ecs.exec;

/**
 * An index or pointer item (USAGE INDEX, STRING ... WITH POINTER) counted from 1, up to max.
 */
public class Index {
	private final int max;
	private int value = 1;

	public Index(int max) {
		this.max = max;
	}

	public Index setTo(int v) {
		// The value is not checked here; callers keep it within 1..max.
		value = v;
		return this;
	}

	public int toInt() {
		return value;
	}

	public int getMax() {
		return max;
	}
}
