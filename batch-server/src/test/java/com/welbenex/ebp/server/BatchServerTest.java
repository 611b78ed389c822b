/*
 * Before each test, starts the web application from src/main/webapp in embedded Jetty on a free
 * loopback port, with ebp.home pointing at that test's temporary directory, and stops it
 * afterwards. The tests talk to it over HTTP through call. They check the XML answers of /define,
 * the line-by-line text answers of /submit, and that the /jobs listing is unchanged across a
 * server restart.
 */
package com.welbenex.ebp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web application (WEB-INF/web.xml) in Jetty on a loopback port, called as the IDE and curl call it. */
class BatchServerTest {
	/**
	 * The deck holds a JOB, an EXEC and an in-stream DD with one card and its delimiter. The scan
	 * test counts these as 3 statements.
	 */
	static final String DECK = "//PAYROLL JOB (ACCT),'SMITH',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n//SYSIN DD *\nCARD\n/*\n";

	@TempDir
	Path home;
	Server server;
	String url;

	@BeforeEach
	void start() throws Exception {
		// The property is set before server.start(), so the application sees this test's temporary
		// directory.
		System.setProperty("ebp.home", home.toString());
		// Port 0 lets the system pick a free port; the port actually bound is read back once the
		// server is started.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Classes from the parent loader take precedence, so the web application runs against the
		// test's classpath.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	/** Status and body of a request; a body is posted as the IDE posts a deck. */
	String[] call(String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		// Every request carries Basic credentials. The user name sent here is the one the /jobs
		// listing shows.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for a 4xx or 5xx status, so the error stream
		// is read instead.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			// The status is returned as text so that it can be compared with "200" or "400".
			return new String[] {"" + status, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	@Test
	void defineAnswersXmlAndRejectsBadParameters() throws IOException {
		// Lower-case values are accepted and echoed. Limits not given come back as 0, and the wall
		// time as 86400.
		String[] ok = call("/define?class=a&type=jcl&maxcputime=60", null);
		assertEquals("200", ok[0]);
		assertTrue(ok[1].contains("<define><class>a</class><maxcputime>60</maxcputime><maxfilesize>0</maxfilesize>"
				+ "<maxmemorysize>0</maxmemorysize><maxnetworksize>0</maxnetworksize><maxwalltime>86400</maxwalltime>"
				+ "<type>jcl</type><message>HCI710I JOB CLASS A DEFINED</message></define>"), ok[1]);
		// Every problem is reported in one error element, including the missing maxcputime.
		String[] bad = call("/define?class=A-1&type=FOO", null);
		assertEquals("400", bad[0]);
		assertTrue(bad[1].contains("<error><uri>/define</uri><message>HCI701E DEFINE: PARAMETER class=A-1 IS NOT VALID</message>"
				+ "<message>HCI701E DEFINE: PARAMETER type=FOO IS NOT VALID</message>"
				+ "<message>HCI700E DEFINE: REQUIRED PARAMETER maxcputime IS MISSING</message></error>"), bad[1]);
	}

	@Test
	void submitAndScanAnswerLineByLine() throws IOException {
		// Submitting fails until job class A is defined.
		assertEquals("line 1: error: job class A is not defined\n", call("/submit?", "deck=" + DECK)[1]);
		call("/define?class=A&type=JCL&maxcputime=60", null);
		// A scan only checks the deck: the real submit that follows still gets JOB00001.
		assertEquals("JOB PAYROLL: 3 statements scanned, RC=0\n", call("/submit?scan=YES", "deck=" + DECK)[1]);
		assertEquals("line 2: error: EXEC needs PGM= or a procedure name\n",
				call("/submit?scan=YES", "deck=" + DECK.replace("PGM=IEFBR14", "PARM=X"))[1]);
		assertEquals("JOB00001 PAYROLL submitted\n", call("/submit?", "deck=" + DECK)[1]);
		String group = "//GRPA JOBGROUP\n//JOBA GJOB\n//JOBB GJOB\n// AFTER NAME=JOBA,WHEN=(RC<4)\n//GRPA ENDGROUP\n";
		// A job group is numbered in the same sequence as the job before it, so it gets 00002.
		assertEquals("JOB00002 GRPA submitted\n", call("/submit?", "deck=" + group)[1]);
	}

	@Test
	void jobsAreListedAndSurviveARestart() throws Exception {
		call("/define?class=A&type=JCL&maxcputime=60", null);
		call("/submit?", "deck=" + DECK);
		String listed = call("/jobs", null)[1];
		// The listed fields are job number, name, type, class, queue, a dash, user and an ISO
		// timestamp.
		assertTrue(listed.matches("JOB00001 PAYROLL JOB A INPUT - bob \\d{4}-\\d\\d-\\d\\dT[0-9:.]+\n"), listed);
		// The restart reuses the same temporary directory, so the jobs and the class definition
		// have to survive it.
		stop();
		start();
		assertEquals(listed, call("/jobs", null)[1]);
		// The class defined before the restart is still known after it, so a new submit gives no
		// error.
		assertFalse(call("/submit?", "deck=" + DECK)[1].contains("error"));
	}
}
