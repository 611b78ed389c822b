/*
 * Declares web request handling: receive, retrieve and send, single reads of a header, field or
 * cookie, extract and write. Each of header, field and cookie also has a start, read-next and end
 * browse operation. All take the shared environment, tags and argument array and return nothing,
 * so browse position and results live in the arguments or the environment.
 */
package com.welbenex.etp.transaction.api;

public interface Web extends TransactionService
{

	/**
	 * The three end operations match the start operations further down, one per kind: header,
	 * field and cookie.
	 */
	public void endBrowseHeader(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void endBrowseField(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void endBrowseCookie(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void extract(TransactionEnvironment env, TransactionTags tags, Object[] args);

	public void readHeader(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void readField(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void readCookie(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	/**
	 * Read-next is the stepping operation of a browse; the single read methods above fetch one
	 * named item instead.
	 */
	public void readNextHeader(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void readNextCookie(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void readNextField(TransactionEnvironment env, TransactionTags tags, Object[] args);

	public void receive(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void send(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void startBrowseHeader(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void startBrowseField(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void startBrowseCookie(TransactionEnvironment env, TransactionTags tags, Object[] args);

	public void write(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
}
