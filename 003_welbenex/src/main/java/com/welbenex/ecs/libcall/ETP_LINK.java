/*
 * Links to a named program on a remote ETP system and hands back its commarea.
 * callGiving(parameterList) reads the program name, the sysid, optional commarea text and any
 * further "key=value" JNDI properties. It uses those properties to look up the sysid's link
 * dispatcher, sends the commarea bytes and writes the returned commarea text into parameter 2. The
 * other three entry points all end in that method. Fewer than two parameters yields a "FAIL."
 * variable and success yields "SUCCESS". A naming failure is logged and passed to
 * CobolException.runtimeError.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote;
import com.welbenex.etp.transaction.link.CommArea;

import java.util.Properties;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ETP_LINK implements ICallableProgramGiving {

	//
	// Links to a program in an ETP application through its remote link dispatcher.
	//

	private final static String PGM = "ETP_LINK";

	private static final String errMessage = "At least 2 parameters must be specified: program name and sysid. "
										+ "For example: \n"
										+ "CALL 'ETP_LINK' USING 'LINKEE', 'SYS2', COMMAREA, JNDI1, JNDI2, ...., where JNDIx are JNDI Properties, such as \n"
										+ "'java.naming.factory.initial=org.apache.openejb.client.RemoteInitialContextFactory', and \n"
										+ "'java.naming.provider.url=ejbd://localhost:4201', and \n"
										+ "'java.naming.security.principal=system', and \n"
										+ "'java.naming.security.credentials=manager'.\n (if security is enabled on the JEE server).";

	@Override
	public Object callGiving(parameterList param) {
		String func = PGM + ".callGiving(parameterList param): ";
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("callGiving(parameterList param): Number of parameters=" + (param != null ? param.size() : 0) + ".");
		
		// Covers both zero and one parameter; these warnings are written even when IS_LOGGING is
		// off, and the caller gets a Variable holding the message instead of an exception.
		if (param == null || param.size() <= 1) {
			LogSetup.LOGGER.warning("callGiving(parameterList param): Number of parameters=" + (param != null ? param.size() : 0)
										+ ".");
			LogSetup.LOGGER.warning("FAIL. "+ errMessage);
			return new Variable("FAIL. "+ errMessage);
		}
		
		String programName = null;
		String sysid = null;
		String commarea = null;
		
		if (param.size() >= 1) {
			programName = param.getString(0);
		} 
		if (param.size() >= 2) {
			// The lookup name is built from this value, e.g. " SYS2 " becomes "sys2" and the
			// lookup is "ETPSYSL_sys2Remote".
			sysid = param.getString(1).trim().toLowerCase(); // Servers may be listed in lower case!
		}
		if (param.size() >= 3) {
			commarea =	param.getString(2);
		} 
			
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("programName=" + programName + ". sysid=" + sysid + ". length of commarea=" + (commarea!=null?commarea.length():0) + ". \ncommarea=" + commarea + 
					".");
		Properties prop = new Properties();
		String[] aProperty = null;
		for (int i = 3; i < param.size(); i++) { // Remaining parameters are JNDI properties.
			aProperty = param.getString(i).trim().split("=",2); // Only split into two strings; values may contain '='.
			prop.put(aProperty[0], aProperty[1]);
		}
		// copy of the properties with the credentials masked, for logging
		Properties logProp = (Properties) prop.clone();
		// Only the clone is masked, so the real credentials still reach InitialContext while logs
		// show "****".
		if (logProp.containsKey(Context.SECURITY_CREDENTIALS))
			logProp.put(Context.SECURITY_CREDENTIALS, "****");
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("The jndi properties are: \n" + logProp + ".");
		if (LogSetup.IS_LOGGING && prop.size() > 0 && LogSetup.LOGGER.isLoggable(Level.FINER))
			logProp.list(System.err);

		CommArea ca = null;
		// Create an Initial Context
		try {
			// With no JNDI parameters, prop is empty and the context relies on the JVM's default
			// JNDI environment.
			Context context = new InitialContext(prop);
			// Lookup the remote link dispatcher for the sysid
			Object obj = context.lookup("ETPSYSL_"+ sysid + "Remote");
			
			// narrow is the RMI-IIOP way to cast a looked-up remote reference to its interface.
			LinkDispatcherRemote linkDispatcher = (LinkDispatcherRemote)	PortableRemoteObject.narrow(obj, LinkDispatcherRemote.class);
	
			// With exactly two parameters commarea is null, so an empty commarea is sent.
			byte[] bytes = commarea != null ? commarea.getBytes() : new byte[0]; 
			// getBytes encodes with the platform default charset.
			ca = new CommArea(bytes);
			
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer(func + "Calling ETP app. ");
			// The dispatcher's returned CommArea replaces the one sent, and its text is what gets
			// copied back below.
			ca = linkDispatcher.link(null, programName, ca, null, false);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer(func + "After calling ETP app. ");

			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer(func + "ca length=" + ca.getLength() + ". toString=" + ca.toString() + ".");
		} catch (NamingException e) {
			LogSetup.LOGGER.warning(func + "NamingException. " + "Number of parameters=" + param.size() + ". programName=" + programName + ". sysid=" + sysid + ". length of commarea=" +
					(commarea!=null?commarea.length():0) + ". \ncommarea=" + commarea + ".");
			// Lists the masked properties if any were given; otherwise the warning says that JNDI
			// parameters are needed to build the context.
			if (prop.size() > 0 && LogSetup.LOGGER.isLoggable(Level.WARNING)) {
				logProp.list(System.err);
				System.err.println("-- END listing properties --");
			} else {
				LogSetup.LOGGER.warning("CALL must specify JNDI parameters in order to locate Initial Context. ");
			}
			e.printStackTrace();
			LogSetup.LOGGER.warning("NamingException. " + errMessage);
			String longMessage = "Original Exception=NamingException. Generating CobolException. See above stack trace. ";
			// The cause is passed as null; the stack trace printed above is the only record of the
			// NamingException.
			CobolException.runtimeError("NamingException", longMessage, null); 
		}
		
		// The commarea is written back only when the caller supplied a third argument to receive
		// it.
		if (param.size() >= 3)
			param.set(2, ca.toString());
		return new Variable("SUCCESS");
	}

	@Override
	public Object callGiving() {
		LogSetup.LOGGER.warning("No parameters in CALL. " + errMessage);
		// Passing null takes the fewer-than-two-parameters path and returns the FAIL variable.
		return callGiving(null);  // errMessage printed in called method, already
	}

	@Override
	public void call() {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("Hello");
		// The result of the null call is dropped, so only the warnings show that the call failed.
		call(null);  
	}

	@Override
	public void call(parameterList param) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("call(parameterList param): Hello");
		callGiving(param);
	}

	@Override
	public void cancel() {
	}

	@Override
	public String redirectCall() {
		return null;
	}

}
