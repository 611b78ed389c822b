/*
 * Dispatches socket-style requests from a called program to the environment's EZASOKET context,
 * choosing the operation from the text in parameter 0. Each helper checks for an exact parameter
 * count, reads descriptors and lengths from the IDatatype arguments, and calls the matching
 * context method. It then turns that method's integer result into text written into the caller's
 * return-code and error-number fields. SOCKET writes the descriptor it gets from the context into
 * its return-code field, and CLOSE, CONNECT, RECV and WRITE read a descriptor from parameter 1 and
 * pass it to that same context.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;

public class EZASOKET implements ICallTarget2 {
	/**
	 * Operation names accepted in parameter 0. The text is trimmed and upper-cased before lookup,
	 * so "close " and "CLOSE" select the same constant.
	 */
	private enum Function {
		CLOSE ,	CONNECT, GETHOSTBYNAME, GETHOSTID, INITAPI, RECV, SELECT , SOCKET, TERMAPI, WRITE, WRITEV
	}
	
	/**
	 * At least two parameters are required before any helper runs, and each helper then checks its
	 * own exact count. Helper return codes are discarded, and "0" is returned whenever nothing
	 * throws, so results reach the caller only through the fields the helpers write.
	 */
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		if (params==null || params.length<2) throw new RuntimeException("Invalid number of parameters");

		String functionName = null;

		IDatatype fnName = (IDatatype)params[0];
		functionName = fnName.toText().trim();

		// Enum valueOf throws IllegalArgumentException for a name outside the enum, so the default
		// branch is reached only by a constant that has no case below.
		Function currFunction = Function.valueOf(functionName.toUpperCase());
		switch (currFunction) {
			case CLOSE:
				close(programenvironment, byReference, params);
				break;
			case CONNECT:
				connect(programenvironment, byReference, params);
				break;
			case GETHOSTBYNAME:
				getHostByName(programenvironment, byReference, params);
				break;
			case GETHOSTID:
				getHostId(programenvironment, byReference, params);
				break;
			case INITAPI:
				// INITAPI and TERMAPI only print a line and leave every parameter unchanged.
				System.out.println("InitAPI function");
				break;
			case RECV:
				recv(programenvironment, byReference, params);
				break;
			case SELECT:
				select(programenvironment, byReference, params);
				break;
			case SOCKET:
				socket(programenvironment, byReference, params);
				break;
			case TERMAPI:
				System.out.println("TermAPI function");
				break;
			case WRITE:
				write(programenvironment, byReference, params);
				break;
			default:
				throw new RuntimeException("Invalid EZASOKET function");
		}
		
		return "0";
		
	}
	
	/**
	 * Expects the function name, descriptor, error number and return code. Context results 0, 1,
	 * 42 and 10220 are mapped, and a nonzero mapped result sets the return code to -1 and the
	 * error number to the result as five digits (42 gives "00042"). Any other result leaves both
	 * fields as they were.
	 */
	private int close(IProgramEnvironment programenvironment, boolean[] byReference,  Object[] params) {
		int rc = 0;
		if (params.length != 4) {
			rc = -1;
			throw new RuntimeException("EZASOKET::CLOSE::Invalid number of parameters");
		}

		IDatatype iSocketDescriptor = (IDatatype)params[1];
	    IDatatype iErrNo = (IDatatype)params[2];
    	IDatatype iRetCode = (IDatatype)params[3];
		
		int descriptor = iSocketDescriptor.toInt();
		rc = programenvironment.getEzasoketContext().closeSocket(descriptor);
		
		switch (rc) {
		case 0:
			iRetCode.fromText("0");
			break;
		case 1:
			iRetCode.fromText("-1");
			iErrNo.fromText("00001");
			break;
		case 42:
			iRetCode.fromText("-1");
			iErrNo.fromText("00042");
			break;
		case 10220:
			iRetCode.fromText("-1");
			iErrNo.fromText("10220");
			break;
		}
		
		return rc;
	}
	
	/**
	 * Expects five parameters, and parameter 2 goes to connectSocket as is, as the target name.
	 * Results 0, 1, 5, 6, 10220 and 10221 are mapped the same way as in close; an unlisted result
	 * changes neither field.
	 */
	private int connect(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		
 		if (params.length != 5) {
			rc = -1;
			throw new RuntimeException("EZASOKET::CONNECT::Invalid number of parameters");
		}

 		IDatatype iSocketDescriptor = (IDatatype)params[1];
	    IDatatype iName = (IDatatype)params[2];
	    IDatatype iErrNo = (IDatatype)params[3];
    	IDatatype iRetCode = (IDatatype)params[4];
    	
		int descriptor = iSocketDescriptor.toInt();
    	rc = programenvironment.getEzasoketContext().connectSocket(descriptor,iName);
    	
		switch (rc) {
			case 1:
				iRetCode.fromText("-1");	
				iErrNo.fromText("00001");
				break;
			case 0:
				iRetCode.fromText("0");	
				break;
			case 5:
				iRetCode.fromText("-1");	
				iErrNo.fromText("00005");
				break;
			case 6:
				iRetCode.fromText("-1");	
				iErrNo.fromText("00006");
				break;
			case 10220:
				iRetCode.fromText("-1");	
				iErrNo.fromText("10220");
				break;
			case 10221:
				iRetCode.fromText("-1");	
				iErrNo.fromText("10221");
				break;
		}
		
		return rc;
	}
	
	/**
	 * Parameter 1 says how many leading characters of parameter 2 form the host name: length 6
	 * with text "myhost    " looks up "myhost". substring throws StringIndexOutOfBoundsException
	 * if the length is negative or longer than the text. The context fills parameter 3, and its
	 * result goes into parameter 4 as a number.
	 */
	private int getHostByName(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		
		if (params.length != 5) {
			rc = -1;
			throw new RuntimeException("EZASOKET::GETHOSTBYNAME::Invalid number of parameters");
		}

		IDatatype iNameLength = (IDatatype)params[1];
		IDatatype iName = (IDatatype)params[2];
		IDatatype iHostEnt = (IDatatype)params[3];
		IDatatype iRetCode = (IDatatype)params[4];
		
		int lenOfName = iNameLength.toInt();
		String host = iName.toText().substring(0,lenOfName);
		
		rc = programenvironment.getEzasoketContext().getHostByName(host, iHostEnt);
		iRetCode.fromInt(rc);
		
		return rc;
	}
	

	/**
	 * The return-code field itself is handed to the context. Only a result of -1 makes this method
	 * write "-1" into it; otherwise the field holds whatever the context left there.
	 */
	private int getHostId(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		
		if (params.length != 2) {
			rc = -1;
			throw new RuntimeException("EZASOKET::GETHOSTID::Invalid number of parameters");
		}

		IDatatype iRetCode = (IDatatype)params[1];
		
		rc = programenvironment.getEzasoketContext().getHostId(iRetCode);
		
		switch (rc) {
		case -1:
			iRetCode.fromText("-1");
			break;
		}
		
		return rc;
	}
	
	/**
	 * Expects seven parameters and reads 1, 3, 4, 5 and 6. The byte count must be 1 up to the
	 * buffer length. With a 100-byte buffer and a count of 150, the error becomes 10164 and the
	 * return code -1 without any context call; zero or a negative count gives 10163.
	 */
	private int recv(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		if (params.length != 7) {
			rc = -1;
			throw new RuntimeException("EZASOKET::RECV::Invalid number of parameters");
		}
		
		IDatatype iSocketDescriptor = (IDatatype)params[1];
		IDatatype iNumBytes = (IDatatype)params[3];
		IDatatype iBuffer = (IDatatype)params[4];

		IDatatype iErrNo = (IDatatype)params[5];
		IDatatype iRetCode = (IDatatype)params[6];
		
		int nBytes = iNumBytes.toInt();
		if (nBytes <= 0 || nBytes > iBuffer.getLength()) {
			if (nBytes == 0) {
				iErrNo.fromText("10163");
			} else if (nBytes > 0) {
				iErrNo.fromText("10164");
			} else  {
				iErrNo.fromText("10163");
			}
			iRetCode.fromText("-1");
			return rc;
		}
		int descriptor = iSocketDescriptor.toInt();

    	// The context gets the return-code field and may set it. Only results 10217 and 10666
    	// overwrite it with -1 and set the matching error number.
    	rc = programenvironment.getEzasoketContext().recvFromSocket(descriptor, nBytes, iBuffer, iRetCode);
    	
    	switch (rc) {
    	case 10217: 
    		iRetCode.fromText("-1");
    		iErrNo.fromText("10217");
    		break;
		case 10666:
			iRetCode.fromText("-1");
			iErrNo.fromText("10666");
			break;
    	}
    	
    	return rc;
	}
	

	/**
	 * Of the six parameters only 4 and 5 are read. The context's descriptor is written as the
	 * return code; any exception from getSocket turns it into -1 with error number 10182.
	 */
	private int socket(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		if (params.length != 6) {
			rc = -1;
			throw new RuntimeException("EZASOKET::SOCKET::Invalid number of parameters");
		}
		
		IDatatype iErrNo = (IDatatype)params[4];
		IDatatype iRetCode = (IDatatype)params[5];
			
		int descriptor = 0;
		try {
    		descriptor = programenvironment.getEzasoketContext().getSocket();	
    	} catch (Exception e) {
			descriptor = -1;
			iErrNo.fromText("10182");
		}
		
		iRetCode.fromInt(descriptor);
		return rc;
	}
	

	/**
	 * All eleven parameters go unchanged to the context's select, which does its own reading and
	 * writing of them.
	 */
	private int select(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		int rc = 0;
		if (params.length != 11) {
			rc = -1;
			throw new RuntimeException("EZASOKET::SELECT::Invalid number of parameters");
		}
	
		rc = programenvironment.getEzasoketContext().select(params);
		return rc;
	}
	
	/**
	 * Uses the same range check as recv, with the count in parameter 2 and the buffer in 3. A zero
	 * count gives error 10184, a count over the buffer length 10185, and a negative count 10186,
	 * each with return code -1.
	 */
	private int write(IProgramEnvironment programenvironment, boolean[] byReference,  Object[] params) {
		int rc = 0;
		if (params.length != 6) {
			rc = -1;
			throw new RuntimeException("EZASOKET::WRITE::Invalid number of parameters");
		}

		IDatatype iSocketDescriptor = (IDatatype)params[1];
		IDatatype iNumBytes = (IDatatype)params[2];
		IDatatype iBuffer = (IDatatype)params[3];

		IDatatype iErrNo = (IDatatype)params[4];
		IDatatype iRetCode = (IDatatype)params[5];
		
		int nBytes = iNumBytes.toInt();
		if (nBytes <= 0 || nBytes > iBuffer.getLength()) {
			if (nBytes == 0) {
				iErrNo.fromText("10184");
			} else if (nBytes > 0) {
				iErrNo.fromText("10185");
			} else  {
				iErrNo.fromText("10186");
			}
			iRetCode.fromText("-1");
			return rc;
		}
		int descriptor = iSocketDescriptor.toInt();
		
    	// Only results 5 and 10217 overwrite the return code with -1 and set an error number;
    	// otherwise the context's own setting of the return code stands.
    	rc = programenvironment.getEzasoketContext().writeToSocket(descriptor, nBytes, iBuffer, iRetCode);    	
    	
		switch (rc) {
			case 5:
				iRetCode.fromText("-1");
				iErrNo.fromText("00005");
				break;
			case 10217:
				iRetCode.fromText("-1");
				iErrNo.fromText("10217");
				break;
		}
		
		return rc;
	}
	
}
