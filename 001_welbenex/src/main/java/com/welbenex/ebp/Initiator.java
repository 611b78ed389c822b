package com.welbenex.ebp;

/**
 * An initiator: a named runner of jobs of the listed job classes (comma-separated).
 */
public class Initiator extends EBPPersistent {
	String name;
	String classes;

	public Initiator(String name, String classes) {
		this.name = name;
		this.classes = classes;
	}

	/**
	 * Constructor from xml. With null it builds an empty initiator and does nothing else.
	 */
	public Initiator(EBPPersistent.XMLDoc xmlDoc) {
		// Tags other than name and classes are skipped.
		EBP.read(xmlDoc, (tag, x) -> {
			if (tag.equals("name")) {
				name = x.nextString();
			} else if (tag.equals("classes")) {
				classes = x.nextString();
			}
		});
	}

	public String repr() {
		// The elements are written in the same order the xml constructor reads them.
		return EBP.tag("name", name) + EBP.tag("classes", classes);
	}
}
