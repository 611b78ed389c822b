package com.welbenex.ebp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * A submitted job: its id, name, job class, submitter, time, completion code and JCL. The JCL
 * is stored in Base64, so the store line stays one line and holds no markup.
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
		while (xmlDoc != null && xmlDoc.moreTags()) {
			String nextTag = xmlDoc.nextTag();
			if (nextTag == null) {
				return;
			}
			switch (nextTag) {
				case "id": id = xmlDoc.nextInteger(); break;
				case "name": name = xmlDoc.nextString(); break;
				case "class": jobClass = xmlDoc.nextString(); break;
				case "user": user = xmlDoc.nextString(); break;
				case "submitted": submitted = xmlDoc.nextTimestamp(); break;
				case "cc": cc = xmlDoc.nextInteger(); break;
				case "deck": deck = new String(Base64.getDecoder().decode(xmlDoc.nextString()), StandardCharsets.UTF_8); break;
				default: break;
			}
		}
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
		return EBP.tag("id", id) + EBP.tag("name", name) + EBP.tag("class", jobClass) + EBP.tag("user", user)
				+ EBP.tag("submitted", EBP.timestamp(submitted)) + EBP.tag("cc", cc)
				+ EBP.tag("deck", Base64.getEncoder().encodeToString(deck.getBytes(StandardCharsets.UTF_8)));
	}
}
