package com.welbenex.jcl;

/**
 * A chain of named values (Boolean or Integer) that an Expression is evaluated over, e.g.
 * new NameValue("RUN").set(true).add(new NameValue("RC").set(4)).
 */
public class NameValue {
	private final String name;
	private Object value;
	private NameValue next;

	public NameValue(String name) {
		this.name = name;
	}

	public NameValue set(boolean value) {
		// The value is boxed to Boolean or Integer, which Expression's instanceof and Boolean.TRUE
		// checks rely on.
		this.value = value;
		return this;
	}

	public NameValue set(int value) {
		this.value = value;
		return this;
	}

	/**
	 * Appends at the end of the chain and returns the head, so calls can be chained.
	 */
	public NameValue add(NameValue nv) {
		NameValue last = this;
		while (last.next != null) last = last.next;
		last.next = nv;
		return this;
	}

	/**
	 * The value of the first entry named name (case-insensitive), or null.
	 */
	Object get(String aName) {
		// The first match wins, so a later entry of the same name is shadowed.
		for (NameValue nv = this; nv != null; nv = nv.next) {
			if (nv.name.equalsIgnoreCase(aName)) return nv.value;
		}
		return null;
	}
}
