/*
 * Commits the unit of work on a message-queue connection for a called program, using the same
 * connection lookup as MQBACK. That means an existing connection for the handle, or, for handle 0
 * inside a transaction environment, one built from the environment's JMS connection object or a
 * new one. That connection's JMS instance is then stored back in the environment. After mqCommit,
 * code and reason are read from the connection's response into the caller's fields.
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

public class MQCMIT implements ICallTarget2 {

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms) {
		// Exactly three parameters: connection handle, completion code and reason.
		if (parms==null || parms.length!=3) throw new RuntimeException("Invalid number of parameters");
		

		IDatatype connectionHandle = (IDatatype)parms[0];
	    IDatatype completionCode = (IDatatype)parms[1];
    	IDatatype reason = (IDatatype)parms[2];
    	
    	int handle = connectionHandle.toInt();
    	MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
    	MQIConnection mqConnection = mngr.getExistingConnection(handle);
    	if(mqConnection!=null) {
       		mqConnection.mqCommit();    	
       	} else {
       		if(handle==0 && programenvironment.isExecutingInTransactionEnvironment()) {
       			
       			Object obj = programenvironment.getJMSConnection(null);
       			if(obj!=null) mqConnection = mngr.mqConnect(obj);
       			else mqConnection = mngr.mqConnect(null, null);
       			
       			if(mqConnection instanceof JMSConnection) {
           			try {
           				// A failure while storing the JMS connection instance is ignored, and the
           				// commit still goes ahead.
           				programenvironment.setJMSConnection(null, ((JMSConnection)mqConnection).getConnectionInstance());
           			} catch (Exception e) {}
           		}
       		} 
       		if(mqConnection!=null) {
       			mqConnection.mqCommit();    	    			
       		} else {
				// With no connection to commit on, completion code 2 and reason 2018 are returned
				// directly.
				completionCode.fromInt(2);			
				reason.fromInt(2018);
				return "0";
       		}
       	}
    	
    	// The response comes from h() on the connection just committed, and both its code and
    	// reason reach the caller.
    	MQIResponse response = mqConnection.h();

    	int code = response.getCode();
		int reasonCode = response.getReason();
		
		completionCode.fromInt(code);			
		reason.fromInt(reasonCode);			
				
		return "0";

	}

}
