package com.welbenex.ecs.exec;

/**
 * How a class test (IS NUMERIC) reads zoned digits: which byte codes count as a sign.
 */
public class ZonedDescription {
	public boolean ebcdic;
	/**
	 * A sign byte counts as valid unless a caller clears this.
	 */
	public boolean signAllowed = true;
}
