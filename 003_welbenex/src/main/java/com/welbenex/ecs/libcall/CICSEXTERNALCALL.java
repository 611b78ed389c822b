package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.ProcedurePointer;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;

import ibm.cics.jgate.client.Callbackable;
import ibm.cics.jgate.client.ECIRequest;
import ibm.cics.jgate.client.GatewayRequest;
import ibm.cics.jgate.client.JavaGateway;

import java.io.IOException;

/**
 * Call target that turns a COBOL ECI parameter block into a CICS Transaction Gateway ECIRequest,
 * flows it, and writes the results back into the caller's fields.
 */
public class CICSEXTERNALCALL implements ICallTarget2 {
	//
	// ECI call types and extend modes: "J" (Java) and "C" interface values.
	//
	public final static int J_ECI_SYNC = 0x0001;	
	public final static int J_ECI_ASYNC = 0x0002;	
	public final static int J_ECI_GET_REPLY = 0x0003;	
	public final static int J_ECI_GET_REPLY_WAIT = 0x0004;	
	public final static int J_ECI_GET_SPECIFIC_REPLY = 0x0005;
	public final static int J_ECI_GET_SPECIFIC_REPLY_WAIT = 0x0006;
	public final static int J_ECI_STATE_SYNC = 0x0007;	
	public final static int J_ECI_STATE_ASYNC = 0x0008;
	
	public final static int C_ECI_SYNC = 0x0204;
	public final static int C_ECI_ASYNC = 0x0205;
	public final static int C_ECI_GET_REPLY = 0x0208;
	public final static int C_ECI_GET_REPLY_WAIT = 0x0209;
	public final static int C_ECI_GET_SPECIFIC_REPLY = 0x0210;
	public final static int C_ECI_GET_SPECIFIC_REPLY_WAIT = 0x0211;
	public final static int C_ECI_STATE_SYNC = 0x020a;
	public final static int C_ECI_STATE_ASYNC = 0x020b;
	
	public final static int C_ECI_NO_EXTEND = 0x00;	
	public final static int C_ECI_EXTENDED = 0x01;
	public final static int C_ECI_CANCEL = 0x02;
	/**
	 * C_ECI_CANCEL and C_ECI_COMMIT share the value 0x02, so the extend-mode switch maps 0x02 to
	 * J_ECI_COMMIT.
	 */
	public final static int C_ECI_COMMIT = 0x02;
	public final static int C_ECI_BACKOUT = 0x03;
	public final static int C_ECI_STATE_IMMEDIATE = 0x04;
	public final static int C_ECI_STATE_CHANGED = 0x05;
	public final static int C_ECI_STATE_CANCEL = 0x06;
/*	Read and Do Not Perform a LUW. */
	public final static int J_ECI_NO_EXTEND = 0x00;
//  Extended: start a new LUW if one does not already exist.
	public final static int J_ECI_EXTENDED =0x01;
//  Commit LUW. Equivalent to a SYNCPOINT from the CICS Server.
	public final static int J_ECI_COMMIT = 0x02;
//	Backout LUW. Equivalent to a SYNCPOINT ROLLBACK from the CICS Server.
	public final static int J_ECI_BACKOUT = 0x04;
//  Interrogate State. Report the Status of the LUW
//	but Perform No Work on Behalf the LUW.
	public final static int J_ECI_STATE_IMMEDIATE = 0x05;
//  Interrogate State Changed: Report on Property Changes to LUW.
	public final static int J_ECI_STATE_CHANGED = 0x06;
//	Cancel Interrogation: Prevent an Already Established LUW Interrogate
//	Operation from Continuing.
	public final static int J_ECI_STATE_CANCEL = 0x07;
	
	/**
	 * The gateway URL comes from the global parameter CICS_CLIENT.
	 */
	private String gatewayUrl() {
	
		return RuntimeEnvironment.getGlobalParameter("CICS_CLIENT");
	}

