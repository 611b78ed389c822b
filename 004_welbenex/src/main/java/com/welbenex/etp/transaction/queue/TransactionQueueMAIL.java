package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Hashtable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A transaction queue that sends committed messages through JavaMail
 * and reads incoming messages from a mail folder.
 */
public class TransactionQueueMAIL extends TransactionQueueBase
{
  /**
   * The default session name in the environment
   */
  public static final String DEFAULT_SESSION = "mail";

  private TransactionEnvironment env;
  private Hashtable<String,Session> sessions     = new Hashtable<String,Session>();

  private String sessionName;
  private String host;
  private int port = -1;
  private String user;
  private String password;
  private String folderName;
  private String subject;

  private Store store;
  private Folder folder;
  private int messageReadIndex  = 0;
  private boolean readDeleted   = false;
  private boolean readSeen      = false;
  private boolean markDeleted   = false;
  private boolean markSeen      = true;
  private int mode              = Folder.READ_WRITE;

  /**
   * Initialize the JavaMail options
   */
  public TransactionQueueMAIL(String params, TransactionEnvironment xenv)
  {
    env = xenv;

    if (params != null)
    {
      // Normalize the leading separator
      if (!params.startsWith("/"))
        params = "/" + params;

      int i = -1;

      // Each option is found by substring search anywhere in params. "/ro" is checked first, so it
      // wins when both "/ro" and "/rw" appear.
      if (params.indexOf("/ro") >= 0)
        mode = Folder.READ_ONLY;
      else if (params.indexOf("/rw") >= 0)
        mode = Folder.READ_WRITE;

      if (params.indexOf("/readdeleted") >= 0)
        readDeleted = true;

      if (params.indexOf("/readseen") >= 0)
        readSeen = true;

      // The negative form wins when both are given. Without either, markDeleted keeps its default
      // of false.
      if (params.indexOf("/nodelete") >= 0)
        markDeleted = false;
      else if (params.indexOf("/delete") >= 0)
        markDeleted = true;

      // The negative form wins when both are given. Without either, markSeen keeps its default of
      // true.
      if (params.indexOf("/noseen") >= 0)
        markSeen = false;
      else if (params.indexOf("/seen") >= 0)
        markSeen = true;

      // A value runs from just after "=" up to the next '/' or the end of params, so
      // "/session=mail/ro" gives "mail". The offset 9 is the length of "/session=".
      i = params.indexOf("/session=");
      if (i >= 0)
      {
        sessionName = params.substring(i+9);
        i = sessionName.indexOf('/');
        if (i >= 0)
          sessionName = sessionName.substring(0,i);
      }

      // Alternate parm check
      if (sessionName == null)
      {
        i = params.indexOf("/jndi=");
        if (i >= 0)
        {
          sessionName = params.substring(i+6);
          i = sessionName.indexOf('/');
          if (i >= 0)
            sessionName = sessionName.substring(0,i);
        }
      }

      // The session falls back to DEFAULT_SESSION when neither "/session=" nor "/jndi=" is given.
      if (sessionName == null)
      {
        sessionName = DEFAULT_SESSION;
      }

      i = params.indexOf("/host=");
      if (i >= 0)
      {
        host = params.substring(i+6);
        i = host.indexOf('/');
        if (i >= 0)
          host = host.substring(0,i);

        // A port written with the host takes precedence, so "/host=h:993" gives host "h" and port
        // 993. A non-numeric port makes parseInt throw NumberFormatException.
        i = host.indexOf(':');
        if (i >= 0)
        {
          String b  = host.substring(i+1).trim();
        host        = host.substring(0,i).trim();
        port        = Integer.parseInt(b);
      }
      }

      // Are we still port-less?
      if (port < 0)
      {
        // "/port=" is consulted only when the host carried no port.
        i = params.indexOf("/port=");
        if (i >= 0)
        {
          String b = params.substring(i+6);
          i = b.indexOf('/');
          if (i >= 0)
            b = b.substring(0,i).trim();
          port = Integer.parseInt(b);
        }
      }

      i = params.indexOf("/user=");
      if (i >= 0)
      {
        user = params.substring(i+6);
        i    = user.indexOf('/');
        if (i >= 0)
          user = user.substring(0,i);
      }

      // Fallback
      if (user == null)
      {
        // "/username=" is read only when "/user=" is absent.
        i = params.indexOf("/username=");
        if (i >= 0)
        {
          user = params.substring(i+10);
          i    = user.indexOf('/');
          if (i >= 0)
            user = user.substring(0,i);
        }
      }

      i = params.indexOf("/password=");
      if (i >= 0)
      {
        // A password cannot contain '/', because '/' ends the value.
        password = params.substring(i+10);
        i        = password.indexOf('/');
        if (i >= 0)
          password = password.substring(0,i);
      }

      i = params.indexOf("/folder=");
      if (i >= 0)
      {
        folderName = params.substring(i+8);
        i          = folderName.indexOf('/');
        if (i >= 0)
          folderName = folderName.substring(0,i);
      }

      i = params.indexOf("/subject=");
      if (i >= 0)
      {
        subject = params.substring(i+9);
        i       = subject.indexOf('/');
        if (i >= 0)
          subject = subject.substring(0,i);
      }
    }
  }

