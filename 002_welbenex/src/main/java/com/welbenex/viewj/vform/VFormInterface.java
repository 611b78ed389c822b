package com.welbenex.viewj.vform;

/**
 * A form as the VPLUS intrinsics see it.
 */
public interface VFormInterface {

	/**
	 * Returns a field: n &gt; 0 is a field number, n &lt; 0 is the -n-th field in screen order;
	 * <code>null</code> when there is no such field.
	 */
	VFieldInterface getField(int n);

	String getFieldValue(int n);

	/** Sets a field's value; an unknown field number is ignored. */
	void setFieldValue(int n, String value);

	/**
	 * The highest field number, not the count.
	 */
	int getMaxFieldNumber();

	int getNumberOfFields();

	int getErrorCount();

	/**
	 * The index of the repeat letter in "NRA".
	 */
	int getRepeatCode();

	/**
	 * The index of the next-form letter in "CAF".
	 */
	int getFreezeCode();

	int getNumberOfLines();

	int getBufferLength();

	String getFormName();

	boolean isMultiUsage();

	/** Returns the window (status line) message. */
	String getStatus();

	void setStatus(String status);
}
