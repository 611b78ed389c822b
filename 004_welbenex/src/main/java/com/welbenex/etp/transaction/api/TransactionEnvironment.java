/*
 * Defines the per-task context passed as the first argument of every service operation. It hands
 * out service objects by name and stores string parameters, keyed objects and instance data. It
 * also opens named streams, exposes control blocks as raw byte arrays and drives tracing, dumps
 * and abends. It is the route by which services reach each other and the task's state. Its
 * prepare, abort, commit and rollback share the names and checked exception of the same methods on
 * TransactionService.
 */
package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.Context;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

public interface TransactionEnvironment extends TransactionConstants {
   // service layer methods

   AcquireTerminal obtainServiceAcquireTerminal(String name);

   Activity obtainServiceActivity(String name);

   AutoInstallModel obtainServiceAutoInstallModel(String name);

   BasicMappingSupport obtainServiceBasicMappingSupport(String name);

   Bts obtainServiceBts(String name);

   BtsEvent obtainServiceBtsEvent(String name);

   BuiltInFunction obtainServiceBuiltInFunction(String name);

   CfdtPool obtainServiceCfdtPool(String name);

   Connection obtainServiceConnection(String name);

   Container obtainServiceContainer(String name);

   Counter obtainServiceCounter(String name);

   Creation obtainServiceCreation(String name);

   DatabaseManagement obtainServiceDatabaseManagement(String name);

   DateTime obtainServiceDateTime(String name);

   DistributedProcessing obtainServiceDistributedProcessing(String name);

   Document obtainServiceDocument(String name);

   DocTemplate obtainServiceDocTemplate(String name);

   DsName obtainServiceDsName(String name);

   DumpControl obtainServiceDumpControl(String name);

   DumpManagement obtainServiceDumpManagement(String name);

   Dli obtainServiceDLI(String name);

   Ejb obtainServiceEjb(String name);

   Exci obtainServiceExci(String name);

   Exit obtainServiceExit(String name);

   ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram(String name);

   Fepi obtainServiceFepi(String name);

   File obtainServiceFile(String name);

   FileControl obtainServiceFileControl(String name);

   Gds obtainServiceGds(String name);

   InquireReqId obtainServiceInquireReqId(String name);

   Irc obtainServiceIrc(String name);

   IntervalControl obtainServiceIntervalControl(String name);

   JournalManagement obtainServiceJournalManagement(String name);

   JournalModel obtainServiceJournalModel(String name);

   Journal obtainServiceJournal(String name);

   Mail obtainServiceMail(String name);

   MessageQueue obtainServiceMessageQueue(String name);

   ModeName obtainServiceModeName(String name);

   Operator obtainServiceOperator(String name);

   BatchDataInterchange obtainServiceBatchDataInterchange(String name);

   Partner obtainServicePartner(String name);

   Profile obtainServiceProfile(String name);

   ProgramControl obtainServiceProgramControl(String name);

   Program obtainServiceProgram(String name);

   Recovery obtainServiceRecovery(String name);

   RequestModel obtainServiceRequestModel(String name);

   ResetTime obtainServiceResetTime(String name);

   Security obtainServiceSecurity(String name);

   Shutdown obtainServiceShutdown(String name);

   Spool obtainServiceSpool(String name);

   Statistics obtainServiceStatistics(String name);

   StorageControl obtainServiceStorageControl(String name);

   SystemManagement obtainServiceSystemManagement(String name);

   TaskControl obtainServiceTaskControl(String name);

   TaskManagement obtainServiceTaskManagement(String name);

   TcpIp obtainServiceTcpIp(String name);

   TcpIpService obtainServiceTcpIpService(String name);

   TDQueueManagement obtainServiceTDQueueManagement(String name);

   TemporaryStorageControl obtainServiceTemporaryStorageControl(String name);

   Terminal obtainServiceTerminal(String name);

   TraceControl obtainServiceTraceControl(String name);

   TraceManagement obtainServiceTraceManagement(String name);

   /**
    * Returns only the base type, for callers that need just the shared lifecycle and the service
    * entry point.
    */
   TransactionService obtainService(String name);

   Transaction obtainServiceTransaction(String name);

   TransientDataControl obtainServiceTransientDataControl(String name);

   TSManagement obtainServiceTSManagement(String name);

   Uow obtainServiceUow(String name);

   Volume obtainServiceVolume(String name);

   Vtam obtainServiceVtam(String name);

   Web obtainServiceWeb(String name);

   WriteMessage obtainServiceWriteMessage(String name);

   /**
    * An Enumeration has no remove and is walked once, so callers can only read through the active
    * services it yields.
    */
   Enumeration<TransactionService> getActiveTransactionServices();

   // Misc

   Context getNamingContext(Hashtable<?, ?> environment);

   /**
    * Parameters map String to String, while getObject and setObject hold any value under a String
    * key through a separate pair of accessors.
    */
   String getParameter(String key);

   void setParameter(String key, String value);

   /**
    * Returns every entry flattened into a single String; getParameter is the way to read one
    * value.
    */
   String getAllEnvironmentKeyValuePairs();

   Object getObject(String key);

   void setObject(String key, Object value);

   // IO

   OutputStream getOutputStream(String name) throws IOException;

   /**
    * Streams are looked up by name, and close takes that same name to release one.
    */
   InputStream getInputStream(String name) throws IOException;

   void close(String name) throws IOException;

   /**
    * Returns the named input as one byte array and, like the stream methods, declares IOException.
    */
   byte[] getInputBytes(String name) throws IOException;

