package com.welbenex.ecs.exec;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The bytes of a program's storage. Items declared over it register here (unless alwaysFlush is
 * set), so that a raw write through this class drops their cached values, and a raw read first
 * writes back the values they still hold.
 */
public class Memory {
	public byte[] memory;
	public boolean alwaysFlush;
	public boolean odoSlideMode;
	public String programName;
	public boolean decimalIsComma;
	/**
	 * Weak keys let items that are no longer reachable drop out without a call to removeNotify.
	 */
	private final Set<Variable> notify = Collections.newSetFromMap(new WeakHashMap<Variable, Boolean>());

	public Memory() {
		this(0);
	}

	public Memory(int size) {
		memory = new byte[size];
	}

	public Memory(int size, String programName) {
		this(size);
		this.programName = programName;
	}

	public Memory(byte[] data) {
		memory = data;
	}

	public Memory(boolean decimalIsComma) {
		this(0);
		this.decimalIsComma = decimalIsComma;
	}

	public Memory(int size, boolean decimalIsComma) {
		this(size);
		this.decimalIsComma = decimalIsComma;
	}

	public Memory(int size, String programName, boolean decimalIsComma) {
		this(size, programName);
		this.decimalIsComma = decimalIsComma;
	}

	public Memory(byte[] data, boolean decimalIsComma) {
		this(data);
		this.decimalIsComma = decimalIsComma;
	}

	/** Clears size bytes from 'from' to binary zeros. */
	public void pad(int from, int size) {
		// Cached values over the range are invalidated, not written back, so the zeros win.
		changed(from, size, null);
		while (size-- > 0)
			memory[from++] = 0;
	}

	public void fill(byte b) {
		java.util.Arrays.fill(memory, b);
		// Every registered item is invalidated, because the whole storage changed.
		changed(0, memory.length, null);
	}

	public void fillSpace() {
		fill(Variable.SPACE_BYTE);
	}

	public void addNotify(Variable v) {
		synchronized (notify) {
			notify.add(v);
		}
	}

	public void addNotifyChildren(Variable v) {
		addNotify(v);
		for (Variable c = v.getChild(); c != null; c = c.getSibling())
			addNotifyChildren(c);
	}

	public void removeNotify(Variable v) {
		synchronized (notify) {
			notify.remove(v);
		}
	}

	/** Writes back the values that registered items hold for bytes [addr, addr+len). */
	void flushRange(int addr, int len, Variable except) {
		Variable[] vs;
		synchronized (notify) {
			// The loop runs over a snapshot, so items added or collected during it do not disturb
			// it.
			vs = notify.toArray(new Variable[0]);
		}
		for (Variable v : vs)
			if (v != except && v.dirty && v.pointerMemory == this && v.overlaps(addr, len))
				v.flushToMemory();
	}

	/** Drops the cached values of registered items over bytes [addr, addr+len). */
	void changed(int addr, int len, Variable except) {
		Variable[] vs;
		synchronized (notify) {
			vs = notify.toArray(new Variable[0]);
		}
		for (Variable v : vs)
			if (v != except && v.pointerMemory == this && v.overlaps(addr, len)) {
				// valid false forces a reload on the next use. dirty false stops the stale value
				// from being written over the new bytes.
				v.valid = false;
				v.dirty = false;
			}
	}

	public Memory setODOSlideMode() {
		odoSlideMode = true;
		return this;
	}

	@Override
	public String toString() {
		if (programName != null)
			return "Memory (" + programName + ": " + System.identityHashCode(this) + ")";
		return "Memory (" + System.identityHashCode(this) + ")";
	}

	public byte getByte(int addr) {
		// Pending item values are written first so that the byte read is current.
		flushRange(addr, 1, null);
		return memory[addr];
	}

	public void setByte(int addr, byte b) {
		memory[addr] = b;
		// Writes go to memory first and invalidate items after it. Keep this order, with reads
		// flushing first, in any new raw accessor.
		changed(addr, 1, null);
	}

	public void setChar(int addr, char c) {
		setByte(addr, (byte) c);
	}

	public short getShort(int addr) {
		flushRange(addr, 2, null);
		// Big-endian: bytes 0x01 0x02 read as 258.
		return (short) (((memory[addr] & 0xff) << 8) | (memory[addr + 1] & 0xff));
	}

	public void setShort(int addr, short s) {
		memory[addr] = (byte) (s >> 8);
		memory[addr + 1] = (byte) s;
		changed(addr, 2, null);
	}

	public int getTopOfMemory() {
		return memory.length;
	}

	/** Copies len bytes of this memory from 'from' into to[toOff..]. */
	public void copy(int from, byte[] to, int toOff, int len) {
		flushRange(from, len, null);
		System.arraycopy(memory, from, to, toOff, len);
	}

	/** Copies len bytes of from[fromOff..] into this memory at toAddr. */
	public void copy(byte[] from, int fromOff, int toAddr, int len) {
		System.arraycopy(from, fromOff, memory, toAddr, len);
		changed(toAddr, len, null);
	}

	/** Copies len bytes of the other memory from fromAddr into this memory at toAddr. */
	public void copy(int toAddr, Memory from, int fromAddr, int len) {
		// The source is flushed before the copy. Source and target may be the same memory, and
		// arraycopy handles the overlap.
		from.flushRange(fromAddr, len, null);
		System.arraycopy(from.memory, fromAddr, memory, toAddr, len);
		changed(toAddr, len, null);
	}
}
