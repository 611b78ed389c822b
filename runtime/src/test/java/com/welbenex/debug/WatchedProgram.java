/*
 * main lays out a 12-byte record over one Memory, with an 8-byte and a 4-byte child, and publishes
 * the name child in a static field for the debugger to read. It then stops in
 * BreakClass.breakHere, makes four moves, and calls NO-SUCH-PROGRAM.
 */
package com.welbenex.debug;

import com.welbenex.ecs.exec.BreakClass;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;

/** A program as the compiler would write it, run under the debugger by DataWatchpointTest. */
public class WatchedProgram {
	static Variable name;

	public static void main(String[] args) {
		Memory ws = new Memory(12);
		Variable rec = new Variable().declare(ws, 0, 12, "WS-REC", null, null, null, null, null, 0);
		name = new Variable().declare(ws, 0, 8, "WS-NAME", null, null, null, rec, "START", 0);
		Variable other = new Variable().declare(ws, 8, 4, "WS-OTHER", null, null, null, rec, null, 0);
		BreakClass.breakHere();
		other.move("1");
		name.move("START");
		name.move("CHANGED");
		rec.move("GROUP MOVE");
		new Context().call("NO-SUCH-PROGRAM", "WATCHED", 9, null, null, null);
	}
}
