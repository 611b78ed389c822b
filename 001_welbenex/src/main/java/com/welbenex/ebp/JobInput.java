package com.welbenex.ebp;

import java.util.Date;

/**
 * A submitted job: its id, name, job class, submitter, time, completion code and JCL.
 */
public class JobInput extends EBPPersistent {
	int id;
	String name;
	String jobClass;
	String user;
	Date submitted;
	private Integer cc;
	String deck;

	JobInput(int id, String name, String jobClass, String user, String deck) {
		this.id = id;
		this.name = name;
		this.jobClass = jobClass;
		this.user = user;
		this.deck = deck;
		submitted = new Date();
	}

	/**
	 * Constructor from xml
	 */
	public JobInput(EBPPersistent.XMLDoc xmlDoc) {
		// Unknown tags are skipped, so a stored line with extra elements still restores.
		EBP.read(xmlDoc, (tag, x) -> {
			switch (tag) {
				case "id": id = x.nextInteger(); break;
				case "name": name = x.nextString(); break;
				case "class": jobClass = x.nextString(); break;
				case "user": user = x.nextString(); break;
				case "submitted": submitted = x.nextTimestamp(); break;
				case "cc": cc = x.nextInteger(); break;
				case "deck": deck = EBP.decode(x.nextString()); break;
				default: break;
			}
		});
	}

	/**
	 * The completion code: null while the job has not run, negative for an abend code.
	 */
	public Integer getCC() {
		return cc;
	}

	public void setCC(Integer cc) {
		this.cc = cc;
	}

	public String repr() {
		// A cc that is still null is written as the empty element <cc/>. The deck is Base64, so it
		// stays on one line.
		return EBP.tag("id", id) + EBP.tag("name", name) + EBP.tag("class", jobClass) + EBP.tag("user", user)
				+ EBP.tag("submitted", EBP.timestamp(submitted)) + EBP.tag("cc", cc)
				+ EBP.tag("deck", EBP.encode(deck));
	}
}
