package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.ProtocolHandler;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Base for journal handlers, holding the per-handler request counter returned by writeJournal.
 */
public abstract class JournalProtocol implements ProtocolHandler
{
  protected int reqid;

  // This is provided to provide a default implementation that throws an
  // exception.  Protocol handlers do not have to implement getReply(),
  // but if they do implement it, the reqid is used to correlate the
  // response

  public String getReply (long reqid)
  {
    throw new TransactionException(31, 100);
  }

  // This is provided as a default for synchronous protocols, but
  // asychronous protocols should override it, provide the semantics.

  public void waitJournal (TransactionEnvironment env, int reqid)
  {
    // Waiting before any record has been written is an error.
    if (this.reqid == 0)
    {
      throw new TransactionException(16);
    }
  }

  public abstract void setReference (String reference);
  
  // if message or reference is null, then pass null
  // otherwise convert to String and call the String signature
  
  public int writeJournal (TransactionEnvironment env, String typeid, byte[] message, byte[] reference, boolean wait, boolean relax)
  {
    String message0 = null;
    if (message != null)
    {
      message0 = new String(message);
    }
    String reference0 = null;
    if (reference != null)
    {
      reference0 = new String(reference);
    }
    return writeJournal(env, typeid, message0, reference0, wait, relax);
  }

  // if message or reference is null, then pass null
  // otherwise convert to byte array and call the byte array signature

  public int writeJournal (TransactionEnvironment env, String typeid, String message, String reference, boolean wait, boolean relax)
  {
    byte[] message0 = null;
    if (message != null)
    {
      message0 = message.getBytes();
    }
    byte[] reference0 = null;
    if (reference != null)
    {
      reference0 = reference.getBytes();
    }
    return writeJournal(env, typeid, message0, reference0, wait, relax);
  }
}
