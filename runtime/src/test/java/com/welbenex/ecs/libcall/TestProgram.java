package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.util.Arrays;

/** A program's items laid out one after another in its storage, and its CALLs through the CALL entry. */
final class TestProgram {
	final Context context = new Context();
	final Memory memory;
	private int next;

	TestProgram(int size) {
		memory = new Memory(size);
	}

	/** PIC X(size), or a group when size is 0 (its size set by {@link #end}). */
	Variable x(int size, String value, Variable parent) {
		return place(new Variable(), size, null, parent, value, 0);
	}

	/** A signed BINARY item of size bytes. */
	Variable bin(int size, long value, Variable parent) {
		return place(new Binary(), size, null, parent, value, Variable.SIGNED);
	}

	/** PIC X(size) COMP-X: an unsigned binary item. */
	Variable compX(int size, long value) {
		return place(new Binary(), size, null, null, value, 0);
	}

	Variable bytes(byte[] value, Variable parent) {
		Variable v = x(value.length, null, parent);
		v.fromByteArray(value);
		return v;
	}

	Variable end(Variable group) {
		group.itemSize = next - group.getAddress();
		return group;
	}

	private Variable place(Variable v, int size, Object digits, Variable parent, Object value, int flags) {
		v.declare(memory, next, size, "ITEM-" + next, digits, 0, null, parent, value, flags);
		next += size;
		return v;
	}

	Object call(String name, Object... using) {
		boolean[] byReference = new boolean[using.length];
		Arrays.fill(byReference, true);
		return context.call(name, "TESTPROGRAM", 0, null, new parameterList(using, byReference), null);
	}
}
