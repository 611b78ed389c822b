package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.env.DefaultTransactionEnvironment;
import com.welbenex.etp.transaction.env.ejb.LinkDispatcher;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;

import java.io.IOException;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The transaction entry of the web terminal (/servlet). A request runs one task on the terminal
 * of its HTTP session: the transaction ?transid=, else the one the last task named (RETURN
 * TRANSID) with its COMMAREA. The program is the setting transaction.&lt;TRANSID&gt; (a program
 * name; the class is program.&lt;NAME&gt;, else the name). The key pressed (DFH_ENTER, DFH_PFn,
 * DFH_PAn, DFH_CLEAR) is the task's AID. The screen the task sent is then shown by the terminal
 * page (/terminal); after an abend its error panel (/terminal?error=yes).
 * <p>
 * The settings are the servlet's init-params; at start the LINK dispatcher is bound in the naming
 * context as oclc/dispatcher and ETPSYSL_&lt;sysid&gt;Remote.
 */
public class HTMLServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/** The AIDs of PF1-PF24, PA1-PA3, ENTER and CLEAR. */
	private static final String PF = "123456789:#@ABCDEFGHI[.<";

	public static String generateTermId(HttpSession session, String existingTermId)
	{
		return HttpSessionCollector.generateTermId(session, existingTermId);
	}

	public void init() throws ServletException
	{
		DefaultEnvironment settings = new DefaultEnvironment();
		// Every servlet init-param becomes a setting of the same name.
		for (Enumeration<String> e = getInitParameterNames(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			settings.put(name, getInitParameter(name));
		}
		// sysid defaults to ETP1, which gives the remote name ETPSYSL_etp1Remote, since the sysid
		// is lowercased.
		String sysid = settings.getProperty("sysid", "ETP1");
		LinkDispatcher dispatcher = new LinkDispatcher(settings);
		try
		{
			Context context = new DefaultTransactionEnvironment(settings).getNamingContext(null);
			try
			{
				context.createSubcontext("oclc");
			}
			catch (NamingException exists)
			{
				// bound by an earlier start
			}
			// rebind replaces a binding left by an earlier start instead of failing.
			context.rebind("oclc/dispatcher", dispatcher);
			context.rebind("ETPSYSL_" + sysid.toLowerCase() + "Remote", dispatcher);
		}
		catch (NamingException e)
		{
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// GET runs a task exactly like POST.
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		HttpSession session = req.getSession(true);
		// The id is stored in the session and passed back on the next request.
		String termId = generateTermId(session, (String)session.getAttribute("_existing_term_id"));
		session.setAttribute("_existing_term_id", termId);
		// One facility per session. It keeps the screen and the next transaction between requests.
		DefaultTerminalBridgeFacility facility = (DefaultTerminalBridgeFacility)session.getAttribute("_facility");
		if (facility == null)
		{
			facility = new DefaultTerminalBridgeFacility(termId);
			session.setAttribute("_facility", facility);
		}
		// This AID stays when no PF, PA or CLEAR key comes with the request.
		char aid = '\'';
		for (int i = 1; i <= 24; i++)
		{
			// PFi is PF.charAt(i - 1). When several PF keys are sent, the highest one wins.
			aid = req.getParameter("DFH_PF" + i) != null ? PF.charAt(i - 1) : aid;
		}
		// PA1, PA2, PA3 and CLEAR override any PF key, checked in that order.
		aid = req.getParameter("DFH_PA1") != null ? '%' : req.getParameter("DFH_PA2") != null ? '>'
				: req.getParameter("DFH_PA3") != null ? ',' : req.getParameter("DFH_CLEAR") != null ? '_' : aid;
		String transid = req.getParameter("transid");
		CommArea commarea = null;
		if (transid == null)
		{
			transid = facility.getNextTransactionId();
			commarea = facility.getNextCommArea();
		}
		// The next transaction and COMMAREA are consumed before the task runs. The task must name
		// them again, and after an abend they stay empty.
		facility.setNextTransactionId(null, false);
		facility.setNextCommArea(null);
		// With no transaction the screen is only shown again, and CLEAR blanks it first.
		if (transid == null || transid.trim().length() == 0)
		{
			if (aid == '_')
			{
				facility.getController().clear();
			}
			session.setAttribute("_screen", facility.getController().getScreen());
			resp.sendRedirect("terminal");
			return;
		}
		// Trimmed and uppercased, so "abcd " reads the setting transaction.ABCD.
		transid = transid.trim().toUpperCase();
		DefaultTransactionEnvironment env = new DefaultTransactionEnvironment(new HTMLServletEnvironment(getServletConfig(), req, resp));
		env.setTransactionId(transid);
		env.setHttpSession(session);
		env.setObject("aid", aid);
		facility.initialize(env);
		env.setPrincipalFacility(facility);
		try
		{
			String program = env.getParameter("transaction." + transid);
			Linkable linkable;
			try
			{
				// Without a transaction.<TRANSID> setting, the transid itself is taken as the
				// program name.
				linkable = LinkDispatcher.program(env, program != null ? program : transid);
			}
			catch (TransactionException e)
			{
				// Rethrown after the abend is recorded, so the outer catch shows the error panel.
				env.abend(e, false, "APCT");
				throw e;
			}
			env.run(linkable, commarea);
		}
		catch (RuntimeException e)
		{
			// The terminal's error panel reads this session attribute.
			session.setAttribute("_handle_exception", env.getObject("_handle_exception"));
			resp.sendRedirect("terminal?error=yes");
			return;
		}
		session.setAttribute("_screen", facility.getController().getScreen());
		resp.sendRedirect(facility.isDisconnect() ? "terminal?disconnect=yes" : "terminal");
	}
}
