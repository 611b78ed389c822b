package com.welbenex.etp.transaction.queue;

/**
 * Null queue for removing unwanted tasks or messages that will serve
 * as filler.   Any deq and browse will return null
 */
public class TransactionQueueNULL extends TransactionQueueBase
{
  /**
   * Do nothing
   */
  public int enq(Object element)
  {
    // The element is discarded and 0 is returned.
    return 0;
  }

  /**
   * Do nothing
   */
  public int rewrite(int pos, Object element)
  {
    // Nothing is stored at any position, so 0 is returned.
    return 0;
  }

  /**
   * Always return nothing
   */
  public Object deq(boolean wait)
  {
    return null;
  }

  /**
   * always return nothing
   */
  public Object browse(boolean wait)
  {
    return null;
  }

  /**
   * Always return nothing
   */
  public Object browse(boolean wait, int entry)
  {
    return null;
  }
}