  /**
   * Open and establish the input queue
   */
  private void establishInputQueue()
  {
    // Every call starts reading from index 0 again and obtains a fresh store and folder.
    messageReadIndex = 0;

    Session session = getSession(sessionName);

    try
    {
      store = session.getStore();
    }
    catch(NoSuchProviderException e)
    {
      throw new TransactionException(e,16,1);
    }

    // Connect, using specific options if set
    try
    {
      // With no host, user or password, connect relies on the session's own properties. The port
      // is passed only when one was set.
      if ((host == null) &&
          (user == null) &&
          (password == null))
        store.connect();
      else if (port >= 0)
        store.connect(host,port,user,password);
      else
        store.connect(host,user,password);
    }
    catch(MessagingException e)
    {
      throw new TransactionException(e,16,1);
    }

    // Use the named folder or the user's INBOX
    if (folderName == null)
    {
      // The INBOX is fetched and opened in the configured mode, like a named folder.
      try
      {
        folder = store.getFolder("INBOX");

        // Open the folder in the configured mode
        folder.open(mode);
      }
      catch(MessagingException e)
      {
        throw new TransactionException(e,16,1);
      }
    }
    else
    {
      try
      {
        folder = store.getFolder(folderName);

        // Open the folder in the configured mode
        folder.open(mode);
      }
      catch(MessagingException e)
      {
        throw new TransactionException(e,16,1);
      }
    }
  }

  /**
   * Return the current size of the queue
   */
  public int size()
  {
    // The folder is opened lazily and reused while open. A failed count reports 0.
    if (folder == null)
      establishInputQueue();

    int count         = 0;

    if (folder != null)
    {
      try
      {
        count = folder.getMessageCount();
      }
      catch(MessagingException e)
      {
        count = 0;
      }
    }

    return count;
  }

  /**
   * Delete the queued messages from the queue
   */
  public void delete(boolean force)
  {
    // force is not consulted. The first error is kept, closing still runs, and that error is
    // thrown after the store is closed.
    establishInputQueue();

    if (folder != null)
    {
      MessagingException mx = null;

      Message[] messages = null;

      // Find all of the messages to be deleted
      try
      {
        messages = folder.getMessages();
        if (messages != null)
        {
          for(Message message : messages)
          {
            message.setFlag(Flags.Flag.DELETED,true);
          }
        }
      }
      catch(MessagingException e)
      {
        if (mx == null)
          mx = e;
      }

      // Now delete those messages
      try
      {
        folder.expunge();
      }
      catch(MessagingException e)
      {
        if (mx == null)
          mx = e;
      }

      // Close and expunge pending deletions
      try
      {
        folder.close(true);
      }
      catch(MessagingException e)
      {
        if (mx == null)
          mx = e;
      }

      folder = null;

      // Close the store
      try
      {
        if (store != null)
          store.close();
      }
      catch(MessagingException e)
      {
        if (mx == null)
          mx = e;
      }

      store = null;

      // Error?
      if (mx != null)
      {
        throw new TransactionException(mx);
      }
    }
  }

  /**
   * Return the next queue element
   */
  public Object deq(boolean wait)
  {
    // The folder is opened lazily and stays open until commit or delete clears it.
    if (folder == null)
      establishInputQueue();

    Message message = null;

    // The scan skips expunged messages, deleted ones unless readDeleted is set, and seen ones
    // unless readSeen is set. A failed fetch ends the scan.
    while(true)
    {
      try
      {
        // Get the current message
        message = folder.getMessage(messageReadIndex + 1);
      }
      catch(MessagingException | IndexOutOfBoundsException e)
      {
        // past the last message
        message = null;
        break;
      }

      messageReadIndex++;

      // Peek at the messages in the folder
      boolean discard = false;

      try
      {
        if (message.isExpunged())
          discard = true;
        else if (!readDeleted && message.isSet(Flags.Flag.DELETED))
          discard = true;
        else if (!readSeen && message.isSet(Flags.Flag.SEEN))
          discard = true;
      }
      catch(MessagingException e)
      {
      }

      if (!discard)
        break;
    }

    // Mark the message?
    if (message != null && mode != Folder.READ_ONLY)
    {
      if (markDeleted)
      {
        try
        {
          message.setFlag(Flags.Flag.DELETED,true);
        }
        catch(MessagingException e) {}
      }

      if (markSeen)
      {
        try
        {
          message.setFlag(Flags.Flag.SEEN,true);
        }
        catch(MessagingException e) {}
      }
    }

    return message;
  }

