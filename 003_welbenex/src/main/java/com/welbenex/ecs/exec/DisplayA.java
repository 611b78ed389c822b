package com.welbenex.ecs.exec;

/**
 * Zoned decimal, ASCII digits (the ANSI form of numeric DISPLAY).
 */
public class DisplayA extends Display {

	/**
	 * Inherits every Display rule unchanged; a negative last digit is zone 7.
	 */
	public DisplayA() {
	}
}
