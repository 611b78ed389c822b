package com.welbenex.ecs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values stored by a list of indexes counted from 1: one nested map per dimension.
 */
public class MultiMap {
	private final boolean checkBounds;
	private final int[] maxIndexes;
	private final Map<Integer, Object> map = new HashMap<>();

	/** With checkBounds, an index outside 1..maxIndexes[d] is refused. */
	public MultiMap(boolean checkBounds, int[] maxIndexes) {
		this.checkBounds = checkBounds;
		this.maxIndexes = maxIndexes;
	}

	@SuppressWarnings("unchecked")
	public void put(Object value, int... dims) {
		Map<Integer, Object> m = map;
		for (int d = 0; d < dims.length; d++) {
			check(d, dims[d]);
			if (d == dims.length - 1) {
				m.put(dims[d], value);
			} else {
				Object next = m.get(dims[d]);
				if (!(next instanceof Map)) {
					next = new HashMap<Integer, Object>();
					m.put(dims[d], next);
				}
				m = (Map<Integer, Object>) next;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Object get(int... dims) {
		Object o = map;
		for (int d = 0; d < dims.length && o instanceof Map; d++) {
			check(d, dims[d]);
			o = ((Map<Integer, Object>) o).get(dims[d]);
		}
		return o instanceof Map ? null : o;
	}

	private void check(int d, int index) {
		if (checkBounds && d < maxIndexes.length && (index < 1 || index > maxIndexes[d]))
			throw new IndexOutOfBoundsException("index " + index + " outside 1.." + maxIndexes[d]);
	}

	public Map<Integer, Object> getMap() {
		return map;
	}

	public void clear() {
		map.clear();
	}
}
