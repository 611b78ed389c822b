/*
 * Holds a numeric item's value as a replaceable BigDecimal reference; the copying constructor and
 * make(Bignum) share the other's BigDecimal, which cannot change, so a later make on either leaves
 * the other alone.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;

/**
 * A mutable decimal number: the value of a numeric item.
 */
public class Bignum implements Comparable<Bignum> {
	private BigDecimal v;

	public Bignum(long l) {
		v = BigDecimal.valueOf(l);
	}

	public Bignum(Bignum b) {
		v = b.v;
	}

	public Bignum(BigDecimal d) {
		v = d;
	}

	public void make(Bignum b) {
		v = b.v;
	}

	public void make(long l) {
		v = BigDecimal.valueOf(l);
	}

	public void make(BigDecimal d) {
		v = d;
	}

	public long longValue() {
		return v.longValue();
	}

	public BigDecimal toBigDecimal() {
		return v;
	}

	@Override
	public int compareTo(Bignum o) {
		// Ignores scale, so 1.0 and 1.00 compare equal.
		return v.compareTo(o.v);
	}

	@Override
	public String toString() {
		return v.toPlainString();
	}
}
