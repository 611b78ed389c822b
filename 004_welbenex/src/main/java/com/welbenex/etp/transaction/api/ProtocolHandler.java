/*
 * Unlike its sibling interfaces, takes only a String reference and no environment, tags or
 * argument array.
 */
package com.welbenex.etp.transaction.api;

public interface ProtocolHandler extends TransactionService
{
    public void setReference(String reference);
}
