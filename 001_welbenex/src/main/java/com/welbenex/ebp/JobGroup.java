package com.welbenex.ebp;

import com.welbenex.jcl.JECJobGroup;

import java.util.Date;

/**
 * A submitted JOBGROUP: its id, submitter, time, JCL and the JEC model of the group.
 */
public class JobGroup extends EBPPersistent {
	int id;
	String user;
	Date submitted;
	String deck;
	JECJobGroup jec;

	JobGroup(int id, String user, JECJobGroup jec, String deck) {
		this.id = id;
		this.user = user;
		this.jec = jec;
		this.deck = deck;
		submitted = new Date();
	}

	/**
	 * Constructor from xml
	 */
	public JobGroup(EBPPersistent.XMLDoc xmlDoc) {
		EBP.read(xmlDoc, (tag, x) -> {
			switch (tag) {
				case "id": id = x.nextInteger(); break;
				case "user": user = x.nextString(); break;
				case "submitted": submitted = x.nextTimestamp(); break;
				case "deck": deck = EBP.decode(x.nextString()); break;
				// Sets jec.jobID from id, so the id element must come before jec. repr writes it
				// first.
				case "jec": jec = new JECJobGroup(x.nextXMLDoc()); jec.jobID = id; break;
				default: break;
			}
		});
	}

	/**
	 * @param full with the JCL and the group's JEC model, else only id, submitter and time
	 */
	public String repr(boolean full) {
		// Without full, only the id, user and time are written. The deck and the JEC model are
		// left out.
		String output = EBP.tag("id", id) + EBP.tag("user", user) + EBP.tag("submitted", EBP.timestamp(submitted));
		if (full) {
			// The deck is kept in Base64 and decoded again by the xml constructor.
			output = output + EBP.tag("deck", EBP.encode(deck))
					+ EBP.tag("jec", jec.repr());
		}
		return output;
	}
}