	/**
	 * Returns -1 when params is null and 0 otherwise; when the request cannot flow (gateway
	 * IOException), the return code field is set to ECI_ERR_NO_CICS.
	 */
	public Object call(IProgramEnvironment programEnvironment,
			boolean[] byReference, Object[] params) throws Throwable {
				Variable vmsgdesc;
				if (params == null) return new Integer(-1);

// Save all the variables in all_variable[] array.
		Variable param1 = (Variable)params[0];
		// descend to the first elementary item
		vmsgdesc = param1.getChild();
		while (vmsgdesc.getChild() != null) vmsgdesc = vmsgdesc.getChild();
		Variable[] all_variable = new Variable[25];
		Variable[] pointer_variable = new Variable[2];
		int prior_address = -1;
		int i = 0;
		int v = 0;
		int p = 0;
		// At most 24 siblings are scanned. Items that share the previous item's address
		// (redefinitions) are skipped, and zero-length items are kept in order as pointers: the
		// first is the commarea pointer, the second the callback procedure pointer.
		while (i < 24 && vmsgdesc != null) {
			// items with a new address and a length are data; zero-length items are pointers
			boolean b_other = (vmsgdesc.getAddress() != prior_address);
			b_other &= (vmsgdesc.length() > 0);
			if (b_other) {
				if (v < all_variable.length)
					all_variable[v++] = vmsgdesc;
				prior_address = vmsgdesc.getAddress();
			} else if (vmsgdesc.length() == 0) {
				if (p<pointer_variable.length) {
					pointer_variable[p++] = vmsgdesc;
				}
			}
			vmsgdesc = vmsgdesc.getSibling(); i++;
		}

		// The fixed slots read and written below (0 to 6, 8, 9, 12, 13, 16) depend on the order of
		// the distinct-address data items; moving a field in the caller's layout shifts every
		// later index.
		int msgtype = all_variable[0].toInt();
		String prgmname = all_variable[1].toString();
		String loginname = all_variable[2].toString();
		String password = all_variable[3].toString();
		String transid = all_variable[4].toString();
		int commarealen = all_variable[6].toInt();
		int extendmode = all_variable[9].toInt();
		int message_qualifier = all_variable[12].toInt();
		int luw_token = all_variable[13].toInt();
		String systemname = all_variable[16].toString();
		JavaGateway gateway = null;
		ECIRequest ecirequest = null;
		// map "C" call types to "J" call types
		switch (msgtype) {
		case C_ECI_SYNC:
			msgtype = J_ECI_SYNC;
			break;
		case C_ECI_ASYNC:
			msgtype = J_ECI_ASYNC;
			break;
		case C_ECI_GET_REPLY:
			msgtype = J_ECI_GET_REPLY;
			break;
		case C_ECI_GET_REPLY_WAIT:
			msgtype = J_ECI_GET_REPLY_WAIT;
			break;
		case C_ECI_GET_SPECIFIC_REPLY:
			msgtype = J_ECI_GET_SPECIFIC_REPLY;
			break;
		case C_ECI_GET_SPECIFIC_REPLY_WAIT:
			msgtype = J_ECI_GET_SPECIFIC_REPLY_WAIT;
			break;
		case C_ECI_STATE_SYNC:
			msgtype = J_ECI_STATE_SYNC;
			break;
		case C_ECI_STATE_ASYNC:
			msgtype = J_ECI_STATE_ASYNC;
			break;
		}
			
		// map "C" extend modes to "J" extend modes
		switch (extendmode) {
		case C_ECI_COMMIT:
			extendmode = J_ECI_COMMIT;
			break;
		case C_ECI_BACKOUT:
			extendmode = J_ECI_BACKOUT;
			break;
		case C_ECI_STATE_IMMEDIATE:
			extendmode = J_ECI_STATE_IMMEDIATE;
			break;
		case C_ECI_STATE_CHANGED:
			extendmode = J_ECI_STATE_CHANGED;
			break;
		case C_ECI_STATE_CANCEL:
			extendmode = J_ECI_STATE_CANCEL;
			break;
		}
			
		// build the commarea byte array
		int paddedCommareaLen = Math.max(commarealen, 100);
		byte[] commarea = new byte[paddedCommareaLen];
		int realcommareaOffset = pointer_variable[0].getAddress();
		// Copying stops at the top of the caller's memory, so a commarea near the end of memory is
		// only partly filled and the rest stays zero.
		if (commarealen > 0 && realcommareaOffset >= 0)  {
			int sizeFromOffset = pointer_variable[0].getMemory().getTopOfMemory() - realcommareaOffset;
			if (commarea.length < sizeFromOffset) {
				sizeFromOffset = commarea.length;
			}
			pointer_variable[0].getMemory().copy(realcommareaOffset, commarea, 0, sizeFromOffset);
		} else {
			commarea = null;
		}
        ProcedurePointer procPointer = (ProcedurePointer)pointer_variable[1];
        ExternalCallback callBack = new ExternalCallback();
        // A callback is built only for a procedure pointer that names a valid program; otherwise
        // the request carries no callback.
        if (procPointer != null && procPointer.hasValidProgram()) {
        	callBack.initSubRoutine(procPointer, pointer_variable[0].getMemory(), realcommareaOffset, 0, commarea);
        	callBack.real_commarea_length = commarealen;
        } else {
        	callBack = null;
        }

        ecirequest = new ECIRequest(msgtype,
                systemname,
                loginname,
                password,
                prgmname,
                transid,
                commarea,
                commarealen,
                extendmode,
                luw_token,
                message_qualifier,
                callBack);

		String gatewayUrl = gatewayUrl();
		try {
			gateway = new JavaGateway();
			gateway.setURL(gatewayUrl);

			gateway.open();
		} catch (IOException e1) {
		}
		try {
// set results to calling program
		    if (callBack != null) {
		    	// Copies the current commarea bytes back into caller memory before the flow; for
		    	// an asynchronous call this makes the data visible to the callback program.
		    	callBack.setResults(ecirequest);
		    }
			gateway.flow(ecirequest);
// transfer results out, backwards
			String abend_code = ecirequest.Abend_Code;
			all_variable[5].fromText(abend_code!= null? abend_code : " ");
// copy the commarea back into the caller's memory
			if (commarealen > 0 && realcommareaOffset >= 0) { 
				// Only commarealen bytes are written back, not the padding up to 100 bytes.
				pointer_variable[0].getMemory().copy(commarea, 0, pointer_variable[0].getAddress(), commarealen);
			}
			
			int rc = ecirequest.getRc();
			all_variable[8].fromInt(rc);
			int cmExtendMode = ecirequest.getExtendMode();
			// The extend mode, message qualifier and LUW token are written back as returned by the
			// gateway, in its "J" values, not translated back to "C" values.
			all_variable[9].fromInt(cmExtendMode);
			all_variable[12].fromInt(ecirequest.Message_Qualifier);
			all_variable[13].fromInt(ecirequest.Luw_Token);
		} catch (IOException e) {
			all_variable[8].fromInt(ECIRequest.ECI_ERR_NO_CICS);
		} finally {
			try {
				gateway.close();
			} catch (IOException e) {
			}
		}
		return new Integer(0);
	}

/**
 * Gateway callback: setResults copies the commarea buffer into caller memory at the recorded
 * offset, and run performs the COBOL procedure pointer.
 */
class ExternalCallback implements Callbackable {
	private ProcedurePointer subRoutine;
	private byte[] temp_commarea;
	private Memory real_commarea_bytes; 
	private int real_commarea_offset;
	private int real_commarea_length;
	public void setResults(GatewayRequest GateRequest) {
		if (temp_commarea == null) return;
		real_commarea_bytes.copy(temp_commarea, 0, real_commarea_offset, Math.min(temp_commarea.length, real_commarea_length));
	}
	public void initSubRoutine(ProcedurePointer callback, Memory pCommareaBytes, int pCommareaOffset, int offset, byte[] abCommarea) {
		subRoutine=callback;
		temp_commarea = abCommarea;
		real_commarea_bytes = pCommareaBytes;
		real_commarea_offset = pCommareaOffset;
	}

	public void run() {
        if (subRoutine != null) {
            subRoutine.perform();
		}
	}
}
}
