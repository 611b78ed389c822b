/*
 * Serves a browser terminal page and two control actions from one handler, and GET is routed to
 * POST. doPost checks in order. logout=yes returns 401 with no session created. Otherwise it
 * ensures a session and a terminal id kept in the session attribute _existing_term_id. termids=yes
 * writes a plain-text list of terminals known to HttpSessionCollector. In all other cases it
 * writes an HTML page holding either the saved screen or an error panel built from a
 * HandledTransactionException stored in the session, followed by key buttons that post the form
 * back.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionExceptionSQL;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TERMINALServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * GET and POST share one handler, so each query flag below behaves the same for either method.
     */
    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doPost(req, resp);
    }

    protected void doPost (HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String param_disconnect = req.getParameter("disconnect");
        String param_logout = req.getParameter("logout");
        String param_error = req.getParameter("error");
        // The match ignores case, so logout=YES also matches. The 401 is sent before any session
        // or writer is touched. The disconnect script below depends on this request failing so it
        // can close the window.
        if (param_logout != null && param_logout.equalsIgnoreCase("yes")) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // getSession(true) creates a session when none exists, so every later path can read and
        // store attributes.
        HttpSession sess = req.getSession(true);
        // The id saved on the previous request is handed back to generateTermId and the result is
        // saved again, so each request feeds the next.
        String termid = HTMLServlet.generateTermId(sess, (String)sess.getAttribute("_existing_term_id"));
        sess.setAttribute("_existing_term_id", termid);

        PrintWriter out = resp.getWriter();
        String param_listids = req.getParameter("termids");
        // Unlike the other flags, this match is case-sensitive: termids=yes gives the listing, but
        // termids=YES falls through to the HTML page.
        if (param_listids != null && param_listids.equals("yes")) {
            // The map's keys are terminal ids. They are copied and sorted so the listing runs in
            // string order, for example T002 before T010.
            Map<String,String> mtermss = HttpSessionCollector.getSessionsByTermid();
            List<String> termids = new ArrayList<String>(mtermss.keySet());
            Collections.sort(termids);
            for (Iterator<String> i = termids.iterator(); i.hasNext();) {
                String termt = i.next();
                // Each session is fetched again by terminal id rather than read from the map's
                // values.
                HttpSession sess2 = HttpSessionCollector.getSessionByTerminalId(termt);
                // Last-access times print as year-month-day hour:minute:second in the server's
                // default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The caller's own terminal is marked with asterisks and also shows its session
                // id. Other rows show only the terminal id and last-use time.
                if (termid.equals(termt)) {
                    out.println("********: " + termt + " Session: " + sess2.getId() + " LastUsed: " +
                        format.format(new Date(sess2.getLastAccessedTime())));
                }
                else {
                    out.println("Terminal: " + termt + " LastUsed: " +
                     format.format(new Date(sess2.getLastAccessedTime())));
                }
            }
            // The listing ends the response, and no HTML is written for it.
            return;
        }
        out.println(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">");
        out.println("<html>");
        out.println("   <head>");
        // The terminal id appears in four places: the title, the script variable termId, the first
        // screen line and the Clear button label.
        out.println("      <title>Terminal: " + termid + "</title>");
        out.println("      <meta http-equiv=\"Content-Type\"");
        out.println("         content=\"text/html; charset=utf-8\">");
        out.println("      <meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\">");
        out.println("      <meta name=\"generator\" content=\"Terminal Page\">");
        out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">");
        out.println("      <link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\">");
        // The inline script below runs after all these script tags have loaded, so $ is available
        // to it. init is not defined in the inline script, so it has to come from one of these
        // scripts.
        out.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_keymap.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/etpbms_interaction.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/jquery-2.1.3.min.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/bootstrap.min.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/maskedinput.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/autonumeric.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/utils.js\"></script>");
        out.println("      <script type=\"text/javascript\" src=\"scripts/websocket.js\"></script>");
        out.println("      <script type=\"text/javascript\">");
        // termId becomes a page-global variable that the loaded scripts can read.
        out.println("            termId = \"" + termid + "\";");
        // disconnect=yes replaces the normal startup with a logout routine that runs on load. It
        // sends a synchronous GET carrying logout=yes and false Basic credentials. When that
        // request fails, which the 401 branch above produces for logout=yes, it closes the window.
        if (param_disconnect != null && param_disconnect.equalsIgnoreCase("yes")) {
            out.println("            $(document).ready(function() {    logout();});");
            out.println("function logout() {\n" +
                    "\t \n" +
                    "\t// To invalidate a basic auth login:\n" +
                    "\t// \n" +
                    "\t// \t1. Call this logout function.\n" +
                    "\t//\t2. It makes a GET request to an URL with false Basic Auth credentials\n" +
                    "\t//\t3. The URL returns a 401 Unauthorized\n" +
                    "\t// \t4. Forward to some \"you-are-logged-out\"-page\n" +
                    "\t// \t5. Done, the Basic Auth header is invalid now\n" +
                    " \n" +
                    "\tjQuery.ajax({\n" +
                    "            type: \"GET\",\n" +
                    "            url: \"/oclc/terminal?logout=yes\",\n" +
                    "            async: false,\n" +
                    "            username: \"logmeout\",\n" +
                    "            password: \"123456\",\n" +
                    "            headers: { \"Authorization\": \"Basic xxx\" }\n" +
                    "\t})\n" +
                    "\t.done(function(){\n" +
                    "\t    // If we don't get an error, we actually got an error as we expect an 401!\n" +
                    "\t})\n" +
                    "\t.fail(function(){\n" +
                    "\t    // We expect to get an 401 Unauthorized error! In this case we are successfully\n" +
                    "             window.close();            // logged out and we redirect the user\n" +
                    "    });\n" +
                    " \n" +
                    "    return false;\n" +
                    "}");
        }
        else {
            // On normal startup, control passes to init once the document is ready.
            out.println("            $(document).ready(init);");
        }
        out.println("      </script>");
        out.println(
            "      <link href='http://fonts.googleapis.com/css?family=PT+Mono' rel='stylesheet' type='text/css'>");
        out.println("   </head>");
        out.println("   <body>");
        // Every key below is a submit button of this form, so pressing one posts to the servlet
        // action with that key's name, for example DFH_PF3 for PF3.
        out.println("      <form name=\"TerminalForm\" method=\"POST\" action=\"servlet\">");
        out.println("         <div id=\"screen\">");
        out.println("            <div id=\"floatfix\">");
        out.println("            \t<div id=\"screenimage\">");
        // The lineN, colN and lenN classes give screen row, column and field width. The error
        // panel below uses the same scheme from row 3 down.
        out.println("            \t\t<pre class=\"line1 col2 defaultfg norm len4\">" + termid + "</pre>");
        // The saved screen markup is shown only when no error parameter is sent. Any value, even
        // error=no, hides it, but only error=yes draws the panel, so error=no leaves the screen
        // area with just the terminal id.
        if (param_error == null && sess.getAttribute("_screen") != null) {
            out.println(sess.getAttribute("_screen"));
        }
        if (param_error != null && param_error.equalsIgnoreCase("yes")) {
            String errmsg = null;
            String abendCode = null;
            String dateErr = null;
            String timeErr = null;
            String programErr = null;
            int responseCode = 0;
            int responseCode2 = 0;
            String userid = null;
            String applid = null;
            String termid2 = null;
            String tranidErr = null;
            String exceptionText = null;
            String statementErr = null;
            String sqlCode = null;
            String sqlState = null;
            String sqlErr = null;
            // The exception is removed from the session once read, so it is shown only once.
            // Reloading with error=yes afterwards prints the panel with every text field as null
            // and both response codes as 0.
            HandledTransactionException he = (HandledTransactionException)
                sess.getAttribute("_handle_exception");
            if (he != null) {
                sess.removeAttribute("_handle_exception");
                errmsg = he.getErrmsg();
                abendCode = he.getAbendCode();
                SimpleDateFormat sdf;
                // One timestamp is split into a date field and a time field, formatted separately
                // as yyyy-MM-dd and HH:mm:ss.
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dateErr = sdf.format(he.getDateTimeErr());
                sdf = new SimpleDateFormat("HH:mm:ss");
                timeErr = sdf.format(he.getDateTimeErr());
                programErr = he.getProgramErr();
                responseCode = he.getResponseCode();
                responseCode2 = he.getResponseCode2();
                userid = he.getUserid();
                applid = he.getApplid();
                termid2 = he.getTermid();
                tranidErr = he.getTranidErr();
                exceptionText = he.getExceptionText();
                // SQL details exist only on the SQL subclass. For any other exception they stay
                // null, and their rows are skipped below.
                if (he instanceof TransactionExceptionSQL) {
                    TransactionExceptionSQL hesql = (TransactionExceptionSQL)he;
                    statementErr = hesql.getStatementErr();
                    sqlCode = hesql.getSqlCode();
                    sqlState = hesql.getSqlState();
                    sqlErr = hesql.getSqlErr();
                }
            }
            // Values are joined by string concatenation, so a missing value shows as the text null
            // inside its field.
            out.println("            \t\t<pre class=\"line3 col13 defaultfg brt len28\">" + errmsg + "</pre>");
            out.println("            \t\t<pre class=\"line4 col13 defaultfg norm  len8\">Error : </pre>");
            out.println("            \t\t<pre id=\"ABEND\"  class=\"line4 col22 defaultfg brt len8\">" + abendCode
                + "</pre>");
            out.println("            \t\t<pre class=\"line5 col13 defaultfg norm  len8\">Userid: </pre>");
            out.println("            \t\t<pre id=\"USERID\" class=\"line5 col22 defaultfg brt len8\">" + userid
                + "</pre>");
            out.println("            \t\t<pre class=\"line6 col13 defaultfg norm  len8\">Applid: </pre>");
            out.println("            \t\t<pre id=\"APPLID\" class=\"line6 col22 defaultfg brt len8\">" + applid
                + "</pre>");
            out.println("            \t\t<pre class=\"line7 col13 defaultfg norm  len8\">Termid: </pre>");
            out.println("            \t\t<pre id=\"TERMID\" class=\"line7 col22 defaultfg brt len4\">" + termid2
                + "</pre>");
            out.println("            \t\t<pre class=\"line8 col13 defaultfg norm  len8\">Tranid: </pre>");
            out.println("            \t\t<pre id=\"TRANID\" class=\"line8 col22 defaultfg brt len4\">" + tranidErr
                + "</pre>");
            out.println("            \t\t<pre class=\"line9 col13 defaultfg norm  len8\">Date  : </pre>");
            out.println("            \t\t<pre id=\"DATER\" class=\"line9 col22 defaultfg brt len10\">" + dateErr
                + "</pre>");
            out.println("            \t\t<pre class=\"line10 col13 defaultfg norm len8\">Time  : </pre>");
            out.println("            \t\t<pre id=\"TIMER\" class=\"line10 col22 defaultfg brt len8\">" + timeErr
                + "</pre>");
            out.println("            \t\t<pre class=\"line11 col13 defaultfg norm len8\">Prog  : </pre>");
            out.println("            \t\t<pre id=\"PROGR\" class=\"line11 col22 defaultfg brt len8\">" + programErr
                + "</pre>");
            out.println("            \t\t<pre class=\"line12 col13 defaultfg norm len8\">Stmt# : </pre>");
            out.println("            \t\t<pre id=\"ERRC\" class=\"line12 col22 defaultfg brt len10\">" + statementErr
                + "</pre>");
            out.println("            \t\t<pre class=\"line13 col13 defaultfg norm len8\">Resp  : </pre>");
            // The response codes are ints that start at 0, so they print 0 when no exception was
            // stored.
            out.println("            \t\t<pre id=\"RESP\" class=\"line13 col22 defaultfg brt len10\">" + responseCode
                + "</pre>");
            out.println("            \t\t<pre class=\"line14 col13 defaultfg norm len8\">Resp2 : </pre>");
            out.println("            \t\t<pre id=\"RESP2\" class=\"line14 col22 defaultfg brt len10\">" + responseCode2
                + "</pre>");
            // Each SQL row is written only when its own value is non-null, so any mix of the three
            // rows can appear.
            if (sqlCode != null) {
                out.println("            \t\t<pre class=\"line15 col13 defaultfg norm len8\">SQLCD : </pre>");
                out.println("            \t\t<pre id=\"SQLCD\" class=\"line15 col22 defaultfg brt len10\">" + sqlCode
                    + "</pre>");
            }
            if (sqlState != null) {
                out.println("            \t\t<pre class=\"line16 col13 defaultfg norm len8\">SQLST : </pre>");
                out.println("            \t\t<pre id=\"SQLST\" class=\"line16 col22 defaultfg brt len10\">" + sqlState
                    + "</pre>");
            }
            if (sqlErr != null) {
                out.println("            \t\t<pre class=\"line17 col13 defaultfg norm len8\">SQLER : </pre>");
                out.println("            \t\t<pre id=\"SQLER\" class=\"line17 col22 defaultfg brt len79\">" + sqlErr
                    + "</pre>");
            }
            // The prompt asks for Enter, which submits DFH_ENTER like any other key and leaves
            // this error view.
            out.println(
                "            \t\t<pre class=\"line20 col6 redfg brt len61\">Press &lt;ENTER&gt; to continue.</pre>");
            out.println("            \t\t<pre id=\"ERRMSG\" class=\"line24 col2 defaultfg norm len79\">" +
                exceptionText + "</pre>");
        }
        out.println("            \t</div>");
        out.println("            </div>");
        out.println("            <div id=\"floatfix\">");
        out.println("            \t<div id=\"buttonpanel\">");
        // Generates PF1 to PF24 and then PA1 to PA3, with classes f1..f24 and a1..a3 and names
        // DFH_PF1..DFH_PF24 and DFH_PA1..DFH_PA3.
        for (int ii = 1; ii <= 24; ++ii) {
            out.println("            \t\t<input class=\"pkey f" +ii+ "\" type=\"submit\" " +
                "name=\"DFH_PF" +ii+ "\" value=\"PF" +ii+ "\">");
        }
        for (int ii = 1; ii <= 3; ++ii) {
            out.println("            \t\t<input class=\"pkey a" +ii+ "\" type=\"submit\" " +
                "name=\"DFH_PA" +ii+ "\" value=\"PA" +ii+ "\">");
        }
        // The Clear key carries the terminal id in its label. Reset is a plain form reset and
        // posts nothing.
        out.println("            \t\t<input class=\"clearkey\" type=\"submit\" " +
            "name=\"DFH_CLEAR\" value=\"Clear " + termid + "\">");
        out.println("            \t\t<input class=\"resetkey\" type=\"reset\" value=\"Reset\">");
        out.println("            \t\t<input class=\"enterkey\" type=\"submit\" " +
            "name=\"DFH_ENTER\" value=\"Enter\">");
        out.println("            \t</div>");
        out.println("            </div>");
        out.println("         </div>");
        out.println("      </form>");
        out.println("   </body>");
        out.println("</html>");
        // flush sends the page, and the writer is left open for the container to finish the
        // response.
        out.flush();
    }
}