  /**
   * Browse without removing the next item
   */
  public Object browse(boolean wait)
  {
    if (folder == null)
      establishInputQueue();

    Message message = null;

    // Unlike deq, deleted messages are always skipped here regardless of readDeleted, and only
    // SEEN may be set.
    while(true)
    {
      try
      {
        // Get the current message
        message = folder.getMessage(messageReadIndex + 1);
      }
      catch(MessagingException | IndexOutOfBoundsException e)
      {
        // past the last message
        message = null;
        break;
      }

      messageReadIndex++;

      // Peek at the messages in the folder
      boolean discard = false;

      try
      {
        if (message.isExpunged())
          discard = true;
        else if (message.isSet(Flags.Flag.DELETED))
          discard = true;
        else if (!readSeen && message.isSet(Flags.Flag.SEEN))
          discard = true;
      }
      catch(MessagingException e)
      {
      }

      if (!discard)
        break;
    }

    // Mark the message?
    if (message != null && mode != Folder.READ_ONLY)
    {
      if (markSeen)
      {
        try
        {
          message.setFlag(Flags.Flag.SEEN,true);
        }
        catch(MessagingException e) {}
      }
    }

    return message;
  }

  /**
   * Return the next queue element
   */
  public Object browse(boolean wait, int index)
  {
    if (folder == null)
      establishInputQueue();

    Message message = null;

    // The index is local, so messageReadIndex is not advanced by this browse.
    while(true)
    {
      try
      {
        // Get the current message
        message = folder.getMessage(index + 1);
        index++;
      }
      catch(MessagingException | IndexOutOfBoundsException e)
      {
        // past the last message
        message = null;
        break;
      }

      // Peek at the messages in the folder
      boolean discard = false;

      try
      {
        if (message.isExpunged())
          discard = true;
        else if (!readDeleted && message.isSet(Flags.Flag.DELETED))
          discard = true;
        else if (!readSeen && message.isSet(Flags.Flag.SEEN))
          discard = true;
      }
      catch(MessagingException e)
      {
      }

      if (!discard)
        break;
    }

    // Mark the message?
    if (message != null && mode != Folder.READ_ONLY)
    {
      if (markSeen)
      {
        try
        {
          message.setFlag(Flags.Flag.SEEN,true);
        }
        catch(MessagingException e) {}
      }
    }

    return message;
  }

  /**
   * Get a session
   */
  private Session getSession(String sessionName)
  {
    // A miss performs a JNDI lookup and fills the cache.
    Session session = sessions.get(sessionName);
    if (session == null)
    {
      // Get the JNDI for the mail interface
      Context context = env.getNamingContext(null);

      // Get the session
      session = null;

      try
      {
        session = (Session)context.lookup(sessionName);
        sessions.put(sessionName, session);
      }
      catch(NamingException e)
      {
        throw new TransactionException(e,16);
      }
    }

    return session;
  }

  /**
   * Commit the queue
   */
  public void commit()
  {
    // The first error is kept, the folder and store are closed regardless, and then that error is
    // rethrown.
    Throwable mx = null;

    // Commit and send
    super.commit();
    synchronized(elements)
    {
      try
      {
        int total = elements.size();
        for(int i = 0; i < total; i++)
        {
          // Commit
          try
          {
            commit(elements.elementAt(i));
          }
          catch(Throwable t)
          {
            if (mx == null)
              mx = t;
          }
        }
      }
      catch(Throwable t)
      {
        if (mx == null)
          mx = t;
      }
    }

    // Close the input folder
    try
    {
      if (folder != null)
        folder.close(true);
    }
    catch(MessagingException e)
    {
      if (mx == null)
        mx = e;
    }

    folder = null;

    // Close the store
    try
    {
      if (store != null)
        store.close();
    }
    catch(MessagingException e)
    {
      if (mx == null)
        mx = e;
    }

    store = null;

    // Error?
    if (mx != null)
    {
      throw new TransactionException(mx);
    }
  }

  /**
   * Just send the message
   */
  public void commit(Object item)
  {
    // Write the message
    MimeMessage message = null;

    // A MimeMessage is sent as it is, a QueueMessage as a text mail built from its FROM, TO and
    // SUBJECT properties and its body. For any other type nothing is sent.
    if (item instanceof MimeMessage)
    {
      message = (MimeMessage)item;
    }
    else if (item instanceof QueueMessage)
    {
      QueueMessage qmessage = (QueueMessage)item;

      // May be something in here!
      String XsessionName = (String)qmessage.getProperty("SESSION");
      if (XsessionName == null)
        XsessionName = DEFAULT_SESSION;

      Session session = getSession(XsessionName);
      if (session != null)
      {
        message = new MimeMessage(session);
        try
        {
          if (qmessage.getProperty("FROM") != null)
            message.setFrom(new InternetAddress((String)qmessage.getProperty("FROM")));
          message.setRecipients(Message.RecipientType.TO, (String)qmessage.getProperty("TO"));
          message.setSubject(qmessage.getProperty("SUBJECT") != null ? (String)qmessage.getProperty("SUBJECT") : subject);
          message.setText(String.valueOf(qmessage.getBody()));
        }
        catch(MessagingException e)
        {
          throw new TransactionException(e,16);
        }
      }
    }

    if (message != null)
    {
      // Send it and commit it
      try
      {
        Transport.send(message);
      }
      catch(MessagingException e)
      {
        throw new TransactionException(e,16);
      }
    }
  }
}
