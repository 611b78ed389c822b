/*
 * Runs a command string, optionally with arguments laid over any parameters prepared for the
 * command; Exec creates each instance and then calls one of the perform methods.
 */
package com.welbenex.etp.transaction.exec;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

public class Command
{
  private Object[] params = null;

  Command (TransactionEnvironment env, String commandString)
  {
    parse(commandString);
  }

  private void parse (String commandString)
  {
  }

  public void perform ()
  {
    execute(null);
  }

  /**
   * Picks the argument set: the caller's if nothing is prepared, the prepared set if the caller
   * passes null, otherwise a merge. Example: prepared [a,b,c] with arguments [null,x] gives
   * [a,x,c], and prepared [a] with [null,x,y] gives [a,x,y].
   */
  public void perform (Object[] params)
  {
    if (this.params == null)
    {
      execute(params);
    }
    else if (params == null)
    {
      execute(this.params);
    }
    else
    {
      // Start from the prepared parameters and overlay every non-null argument
      Object[] merged = null;
      int newLength = params.length;
      int oldLength = this.params.length;
      if (oldLength == newLength)
      {
        merged = new Object[newLength];
        System.arraycopy(this.params, 0, merged, 0, oldLength);
      }
      else if (oldLength > newLength)
      {
        merged = new Object[oldLength];
        System.arraycopy(this.params, 0, merged, 0, oldLength);
      }
      else
      {
        merged = new Object[newLength];
        System.arraycopy(this.params, 0, merged, 0, oldLength);
      }
      int mergedLength = merged.length;
      int i = 0;
      while (i < mergedLength && i < newLength)
      {
        if (params[i] != null)
        {
          merged[i] = params[i];
        }
        i++;
      }
      execute(merged);
    }
  }

  private void execute(Object[] params)
  {
  }

}
