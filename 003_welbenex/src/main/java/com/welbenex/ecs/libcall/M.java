/*
 * Four callable programs that copy bytes between program variables and manage byte-array pointers.
 * PUT and GET first flush variable 1, then call copy with variable 1's address plus an optional
 * offset and a length that defaults to variable 1's size. They pass the two variables in opposite
 * order, so they run in reverse directions. ALLOC points variable 1 at a new byte array sized by
 * parameter 0, and FREE points variable 0 at an empty array. Each call overload forwards to
 * callGiving and drops its result.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.parameterList;

public class M { 
   public static class PUT implements ICallableProgramGiving {
	   public void call(parameterList param) {
		   callGiving(param);
	   }
	   public void call() { call(null); }
	   public void cancel() {}
	   /**
	    * Returns 1 without copying when there are fewer than two parameters, which includes the
	    * no-argument overloads that pass null. Otherwise it returns 0.
	    */
	   public Object callGiving(parameterList param) { 
		   if(param!=null && param.size()>=2) {
		   if(param!=null && param.size()>=2) {
			   param.getVariable(1).flushToMemory();
			   int data_size = param.getSize(1);
			   // Parameter 2 overrides the length and parameter 3 adds an offset into variable 1.
			   // With three parameters, for example length 8 and no offset, copying starts at
			   // variable 1's own address.
			   if(param.size()>=3) data_size=param.getInt(2);
			   int data_offset = 0;
			   if(param.size()>=4) data_offset=param.getInt(3);
			  
			   param.getVariable(1).getMemory().copy(param.getVariable(1).getAddress()+data_offset,
					   param.getVariable(0).getMemory(),param.getVariable(0).getAddress(),data_size);
		   }
		   return new Integer(0);
		   } else {
			   return new Integer(1);
		   }   		
	   }
	   public Object callGiving() {  return callGiving(null); } 
	   public String redirectCall() { return null; }
   }
   public static class GET implements ICallableProgramGiving {
	   public void call(parameterList param) {
		   callGiving(param);
	   }
	   public void call() { call(null); }
	   public void cancel() {}
	   public Object callGiving(parameterList param) { 
		   if(param!=null && param.size()>=2) {
		   if(param!=null && param.size()>=2) {
			   param.getVariable(1).flushToMemory();
			   int data_size = param.getSize(1);
			   if(param.size()>=3) data_size=param.getInt(2);
			   int data_offset = 0;
			   if(param.size()>=4) data_offset=param.getInt(3);
			  
			   // Same size and offset rules as PUT, but copy runs on variable 0's memory at its
			   // own address, with variable 1's memory at its address plus offset as the argument.
			   param.getVariable(0).getMemory().copy(param.getVariable(0).getAddress(),
					   param.getVariable(1).getMemory(),param.getVariable(1).getAddress()+data_offset,data_size);
		   }
		   return new Integer(0);
		   } else {
			   return new Integer(1);
		   }
	   }
	   public Object callGiving() {  return callGiving(null); } 
	   public String redirectCall() { return null; }
   }
   public static class ALLOC implements ICallableProgramGiving {
	   public void call(parameterList param) {
		   callGiving(param);
	   }
	   public void call() { call(null); }
	   public void cancel() {}
	   /**
	    * With two or more parameters it returns the requested count, even when negative. A
	    * negative count leaves variable 1's pointer alone, and Java zero-fills the new array, so
	    * 16 yields sixteen zero bytes.
	    */
	   public Object callGiving(parameterList param) { 
		   if(param!=null && param.size()>=2) {
		   int bytesToAllocate = param.getInt(0);
		   if(bytesToAllocate>=0) {
			   byte[] allocatedMemory = new byte[bytesToAllocate];
			   param.getVariable(1).setPointerToBytes(allocatedMemory);
		   }
		   return new Integer(bytesToAllocate);
		   } else {
			   return new Integer(0);
		   }   		
	   }
	   public Object callGiving() {  return callGiving(null); } 
	   public String redirectCall() { return null; }
   }
   public static class FREE implements ICallableProgramGiving {
	   public void call(parameterList param) {
		   callGiving(param);
	   }
	   public void call() { call(null); }
	   public void cancel() {}
	   /**
	    * Points variable 0 at a zero-length array, and returns 0 whether or not a parameter was
	    * given.
	    */
	   public Object callGiving(parameterList param) { 
		   if(param!=null && param.size()>=1) {
		   param.getVariable(0).setPointerToBytes(new byte[0]);
		   return new Integer(0);
		   } else {
			   return new Integer(0);
		   }   		
	   }
	   public Object callGiving() {  return callGiving(null); } 
	   public String redirectCall() { return null; }
   }   
}
