/*
 * Declares the trace commands a running transaction can issue, plus one constant flag.
 */
package com.welbenex.etp.transaction.api;

public interface TraceControl extends TransactionService
{
	
	/**
	 * As a compile-time constant its value is inlined into the classes that read it, so changing
	 * it means recompiling them.
	 */
	public static final boolean TRACE_ENABLED = true;
	
	public void enterTracenum(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void monitor(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void trace(TransactionEnvironment env, TransactionTags tags, Object[] args);	
	public void enter(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
