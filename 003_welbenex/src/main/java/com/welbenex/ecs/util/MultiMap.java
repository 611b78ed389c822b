package com.welbenex.ecs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values stored by a list of indexes counted from 1: one nested map per dimension. A dense map
 * holds every key 1..maxIndexes[d] of each level it has made (null where nothing is stored), so
 * its levels can be walked by key from 1 to size().
 */
public class MultiMap {
	private final boolean dense;
	private final int[] maxIndexes;
	private final Map<Integer, Object> map = new HashMap<>();

	public MultiMap(boolean dense, int[] maxIndexes) {
		this.dense = dense;
		this.maxIndexes = maxIndexes;
	}

	private void fill(Map<Integer, Object> level, int d) {
		// Only an empty level is filled, so values already stored are never overwritten, and
		// levels deeper than maxIndexes.length stay sparse. With maxIndexes {3, 2}, put(v, 2, 1)
		// makes top keys 1..3 and keys 1..2 under key 2.
		if (dense && level.isEmpty() && d < maxIndexes.length)
			for (int i = 1; i <= maxIndexes[d]; i++)
				level.put(i, null);
	}

	@SuppressWarnings("unchecked")
	public void put(Object value, int... dims) {
		Map<Integer, Object> m = map;
		for (int d = 0; d < dims.length; d++) {
			fill(m, d);
			if (d == dims.length - 1) {
				m.put(dims[d], value);
			} else {
				Object next = m.get(dims[d]);
				// A plain value stored where a level is needed is replaced by a new level.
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
		for (int d = 0; d < dims.length && o instanceof Map; d++)
			o = ((Map<Integer, Object>) o).get(dims[d]);
		// A path that ends on a level rather than a value gives null.
		return o instanceof Map ? null : o;
	}

	/**
	 * The live top level, so changes through it change this map.
	 */
	public Map<Integer, Object> getMap() {
		return map;
	}

	public void clear() {
		map.clear();
	}
}
