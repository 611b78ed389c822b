/*
 * One Jetty server on a loopback port is started once for the class and serves the web app at
 * /oclc. Every test talks to it over HTTP or WebSocket. Each Browser keeps its own session cookie
 * and credentials, so tests that build new Browsers get separate sessions and terminals.
 * Transaction requests go to /servlet, which answers with a redirect, and the Browser then fetches
 * the terminal page it points to. Two tests go past HTTP: one calls ETP_LINK through JNDI, and one
 * pushes a transaction start to a WebSocket opened as another user.
 */
package com.welbenex.etp.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application (WEB-INF/web.xml, BASIC login, the WebSocket endpoint found by its
 * annotation) in Jetty on a loopback port, used as the terminal page uses it: a browser session
 * is a cookie and the user's credentials.
 */
class WebTerminalTest {
	static Server server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port. The real port is read from the connector only
		// after start.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// Annotation scanning is placed before the Jetty web.xml step so the annotated WebSocket
		// endpoint is registered.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		// The realm must hold the users the tests log in as, alice:secret and bob:builder. The
		// wrong password alice:wrong must fail.
		server.addBean(new HashLoginService("ETP", "src/test/resources/realm.properties"));
		WebAppContext app = new WebAppContext("src/main/webapp", "/oclc");
		// With parent priority the web app resolves classes through the test's class loader first,
		// so the test and the web app use the same loaded runtime classes.
		app.setParentLoaderPriority(true);
		// the runtime's classes (the endpoint) and Jetty's JSR-356 support are scanned as the container's
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/runtime/target/classes/?|.*/runtime-[^/]*\\.jar$|.*/javax-websocket-server-impl-[^/]*\\.jar$");
		server.setHandler(app);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/oclc";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** A browser: its session cookie and user. */
	static class Browser {
		String cookie;
		/**
		 * The default credentials are sent as Basic authorization on every call. Null sends none.
		 */
		String user = "alice:secret";

		/** Status, Location and body of a GET (form null) or a form POST; redirects are not followed. */
		String[] call(String path, String form) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
			// Redirects are kept so run can check the 302 and read its Location.
			c.setInstanceFollowRedirects(false);
			if (user != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream os = c.getOutputStream()) {
					os.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = c.getResponseCode();
			// Only the name=value part of the cookie is kept, and a call without Set-Cookie leaves
			// the previous cookie in place.
			String set = c.getHeaderField("Set-Cookie");
			if (set != null)
				cookie = set.split(";")[0];
			// Answers of 400 and above are read from the error stream, which can be null, giving
			// an empty body.
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String[] {"" + status, c.getHeaderField("Location"), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
			}
		}

		/** Posts to /servlet, follows its redirect to the terminal page and returns the page. */
		String run(String query, String form) throws IOException {
			String[] answer = call("/servlet" + query, form);
			assertEquals("302", answer[0], answer[2]);
			// Location is an absolute URL. Cutting it at "/terminal" gives the path that call
			// prefixes with url again, for example ".../oclc/terminal?error=yes" becomes
			// "/terminal?error=yes". With a null form the first request is a GET.
			return call(answer[1].substring(answer[1].indexOf("/terminal")), null)[2];
		}
	}

