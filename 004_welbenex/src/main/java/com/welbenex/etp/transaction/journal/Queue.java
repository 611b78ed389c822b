/*
 * Journals each record as a Hashtable of named fields placed on a TransactionQueue. The queue is
 * found lazily, on the first write after initialize, end or abend, by looking up the parameter
 * "queue." plus the reference given to setReference. Waiting on a record, or a RESTART request,
 * commits the queue. initialize must run before any write, because the lookup uses the environment
 * it saves.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.util.Hashtable;

public class Queue extends JournalProtocol
{
  public final static byte USER = 0;
  public final static byte SYSTEM = 1;

  private TransactionQueue transactionQueue;
  private String queueReference;
  private TransactionEnvironment env;

  private void open ()
  {
    if (transactionQueue != null)
    {
      return;
    }
    // A reference of "audit" reads the parameter "queue.audit"; an unset parameter raises code 44.
    String refParm = "queue." + queueReference;
    String journalString = env.getParameter(refParm);
    if (journalString == null)
    {
      throw new TransactionException(44);
    }
    transactionQueue = env.obtainTransactionQueue(journalString);
  }

  public void waitJournal (TransactionEnvironment env, int reqid)
  {
    // After the inherited check, everything enqueued so far is committed; with no queue obtained
    // there is nothing to commit.
    super.waitJournal(env, reqid);
    if (transactionQueue == null)
    {
      return;
    }
    transactionQueue.commit();
  }

  public int writeJournal (TransactionEnvironment env, String typeid, byte[] message, byte[] reference, boolean wait, boolean relax)
  {
    open();
    Hashtable htb = new Hashtable();

    // Same two-character normalization as the binary file journal: null or too long becomes two
    // NULs, and one character gets a NUL pad.
    if (typeid == null)
    {
      typeid = "\0\0";
    }
    else if (typeid.length() == 1)
    {
      typeid = typeid + "\0";
    }
    else if (typeid.length() > 2)
    {
      typeid = "\0\0";
    }
    htb.put("TYPEID", typeid);
    int i;
    int tasknbr;
    try
    {
      // Each task attribute is stored only if its lookup succeeds; a null id makes Hashtable.put
      // throw, the catch absorbs it, and the key is simply left out.
      BridgeFacility bridgeFacility = env.getPrincipalFacility();
      try
      {
        tasknbr = bridgeFacility.getCurrentTaskInformation().getTaskNumber();
        htb.put("TASKNUMBER", new Integer(tasknbr));
      }
      catch (Exception e)
      {}
      try
      {
        htb.put("TRANSACTIONID", bridgeFacility.getCurrentTaskInformation().getTransactionId());
      }
      catch (Exception e)
      {}
      try
      {
        htb.put("TERMINALID", bridgeFacility.getCurrentTaskInformation().getTerminalId());
      }
      catch (Exception e)
      {}
    }
    catch (Throwable e)
    {}
    // Hashtable rejects null values, so a null reference or message is left out of the map.
    if (reference != null)
    {
      htb.put("USERPREFIX", reference);
    }
    if (message != null)
    {
      htb.put("USERDATA", message);
    }
    htb.put("SOURCE", "USER");
    // The record number is stored under ID so a consumer can match a queued entry to the number
    // returned here.
    i = ++reqid;
    htb.put("ID", new Integer(i));
    transactionQueue.enq(htb);
    if (wait)
    {
      waitJournal(env, i);
    }
    return i;
  }

  public void setReference (String ref)
  {
    queueReference = ref;
  }

  public void initialize (TransactionEnvironment env)
  {
    this.env = env;
  }

  public void service (TransactionEnvironment env, TransactionTags tags, Object[] args)
  {
    if (tags.contains("RESTART"))
    {
      restart();
    }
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

  /**
   * End and abend drop the queue without committing; the next write looks it up again.
   */
  public void end ()
  {
    transactionQueue = null;
  }

  public void abend ()
  {
    transactionQueue = null;
  }

  private void restart ()
  {
    // Nothing to commit if no record has been written since the last end or abend.
    if (transactionQueue != null)
    {
      transactionQueue.commit();
    }
    transactionQueue = null;
    open();
  }

  public void dump (TransactionEnvironment env, TransactionTags tags, Object[] parameters)
  {
    String serviceName = getClass().getName();
    env.dump(serviceName, "Service Active");
    env.dump(serviceName, "ReqId   : " + reqid);
    env.dump(serviceName, "QueueRef: " + queueReference);
    env.dump(serviceName, "TrnQueue: " + transactionQueue);
  }
}
