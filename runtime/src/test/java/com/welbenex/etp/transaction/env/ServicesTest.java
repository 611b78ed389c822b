/*
 * Calls each service as generated code does: through obtainService…(null), with a tag list naming
 * the operands and an Object array holding their values in the same order. A service writes
 * results back into CommArea operands, or into the array slot, and reports a failure as
 * TransactionException, whose RESP the resp helper extracts. TS queues share their storage across
 * environments, so one test can check another task's outcome with a fresh environment.
 */
package com.welbenex.etp.transaction.env;

import static com.welbenex.etp.transaction.env.Engine.env;
import static com.welbenex.etp.transaction.env.Engine.item;
import static com.welbenex.etp.transaction.env.Engine.resp;
import static com.welbenex.etp.transaction.env.Engine.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.api.Document;
import com.welbenex.etp.transaction.api.TemporaryStorageControl;
import com.welbenex.etp.transaction.api.TraceControl;
import com.welbenex.etp.transaction.link.CommArea;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each service as generated code calls it through the engine: its result and one error's RESP. */
class ServicesTest
{
	@TempDir
	Path dir;

	@Test
	void temporaryStorageWriteReadRewrite()
	{
		DefaultTransactionEnvironment env = env();
		TemporaryStorageControl ts = env.obtainServiceTemporaryStorageControl(null);
		CommArea item = item(4);
		ts.write(env, tags("QUEUE", "FROM", "ITEM"), new Object[] { "TSQA", "AAAA", item });
		// The ITEM operand is filled with the new item's number: 1 here, 2 after the next write.
		assertEquals(1, item.toInt());
		ts.write(env, tags("QUEUE", "FROM", "ITEM"), new Object[] { "TSQA", "BBBB", item });
		assertEquals(2, item.toInt());
		// With REWRITE, ITEM is an input naming which item to replace, so item 1 becomes CCCC.
		ts.write(env, tags("QUEUE", "FROM", "ITEM", "REWRITE"), new Object[] { "TSQA", "CCCC", 1 });
		CommArea into = item(4);
		ts.read(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "TSQA", into, 1 });
		assertEquals("CCCC", into.toText());
		// NEXT continues after the item just read, item 1, so it answers item 2, BBBB.
		ts.read(env, tags("QUEUE", "INTO", "NEXT"), new Object[] { "TSQA", into });
		assertEquals("BBBB", into.toText());
		// The queue holds two items, so item 3 fails with RESP 26.
		assertEquals(26, resp(() -> ts.read(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "TSQA", into, 3 })));
		assertEquals(44, resp(() -> ts.read(env, tags("QUEUE", "INTO"), new Object[] { "NOSUCHQ", into })));
		// A SYSID naming a remote system fails with RESP 53.
		assertEquals(53, resp(() -> ts.read(env, tags("QUEUE", "INTO", "SYSID"), new Object[] { "TSQA", into, "FAR" })));
		// A LENGTH of 40000 fails with RESP 22.
		assertEquals(22, resp(() -> ts.write(env, tags("QUEUE", "FROM", "LENGTH"), new Object[] { "TSQA", "X", 40000 })));
	}

	@Test
	void temporaryStorageRolledBackOnAbendAndKeptOnEnd()
	{
		DefaultTransactionEnvironment env = env();
		env.obtainServiceTemporaryStorageControl(null).write(env, tags("QUEUE", "FROM"), new Object[] { "TSQB", "KEEP" });
		// end() commits the write, while abend() below rolls back the second task's write.
		env.end();
		DefaultTransactionEnvironment env2 = env();
		env2.obtainServiceTemporaryStorageControl(null).write(env2, tags("QUEUE", "FROM"), new Object[] { "TSQB", "DROP" });
		env2.abend();
		// Only KEEP remains in the queue behind TSQB.
		assertEquals(1, env().obtainTransactionQueue("AUTOGEN_TSQB").size());
	}

	@Test
	void queueManagementInquire()
	{
		// The TD queue CSMT exists only through its queue. setting; NONE has none and fails with
		// RESP 44.
		DefaultTransactionEnvironment env = env("queue.CSMT", "NULL:CSMT");
		env.obtainServiceTDQueueManagement(null).inquireTdQueue(env, tags("TDQUEUE"), new Object[] { "CSMT" });
		assertEquals(44, resp(() -> env.obtainServiceTDQueueManagement(null).inquireTdQueue(env, tags("TDQUEUE"), new Object[] { "NONE" })));
		env.obtainServiceTemporaryStorageControl(null).write(env, tags("QUEUE", "FROM"), new Object[] { "TSQC", "X" });
		// A TS queue is found only after something was written to it; TSQD never was.
		env.obtainServiceTSManagement(null).inquireTsQueue(env, tags("TSQUEUE"), new Object[] { "TSQC" });
		assertEquals(44, resp(() -> env.obtainServiceTSManagement(null).inquireTsQueue(env, tags("TSQUEUE"), new Object[] { "TSQD" })));
	}

	@Test
	void documentFromTemplateWithSymbolsAndBookmarks() throws Exception
	{
		Files.writeString(dir.resolve("page.html"), "<h1>&title;</h1><!--#include template=\"nav\"--><p>end</p>");
		Files.writeString(dir.resolve("nav.html"), "[nav]");
		// input.path is the template folder, and template.<name> maps a template name to a file in
		// it.
		DefaultTransactionEnvironment env = env("input.path", dir.toString(), "template.page", "page.html", "template.nav", "nav.html");
		Document doc = env.obtainServiceDocument(null);
		CommArea token = item(16);
		// &title; is replaced by the URL-decoded symbol value, where + is a space, and the include
		// directive pulls in the nav template.
		doc.create(env, tags("DOCTOKEN", "TEMPLATE", "SYMBOLLIST"), new Object[] { token, "page", "title=Hello+World" });
		doc.insert(env, tags("DOCTOKEN", "BOOKMARK", "AT"), new Object[] { token, "MARK", "TOP" });
		// The bookmark was inserted at TOP, so text inserted at MARK lands before the whole page.
		doc.insert(env, tags("DOCTOKEN", "TEXT", "AT"), new Object[] { token, "<!DOCTYPE html>", "MARK" });
		CommArea into = item(100);
		CommArea length = item(4);
		doc.retrieve(env, tags("DOCTOKEN", "INTO", "LENGTH"), new Object[] { token, into, length });
		assertEquals("<!DOCTYPE html><h1>Hello World</h1>[nav]<p>end</p>", new String(into.toByteArray(), 0, length.toInt()));
		// An unknown doc token and an unknown bookmark both fail with RESP 13.
		assertEquals(13, resp(() -> doc.retrieve(env, tags("DOCTOKEN", "INTO"), new Object[] { "NODOC", into })));
		assertEquals(13, resp(() -> doc.insert(env, tags("DOCTOKEN", "TEXT", "AT"), new Object[] { token, "x", "NOMARK" })));
		assertEquals(13, resp(() -> doc.insert(env, tags("DOCTOKEN", "TEXT"), new Object[] { "NODOC", "x" })));
		Object[] set = { token, null };
		// With SET and no INTO, the service places a new byte array in the second slot instead of
		// filling a given area.
		doc.retrieve(env, tags("DOCTOKEN", "SET"), set);
		assertEquals(length.toInt(), ((byte[])set[1]).length);
	}

	@Test
	void deeditKeepsDigits()
	{
		DefaultTransactionEnvironment env = env();
		CommArea field = item("1,234.5");
		env.obtainServiceBuiltInFunction(null).deedit(env, tags("FIELD"), new Object[] { field });
		// "1,234.5" keeps its five digits, 12345, right-aligned in the same seven bytes with zeros
		// in front: "0012345".
		assertEquals("0012345", field.toText());
	}

	@Test
	void deeditOfAnEmptyFieldIsLengerr()
	{
		DefaultTransactionEnvironment env = env();
		// A LENGTH of 0 fails with RESP 22 even though the field holds two characters.
		assertEquals(22, resp(() -> env.obtainServiceBuiltInFunction(null).deedit(env, tags("FIELD", "LENGTH"), new Object[] { item("12"), 0 })));
	}

	@Test
	void dumpTransactionWritesCodeAndData() throws Exception
	{
		Path dump = dir.resolve("dump.txt");
		DefaultTransactionEnvironment env = env("dump.file", dump.toString());
		env.obtainServiceDumpControl(null).dumpTransaction(env, tags("DUMPCODE", "FROM", "LENGTH"), new Object[] { "AB12", "xyz", 3 });
		String text = Files.readString(dump);
		assertTrue(text.contains("DUMPCODE: AB12"), text);
		// "xyz" appears in hex as 78 79 7A.
		assertTrue(text.contains("78797A"), text);
		assertTrue(text.contains("com.welbenex.etp.transaction.services.DumpControl: Service Active"), text);
	}

	@Test
	void traceOnAndUserTraceEntry() throws Exception
	{
		Path trace = dir.resolve("trace.txt");
		DefaultTransactionEnvironment env = env("trace.file", trace.toString());
		TraceControl tc = env.obtainServiceTraceControl(null);
		// enter fails with RESP 16 before tracing is switched on.
		assertEquals(16, resp(() -> tc.enter(env, tags("TRACENUM", "FROM"), new Object[] { 7, "hello" })));
		tc.trace(env, tags("ON", "SYSTEM", "USER"), new Object[2]);
		tc.enter(env, tags("TRACENUM", "FROM", "RESOURCE"), new Object[] { 7, "hello", "RES1" });
		// TRACENUM 200 fails with RESP 16, while 7 is accepted.
		assertEquals(16, resp(() -> tc.enter(env, tags("TRACENUM"), new Object[] { 200 })));
		// The FROM data is written NUL-padded to eight bytes, "hello" plus three NULs, after the
		// task number and trace number.
		assertTrue(Files.readString(trace).contains("TRACE " + env.getTransactionNumber() + " 7 hello\0\0\0 RES1"));
	}

	@Test
	void taskManagement()
	{
		DefaultTransactionEnvironment env = env();
		env.obtainServiceTaskManagement(null).changeTask(env, tags("PRIORITY"), new Object[] { 10 });
		// PRIORITY 10 is accepted and 300 fails with RESP 16; an INQUIRE TASK with no operands
		// fails with RESP 132.
		assertEquals(16, resp(() -> env.obtainServiceTaskManagement(null).changeTask(env, tags("PRIORITY"), new Object[] { 300 })));
		assertEquals(132, resp(() -> env.obtainServiceTaskManagement(null).inquireTask(env, tags(), new Object[0])));
	}

	@Test
	void enqHeldByAnotherTaskUntilItEnds()
	{
		DefaultTransactionEnvironment one = env();
		DefaultTransactionEnvironment two = env();
		one.obtainServiceTaskControl(null).enq(one, tags("RESOURCE"), new Object[] { "ACCOUNT1" });
		// The second ENQ by the same task succeeds, so a task may enqueue a resource it already
		// holds.
		one.obtainServiceTaskControl(null).enq(one, tags("RESOURCE"), new Object[] { "ACCOUNT1" });
		assertEquals(55, resp(() -> two.obtainServiceTaskControl(null).enq(two, tags("RESOURCE", "NOSUSPEND"), new Object[] { "ACCOUNT1" })));
		// One DEQ leaves the resource held after two ENQs, so task two still gets RESP 55 without
		// waiting.
		one.obtainServiceTaskControl(null).deq(one, tags("RESOURCE"), new Object[] { "ACCOUNT1" });
		assertEquals(55, resp(() -> two.obtainServiceTaskControl(null).enq(two, tags("RESOURCE", "NOSUSPEND"), new Object[] { "ACCOUNT1" })));
		// Ending task one releases what it still holds, so task two's NOSUSPEND ENQ now succeeds.
		one.end();
		two.obtainServiceTaskControl(null).enq(two, tags("RESOURCE", "NOSUSPEND"), new Object[] { "ACCOUNT1" });
		two.end();
	}

	@Test
	void inquireFileOnDisk() throws Exception
	{
		File data = Files.writeString(dir.resolve("cust.dat"), "x").toFile();
		// file.CUSTFILE maps the file name to the data file on disk.
		DefaultTransactionEnvironment env = env("file.CUSTFILE", data.getPath());
		CommArea access = item(4);
		env.obtainServiceFile(null).inquireFile(env, tags("FILE", "ACCESSMETHOD"), new Object[] { "CUSTFILE", access });
		assertEquals(6, access.toInt());
		// A name with no file. setting still answers normally, with access method 1 instead of 6.
		env.obtainServiceFile(null).inquireFile(env, tags("FILE", "ACCESSMETHOD"), new Object[] { "NOFILE", access });
		assertEquals(1, access.toInt());
	}

	@Test
	void exitEnabledAndInquired()
	{
		DefaultTransactionEnvironment env = env();
		String exit = ExitProgram.class.getName();
		// The exit is found by its class name.
		env.obtainServiceExit(null).enableProgram(env, tags("PROGRAM"), new Object[] { exit });
		CommArea connect = item(4);
		env.obtainServiceExit(null).inquireExitProgram(env, tags("EXITPROGRAM", "CONNECTST"), new Object[] { exit, connect });
		// CONNECTST answers 1 for the enabled exit.
		assertEquals(1, connect.toInt());
		// A class name that cannot be found fails the ENABLE with RESP 63.
		assertEquals(63, resp(() -> env.obtainServiceExit(null).enableProgram(env, tags("PROGRAM"), new Object[] { "NO.SUCH.EXIT" })));
		env.obtainServiceExit(null).disableProgram(env, tags("PROGRAM"), new Object[] { exit });
	}

	@Test
	void unknownServiceIsInvreq()
	{
		DefaultTransactionEnvironment env = env();
		// Obtaining this service fails outright with RESP 16.
		assertEquals(16, resp(() -> env.obtainServiceWeb(null)));
	}
}
