package com.welbenex.etp.transaction.env;

import com.welbenex.etp.transaction.api.Document;
import com.welbenex.etp.transaction.api.TemporaryStorageControl;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.journal.JournalProtocol;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

/**
 * A translated CICS program (the README example): TS queue, TD queue, document and journal
 * commands, each as generated code calls the service.
 */
public class ExampleProgram implements Linkable
{
	private static TransactionTags tags(String... tags)
	{
		return TransactionTags.valueOf(tags);
	}

	public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment)
	{
		// EXEC CICS WRITEQ TS QUEUE('ORDERS') FROM(ORDER) ITEM(ITEM), twice
		TemporaryStorageControl ts = env.obtainServiceTemporaryStorageControl(null);
		// One item field serves both writes, and each write stores the new item number in it.
		// After the second write it holds 2, which the CSMT message reports.
		CommArea item = new CommArea(new byte[4]);
		ts.write(env, tags("QUEUE", "FROM", "ITEM"), new Object[] { "ORDERS", "ORD-0001 3 X WIDGET", item });
		ts.write(env, tags("QUEUE", "FROM", "ITEM"), new Object[] { "ORDERS", "ORD-0002 1 X GADGET", item });
		// EXEC CICS READQ TS QUEUE('ORDERS') INTO(ORDER) ITEM(2)
		CommArea order = new CommArea(new byte[19]);
		// The 19 bytes fit "ORD-0002 1 X GADGET" exactly; item 2 is that second order.
		ts.read(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "ORDERS", order, 2 });
		// EXEC CICS INQUIRE TDQUEUE('CSMT'), then EXEC CICS WRITEQ TD QUEUE('CSMT') FROM(MESSAGE)
		env.obtainServiceTDQueueManagement(null).inquireTdQueue(env, tags("TDQUEUE"), new Object[] { "CSMT" });
		// The message goes to whatever queue the parameter queue.CSMT names.
		env.obtainTransactionQueue(env.getBaseSysidName("queue.", null, "CSMT")).enq("ORDERS holds " + item.toInt() + " items");
		// EXEC CICS DOCUMENT CREATE DOCTOKEN(TOKEN) TEMPLATE('order') SYMBOLLIST(...)
		// EXEC CICS DOCUMENT RETRIEVE DOCTOKEN(TOKEN) INTO(PAGE) LENGTH(LEN)
		Document doc = env.obtainServiceDocument(null);
		// create fills the 16-byte token; retrieve then finds the document by that token.
		CommArea token = new CommArea(new byte[16]);
		// The order is URL-encoded so its blanks survive inside the symbol list.
		String symbols = "order=" + com.welbenex.etp.transaction.services.Document.toURLEncodedString(order.toByteArray());
		doc.create(env, tags("DOCTOKEN", "TEMPLATE", "SYMBOLLIST"), new Object[] { token, "order", symbols });
		// The page is cut to the returned LENGTH, because the rest of the 200 bytes is unused.
		CommArea page = new CommArea(new byte[200]);
		CommArea length = new CommArea(new byte[4]);
		doc.retrieve(env, tags("DOCTOKEN", "INTO", "LENGTH"), new Object[] { token, page, length });
		System.out.println(new String(page.toByteArray(), 0, length.toInt()));
		// EXEC CICS WRITE JOURNALNAME('ORDERS') JTYPEID('OR') FROM(ORDER) PREFIX('ORDERS') WAIT
		JournalProtocol journal = (JournalProtocol)env.getProtocolHandler("BinaryFile", env.getParameter("journal.ORDERS"));
		journal.writeJournal(env, "OR", order.toText(), "ORDERS", true, false);
	}

	public void close()
	{
	}
}
