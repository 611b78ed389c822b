/*
 * Discards every journal record and only hands out increasing record numbers; end and abend are
 * routed to commit and rollback, which do nothing.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

public class Null extends JournalProtocol
{
  public Null ()
  {
  }

  public int writeJournal (TransactionEnvironment env, String typeid, byte[] message, byte[] reference, boolean wait, boolean relax)
  {
    // Waiting calls the inherited waitJournal, which only checks that a record number has been
    // issued.
    int i = ++reqid;
    if (wait)
    {
      waitJournal(env, i);
    }
    return i;
  }

  public void setReference (String ref)
  {
  }

  public void initialize (TransactionEnvironment env)
  {
  }

  public void service (TransactionEnvironment env, TransactionTags tags, Object[] args)
  {
  }

  public void prepare () throws TransactionException
  {
  }

  public void abort () throws TransactionException
  {
  }

  public void commit () throws TransactionException
  {
  }

  public void rollback () throws TransactionException
  {
  }

  public void end () 
  {
    commit();
  }

  public void abend () 
  {
    rollback();
  }
  
  public void dump (TransactionEnvironment env, TransactionTags tags, Object[] parameters)
  {
    String serviceName = getClass().getName();
    env.dump(serviceName, "Service Active");
    // The only state this journal reports is its record counter.
    env.dump(serviceName, "ReqId   : " + reqid);
  }
}
