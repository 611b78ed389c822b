package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A multi-transport queue that passes through a set of existing queues
 */
public class TransactionQueuePIPE extends TransactionQueueBase
{
  private TransactionEnvironment env;
  private Vector<TransactionQueue> queues = new Vector<TransactionQueue>();
  private TransactionQueue source;
  private String queueList;

  /**
   * Create the queue based on a specification
   */
  public TransactionQueuePIPE(String xqueues, TransactionEnvironment xenv)
  {
    // Copy these
    env       = xenv;
    queueList = xqueues;
    open();
  }

  /**
   * Open and establish the input queue
   */
  public void open()
  {
    if (queueList != null)
    {
      StringTokenizer st  = new StringTokenizer(queueList," \t\n\r,;>");

      while(st.hasMoreTokens())
      {
        // Each token names a parameter "queue.<token>", so "a>b" resolves queue.a and then
        // queue.b. Names that fail to resolve are skipped silently, which shifts the stage order.
        String qxname = "queue." + st.nextToken();
        try
        {
          String xqueue       = env.getParameter(qxname);
          TransactionQueue tq = env.obtainTransactionQueue(xqueue);
          // The first queue that resolves becomes the source.
          if (source == null)
            source = tq;
          queues.addElement(tq);
       }
       catch(Throwable t) {}
      }
    }
  }

  /**
   * Enqueue into the first queue of the pipeline
   */
  public int enq(Object object)
  {
    synchronized(queues)
    {
      // If no queue resolved, elementAt(0) throws ArrayIndexOutOfBoundsException.
      return queues.elementAt(0).enq(object);
    }
  }

  /**
   * Rewrite an item after a browse
   */
  public int rewrite(int pos, Object object)
  {
    synchronized(queues)
    {
      return queues.elementAt(0).rewrite(pos,object);
    }
  }

  /**
   * Not supported; always returns null
   */
  public Object deq(boolean wait)
  {
    return null;
  }

  /**
   * Not supported; always returns null
   */
  public Object browse(boolean wait)
  {
    return null;
  }

  /**
   * Not supported; always returns null
   */
  public Object browse(boolean wait, int pos)
  {
    return null;
  }

  /**
   * Commit the items in the queue through the pipeline
   */
  public void commit()
  {
    // Commit and send
    super.commit();

    synchronized(queues)
    {
      // Iterate through the queue
      // Starting from the 0 entry
      int total      = queues.size();
      Object object  = null;
      TransactionQueue one = queues.elementAt(0);
      TransactionQueue two = null;

      // Each stage is committed and then drained with deq(true) into the next stage. A null result
      // ends the transfer for that stage.
      for(int i = 1; i < total; i++)
      {
        one.commit();
        two = queues.elementAt(i);

        // Keep transferring ...
        do
        {
          // Keep dequeueing; a runtime exception ends the transfer for this stage
          try
          {
            object = one.deq(true);
          }
          catch(RuntimeException e)
          {
            object = null;
          }

          if (object == null)
            break;

          two.enq(object);
        }
        while(true);

        // Go for the next one
        one = two;
      }

      // The last stage (the only one when the loop never runs) is committed here.
      one.commit();
    }
  }
}
