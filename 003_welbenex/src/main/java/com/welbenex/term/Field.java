package com.welbenex.term;

/**
 * A {@link Text} on a {@link Form} that the user can type into.
 */
public interface Field extends Text {

	boolean isError();

	void setError(boolean error);

	/** Returns <code>true</code> if the user may change this field. */
	boolean isEditable();
}