   // Statistics

   Calendar getTaskStartTime();

   // Transactions

   String getTransactionId();

   /**
    * The identifier is a String, unlike getTransactionNumber, which returns an int.
    */
   void setTransactionId(String transactionId);

   BridgeFacility getPrincipalFacility();

   // Misc

   Object getInstanceData(Object key);

   /**
    * Instance data accepts any Object as its key, whereas setObject only takes String keys.
    */
   void setInstanceData(Object key, Object value);

   /**
    * Registration takes a Class object; removeInitializationClass takes the same Class to undo it.
    */
   void addInitializationClass(Class<?> initializationClass);

   void removeInitializationClass(Class<?> initializationClass);

   /**
    * All four lifecycle steps declare TransactionException, so callers must handle a failed
    * prepare or commit as a checked exception.
    */
   void prepare() throws TransactionException;

   void abort() throws TransactionException;

   void commit() throws TransactionException;

   void rollback() throws TransactionException;

   /**
    * Of the dump overloads, only this one takes the tags and arguments of a service call, and only
    * the no-argument dump declares no checked exception.
    */
   void dump(TransactionTags tags, Object[] args) throws TransactionException;

   void dump();

   void dump(Object object) throws TransactionException;

   void dump(Throwable throwable) throws TransactionException;

   void dump(String message, Object object) throws TransactionException;

   void dump(String message, Throwable throwable) throws TransactionException;

   /**
    * The type is an int and force is a separate flag; of the trace methods, only trace(String,
    * Throwable) declares no checked exception.
    */
   void trace(int type, String source, String message, boolean force) throws TransactionException;

   void trace(Object object) throws TransactionException;

   /**
    * traceEntry and traceExit take the same name, tags and arguments, so a call can be traced on
    * the way in and on the way out.
    */
   void traceEntry(String name, TransactionTags tags, Object[] args) throws TransactionException;

   void traceExit(String name, TransactionTags tags, Object[] args) throws TransactionException;

   void trace(String message, Throwable throwable);

   /**
    * Takes the cause, whether to dump, and an abend code; none of the abend forms, including
    * abendProgram, declares a checked exception.
    */
   void abend(Throwable throwable, boolean dump, String abendCode);

   void abend();

   void end();

   int getTransactionNumber();

   ProtocolHandler getProtocolHandler(String protocol, String name);

   ProtocolHandler getProtocolHandler(String protocol, String name, String option);

   TransactionQueue obtainTransactionQueue(String name);

   boolean exists(String name);

   /**
    * Four predicates report trace settings, while setTrace switches the trace type given as an int
    * on or off.
    */
   boolean isTraceSystem();

   boolean isTraceSystemOnly();

   boolean isTraceUser();

   boolean isTraceMaster();

   void setTrace(int type, boolean enabled);

   String[] getDefaultProtocols();

   /**
    * getSqlConnection can throw SQLException, while both setSqlConnection forms accept an untyped
    * Object and return a java.sql.Connection.
    */
   java.sql.Connection getSqlConnection(String name) throws SQLException;

   java.sql.Connection setSqlConnection(Object connection);

   java.sql.Connection setSqlConnection(String name, Object connection);

   /**
    * IllegalAccessError is an unchecked Error, so callers are not forced to catch it.
    */
   UserTransaction getUserTransaction() throws IllegalAccessError;

   /**
    * Changes the program level by a signed delta, tagged with a program name; getProgramLevel and
    * getCurrentProgramName read the current state.
    */
   void modifyProgramLevel(int delta, String programName);

   int getProgramLevel();

   String getCurrentProgramName();

   /**
    * The boolean result lets the caller tell whether the assignment was accepted.
    */
   boolean assign(String name, Object value);

   void setInitialParameters(String parameters);

   /**
    * Each control block has its own getter that returns raw bytes, rather than one lookup by name.
    */
   byte[] getACEE();

   byte[] getCOMMAREA();

   byte[] getCSA();

   byte[] getCWA();

   byte[] getEIB();

   byte[] getTCTUA();

   byte[] getTWA();

   /**
    * The communication area has this typed CommArea pair as well as the raw getCOMMAREA byte form.
    */
   void setCommArea(CommArea commArea);

   CommArea getCommArea();

   /**
    * The create flag is passed with the name to choose whether a channel that does not yet exist
    * is made.
    */
   CommChannel getChannel(String name, boolean create);

   void setChannel(CommChannel channel);

   void abendProgram(String abendCode);

   Environment getEnvironment();

   /**
    * Resolves a name from a system id, resource name and resource type, while getSysId takes a
    * single name.
    */
   String getBaseSysidName(String sysId, String resourceName, String resourceType);

   String getSysId(String name);

   String getTerminalId();

   /**
    * getCursorPosition and getAID return terminal input state as an int and a char.
    */
   int getCursorPosition();

   char getAID();

   /**
    * Session context and EJB object are held as plain Object, so callers must cast them to the
    * type they expect.
    */
   void setSessionContext(Object sessionContext);

   Object getSessionContext();

   void setEJBObject(Object ejbObject);

   Object getEJBObject();

   /**
    * Unlike the session context, the HTTP session is held with its servlet type.
    */
   HttpSession getHttpSession();

   void setHttpSession(HttpSession session);

   void cleanse();

   /**
    * Exposes the shared scheduler and a map from String keys to Thread for started transactions.
    */
   ScheduledExecutorService getThreadScheduler();

   Map<String, Thread> getStartedTransactions();

}
