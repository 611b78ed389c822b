package com.welbenex.term;

import java.awt.Point;

/**
 * A piece of text on a terminal screen: its location, its length on the screen, its value and the
 * video attributes it is shown with.
 */
public interface Text {

	/** Returns the upper-left corner of this text (x = column, y = row, both 0-based). */
	Point getLocation();

	/** Returns the length of this text on the screen, which may be longer than its value. */
	int getDisplayLength();

	/** Returns the text shown on the screen. */
	String getDisplayValue();

	/** Sets the text shown on the screen. */
	void setValue(String value);

	/**
	 * When true, ScreenHandler writes blanks in place of the value.
	 */
	boolean isNonDisplay();

	boolean isReversedImage();

	boolean isHighIntensity();

	boolean isLowIntensity();

	boolean isUnderlined();

	boolean isBlink();
}
