/*
 * Declares two extraction operations, one for connection details and one for certificates, each
 * returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface TcpIp extends TransactionService 
{

	public void extractTcpIp(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void extractCertificate(TransactionEnvironment env, TransactionTags tags, Object[] args);


	
}
