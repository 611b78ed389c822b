/*
 * Wraps a transaction environment and turns command strings into Command objects, either returning
 * the prepared Command or performing it at once, with or without arguments.
 */
package com.welbenex.etp.transaction.exec;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

public class Exec
{
  private TransactionEnvironment transactionEnvironment;

  public Exec (TransactionEnvironment env)
  {
    this.transactionEnvironment = env;
  }

  public void command (String command)
  {
    prepare(command).perform();
  }

  public void command (String command, Object[] params)
  {
    prepare(command).perform(params);
  }

  public Command prepare (String command)
  {
    return new Command(transactionEnvironment, command);
  }
}
