/*
 * Backs out the unit of work on a message-queue connection for a called program and reports the
 * outcome through completion-code and reason parameters. The handle is looked up in the connection
 * manager from getInstance. Handle 0 inside a transaction environment falls back to connecting
 * through the environment's JMS connection object, or with null arguments when there is none. The
 * resulting JMS connection instance is then passed back through setJMSConnection. Without a
 * connection the result is completion code 2, reason 2018.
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

public class MQBACK implements ICallTarget2{
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {
		// Exactly three parameters: connection handle, completion code and reason.
		if (params==null || params.length!=3) throw new RuntimeException("Invalid number of parameters");
		
		
		IDatatype connectionHandle = (IDatatype)params[0];
	    IDatatype completionCode = (IDatatype)params[1];
    	IDatatype reason = (IDatatype)params[2];
    	
    	int handle = connectionHandle.toInt();
    	MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
    	MQIConnection mqConnection = mngr.getExistingConnection(handle);
    	if(mqConnection!=null) {
    		mqConnection.mqBack();    	
    	} else {
    		if(handle==0 && programenvironment.isExecutingInTransactionEnvironment()) {
    			
    			Object obj = programenvironment.getJMSConnection(null);
    			if(obj!=null) mqConnection = mngr.mqConnect(obj);
    			else mqConnection = mngr.mqConnect(null, null);
    			
    			if(mqConnection instanceof JMSConnection) {
           			try {
           				// Any exception while storing the JMS connection instance is swallowed, so
           				// the backout still runs.
           				programenvironment.setJMSConnection(null, ((JMSConnection)mqConnection).getConnectionInstance());
           			} catch (Exception e) {}
           		}
    		} 
    		if(mqConnection!=null) {
       			mqConnection.mqBack();    	    			
       		} else {
				completionCode.fromInt(2);			
				reason.fromInt(2018);
				return "0";
       		}
    	}
    	
    	// Code and reason are read from the connection's h() response after mqBack and copied
    	// unchanged to the caller.
    	MQIResponse response = mqConnection.h();

    	int code = response.getCode();
		int reasonCode = response.getReason();
		
		completionCode.fromInt(code);			
		reason.fromInt(reasonCode);			
				
		return "0";
	}

}
