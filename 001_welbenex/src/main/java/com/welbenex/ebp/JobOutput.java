package com.welbenex.ebp;

import java.util.Date;

/**
 * The output record of a job that ended: its id, name, completion code, end time and the name of
 * its spool directory under the home directory (J plus the job number).
 */
public class JobOutput extends EBPPersistent {
	int id;
	String name;
	Integer cc;
	Date ended;
	String spool;

	public JobOutput(JobInput job) {
		id = job.id;
		name = job.name;
		// The code is copied here, so a later setCC on the input does not change this record.
		cc = job.getCC();
		ended = new Date();
		// For example, id 12 gives J12, not padded like JOB00012.
		spool = "J" + id;
	}

	/**
	 * Constructor from xml
	 */
	public JobOutput(EBPPersistent.XMLDoc xmlDoc) {
		EBP.read(xmlDoc, (tag, x) -> {
			switch (tag) {
				case "id": id = x.nextInteger(); break;
				case "name": name = x.nextString(); break;
				case "cc": cc = x.nextInteger(); break;
				case "ended": ended = x.nextTimestamp(); break;
				case "spool": spool = x.nextString(); break;
				default: break;
			}
		});
	}

	/**
	 * @param base put before the spool directory's name: "" in the store
	 */
	public String repr(String base) {
		// The store passes "", so the spool name is kept relative to the home directory.
		return EBP.tag("id", id) + EBP.tag("name", name) + EBP.tag("cc", cc)
				+ EBP.tag("ended", EBP.timestamp(ended)) + EBP.tag("spool", base + spool);
	}
}
