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
		while (xmlDoc != null && xmlDoc.moreTags()) {
			String nextTag = xmlDoc.nextTag();
			if (nextTag == null) {
				return;
			}
			if (nextTag.equals("name")) {
				name = xmlDoc.nextString();
			} else if (nextTag.equals("classes")) {
				classes = xmlDoc.nextString();
			}
		}
	}

	public String repr() {
		return EBP.tag("name", name) + EBP.tag("classes", classes);
	}
}
