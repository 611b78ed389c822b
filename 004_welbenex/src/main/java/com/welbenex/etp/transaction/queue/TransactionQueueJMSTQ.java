package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * TransactionQueueJMSTQ is the base class for the TemporaryQueue classes. It opens a JMS connection
 * and session and creates a <code>TemporaryQueue</code> as its destination.
 */
public abstract class TransactionQueueJMSTQ extends TransactionQueueJMSBase {

    /**
     * Default constructor.
     */
    public TransactionQueueJMSTQ() {
        super();
    }

    /**
     * Constructor: <i>uri</i> is the queue name in the JavaBean file
     */
    public TransactionQueueJMSTQ(String identifier, TransactionEnvironment environment) {
        super();
        env = environment;
        uri = identifier;
        // JMS resources are acquired during construction, so a lookup or connection failure throws
        // TransactionException from the constructor.
        open();                     // Obtain JMS resources
    }

    @Override
    public void open() {
        // The superclass open runs first, before the connection and session fields are assigned
        // here.
        super.open();
        if (uri == null) {
            // A null identifier falls back to parameters under "default", e.g. "default.factory".
            uri = "default";
        }
        Context context = env.getNamingContext(null);
        Object object = null;
        // A per-queue "<uri>.factory" parameter wins; "jms.default.factory" is used only when it
        // is absent.
        String connectionFactoryName = env.getParameter(uri + ".factory");
        if (connectionFactoryName == null) {
            connectionFactoryName = env.getParameter("jms.default.factory");
        }
        try {
            object = context.lookup(connectionFactoryName);
        } catch (NamingException ex) {
            throw new TransactionException(ex, 44);
        }
        ConnectionFactory factory = null;
        // If the lookup returns something other than a ConnectionFactory, no connection, session
        // or destination is created and no error is raised.
        if (object instanceof ConnectionFactory) {
            factory = (ConnectionFactory)object;    // Get the ConnectionFactory
            String user = env.getParameter(uri + ".name");     // Lookup user name and password
            String password = env.getParameter(uri + ".password");
            try {
                connection = createConnection(factory, user, password);   // Create connection
                // The session is non-transacted with automatic acknowledgement.
                session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);   // Create session
            } catch (JMSException ex) {
                throw new TransactionException(ex, 44);
            }
            try {
                // Cleared first so the null check below can tell whether the call succeeded.
                destination = null;
                try {
                    destination = session.createTemporaryQueue();           // Create temporary queue
                } catch (LinkageError ex) {
                    // A LinkageError means the Session method is unavailable, so the flag is set
                    // and the QueueSession route below is taken.
                    isJMS102 = true;                // JMS 1.02 override
                }
                if (destination == null) {
                    // Needs a session that is a QueueSession; otherwise the cast throws
                    // ClassCastException.
                    destination = ((QueueSession)session).createTemporaryQueue();   // Create temporary queue on QueueSession
                }
            } catch (JMSException ex) {
                throw new TransactionException(ex, 44);
            }
        }
    }

    @Override
    public void delete(boolean onBackout) {
        // Resources are closed before the temporary queue is deleted, and delete runs only if a
        // destination was created.
        super.delete(onBackout);
        close();                    // Close the JMS resources
        if (destination != null) {
            try {
                ((TemporaryQueue)destination).delete();               // Delete the temporary queue
            } catch (JMSException ex) {
                throw new TransactionException(ex, "Cannot delete queue", 16);
            }
        }
    }

    @Override
    public void end() {
        // end commits and abend rolls back; this base class does not close anything itself.
        commit();                   // Commit changes
    }

    @Override
    public void abend() {
        rollback();                 // Rollback changes
    }

}
