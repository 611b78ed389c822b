package com.welbenex.ebp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A job class as DEFINE sets it: class, type, maxcputime, maxmemorysize, maxnetworksize,
 * maxfilesize and maxwalltime, kept as the strings DEFINE checked.
 */
public class JobClass extends EBPPersistent {
	static final String[] FIELDS = {"class", "type", "maxcputime", "maxmemorysize", "maxnetworksize", "maxfilesize", "maxwalltime"};
	final Map<String, String> values = new LinkedHashMap<String, String>();

	JobClass(EBP.ParmsDict parms) {
		for (String f : FIELDS) {
			// Copies every field, then upper-cases class and type. Both must be present, because
			// toUpperCase on a missing one throws NullPointerException.
			values.put(f, parms.get(f));
		}
		values.put("class", parms.get("class").toUpperCase());
		values.put("type", parms.get("type").toUpperCase());
	}

	/**
	 * Constructor from xml
	 */
	public JobClass(EBPPersistent.XMLDoc xmlDoc) {
		// Keeps any tag, but repr writes only the FIELDS, so other tags are lost on the next save.
		EBP.read(xmlDoc, (tag, x) -> values.put(tag, x.nextString()));
	}

	String name() {
		return values.get("class");
	}

	public String repr() {
		String output = "";
		for (String f : FIELDS) {
			output = output + EBP.tag(f, values.get(f));
		}
		return output;
	}
}
