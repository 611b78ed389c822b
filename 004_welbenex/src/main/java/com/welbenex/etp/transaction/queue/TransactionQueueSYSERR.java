package com.welbenex.etp.transaction.queue;

/**
 * A transaction queue just sends messages to System.err
 */
public class TransactionQueueSYSERR extends TransactionQueueBase 
{
  /**
   * Commit the queue and write to System.err
   */
  public void commit()
  {
    // The base commit runs first, then each element is printed. String.valueOf prints a null
    // element as "null".
    super.commit();
    synchronized(elements)
    {
      int size = elements.size();
      for(int i = 0; i < size; i++)
        commit(elements.elementAt(i));
    }
  }

  /**
   * Write the entry to System.err
   */
  private void commit(Object element)
  {
    System.err.println(String.valueOf(element));
  }
}
