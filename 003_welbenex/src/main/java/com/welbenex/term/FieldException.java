package com.welbenex.term;

/**
 * Thrown by {@link Form#readField(int, Object[])} to end the reading of a field. When it carries a
 * terminator (ENTER, a function key or the end of the input), the reading of the form ends.
 */
public class FieldException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object terminator;

	/**
	 * @param terminator The terminator key, or <code>null</code> to read the same field again.
	 */
	public FieldException(Object terminator) {
		// null asks for the same field to be read again.
		this.terminator = terminator;
	}

	/**
	 * True for ENTER, a function key or the end of the input, which end the reading of the form.
	 */
	public boolean getTerminatorPressed() {
		return terminator != null;
	}

	public Object getTerminator() {
		return terminator;
	}
}
