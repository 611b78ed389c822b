package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet to implement EBP SUBMIT: the request body is a JCL deck ("deck=" before it is
 * dropped, as the IDE sends it). With scan=YES the deck is only checked. The answer is plain
 * text, one line each: the errors, each containing "error", or per job its id and name.
 */
public class SUBMIT extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (!authorized(request, response)) return;
		// The body is read raw, in the request's character encoding, or UTF-8 when none is given.
		String deck = new String(request.getInputStream().readAllBytes(),
				request.getCharacterEncoding() == null ? StandardCharsets.UTF_8.name() : request.getCharacterEncoding());
		if (deck.startsWith("deck=")) {
			deck = deck.substring("deck=".length());
		}
		// Scan is on for any case of YES. Any other value, or no value, submits the deck.
		boolean scan = "YES".equalsIgnoreCase(request.getParameter("scan"));
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		for (String line : EBP.submit(deck, user(request), scan)) {
			out.println(line);
		}
	}

	/**
	 * With a users file (home/users.properties, user=password) the BASIC credentials must match an
	 * entry, else the answer is 401; without one every request passes.
	 */
	static boolean authorized(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = new File(String.valueOf(EBP.getHome()), "users.properties");
		// With no users file, every request passes without credentials.
		if (!file.isFile()) return true;
		Properties users = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			// An IOException while reading the users file is passed to the caller.
			users.load(in);
		}
		String auth = request.getHeader("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				// Splits at the first colon, so a password may itself contain colons.
				String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				// A user name that is not listed gives null, which never equals the password.
				if (pair.length == 2 && pair[1].equals(users.getProperty(pair[0]))) return true;
			} catch (IllegalArgumentException e) {
				// not Base64: refused below
			}
		}
		response.setHeader("WWW-Authenticate", "Basic realm=\"EBP\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}

	/**
	 * The user of a BASIC Authorization header, else null.
	 */
	private static String user(HttpServletRequest request) {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			// Blanks become underscores because listJobs separates its fields with blanks.
			return pair.split(":", 2)[0].replace(' ', '_');
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
