package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A multi-transport queue that sends output to multiple queues.
 * Input is read from the first queue that has an element.
 */
public class TransactionQueueTEE extends TransactionQueueBase
{
  private TransactionEnvironment env;
  private Vector<TransactionQueue> queues = new Vector<TransactionQueue>();
  private String queueList;

  /**
   * Create the queue based on a specification
   */
  public TransactionQueueTEE(String xqueues, TransactionEnvironment xenv)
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
      // '&' separates queue names, alongside whitespace, ',' and ';'. Each name is looked up as
      // "queue.<name>"; a PROTOCOL:name not set so is the queue itself. Names that fail to resolve
      // are skipped.
      StringTokenizer st = new StringTokenizer(queueList," \t\n\r,;&");

      while(st.hasMoreTokens())
      {
        String token  = st.nextToken();
        String qxname = "queue." + token;
        try
        {
          String xqueue       = env.getParameter(qxname);
          TransactionQueue tq = env.obtainTransactionQueue(xqueue == null && token.indexOf(':') > 0 ? token : xqueue);
          if (tq != null)
            queues.addElement(tq);
       }
       catch(Throwable t) {}
      }
    }
  }

  /**
   * Pass a dequeue to the underlying queue.
   */
  public Object deq(boolean wait)
  {
    // This queue's own elements are read before the targets, which are tried in list order. The
    // first runtime exception is held and thrown only if no queue returns an element.
    Object object = super.deq(wait);
    if (object != null)
      return object;

    RuntimeException re = null;

    synchronized(queues)
    {
      int total = queues.size();
      for(int i = 0; i < total; i++)
      {
        try
        {
          object = queues.elementAt(i).deq(wait);
          if (object != null)
            return object;
        }
        catch(RuntimeException e)
        {
          if (re == null)
            re = e;
        }
      }
    }

    // Throw any runtime
    if (re != null)
      throw re;

    return null;
  }

  /**
   * Browse the underlying queues
   */
  public Object browse(boolean wait)
  {
    // This queue is browsed first, then the targets in list order. The first runtime exception is
    // held and thrown only if nothing is found.
    Object object = super.browse(wait);
    if (object != null)
      return object;

    RuntimeException re = null;

    synchronized(queues)
    {
      int total = queues.size();
      for(int i = 0; i < total; i++)
      {
        try
        {
          object = queues.elementAt(i).browse(wait);
          if (object != null)
            return object;
        }
        catch(RuntimeException e)
        {
          if (re == null)
            re = e;
        }
      }
    }

    // Throw any runtime
    if (re != null)
      throw re;

    return null;
  }

  /**
   * Browse this queue at a position, then the underlying queues
   */
  public Object browse(boolean wait, int pos)
  {
    Object object = super.browse(wait,pos);
    if (object != null)
      return object;

    RuntimeException re = null;

    synchronized(queues)
    {
      int total = queues.size();
      for(int i = 0; i < total; i++)
      {
        try
        {
          // pos applies only to this queue. The targets are browsed from their own current
          // position.
          object = queues.elementAt(i).browse(wait);
          if (object != null)
            return object;
        }
        catch(RuntimeException e)
        {
          if (re == null)
            re = e;
        }
      }
    }

    // Throw any runtime
    if (re != null)
      throw re;

    return null;
  }

  /**
   * Prepare the queue elements by prepping the elements
   * Send a copy to each queued target and prepare that.
   * Clear the commit elements for safety and efficiency
   */
  public void prepare()
  {
    // Every element is enqueued into every target, and enq failures are ignored. Afterwards the
    // elements are cleared so this queue's own commit has nothing left, and each target is then
    // prepared.
    super.prepare();
    if (elements == null)
      return;

    // Iterate through the queues
    synchronized(queues)
    {
      int total              = queues.size();
      int totale             = elements.size();
      TransactionQueue queue = null;
      Object object          = null;

      // Send a copy to each queue
      for(int i = 0; i < totale; i++)
      {
        object = elements.elementAt(i);

        for(int q = 0; q < total; q++)
        {
          queue = queues.elementAt(q);
          try
          {
            queue.enq(object);
          }
          catch(Throwable e) {}
        }
      }

      // Flush the elements for safety
      elements.clear();

      // Prepare each target
      for(int q = 0; q < total; q++)
      {
        queue = queues.elementAt(q);
        queue.prepare();
      }
    }
  }
}
