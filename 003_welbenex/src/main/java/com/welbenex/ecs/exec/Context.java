package com.welbenex.ecs.exec;

import com.welbenex.debug.DataWatchPoint;
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The run-time context of one program: its RETURN-CODE, its environment for library calls, and
 * the programs it has CALLed (kept until cancelled, so a called program keeps its state).
 */
public class Context {
	public static final String LIBCALL_PACKAGE = "com.welbenex.ecs.libcall.";

	private final Numeric returnCode = new Numeric(0);
	private final ProgramEnvironment environment = new ProgramEnvironment();
	private final Map<String, Object> called = new HashMap<>();
	private Context parent;
	private String programId;
	private ICallableProgramGiving program;
	private boolean savedWatchBreakFired;
	private String savedWatchpointBreak;

	public Context() {
	}

	public void setupContext(Context parent, String programId, ICallableProgramGiving program) {
		// A context given as its own parent has none, so a walk up the parents cannot loop on
		// itself.
		this.parent = parent == this ? null : parent;
		this.programId = programId;
		this.program = program;
	}

	/** Watchpoint state of the caller, kept over a CALL (see DataWatchpointInject). */
	public void storeWatchPointInfo() {
		savedWatchBreakFired = DataWatchPoint.watchBreakEventFired;
		savedWatchpointBreak = DataWatchPoint.currentWatchpointBreak;
	}

	public void restoreWatchPointInfo() {
		DataWatchPoint.watchBreakEventFired = savedWatchBreakFired;
		DataWatchPoint.currentWatchpointBreak = savedWatchpointBreak;
	}

	public Numeric getReturnCode() {
		return returnCode;
	}

	public ProgramEnvironment getProgramEnvironment() {
		return environment;
	}

	public String getProgramId() {
		return programId;
	}

	public static char getGlobalFileCharacter() {
		return File.separatorChar;
	}

	/**
	 * CALL name USING params [GIVING giving]. The name (after the caller's aliases, rows of
	 * {CALL name, class name}) names the library call {@code com.welbenex.ecs.libcall.<NAME>} (a
	 * dot names a nested class: M.PUT is {@code M$PUT}) or a program class by its full name. The
	 * callee is invoked by the interface it implements: {@link ICallTarget}, {@link ICallTarget2}
	 * or {@link ICallableProgramGiving}. A numeric result becomes RETURN-CODE; the result is stored
	 * in giving (an item) when given, and returned.
	 *
	 * @param caller the calling program's id, for messages
	 * @param line   the line of the CALL statement, for messages
	 */
	public Object call(String name, String caller, int line, String[][] aliases, parameterList params,
			Object giving) {
		String callName = name.trim();
		if (aliases != null)
			for (String[] a : aliases)
				if (a != null && a.length > 1 && a[0].equalsIgnoreCase(callName))
					callName = a[1];
		if (params == null)
			params = new parameterList(null, null);
		Object target = resolve(callName, caller, line);
		// resolve also stores the target under the alias's name; cancel removes every entry
		// holding that instance.
		called.put(name.trim(), target);
		Object result;
		try {
			if (target instanceof ICallableProgramGiving)
				result = ((ICallableProgramGiving) target).callGiving(params);
			else if (target instanceof ICallTarget2)
				result = ((ICallTarget2) target).call(environment, params.getByReference(), params.getValues());
			else if (target instanceof ICallTarget)
				result = ((ICallTarget) target).call(params.getByReference(), params.getValues());
			else
				throw new ClassCastException(target.getClass().getName() + " is not a callable program");
		} catch (CobolException e) {
			// A CobolException passes through unchanged; anything else is reported with the caller
			// and line.
			throw e;
		} catch (Throwable t) {
			CobolException.runtimeError(where(caller, line), "CALL '" + callName + "' failed: " + t, t);
			// runtimeError always throws, so this return is never reached.
			return null;
		}
		BigDecimal rc = numberOf(result);
		// A result with no numeric value leaves RETURN-CODE unchanged.
		if (rc != null)
			returnCode.setValue(rc);
		if (giving instanceof IDatatype && result != null) {
			// A numeric result is moved as a number, anything else as its text.
			if (rc != null)
				((IDatatype) giving).fromBigDecimal(rc);
			else
				((IDatatype) giving).fromText(String.valueOf(result));
		}
		return result;
	}

	/** CANCEL name: the next CALL gets a fresh instance. */
	public void cancel(String name) {
		Object o = called.remove(name.trim());
		if (o != null)
			called.values().removeIf(v -> v == o);
		if (o instanceof ICallableProgramGiving)
			((ICallableProgramGiving) o).cancel();
	}

	private Object resolve(String callName, String caller, int line) {
		Object target = called.get(callName);
		if (target != null)
			return target;
		// A dash becomes an underscore and a dot becomes $: C-ONE gives C_ONE, and M.PUT gives
		// M$PUT.
		String simple = callName.replace('-', '_').replace('.', '$');
		Class<?> c = load(LIBCALL_PACKAGE + simple);
		if (c == null)
			c = load(LIBCALL_PACKAGE + simple.toUpperCase());
		// A full class name is tried only when the name has a dot after its first character.
		if (c == null && callName.indexOf('.') > 0)
			c = load(callName);
		if (c == null)
			CobolException.runtimeError(where(caller, line), "CALL '" + callName + "': program not found", null);
		try {
			target = c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			CobolException.runtimeError(where(caller, line), "CALL '" + callName + "': cannot create " + c.getName(), e);
		}
		// Cached, so later CALLs reuse this instance and its state until CANCEL.
		called.put(callName, target);
		return target;
	}

	private static Class<?> load(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return null;
		}
	}

	private String where(String caller, int line) {
		String p = caller != null ? caller : programId;
		return (p == null ? "" : p) + (line > 0 ? " line " + line : "");
	}

	/** The numeric value of a call result: Integer, Numeric, or a text or item holding a number. */
	private static BigDecimal numberOf(Object result) {
		if (result instanceof Numeric)
			return ((Numeric) result).toBigDecimal();
		if (result instanceof Number)
			return new BigDecimal(result.toString());
		if (result instanceof IDatatype || result instanceof String) {
			String s = result instanceof IDatatype ? ((IDatatype) result).toText() : (String) result;
			try {
				// Text that is not a number gives null, and RETURN-CODE is not set.
				return new BigDecimal(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