	static String termId(String page) {
		// The id is read from the page's script: one capital letter and three digits.
		Matcher m = Pattern.compile("termId = \"([A-Z][0-9]{3})\"").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	@Test
	void newSessionGetsTheTerminalPageWithItsTerminalId() throws IOException {
		Browser browser = new Browser();
		String[] page = browser.call("/terminal", null);
		assertEquals("200", page[0]);
		String id = termId(page[2]);
		assertTrue(page[2].contains("<title>Terminal: " + id + "</title>") && page[2].contains("name=\"DFH_PF24\"")
				&& page[2].contains("value=\"Clear " + id + "\"") && page[2].contains("action=\"servlet\""), page[2]);
		// The cookie keeps the session, so the same terminal comes back, while a new Browser
		// without a cookie gets another one.
		assertEquals(id, termId(browser.call("/terminal", null)[2]), "the session keeps its terminal");
		String other = termId(new Browser().call("/terminal", null)[2]);
		assertTrue(!other.equals(id));
		String list = browser.call("/terminal?termids=yes", null)[2];
		assertTrue(list.contains("********: " + id + " Session: ") && list.contains("Terminal: " + other + " LastUsed: "), list);
		assertEquals("200", browser.call("/scripts/websocket.js", null)[0]);
	}

	@Test
	void logoutAndMissingCredentialsAnswer401() throws IOException {
		Browser browser = new Browser();
		// Logout answers 401 even with valid credentials.
		assertEquals("401", browser.call("/terminal?logout=yes", null)[0]);
		browser.user = null;
		assertEquals("401", browser.call("/terminal", null)[0]);
		browser.user = "alice:wrong";
		assertEquals("401", browser.call("/servlet?transid=ORDR", null)[0]);
	}

	@Test
	void exampleTransactionSendsItsMapReceivesTheFieldsAndLinks() throws IOException {
		Browser browser = new Browser();
		String page = browser.run("?transid=ORDR", null);
		assertTrue(page.contains("<pre class=\"line1 col31 yellowfg brt len11\">ORDER ENTRY</pre>"), page);
		assertTrue(page.contains("<input type=\"text\" class=\"line3 col12 defaultfg norm len10\" name=\"ITEM\" id=\"ITEM\" maxlength=\"10\" value=\"\" autofocus>"), page);
		assertTrue(page.contains(">TYPE AN ITEM AND A QUANTITY, THEN PRESS ENTER"), page);
		// Enter: the next transaction ORDR receives the map, LINKs to ORDRCALC and sends the total
		page = browser.run("", "ITEM=GADGET&QTY=2&DFH_ENTER=Enter");
		// GADGET costs 19.99, so 2 gives 39.98, right-aligned in 12 characters by ORDRCALC. ITEM
		// still shows GADGET because the map was sent back data-only over the received fields.
		assertTrue(page.contains("id=\"TOTAL\">       39.98</pre>") && page.contains("name=\"ITEM\" id=\"ITEM\" maxlength=\"10\" value=\"GADGET\""), page);
		assertTrue(page.contains(">PRICED"), page);
		// PF3 ends the conversation with an erased screen; Enter then starts nothing
		page = browser.run("", "ITEM=GADGET&QTY=2&DFH_PF3=PF3");
		// After PF3 no next transaction is set, so Enter returns the same erased page.
		assertTrue(!page.contains("ORDER ENTRY") && browser.run("", "DFH_ENTER=Enter").equals(page), page);
	}

	@Test
	void programAbendShowsTheErrorPanel() throws IOException {
		Browser browser = new Browser();
		String id = termId(browser.run("?transid=ORDR", null));
		// QTY=X is not all digits, so ORDRCALC abends with ORDQ. call is used instead of run
		// because the redirect goes to the error panel.
		String[] answer = browser.call("/servlet", "ITEM=GADGET&QTY=X&DFH_ENTER=Enter");
		assertTrue(answer[1].endsWith("/terminal?error=yes"), answer[1]);
		String panel = browser.call("/terminal?error=yes", null)[2];
		for (String field : new String[] {"ABEND\"  class=\"line4 col22 defaultfg brt len8\">ORDQ<", "TERMID\" class=\"line7 col22 defaultfg brt len4\">" + id + "<",
				"TRANID\" class=\"line8 col22 defaultfg brt len4\">ORDR<", "PROGR\" class=\"line11 col22 defaultfg brt len8\">ORDRCALC<", ">Abend ORDQ</pre>"})
			assertTrue(panel.contains(field), field + " in " + panel);
		// an unknown transaction: no program
		assertTrue(browser.run("?transid=NONE", null).contains(">APCT<"));
	}

	@Test
	void etpLinkRunsAProgramThroughTheRemoteDispatcher() {
		// Item "GADGET" padded to 10, quantity "0003" and 12 spaces for the total make the
		// 26-character COMMAREA.
		Variable commarea = new Variable("GADGET    0003            ");
		new Context().call("ETP_LINK", "TEST", 1, null, new parameterList(new Object[] {new Variable("ORDRCALC"), new Variable("ETP1"), commarea,
				new Variable("java.naming.factory.initial=org.eclipse.jetty.jndi.InitialContextFactory")}, new boolean[] {true, true, true, true}), null);
		// 3 × 19.99 = 59.97, formatted to 12 characters and written over the blank total.
		assertEquals("GADGET    0003       59.97", commarea.toString());
	}

	@Test
	void startedTransactionIsPushedToTheTerminalsWebSocket() throws Exception {
		// Holds the first message the endpoint receives until the poll takes it.
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			public void beforeRequest(Map<String, List<String>> headers) {
				// The WebSocket handshake carries its own Basic credentials, here a second realm
				// user.
				headers.put("Authorization", Collections.singletonList("Basic " + Base64.getEncoder().encodeToString("bob:builder".getBytes())));
			}
		}).build();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig c) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						received.add(message);
					}
				});
			}
		}, config, URI.create(url.replace("http:", "ws:") + "/terminalwebsocket"));
		// The same id Z999 is then given to sendToTerminal, and the pushed text is expected on
		// this session.
		session.getBasicRemote().sendText("Z999");
		// The push reaches the session the web app opened even though the test builds its own
		// instance. The assertion therefore depends on that state being shared across instances
		// and across the class loaders set up in start.
		new TerminalWebSocketServer().sendToTerminal("Z999", "ORDR");
		// poll gives null after 10 seconds without a message, which fails the comparison.
		assertEquals("/servlet?transid=ORDR", received.poll(10, TimeUnit.SECONDS));
		session.close();
	}
}
