/*
 * Closes a queue opened on a message-queue connection and reports the outcome to the caller. The
 * connection comes from the handle, with the same handle-0 transaction-environment fallback as
 * MQBACK and MQCMIT, and the object handle then picks an opened queue from it. Code and reason
 * come from the queue's own response, not the connection's.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;

public class MQCLOSE implements ICallTarget2 {

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms) {
		// Exactly five parameters: connection handle, object handle, close options, completion
		// code and reason.
		if (parms==null || parms.length!=5) throw new RuntimeException("Invalid number of parameters");
		
		
    	IDatatype connectionHandle = (IDatatype)parms[0];
    	IDatatype objectHandleData = (IDatatype)parms[1];
    	IDatatype closeOptionsData = (IDatatype)parms[2];
    	IDatatype completionCode = (IDatatype)parms[3];
    	IDatatype reason = (IDatatype)parms[4];
    	
    	int handle = connectionHandle.toInt();
    	int objectHandle = objectHandleData.toInt();
    	// Close options are read as one integer and passed unchanged to mqClose.
    	int closeOptions = closeOptionsData.toInt();
    	
    	MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
    	MQIConnection mqConnection = mngr.getExistingConnection(handle);
    	
    	if(mqConnection==null) {
    		if(handle==0 && programenvironment.isExecutingInTransactionEnvironment()) {
    			
    			Object obj = programenvironment.getJMSConnection(null);
    			if(obj!=null) mqConnection = mngr.mqConnect(obj);
    			else mqConnection = mngr.mqConnect(null, null);
    			
    			if(mqConnection instanceof JMSConnection) {
           			try {
           				programenvironment.setJMSConnection(null, ((JMSConnection)mqConnection).getConnectionInstance());
           			} catch (Exception e) {}
           		}
    		} 
    		// Still no connection after the fallback gives completion code 2 and reason 2018, and
    		// no queue lookup happens.
    		if(mqConnection==null) {
				completionCode.fromInt(2);			
				reason.fromInt(2018);
				return "0";
			}
    	}
    	
    	MQIBaseEntity queue = mqConnection.getOpenedQueue(objectHandle);
    	// An object handle with no opened queue gives completion code 2 and reason 2019, and the
    	// caller's handle is left unchanged.
    	if(queue==null) {
			completionCode.fromInt(2);			
			reason.fromInt(2019);
			return "0";
    	}
  
    	queue.mqClose(closeOptions);
    	MQIResponse response = queue.getResponse();

    	int code = response.getCode();
		int reasonCode = response.getReason();
		
		// The caller's object handle is set to -1 whatever code the close returned, so it no
		// longer holds the old value even when the close reports failure.
		objectHandleData.fromInt(-1);
		completionCode.fromInt(code);			
		reason.fromInt(reasonCode);			
				
		return "0";

	}

}
