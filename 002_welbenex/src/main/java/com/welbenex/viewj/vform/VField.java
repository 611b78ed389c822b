package com.welbenex.viewj.vform;

import com.welbenex.term.Field;

import java.awt.Point;

/**
 * A field of a {@link VForm}: its description, its value and its edit error. It is also the
 * {@link Field} that the terminal shows and reads.
 */
public class VField implements VFieldInterface, Field {

	private final FieldDescription description;
	private String value = "";
	private int errorCode;

	VField(FieldDescription description) {
		this.description = description;
	}

	public FieldDescription getDescription() {
		return description;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getScreenOrder() {
		// The description's order is 0-based; the intrinsics see it 1-based.
		return description.getScreenOrder() + 1;
	}

	public int getFieldOrder() {
		return description.getFieldNumber();
	}

	public int getDataBufferLength() {
		return description.getLength();
	}

	public Point getLocation() {
		// x is the column and y the row, both 0-based.
		return new Point(description.getColumnOffset(), description.getRowOffset());
	}

	public int getDisplayLength() {
		return description.getLength();
	}

	public String getDisplayValue() {
		return value;
	}

	/** Sets the value, cut to the field length. */
	public void setValue(String value) {
		if (value == null) value = "";
		// "ABCDEFG" in a field of length 5 becomes "ABCDE".
		this.value = value.length() > description.getLength() ? value.substring(0, description.getLength()) : value;
	}

	public boolean isError() {
		return errorCode != 0;
	}

	public void setError(boolean error) {
		// true keeps an existing edit error and gives EDIT_SET only to a field with none; false
		// clears any error.
		errorCode = error ? (errorCode == 0 ? FormDataProcessor.EDIT_SET : errorCode) : 0;
	}

	public boolean isEditable() {
		return description.getFieldType() != FieldDescription.DISPLAY_ONLY;
	}

	private boolean enhanced(char c) {
		return description.getEnhancement().indexOf(c) >= 0 && !description.getEnhancement().equals("NONE");
	}

	public boolean isNonDisplay() {
		return false;
	}

	/** A field in error is shown in inverse video. */
	public boolean isReversedImage() {
		return enhanced('I') || isError();
	}

	public boolean isHighIntensity() {
		return false;
	}

	public boolean isLowIntensity() {
		return enhanced('H');
	}

	public boolean isUnderlined() {
		return enhanced('U');
	}

	public boolean isBlink() {
		return enhanced('B');
	}
}
