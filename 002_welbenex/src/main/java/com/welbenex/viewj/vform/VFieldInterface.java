package com.welbenex.viewj.vform;

/**
 * A field of a form as the VPLUS intrinsics see it.
 */
public interface VFieldInterface {

	/** Returns the edit error of the field, 0 when it has none. */
	int getErrorCode();

	/** Returns the 1-based position of the field in screen order. */
	int getScreenOrder();

	/** Returns the field number. */
	int getFieldOrder();

	/** Returns the length of the field in the data buffer. */
	int getDataBufferLength();
}
