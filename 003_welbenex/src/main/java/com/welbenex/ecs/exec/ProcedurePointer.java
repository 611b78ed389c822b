package com.welbenex.ecs.exec;

/**
 * A PROCEDURE-POINTER item: the program it was SET to (SET pointer TO ENTRY name), which
 * {@link #perform()} CALLs.
 */
public class ProcedurePointer extends Variable {
	private String program;

	public ProcedurePointer() {
	}

	/** SET pointer TO ENTRY name; null sets it to NULL. */
	public void setProgram(String name) {
		// A blank or all-space name counts as NULL; any other name is kept trimmed.
		program = name == null || name.trim().isEmpty() ? null : name.trim();
	}

	public boolean hasValidProgram() {
		return program != null;
	}

	/** CALL the program, with no USING items. */
	public void perform() {
		new Context().call(program, getName(), 0, null, null, null);
	}
}
