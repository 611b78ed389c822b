/*
 * Handles one request to define a job class. It validates the request parameters against fixed
 * patterns, asks EBP to create the class from the validated values, and answers with either an
 * error response or a "define" XML document. EBP.checkAll fills the ParmsDict that every later
 * step reads, so validation has to run first.
 */
package com.welbenex.ebp;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  A Servlet to implement EBP DEFINE
 */
public class DEFINE extends HttpServlet {
	private static final long serialVersionUID = 1002L;
	
	/**
	 * Parallel arrays: the parameter at each index is checked by the pattern at the same index. So
	 * class must be alphanumeric, type must be one of the listed keywords in any case, and
	 * maxcputime must be one to five digits.
	 */
	private static final String[] REQPARMS        = {"class"          , "type"          , "maxcputime"   };	
	private static final Pattern[] REQDATATYPES   = {Pattern.compile("[a-zA-Z0-9]+"),
		                                             Pattern.compile("(JCL|JCS|JEC|COBOL|JAVA|PYTHON|SCRIPT)", Pattern.CASE_INSENSITIVE),
		                                             Pattern.compile("[0-9]{1,5}")};
    private static final String[] OPTPARMS        = {"maxmemorysize"  , "maxnetworksize", "maxfilesize", "maxwalltime" };
	private static final Pattern[] OPTDATATYPES   = {Pattern.compile("[0-9]{1,5}"),
	                                                 Pattern.compile("[0-9]{1,5}"),
	                                                 Pattern.compile("[0-9]{1,5}"),
	                                                 Pattern.compile("[0-9]{1,5}")};
    /**
     * Defaults line up by index with OPTPARMS, so an omitted maxwalltime becomes 86400 and the
     * other three become 0.
     */
    private static final String[] OPTDEFAULTS     = {"0"              , "0"             , "0"          , "86400"      };

    public DEFINE() {
    	super();
    }

    @Override
	public void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    	
        EBP.ParmsDict	value   = new EBP.ParmsDict();
        boolean			err;
        
        err = EBP.checkAll(request, EBP.Services.DEFINE, REQPARMS, REQDATATYPES,
        		                                     OPTPARMS, OPTDATATYPES, OPTDEFAULTS, value);
        if (err) {
            EBP.genError(response, request.getRequestURI(), value);
        	return;
        }
        
        // Like checkAll, defineJobClass signals failure with true, so a true result sends the
        // request to the error path.
        err = EBP.defineJobClass(value);
        if (err) {
            // toUpperCase returns a new string for the log message only; the class name stored in
            // value is left as it was.
            EBP.log(value, "HCI712E", new Object[]{value.get("class").toUpperCase()});
            EBP.genError(response, request.getRequestURI(), value);
        	return;
        }
        
        EBP.genXMLDocument("define", response, value);
    }
    
}
