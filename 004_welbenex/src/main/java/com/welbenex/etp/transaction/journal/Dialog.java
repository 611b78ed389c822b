/*
 * Shows journal records as Swing message dialogs instead of storing them, styling each by its
 * two-character type and optionally asking the operator for a reply, which getReply returns.
 * Records that need neither an operator nor a wait are shown on background threads through
 * EventualMessage, and their count in threadCounter, guarded by SYNC_OBJECT, throttles later
 * writes. Other records block the caller in a modal dialog.
 */
package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Date;

import javax.swing.JOptionPane;

public class Dialog extends JournalProtocol
{
  public final static Object SYNC_OBJECT = new Object();

  public final static int THREAD_LIMIT = 5;
  /**
   * The number of EventualMessage threads currently showing a dialog, read and changed under
   * SYNC_OBJECT.
   */
  public volatile static int threadCounter = 0;
  
  private String operatorReply;
  
  public static class EventualMessage implements Runnable
  {
    private int messageType;
    private String title;
    private String message;

    public EventualMessage (int messageType, String title, String message)
    {
      this.messageType = messageType;
      this.title = title;
      this.message = message;
    }
  
    public void run ()
    {
      // The count rises only once the thread runs, and falls after the dialog is closed, when
      // notifyAll wakes writers blocked in writeJournal.
      synchronized (SYNC_OBJECT)
      {
        threadCounter++;
      }
      if (title == null)
      {
        title = "";
      }
      if (message == null)
      {
        message = "";
      }
      // Each background dialog's title gets the time at which it was shown.
      title = title + ": " + (new Date()).toString();
      JOptionPane.showMessageDialog(null, message, title, messageType);
      synchronized (SYNC_OBJECT)
      {
        threadCounter--;
        SYNC_OBJECT.notifyAll();
      }
    }
  }

  public Dialog ()
  {
    operatorReply = null;
  }

  /**
   * Returns the reply from the most recent write whatever reqid is given; it is null if the
   * operator cancelled or if the last record did not ask for a reply.
   */
  public String getReply (long reqid)
  {
    return operatorReply;
  }
  
  public int writeJournal (TransactionEnvironment env, String typeid, byte[] samessage, byte[] theTitle, boolean wait, boolean relax)
  {
    synchronized (SYNC_OBJECT)
    {
      // With a limit of 5, throttling starts at six open background dialogs: a relaxed write then
      // only numbers the record and shows nothing, while any other write waits for a dialog to
      // close; an interruption raises code 45.
      if (threadCounter > THREAD_LIMIT && relax)
      {
        int i = ++reqid;
        if (wait)
        {
          waitJournal(env, i);
        }
        return i;
      }
      while (threadCounter > THREAD_LIMIT)
      {
        try
        {
          SYNC_OBJECT.wait();
        }
        catch (InterruptedException e)
        {
          throw new TransactionException(45);
        }
      }
    }
    String title;
    String message;
    int messageType = JOptionPane.INFORMATION_MESSAGE;
    boolean isOperator = false;
    boolean isReply = false;

    // The reference argument supplies the title and the message argument supplies the text.
    title = new String(theTitle);
    message = new String(samessage);
    if (typeid != null)
    {
      // A '*' prefix picks a severity label and icon, a '!' prefix picks an operator kind; an
      // unlisted second character keeps the plain title and the information icon.
      char character = typeid.charAt(0);
      if (character == '*')
      {
        character = typeid.charAt(1);
        switch (character)
        {
        case 't' :
        case 'T' :
          title = title + " (Trace)";
          messageType = JOptionPane.INFORMATION_MESSAGE;
          break;
        case 'i' :
        case 'I' :
          title = title + " (Information)";
          messageType = JOptionPane.INFORMATION_MESSAGE;
          break;
        case 'w' :
        case 'W' :
          title = title + " (Warning)";
          messageType = JOptionPane.WARNING_MESSAGE;
          break;
        case 'e' :
        case 'E' :
          title = title + " (Error)";
          messageType = JOptionPane.ERROR_MESSAGE;
          break;
        case 'd' :
        case 'D' :
          title = title + " (Debug)";
          messageType = JOptionPane.INFORMATION_MESSAGE;
          break;
        case 'f' :
        case 'F' :
          title = title + " (Fatal Error)";
          messageType = JOptionPane.ERROR_MESSAGE;
          break;
        }
      }
      else if (character == '!')
      {
        character = typeid.charAt(1);
        switch (character)
        {
        case 'i' :
        case 'I' :
          title = title + " (Immediate Operator)";
          messageType = JOptionPane.ERROR_MESSAGE;
          isOperator = true;
          break;
        case 'r' :
        case 'R' :
          title = title + " (Reply Operator)";
          messageType = JOptionPane.INFORMATION_MESSAGE;
          isOperator = true;
          isReply = true;
          break;
        // Critical and eventual operator kinds only set the look and are not flagged as operator,
        // so without wait they still go to a background thread.
        case 'c' :
        case 'C' :
          title = title + " (Critical Operator)";
          messageType = JOptionPane.ERROR_MESSAGE;
          break;
        case 'e' :
        case 'E' :
          title = title + " (Eventual Operator)";
          messageType = JOptionPane.WARNING_MESSAGE;
          break;
        }
      }
    }
    // Cleared before each record so that a reply never outlives the next write.
    operatorReply = null;
    // Background display returns at once; operator messages and waiting callers block until the
    // dialog is closed, and reply requests use an input dialog, which returns null when cancelled.
    if (!isOperator && !wait)
    {
      (new Thread(new EventualMessage(messageType, title, message))).start();
    }
    else if (!isReply)
    {
      JOptionPane.showMessageDialog(null, message, title, messageType);
    }
    else
    {
      String theReply = JOptionPane.showInputDialog((Object)message);
      if (theReply != null)
      {
        operatorReply = String.valueOf(theReply);
      }
    }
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
  }

  public void abend () 
  {
  }

  public void dump (TransactionEnvironment env, TransactionTags tags, Object[] parameters)
  {
    String serviceName = getClass().getName();
    env.dump(serviceName, "Service Active");
		env.dump(serviceName, "ReqId   : "+reqid);
		env.dump(serviceName, "Op Reply: "+operatorReply);
		env.dump(serviceName, "ThredCnt: "+threadCounter);
		env.dump(serviceName, "ThredLmt: "+THREAD_LIMIT);
  }
}
