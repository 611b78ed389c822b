package com.welbenex.ebp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet to list the server's jobs as plain text, one job a line (see EBP.listJobs).
 */
public class JOBS extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// When authorization fails, the 401 answer has already been sent, so nothing more is
		// written.
		if (!SUBMIT.authorized(request, response)) return;
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		// Each line lists one job, in id order.
		for (String line : EBP.listJobs()) {
			out.println(line);
		}
	}
}
