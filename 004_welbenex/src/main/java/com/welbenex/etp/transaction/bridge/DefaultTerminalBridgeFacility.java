/*
 * Acts as a web terminal's principal facility: SEND MAP and RECEIVE MAP go to one BMSController
 * that lives with the facility, and the facility holds what RETURN leaves for the terminal's next
 * task. Each task must call initialize with its environment before anything that uses env, which
 * covers task information, security, send, receive and dump. The transient fields (environment,
 * security, XCTL program, channel and pending receive result) are not serialized with the session.
 * The next transaction id, its immediate flag, the COMMAREA and the disconnect request are
 * serialized. Unhandled commands and conversations fail with code 16 through notSupported, and
 * several ISSUE commands do nothing.
 */
package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * The principal facility of a task run from a web terminal: SEND and RECEIVE MAP go to the
 * terminal's BMSController (the page's screen and the values it posted), RETURN TRANSID/COMMAREA
 * is kept for the terminal's next input. One facility lives as long as its terminal (the HTTP
 * session); each task initializes it with its environment.
 */
public class DefaultTerminalBridgeFacility implements BridgeFacility, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String terminalId;
	/**
	 * Created with the facility and never replaced, so the screen and the values last sent survive
	 * from one task to the next; RECEIVE MAP compares the posted values against them.
	 */
	private final BMSController controller = new BMSController();
	/**
	 * Set by initialize for each task; it is null before the first call, and again after the
	 * session is deserialized.
	 */
	private transient TransactionEnvironment env;
	private transient SecurityInterface security;
	private transient Program xctlProgram;
	private transient CommChannel nextCommChannel;
	private String nextTransactionId;
	private boolean immediate;
	private CommArea nextCommArea;
	private transient BridgeCommandResult receiveResult;
	private boolean disconnect;

	public DefaultTerminalBridgeFacility(String terminalId)
	{
		this.terminalId = terminalId;
	}

	public BMSController getController()
	{
		return controller;
	}

	/** Whether the task asked (ISSUE DISCONNECT) to end the terminal's session; asking forgets it. */
	public boolean isDisconnect()
	{
		// Read-and-reset: a second call returns false until issueDisconnect is called again.
		boolean result = disconnect;
		disconnect = false;
		return result;
	}

	public void initialize(TransactionEnvironment env)
	{
		this.env = env;
	}

	public TaskInfo getCurrentTaskInformation()
	{
		String sysid = env.getParameter("sysid");
		// SYSID comes from the sysid parameter, or "ETP1" when that parameter is not set.
		return new TaskInfo(sysid == null ? "ETP1" : sysid, env.getTransactionNumber(), env.getTransactionId(), terminalId);
	}

	/** The terminal's security (RAC settings rac.*): the user signed on stays for the terminal's next tasks. */
	public SecurityInterface getUserSecurityInterface()
	{
		// Made on first use and then kept, so later tasks on this terminal share the same security
		// object; because the field is transient, it is rebuilt after deserialization.
		if (security == null)
		{
			security = new SecurityJAAS(env);
		}
		return security;
	}

	public int getFCI()
	{
		return 0;
	}

	public String getFacilityId()
	{
		return terminalId;
	}

	public String getNextTransactionId()
	{
		return nextTransactionId;
	}

	public void setNextTransactionId(String transactionId, boolean immediate)
	{
		this.nextTransactionId = transactionId;
		// The immediate flag is replaced together with the id, so each call sets both.
		this.immediate = immediate;
	}

	public boolean isNextTransactionImmediate()
	{
		return immediate;
	}

	public void endActivity()
	{
	}

	public CommArea getNextCommArea()
	{
		return nextCommArea;
	}

	public void setNextCommArea(CommArea commArea)
	{
		this.nextCommArea = commArea;
	}

	public CommChannel getNextCommChannel()
	{
		return nextCommChannel;
	}

	public void setNextCommChannel(CommChannel commChannel)
	{
		this.nextCommChannel = commChannel;
	}

	public Program getXCTLProgram()
	{
		return xctlProgram;
	}

	public void setXCTLProgram(Program program)
	{
		this.xctlProgram = program;
	}

	private static TransactionException notSupported(String what)
	{
		// Uses code 16, the same code the BMS controller gives INVREQ.
		return new TransactionException(what + " is not supported on a web terminal", 16);
	}

	public BridgeCommandResult converse(BridgeConversationCommand context)
	{
		throw notSupported("CONVERSE");
	}

	/** SEND MAP shows the map; SEND CONTROL ERASE clears the screen. */
	public BridgeCommandResult send(BridgeSendCommand context)
	{
		// Only type 2 is shown. Type 3, which createBridgeCommand also makes as a SEND MAP
		// command, falls to the final branch and is rejected.
		if (context.getType() == 2)
		{
			controller.sendMap(env, (BridgeSendMapCommand)context);
		}
		else if (context.getType() == 1)
		{
			// SEND CONTROL without ERASE changes nothing on the screen.
			if (((BridgeSendControlCommand)context).getErase() != 0)
			{
				controller.clear();
			}
		}
		else
		{
			throw notSupported("SEND type " + context.getType());
		}
		return new BridgeCommandResult();
	}

	public void setReceiveResult(BridgeCommandResult context)
	{
		this.receiveResult = context;
	}

	/** RECEIVE MAP from the values the terminal posted; a result set before is given first. */
	@SuppressWarnings("unchecked")
	public BridgeCommandResult receive(BridgeReceiveCommand context)
	{
		// A result set by setReceiveResult is returned once, whatever the command's type. It is
		// then cleared, so the next RECEIVE reads the page.
		if (receiveResult != null)
		{
			BridgeCommandResult result = receiveResult;
			receiveResult = null;
			return result;
		}
		// Only type 17 is accepted; the other RECEIVE MAP variant, 18, is rejected.
		if (context.getType() != 17)
		{
			throw notSupported("RECEIVE type " + context.getType());
		}
		Object request = env.getEnvironment().get(Environment.HTTP_SERVLET_REQUEST);
		// Without a servlet request the input is empty, so every named field counts as not typed
		// and receiveMap throws MAPFAIL (36).
		Map<String, String[]> input = request instanceof ServletRequest ? ((ServletRequest)request).getParameterMap()
				: Collections.<String, String[]>emptyMap();
		return controller.receiveMap(env, (BridgeReceiveMapCommand)context, input);
	}

	public BridgeCommandResult allocate(String sessName, String destName, String userId, String password, boolean hasConfirm)
	{
		throw notSupported("ALLOCATE");
	}

	public ConversationBridgeFacility getConversation(String convId, String destName)
	{
		throw notSupported("A conversation");
	}

	public void buildAttach(String partner, BridgeAttachHeaderControlBlock hc)
	{
		throw notSupported("BUILD ATTACH");
	}

	public BridgeAttachHeaderControlBlock extractAttach(String process, String resource, String partner)
	{
		throw notSupported("EXTRACT ATTACH");
	}

	public void waitSignal()
	{
	}

	public int free()
	{
		return 0;
	}

	public void issueCopy(String ldc, char ctl, boolean asis)
	{
	}

	public void issueDisconnect()
	{
		disconnect = true;
	}

	public void issuePrint()
	{
	}

	public void issueEnd(boolean cursor, boolean formfeed)
	{
	}

	public void issueEODS()
	{
	}

	public void issueEraseAllUnprotectedFields(boolean controlWithAttr)
	{
	}

	public void issueLoad(String mapsetPartitionSetName, boolean wholeName)
	{
	}

	public void issuePass(String transid, byte[] fromData, boolean confirm, String syncOnRelease, boolean syncOnly)
	{
		throw notSupported("ISSUE PASS");
	}

	public BridgeCommand createBridgeCommand(int component)
	{
		switch (component)
		{
		case 1: return new BridgeSendControlCommand();
		// Types 2 and 3 make the same class, told apart by a flag that is true only for 3; 17 and
		// 18 work the same way.
		case 2: case 3: return new BridgeSendMapCommand(component == 3);
		case 4: return new BridgeSendPageCommand();
		case 16: return new BridgeReceiveTerminalControlCommand();
		case 17: case 18: return new BridgeReceiveMapCommand(component == 18);
		case 19: return new BridgeReceivePartitionCommand();
		case 32: return new BridgeConversationCommand();
		case 48: return new BridgeRouteCommand();
		// Any other number is a code 16 error.
		default: throw new TransactionException("Bridge command " + component, 16);
		}
	}

	public OutputStream getConsoleErrorStream()
	{
		return System.err;
	}

	public OutputStream getConsoleOutputStream()
	{
		return System.out;
	}

	public InputStream getConsoleInputStream()
	{
		return System.in;
	}

	public void dump(Object obj)
	{
		env.dump(obj);
	}

	public void dump(String message, Object obj)
	{
		env.dump(message, obj);
	}

	public void service(TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
	}

	public void prepare()
	{
	}

	public void abort()
	{
	}

	public void commit()
	{
	}

	public void rollback()
	{
	}

	public void end()
	{
	}

	public void abend()
	{
	}

	public void dump(TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
		// When no RETURN TRANSID has been set, the text ends in "next transaction null".
		env.dump("Terminal", terminalId + " next transaction " + nextTransactionId);
	}
}
