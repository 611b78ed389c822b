package com.welbenex.ecs.exec;

/**
 * A floating-point item. Only constructed so far (by the data-watchpoint aspect); its value is
 * kept as a {@link Numeric}'s.
 */
public class Comp1MVS extends Numeric {

	/**
	 * No storage conversion here; the item behaves as a plain Numeric.
	 */
	public Comp1MVS() {
	}
}
