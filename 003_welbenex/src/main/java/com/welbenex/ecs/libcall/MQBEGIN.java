/*
 * Starts a unit of work on a message-queue connection after checking a begin-options structure
 * from the caller. The options are flattened and checked for the "BO  " tag and an optional value.
 * They then go to mqBegin on an existing connection, or on one created for handle 0 inside a
 * transaction environment, whose JMS connection instance is handed back to the environment.
 * Completion code and reason come from the connection's response, or are set directly when the
 * options are bad or there is no connection.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;

public class MQBEGIN implements ICallTarget2 {
	/**
	 * Descends through wrappers holding exactly one IDatatype and returns the first element array
	 * that has several entries or a single non-IDatatype entry. A group wrapping one group of
	 * three fields returns those three fields. Returns null if any level visited has no elements.
	 */
	private Object[] flatten(IDatatype datatype) {
		Object[] elements = datatype.getElements();
		if(elements==null) return null;
		if(elements.length==1) {
			Object obj = elements[0];
			if(obj instanceof IDatatype) {
				return flatten((IDatatype)obj);
			} else {
				return elements;
			}
		} else {
			return elements;
		}
	}
	
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		// Exactly four parameters: connection handle, begin options, completion code and reason.
		if (params==null || params.length!=4) throw new RuntimeException("Invalid number of parameters");
		
		
		IDatatype connectionHandle = (IDatatype)params[0];
		IDatatype optionsDatatype = (IDatatype)params[1];
	    IDatatype completionCode = (IDatatype)params[2];
    	IDatatype reason = (IDatatype)params[3];
    	
    	Object[] beginOptions = flatten(optionsDatatype);
    	// Fewer than two option elements gives completion code 2 and reason 2134 before any
    	// connection is touched.
    	if(beginOptions==null || beginOptions.length<2) {
    		completionCode.fromInt(2);			
			reason.fromInt(2134);
			return "0";
    	}
    	
    	String optionName = ((IDatatype)beginOptions[0]).toText();
    	// The tag must equal "BO  ", two trailing spaces included, ignoring case; anything else
    	// gets the same 2 and 2134 result.
    	if(!"BO  ".equalsIgnoreCase(optionName)) {
    		completionCode.fromInt(2);			
			reason.fromInt(2134);
			return "0";
    	}
    	int beginValue = 0;
    	// The third element, when present, is the begin value passed to mqBegin. With only two
    	// elements it stays 0, and element 1 is never read.
    	if(beginOptions.length>2) {
    		beginValue = ((IDatatype)beginOptions[2]).toInt();
    	}
    	int handle = connectionHandle.toInt();
    	MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
    	MQIConnection mqConnection = mngr.getExistingConnection(handle);
    	if(mqConnection!=null) {
    		mqConnection.mqBegin(beginValue);
    	} else {
    		if(handle==0 && programenvironment.isExecutingInTransactionEnvironment()) {
    			
    			Object obj = programenvironment.getJMSConnection(null);
    			if(obj!=null) mqConnection = mngr.mqConnect(obj);
    			else mqConnection = mngr.mqConnect(null, null);
    			
    			if(mqConnection instanceof JMSConnection) {
           			try {
           				// Exceptions while storing the JMS connection instance are ignored, so
           				// mqBegin is still attempted.
           				programenvironment.setJMSConnection(null, ((JMSConnection)mqConnection).getConnectionInstance());
           			} catch (Exception e) {}
           		}
    		} 
    		if(mqConnection!=null) {
    			mqConnection.mqBegin(beginValue);    			
    		} else {
				completionCode.fromInt(2);			
				reason.fromInt(2018);
				return "0";
    		}
    	}
    	
    	// The response is read from the connection's h() after mqBegin.
    	MQIResponse response = mqConnection.h();

    	int code = response.getCode();
		int reasonCode = response.getReason();
		
		completionCode.fromInt(code);			
		reason.fromInt(reasonCode);			
				
		return "0";
	}

}
