package com.welbenex.ebp;

import com.welbenex.jcl.JECJobGroup;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * A submitted JOBGROUP: its id, submitter, time, JCL (in Base64) and the JEC model of the group.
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
		while (xmlDoc != null && xmlDoc.moreTags()) {
			String nextTag = xmlDoc.nextTag();
			if (nextTag == null) {
				return;
			}
			switch (nextTag) {
				case "id": id = xmlDoc.nextInteger(); break;
				case "user": user = xmlDoc.nextString(); break;
				case "submitted": submitted = xmlDoc.nextTimestamp(); break;
				case "deck": deck = new String(Base64.getDecoder().decode(xmlDoc.nextString()), StandardCharsets.UTF_8); break;
				case "jec": jec = new JECJobGroup(xmlDoc.nextXMLDoc()); jec.jobID = id; break;
				default: break;
			}
		}
	}

	/**
	 * @param full with the JCL and the group's JEC model, else only id, submitter and time
	 */
	public String repr(boolean full) {
		String output = EBP.tag("id", id) + EBP.tag("user", user) + EBP.tag("submitted", EBP.timestamp(submitted));
		if (full) {
			output = output + EBP.tag("deck", Base64.getEncoder().encodeToString(deck.getBytes(StandardCharsets.UTF_8)))
					+ EBP.tag("jec", jec.repr());
		}
		return output;
	}
}
