/*
 * Declares administration of network service definitions, the network layer and web settings as
 * inquire, set and discard operations, all with the common environment, tags and argument-array
 * signature.
 */
package com.welbenex.etp.transaction.api;

public interface TcpIpService extends TransactionService
{

	public void inquireTcpIpService(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTcpIpService(TransactionEnvironment env, TransactionTags tags, Object[] args);
	/**
	 * Discard is declared only for service definitions, not for the network or web settings below.
	 */
	public void discardTcpIpService(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireTcpIp(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTcpIp(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireWeb(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setWeb(TransactionEnvironment env, TransactionTags tags, Object[] args);


	
}
