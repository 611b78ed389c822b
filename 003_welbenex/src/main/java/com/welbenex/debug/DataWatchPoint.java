package com.welbenex.debug;

import com.welbenex.ecs.exec.Variable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data watchpoints of a program run under the debugger. The IDE marks an item through
 * Variable.setWatchpointBreak and stops at the entry of {@link #fireWatchBreakEvent()};
 * DataWatchpointInject checks the watchpoints after every call that changes an item.
 */
public class DataWatchPoint {
	/** Set while a watchpoint break is being reported; no checks run meanwhile. */
	public static boolean watchBreakEventFired;
	/** Qualified name of the item whose change caused the last break. */
	public static String currentWatchpointBreak;

	/** Break types, as the IDE's watchpoint gives them. */
	public static final int ON_WRITE = 0, ON_CHANGE = 1, ON_VALUE = 2;

	/**
	 * Iteration works on a snapshot, so watch() during a check cannot throw
	 * ConcurrentModificationException.
	 */
	private static final List<Watch> watches = new CopyOnWriteArrayList<>();

	/** The watchpoints the IDE set in this launch, as it added them. */
	public static final DataWatchPoint launchSet = new DataWatchPoint();
	public final List<String> launchWatches = new CopyOnWriteArrayList<>();

	/** Records the IDE's watchpoint: program, qualified item name, subscripts, enabled, break type, break value. */
	public void addToLaunch(String program, String item, String subscripts, String enabled, int type, String value) {
		// For example "PROG ITEM(1,2) true 1 5"; the parentheses appear only when there are
		// subscripts.
		launchWatches.add(program + " " + item + (subscripts.isEmpty() ? "" : "(" + subscripts + ")") + " " + enabled + " " + type + " " + value);
	}

	private static final class Watch {
		final Variable item;
		final int type;
		final String value;
		byte[] last;

		Watch(Variable item, int type, String value) {
			this.item = item;
			this.type = type;
			this.value = value == null ? "" : value.trim();
			// The first check compares against the bytes held when the watch was set.
			this.last = item.getBytes();
		}

		boolean covers(Variable v) {
			// Same memory, and the byte ranges intersect: an item at 100 of length 10 covers a
			// write at 105, but not one at 110.
			return v.pointerMemory == item.pointerMemory && v.pointerAddress < item.pointerAddress + item.length()
					&& item.pointerAddress < v.pointerAddress + v.length();
		}
	}

	/** Watches item: a write to its storage (ON_WRITE), a change (ON_CHANGE), or a change to value (ON_VALUE). */
	public static void watch(Variable item, int type, String value) {
		// One watch per storage (memory, address, length); watching again replaces the type and
		// value and takes a new snapshot.
		watches.removeIf(w -> same(w.item, item));
		watches.add(new Watch(item, type, value));
	}

	public static boolean isWatched(Variable item) {
		for (Watch w : watches)
			if (same(w.item, item))
				return true;
		return false;
	}

	private static boolean same(Variable a, Variable b) {
		return a.pointerMemory == b.pointerMemory && a.pointerAddress == b.pointerAddress && a.length() == b.length();
	}

	/**
	 * After changed has been written: true when the storage of a watched item that changed overlaps
	 * was written, or changed, or now holds the watched value, as each watchpoint asks.
	 */
	public static boolean checkForWatchpointBreaks(Variable changed) {
		// An item without memory cannot overlap a watched item.
		if (watches.isEmpty() || changed.pointerMemory == null)
			return false;
		// Flushed first so the memory copy below sees the new bytes.
		changed.flushToMemory();
		boolean hit = false;
		for (Watch w : watches) {
			if (!w.covers(changed))
				continue;
			byte[] now = new byte[w.item.length()];
			w.item.pointerMemory.copy(w.item.pointerAddress, now, 0, now.length);
			boolean differs = !Arrays.equals(now, w.last);
			// Updated on every covering write, so ON_CHANGE fires once per change, and ON_VALUE
			// only on the change into the value.
			w.last = now;
			// No early return: every covering watch refreshes its snapshot, even after a hit.
			if (w.type == ON_WRITE || (differs && w.type == ON_CHANGE)
					|| (differs && w.type == ON_VALUE && w.item.toDisplayString().trim().equals(w.value)))
				hit = true;
		}
		return hit;
	}

	/**
	 * The debugger stops at the entry of this method; when it resumes, the break is over and the
	 * checks run again.
	 */
	public static void fireWatchBreakEvent() {
		// This runs only once the debugger resumes, so the flag stays set for the whole break.
		watchBreakEventFired = false;
	}
}
