/*
 * Holds the state of one running task and hands its programs services, queues, protocol handlers,
 * SQL connections, files, dumps and traces, building most of them by class name from the settings.
 * Settings are looked up first in the task's own parameters, then in the wrapped Environment.
 * Everything the task obtains is recorded in insertion-ordered collections. end and abend walk
 * these participants in order: services, then protocol handlers, then queues. release then forgets
 * them and closes the SQL connections this class opened itself. run ties it together: it pushes
 * the program name, links to the program, ends or abends the task, then pops the name.
 */
package com.welbenex.etp.transaction.env;

import com.welbenex.etp.transaction.api.*;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * The transaction environment of one task. Its settings come from an Environment (the servlet's
 * init-params under the web terminal, a Properties file standalone); the task's own parameters and
 * objects lie over them.
 * <p>
 * Settings read here:
 * <ul>
 * <li>service.&lt;name&gt;: class of a service; default com.welbenex.etp.transaction.services.&lt;name&gt;</li>
 * <li>queue.protocols: default queue protocols (first is used for names without PROTOCOL:), default INTERNAL;
 * queue.factory.&lt;PROTOCOL&gt;: factory class, default queue.TransactionQueueFactory&lt;PROTOCOL&gt;</li>
 * <li>protocol.&lt;protocol&gt;: class of a protocol handler; default journal.&lt;protocol&gt;</li>
 * <li>sysid (default ETP1), sysid.&lt;name&gt; for remote systems; terminal.id; input.path (directory of
 * getInputBytes names)</li>
 * <li>trace.system, trace.ei, trace.user, trace.single (true/false); trace.file, dump.file (default System.err)</li>
 * <li>sql.&lt;name&gt;: naming-context name of a DataSource</li>
 * </ul>
 * Queues are obtained as PROTOCOL:name; the factories and their queues are shared by all tasks of
 * the JVM. Services, queues and protocol handlers the task obtained take part in its prepare,
 * commit, rollback, end and abend.
 */
public class DefaultTransactionEnvironment implements TransactionEnvironment
{
	/**
	 * Prefixes of default class names: a service name, a factory protocol or a journal protocol is
	 * appended, e.g. SERVICES + "Counter" or FACTORY + "INTERNAL".
	 */
	private static final String SERVICES = "com.welbenex.etp.transaction.services.";
	private static final String FACTORY = "com.welbenex.etp.transaction.queue.TransactionQueueFactory";
	private static final String JOURNALS = "com.welbenex.etp.transaction.journal.";

	/**
	 * Shared by all instances; incrementAndGet in start gives the first task 1 and each later
	 * task, including one restarted by cleanse, the next number.
	 */
	private static final AtomicInteger tasks = new AtomicInteger();
	/**
	 * One factory per upper-case protocol for the whole JVM, filled lazily by factory(), where
	 * putIfAbsent keeps the first instance when two threads race.
	 */
	private static final Map<String, TransactionQueueFactory> factories = new ConcurrentHashMap<String, TransactionQueueFactory>();
	/**
	 * Shared by every instance and handed out live by getStartedTransactions; nothing in this
	 * class adds to it.
	 */
	private static final Map<String, Thread> startedTransactions = new ConcurrentHashMap<String, Thread>();
	/**
	 * Created lazily under the class lock in getThreadScheduler.
	 */
	private static ScheduledExecutorService scheduler;

	private final Environment environment;
	/**
	 * Consulted before the environment by getParameter. Hashtable rejects null keys and values, so
	 * the setters remove an entry instead of storing null.
	 */
	private final Hashtable<String, String> parameters = new Hashtable<String, String>();
	private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
	private final Hashtable<Object, Object> instanceData = new Hashtable<Object, Object>();
	/**
	 * LinkedHashMap keeps the order in which services were obtained, which is the order each()
	 * visits them in prepare, commit, end and abend.
	 */
	private final Map<String, TransactionService> services = new LinkedHashMap<String, TransactionService>();
	/**
	 * Keyed protocol:name, so one protocol with two reference names yields two handlers.
	 */
	private final Map<String, ProtocolHandler> handlers = new LinkedHashMap<String, ProtocolHandler>();
	/**
	 * Queues joined to the unit of work; obtainTransactionQueue adds each one once.
	 */
	private final List<TransactionQueue> queues = new ArrayList<TransactionQueue>();
	private final List<Class<?>> initializationClasses = new ArrayList<Class<?>>();
	/**
	 * Streams opened by getOutputStream or getInputStream, keyed by the caller's name so
	 * close(name) can find them.
	 */
	private final Map<String, Object> streams = new Hashtable<String, Object>();
	private final Map<String, CommChannel> channels = new Hashtable<String, CommChannel>();
	/**
	 * Named connections. obtainedConnections lists the subset this class opened itself, which
	 * release closes; connections put in by setSqlConnection(name, ...) are left open.
	 */
	private final Map<String, java.sql.Connection> sqlConnections = new Hashtable<String, java.sql.Connection>();
	private final List<java.sql.Connection> obtainedConnections = new Vector<java.sql.Connection>();
	/**
	 * Stack of program names: modifyProgramLevel pushes and pops at the end, and
	 * getCurrentProgramName reads the last one.
	 */
	private final List<String> programs = new ArrayList<String>();
	/**
	 * Indexed by the TRACE_SYSTEM, TRACE_EI, TRACE_USER and TRACE_SINGLE constants; start fills it
	 * from the settings.
	 */
	private final boolean[] trace = new boolean[4];

	private int taskNumber;
	private Calendar taskStartTime;
	private String transactionId;
	private BridgeFacility facility;
	private CommArea commArea;
	private CommChannel channel;
	private java.sql.Connection sqlConnection;
	/**
	 * Storage areas made on first request by area() and dropped by cleanse.
	 */
	private byte[] acee, csa, cwa, eib, tctua, twa;
	private Object sessionContext;
	private Object ejbObject;
	private HttpSession httpSession;
	private PrintStream traceStream;
	private PrintStream dumpStream;

	/**
	 * A task whose settings are the given environment (e.g. the web terminal's
	 * HTMLServletEnvironment over the servlet init-params).
	 */
	public DefaultTransactionEnvironment(Environment environment)
	{
		// A null environment becomes a new DefaultEnvironment, so later get calls need no null
		// checks. It must be assigned before start(), which reads the trace settings through it.
		this.environment = environment == null ? new DefaultEnvironment() : environment;
		start();
	}

	/**
	 * Also called by cleanse, so a cleansed instance gets a fresh task number and start time, and
	 * its trace flags are read again.
	 */
	private void start()
	{
		taskNumber = tasks.incrementAndGet();
		taskStartTime = Calendar.getInstance();
		trace[TRACE_SYSTEM] = flag("trace.system");
		trace[TRACE_EI] = flag("trace.ei");
		trace[TRACE_USER] = flag("trace.user");
		trace[TRACE_SINGLE] = flag("trace.single");
	}

	private boolean flag(String key)
	{
		// parseBoolean is true only for "true" in any letter case; a missing setting (null) or any
		// other text gives false.
		return Boolean.parseBoolean(getParameter(key));
	}

	/** The facility (terminal or bridge) the task runs for; none standalone. */
	public void setPrincipalFacility(BridgeFacility facility)
	{
		this.facility = facility;
	}

	/**
	 * Runs a program as this task: links to it with the COMMAREA, then ends the task (commit), or
	 * abends it (rollback, dump) when the program throws.
	 */
	public void run(Linkable program, CommArea commarea)
	{
		// Stored before the link so getCommArea and getCOMMAREA answer while the program runs.
		setCommArea(commarea);
		String name = program.getClass().getSimpleName();
		// Pushed before the link and popped in finally, so getCurrentProgramName names this
		// program while it runs and in any abend record.
		modifyProgramLevel(1, name);
		try
		{
			program.link(this, commarea, facility, environment);
			// end runs only when link returned normally; a RuntimeException thrown by end itself
			// is caught below like one from the program.
			end();
		}
		catch (RuntimeException e)
		{
			// A HandledTransactionException keeps its own code, as thrown by abendProgram. Another
			// TransactionException gives AEI plus its response code, so response 16 gives AEI16.
			// Any other runtime exception gives ASRA.
			abend(e, true, e instanceof HandledTransactionException ? ((HandledTransactionException)e).getAbendCode()
					: e instanceof TransactionException ? "AEI" + ((TransactionException)e).getResponseCode() : "ASRA");
			// Rethrown after the abend so the caller still sees the failure; Errors are not caught
			// here and skip the abend, though finally still runs.
			throw e;
		}
		finally
		{
			modifyProgramLevel(-1, name);
			// Runs after the name is popped, on success and failure alike.
			program.close();
		}
	}

	/**
	 * Runs a program standalone: <code>DefaultTransactionEnvironment settings.properties
	 * program-class [transid]</code>.
	 */
	public static void main(String[] args) throws Exception
	{
		// Fewer than two arguments prints the usage line and exits with status 8.
		if (args.length < 2)
		{
			System.err.println("usage: DefaultTransactionEnvironment settings.properties program-class [transid]");
			System.exit(8);
		}
		DefaultEnvironment settings = new DefaultEnvironment();
		// try-with-resources closes the settings file even when load fails.
		try (InputStream in = new FileInputStream(args[0]))
		{
			settings.load(in);
		}
		DefaultTransactionEnvironment env = new DefaultTransactionEnvironment(settings);
		// The optional third argument becomes the transaction id; without it the id stays null.
		env.setTransactionId(args.length > 2 ? args[2] : null);
		try
		{
			// The program class is loaded by name and built through its no-argument constructor,
			// then run with no COMMAREA.
			env.run((Linkable)Class.forName(args[1]).getDeclaredConstructor().newInstance(), null);
		}
		catch (TransactionException e)
		{
			// A TransactionException, already abended and rethrown by run, is reported with RESP
			// and RESP2 and exits with status 12; other exceptions propagate out of main.
			System.err.println("Abend: " + e.getMessage() + " RESP " + e.getResponseCode() + " RESP2 " + e.getResponseCode2());
			System.exit(12);
		}
	}

	// service layer

	/**
	 * The task's instance of the service: class service.&lt;name&gt; or services.&lt;name&gt;, made
	 * and initialized on first use. A service that cannot be had raises INVREQ (16).
	 */
	public synchronized TransactionService obtainService(String name)
	{
		// Synchronized like the other collection methods, so two threads asking for one name in
		// the same task get one instance.
		TransactionService service = services.get(name);
		if (service == null)
		{
			String className = getParameter("service." + name);
			// service.<name> overrides the default SERVICES + name, so Counter resolves to the
			// services package's Counter class unless service.Counter is set.
			service = (TransactionService)newInstance(className != null ? className : SERVICES + name, name);
			// Initialized before it is cached: if initialize throws, nothing is stored and the
			// next call tries again.
			service.initialize(this);
			services.put(name, service);
		}
		return service;
	}

	private static Object newInstance(String className, String what)
	{
		try
		{
			// Needs an accessible no-argument constructor; a missing class, a failing constructor
			// or a link error becomes TransactionException with response 16 and RESP2 0.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException | LinkageError e)
		{
			throw new TransactionException(e, "No service " + what + " (" + className + ")", 16, 0);
		}
	}

	private <T> T obtain(Class<T> type, String name)
	{
		// The caller's name selects the service only when a service.<name> setting exists;
		// otherwise the interface's simple name is the key, so obtainServiceCounter("X") without
		// service.X gives the task's "Counter" instance.
		String key = name != null && getParameter("service." + name) != null ? name : type.getSimpleName();
		// type.cast throws ClassCastException when the configured class does not implement the
		// requested interface.
		return type.cast(obtainService(key));
	}

	/**
	 * Each accessor below only delegates to obtain; its interface's simple name is the default key
	 * and default class suffix.
	 */
	public AcquireTerminal obtainServiceAcquireTerminal(String name) { return obtain(AcquireTerminal.class, name); }
	public Activity obtainServiceActivity(String name) { return obtain(Activity.class, name); }
	public AutoInstallModel obtainServiceAutoInstallModel(String name) { return obtain(AutoInstallModel.class, name); }
	public BasicMappingSupport obtainServiceBasicMappingSupport(String name) { return obtain(BasicMappingSupport.class, name); }
	public Bts obtainServiceBts(String name) { return obtain(Bts.class, name); }
	public BtsEvent obtainServiceBtsEvent(String name) { return obtain(BtsEvent.class, name); }
	public BuiltInFunction obtainServiceBuiltInFunction(String name) { return obtain(BuiltInFunction.class, name); }
	public CfdtPool obtainServiceCfdtPool(String name) { return obtain(CfdtPool.class, name); }
	/**
	 * Connection here is the api interface; the JDBC type is always written out as
	 * java.sql.Connection in this class.
	 */
	public Connection obtainServiceConnection(String name) { return obtain(Connection.class, name); }
	public Container obtainServiceContainer(String name) { return obtain(Container.class, name); }
	public Counter obtainServiceCounter(String name) { return obtain(Counter.class, name); }
	public Creation obtainServiceCreation(String name) { return obtain(Creation.class, name); }
	public DatabaseManagement obtainServiceDatabaseManagement(String name) { return obtain(DatabaseManagement.class, name); }
	public DateTime obtainServiceDateTime(String name) { return obtain(DateTime.class, name); }
	public DistributedProcessing obtainServiceDistributedProcessing(String name) { return obtain(DistributedProcessing.class, name); }
	public Document obtainServiceDocument(String name) { return obtain(Document.class, name); }
	public DocTemplate obtainServiceDocTemplate(String name) { return obtain(DocTemplate.class, name); }
	public DsName obtainServiceDsName(String name) { return obtain(DsName.class, name); }
	public DumpControl obtainServiceDumpControl(String name) { return obtain(DumpControl.class, name); }
	public DumpManagement obtainServiceDumpManagement(String name) { return obtain(DumpManagement.class, name); }
	public Dli obtainServiceDLI(String name) { return obtain(Dli.class, name); }
	public Ejb obtainServiceEjb(String name) { return obtain(Ejb.class, name); }
	public Exci obtainServiceExci(String name) { return obtain(Exci.class, name); }
	public Exit obtainServiceExit(String name) { return obtain(Exit.class, name); }
	public ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram(String name) { return obtain(ExecuteInterfaceProgram.class, name); }
	public Fepi obtainServiceFepi(String name) { return obtain(Fepi.class, name); }
	/**
	 * Fully qualified because java.io.File is imported for the file helpers.
	 */
	public com.welbenex.etp.transaction.api.File obtainServiceFile(String name) { return obtain(com.welbenex.etp.transaction.api.File.class, name); }
	public FileControl obtainServiceFileControl(String name) { return obtain(FileControl.class, name); }
	public Gds obtainServiceGds(String name) { return obtain(Gds.class, name); }
	public InquireReqId obtainServiceInquireReqId(String name) { return obtain(InquireReqId.class, name); }
	public Irc obtainServiceIrc(String name) { return obtain(Irc.class, name); }
	public IntervalControl obtainServiceIntervalControl(String name) { return obtain(IntervalControl.class, name); }
	public JournalManagement obtainServiceJournalManagement(String name) { return obtain(JournalManagement.class, name); }
	public JournalModel obtainServiceJournalModel(String name) { return obtain(JournalModel.class, name); }
	public Journal obtainServiceJournal(String name) { return obtain(Journal.class, name); }
	public Mail obtainServiceMail(String name) { return obtain(Mail.class, name); }
	public MessageQueue obtainServiceMessageQueue(String name) { return obtain(MessageQueue.class, name); }
	public ModeName obtainServiceModeName(String name) { return obtain(ModeName.class, name); }
	public Operator obtainServiceOperator(String name) { return obtain(Operator.class, name); }
	public BatchDataInterchange obtainServiceBatchDataInterchange(String name) { return obtain(BatchDataInterchange.class, name); }
	public Partner obtainServicePartner(String name) { return obtain(Partner.class, name); }
	public Profile obtainServiceProfile(String name) { return obtain(Profile.class, name); }
	public ProgramControl obtainServiceProgramControl(String name) { return obtain(ProgramControl.class, name); }
	public Program obtainServiceProgram(String name) { return obtain(Program.class, name); }
	public Recovery obtainServiceRecovery(String name) { return obtain(Recovery.class, name); }
	public RequestModel obtainServiceRequestModel(String name) { return obtain(RequestModel.class, name); }
	public ResetTime obtainServiceResetTime(String name) { return obtain(ResetTime.class, name); }
	public Security obtainServiceSecurity(String name) { return obtain(Security.class, name); }
	public Shutdown obtainServiceShutdown(String name) { return obtain(Shutdown.class, name); }
	public Spool obtainServiceSpool(String name) { return obtain(Spool.class, name); }
	public Statistics obtainServiceStatistics(String name) { return obtain(Statistics.class, name); }
	public StorageControl obtainServiceStorageControl(String name) { return obtain(StorageControl.class, name); }
	public SystemManagement obtainServiceSystemManagement(String name) { return obtain(SystemManagement.class, name); }
	public TaskControl obtainServiceTaskControl(String name) { return obtain(TaskControl.class, name); }
	public TaskManagement obtainServiceTaskManagement(String name) { return obtain(TaskManagement.class, name); }
	public TcpIp obtainServiceTcpIp(String name) { return obtain(TcpIp.class, name); }
	public TcpIpService obtainServiceTcpIpService(String name) { return obtain(TcpIpService.class, name); }
	public TDQueueManagement obtainServiceTDQueueManagement(String name) { return obtain(TDQueueManagement.class, name); }
	public TemporaryStorageControl obtainServiceTemporaryStorageControl(String name) { return obtain(TemporaryStorageControl.class, name); }
	public Terminal obtainServiceTerminal(String name) { return obtain(Terminal.class, name); }
	public TraceControl obtainServiceTraceControl(String name) { return obtain(TraceControl.class, name); }
	public TraceManagement obtainServiceTraceManagement(String name) { return obtain(TraceManagement.class, name); }
	public Transaction obtainServiceTransaction(String name) { return obtain(Transaction.class, name); }
	public TransientDataControl obtainServiceTransientDataControl(String name) { return obtain(TransientDataControl.class, name); }
	public TSManagement obtainServiceTSManagement(String name) { return obtain(TSManagement.class, name); }
	public Uow obtainServiceUow(String name) { return obtain(Uow.class, name); }
	public Volume obtainServiceVolume(String name) { return obtain(Volume.class, name); }
	public Vtam obtainServiceVtam(String name) { return obtain(Vtam.class, name); }
	public Web obtainServiceWeb(String name) { return obtain(Web.class, name); }
	public WriteMessage obtainServiceWriteMessage(String name) { return obtain(WriteMessage.class, name); }

	public synchronized Enumeration<TransactionService> getActiveTransactionServices()
	{
		// A snapshot copy: services in obtained order, then protocol handlers; later obtains do
		// not show in an enumeration already returned.
		Vector<TransactionService> all = new Vector<TransactionService>(services.values());
		all.addAll(handlers.values());
		return all.elements();
	}

	// settings, parameters and objects

	/**
	 * The context the environment holds under Environment.INITIAL_CONTEXT, else a new
	 * InitialContext: of the factory the setting java.naming.factory.initial names (standalone,
	 * org.eclipse.jetty.jndi.InitialContextFactory gives an in-memory one), else the default one
	 * (Jetty's under the web terminal).
	 */
	public Context getNamingContext(Hashtable<?, ?> env)
	{
		// A Context placed in the environment wins over everything, including the env argument.
		Object context = environment.get(Environment.INITIAL_CONTEXT);
		if (context instanceof Context)
		{
			return (Context)context;
		}
		String factory = getParameter(Context.INITIAL_CONTEXT_FACTORY);
		// The factory setting applies only when the caller passes no env; a caller's env is used
		// as given.
		if (env == null && factory != null)
		{
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put(Context.INITIAL_CONTEXT_FACTORY, factory);
			env = properties;
		}
		try
		{
			return new InitialContext(env);
		}
		catch (NamingException e)
		{
			// A NamingException becomes TransactionException with response 16.
			throw new TransactionException(e, 16);
		}
	}

	public String getParameter(String key)
	{
		// Task parameters shadow settings: after setParameter("sysid", "B"), getParameter("sysid")
		// gives B even if the environment holds A.
		String value = parameters.get(key);
		if (value == null)
		{
			Object setting = environment.get(key);
			// Settings that are not Strings, such as objects stored under Environment keys, read
			// as null here.
			value = setting instanceof String ? (String)setting : null;
		}
		return value;
	}

	public void setParameter(String key, String value)
	{
		if (value == null)
		{
			// Removing rather than storing is what lets a cleared parameter fall back to the
			// environment's value again.
			parameters.remove(key);
		}
		else
		{
			parameters.put(key, value);
		}
	}

	public String getAllEnvironmentKeyValuePairs()
	{
		return environment.getAllEnvironmentKeyValuePairs();
	}

	public Object getObject(String key)
	{
		return objects.get(key);
	}

	public void setObject(String key, Object value)
	{
		// Hashtable refuses null values, so a null value removes the key instead.
		if (value == null)
		{
			objects.remove(key);
		}
		else
		{
			objects.put(key, value);
		}
	}

	// IO

	private File file(String name)
	{
		File file = new File(name);
		String path = getParameter("input.path");
		// Relative names resolve under input.path: with input.path set to data, "in.txt" becomes
		// data/in.txt, while an absolute name stays as it is.
		return file.isAbsolute() || path == null ? file : new File(path, name);
	}

	public OutputStream getOutputStream(String name) throws IOException
	{
		// Opened for appending, so repeated runs add to the file rather than replace it.
		OutputStream out = new FileOutputStream(file(name), true);
		// Recorded under the caller's name, which close(name) later uses.
		streams.put(name, out);
		return out;
	}

	/** The file (under input.path) or else the class-path resource of that name; null if neither. */
	public InputStream getInputStream(String name) throws IOException
	{
		File file = file(name);
		// The file comes first; only when no regular file exists is the class path searched, with
		// the plain name rather than the input.path one.
		InputStream in = file.isFile() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream(name);
		// A missing resource yields null and nothing is recorded.
		if (in != null)
		{
			streams.put(name, in);
		}
		return in;
	}

	public void close(String name) throws IOException
	{
		// Removed whether or not it can be closed; an unknown name does nothing.
		Object stream = streams.remove(name);
		if (stream instanceof java.io.Closeable)
		{
			((java.io.Closeable)stream).close();
		}
	}

	public byte[] getInputBytes(String name) throws IOException
	{
		// Reads through getInputStream, so the file-then-class-path order holds here too.
		InputStream in = getInputStream(name);
		if (in == null)
		{
			return null;
		}
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			// close(name) runs even when reading fails, so the stream never stays in the map after
			// this call.
			close(name);
		}
	}

	public Calendar getTaskStartTime()
	{
		return taskStartTime;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public BridgeFacility getPrincipalFacility()
	{
		return facility;
	}

	public Object getInstanceData(Object key)
	{
		return instanceData.get(key);
	}

	public void setInstanceData(Object key, Object value)
	{
		instanceData.put(key, value);
	}

	public void addInitializationClass(Class<?> initializationClass)
	{
		initializationClasses.add(initializationClass);
	}

	public void removeInitializationClass(Class<?> initializationClass)
	{
		initializationClasses.remove(initializationClass);
	}

	// unit of work

	private interface Step
	{
		/**
		 * One phase of the unit of work applied to one participant, which is a TransactionService
		 * (services and protocol handlers) or a TransactionQueue.
		 */
		void on(Object participant);
	}

	/** Runs a step on every participant; the first error is thrown after all have had it. */
	private void each(Step step)
	{
		List<Object> all;
		synchronized (this)
		{
			// Participants are copied under the lock and the steps run outside it, so a slow step
			// does not hold the task's monitor against other threads.
			all = new ArrayList<Object>(services.values());
			all.addAll(handlers.values());
			all.addAll(queues);
		}
		RuntimeException first = null;
		for (Object participant : all)
		{
			try
			{
				step.on(participant);
			}
			catch (RuntimeException e)
			{
				// Later failures are dropped; only the first is thrown, and only after every
				// participant has had the step.
				first = first == null ? e : first;
			}
		}
		if (first != null)
		{
			throw first;
		}
	}

	public void prepare() throws TransactionException
	{
		// Services and handlers get prepare; anything else is cast to TransactionQueue, since
		// queues are the only other participants each() collects.
		each(p -> { if (p instanceof TransactionService) ((TransactionService)p).prepare(); else ((TransactionQueue)p).prepare(); });
	}

	public void abort() throws TransactionException
	{
		// Queues have no abort of their own, so they roll back.
		each(p -> { if (p instanceof TransactionService) ((TransactionService)p).abort(); else ((TransactionQueue)p).rollback(); });
	}

	public void commit() throws TransactionException
	{
		each(p -> { if (p instanceof TransactionService) ((TransactionService)p).commit(); else ((TransactionQueue)p).commit(); });
	}

	public void rollback() throws TransactionException
	{
		each(p -> { if (p instanceof TransactionService) ((TransactionService)p).rollback(); else ((TransactionQueue)p).rollback(); });
	}

	/** Ends the task: every participant is prepared, then ends (commits); the task forgets them. */
	public void end()
	{
		try
		{
			// If any participant fails prepare, the end step is skipped for all of them, but
			// release still runs in finally.
			prepare();
			each(p -> { if (p instanceof TransactionService) ((TransactionService)p).end(); else ((TransactionQueue)p).end(); });
		}
		finally
		{
			// Runs on success and failure, so after end the task keeps no participants or
			// connections it obtained by name.
			release();
		}
	}

	/** Abends the task: every participant abends (rolls back); the task forgets them. */
	public void abend()
	{
		try
		{
			// Every participant gets abend even if an earlier one throws; the first error surfaces
			// after release.
			each(p -> { if (p instanceof TransactionService) ((TransactionService)p).abend(); else ((TransactionQueue)p).abend(); });
		}
		finally
		{
			release();
		}
	}

	/**
	 * Abends the task after keeping what happened as object _handle_exception (a
	 * HandledTransactionException), with a dump when asked.
	 */
	public void abend(Throwable throwable, boolean dump, String abendCode)
	{
		// An exception that already is a HandledTransactionException is kept as is; anything else,
		// or null, is wrapped with the current program, the web user, the sysid (ETP1 when unset),
		// the terminal and the transaction id.
		setObject("_handle_exception", throwable instanceof HandledTransactionException ? throwable : new HandledTransactionException(throwable,
				throwable == null ? "Abend " + abendCode : throwable.getMessage(), abendCode, getCurrentProgramName(), remoteUser(),
				getParameter("sysid") == null ? "ETP1" : getParameter("sysid"), getTerminalId(), transactionId));
		if (dump)
		{
			// The dump is written before any participant abends.
			dump("Abend " + abendCode, throwable);
		}
		abend();
	}

	private synchronized void release()
	{
		services.clear();
		handlers.clear();
		queues.clear();
		// Removes every map entry whose value this class opened, so only connections set through
		// setSqlConnection(name, ...) survive a release.
		sqlConnections.values().removeAll(obtainedConnections);
		for (java.sql.Connection connection : obtainedConnections)
		{
			try
			{
				// Each close is tried on its own; one failure does not stop the rest.
				connection.close();
			}
			catch (SQLException e)
			{
				// the connection is unusable anyway: nothing more to give back
			}
		}
		// Cleared after closing so a later release does not close them again.
		obtainedConnections.clear();
	}

	// dump and trace

	private synchronized PrintStream dumpStream()
	{
		// Opened on first use and kept for the life of the instance; cleanse does not reset it.
		if (dumpStream == null)
		{
			dumpStream = stream("dump.file");
		}
		return dumpStream;
	}

	private synchronized PrintStream traceStream()
	{
		if (traceStream == null)
		{
			traceStream = stream("trace.file");
		}
		return traceStream;
	}

	private PrintStream stream(String key)
	{
		String name = getParameter(key);
		if (name == null)
		{
			// With no file setting, output goes to System.err.
			return System.err;
		}
		try
		{
			// Appends with autoflush, so each println reaches the file at once.
			return new PrintStream(new FileOutputStream(name, true), true);
		}
		catch (IOException e)
		{
			// A file that cannot be opened raises TransactionException with response 17.
			throw new TransactionException(e, 17);
		}
	}

	/** Task data, then what each active service tells about itself. */
	public void dump(TransactionTags tags, Object[] args) throws TransactionException
	{
		// Header through dump(String, Object), e.g. "Task: 3 transaction T1 program P terminal
		// T42" for task 3.
		dump("Task", taskNumber + " transaction " + transactionId + " program " + getCurrentProgramName() + " terminal " + getTerminalId());
		for (Enumeration<TransactionService> e = getActiveTransactionServices(); e.hasMoreElements();)
		{
			// Protocol handlers are included because getActiveTransactionServices lists them after
			// the services.
			e.nextElement().dump(this, tags, args);
		}
	}

	public void dump()
	{
		dump((TransactionTags)null, (Object[])null);
	}

	/** A byte[] as hexadecimal and characters, 16 bytes a line; anything else as its text. */
	public void dump(Object object) throws TransactionException
	{
		PrintStream out = dumpStream();
		// Throwables print their stack trace to the dump stream.
		if (object instanceof Throwable)
		{
			((Throwable)object).printStackTrace(out);
		}
		else if (object instanceof byte[])
		{
			byte[] data = (byte[])object;
			// 20 bytes give two lines at offsets 00000000 and 00000010; the second shows 4 bytes
			// and pads the other 12 positions with blanks, keeping the character column aligned.
			for (int i = 0; i < data.length; i += 16)
			{
				StringBuilder hex = new StringBuilder(String.format("%08X ", i));
				StringBuilder chars = new StringBuilder();
				for (int j = i; j < i + 16; j++)
				{
					// Each byte is two hex digits, with a blank after every fourth byte, so a line
					// shows four groups of four.
					hex.append(j < data.length ? String.format("%02X", data[j]) : "  ").append(j % 4 == 3 ? " " : "");
					// Only printable ASCII, 32 to 126, shows as itself; every other byte,
					// including negative ones, shows as a dot.
					chars.append(j >= data.length ? ' ' : data[j] >= 32 && data[j] < 127 ? (char)data[j] : '.');
				}
				out.println(hex.append(' ').append(chars));
			}
		}
		else
		{
			out.println(object);
		}
	}

	public void dump(Throwable throwable) throws TransactionException
	{
		dump((Object)throwable);
	}

	public void dump(String message, Object object) throws TransactionException
	{
		// A byte[] gets nothing after the colon and its contents follow as hex lines; any other
		// object is printed with String.valueOf, so null prints as "null".
		dumpStream().println(message + ": " + (object instanceof byte[] ? "" : String.valueOf(object)));
		// Throwables also get their stack trace beneath the header.
		if (object instanceof byte[] || object instanceof Throwable)
		{
			dump(object);
		}
	}

	public void dump(String message, Throwable throwable) throws TransactionException
	{
		dump(message, (Object)throwable);
	}

	/** Written when forced or when the master (system) trace is on; type is the trace number. */
	public void trace(int type, String source, String message, boolean force) throws TransactionException
	{
		// force writes regardless of the flags; otherwise only the system flag counts, not
		// trace.user or trace.single.
		if (force || isTraceMaster())
		{
			traceStream().println("TRACE " + taskNumber + " " + type + " " + source + " " + message);
		}
	}

	public void trace(Object object) throws TransactionException
	{
		if (isTraceMaster())
		{
			traceStream().println("TRACE " + taskNumber + " " + object);
		}
	}

	public void traceEntry(String name, TransactionTags tags, Object[] args) throws TransactionException
	{
		// Entry and exit lines depend on the EI flag alone, not on the master flag; tags prints
		// through its toString and args is not printed.
		if (trace[TRACE_EI])
		{
			traceStream().println("ENTRY " + taskNumber + " " + name + " " + tags);
		}
	}

	public void traceExit(String name, TransactionTags tags, Object[] args) throws TransactionException
	{
		if (trace[TRACE_EI])
		{
			// Two spaces after EXIT align these lines with the ENTRY lines.
			traceStream().println("EXIT  " + taskNumber + " " + name + " " + tags);
		}
	}

	public void trace(String message, Throwable throwable)
	{
		if (isTraceMaster())
		{
			traceStream().println("TRACE " + taskNumber + " " + message);
			// The stack trace goes to the same stream after the message line.
			throwable.printStackTrace(traceStream());
		}
	}

	public boolean isTraceSystem()
	{
		return trace[TRACE_SYSTEM];
	}

	public boolean isTraceSystemOnly()
	{
		// True only when the system flag is on and the other three are all off.
		return trace[TRACE_SYSTEM] && !trace[TRACE_EI] && !trace[TRACE_USER] && !trace[TRACE_SINGLE];
	}

	public boolean isTraceUser()
	{
		return trace[TRACE_USER];
	}

	public boolean isTraceMaster()
	{
		// The same element as the system flag, so turning TRACE_SYSTEM off silences every trace
		// method except forced calls and entry/exit lines.
		return trace[TRACE_SYSTEM];
	}

	public void setTrace(int type, boolean enabled)
	{
		// type indexes the four-element array directly; a value outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		trace[type] = enabled;
	}

	public int getTransactionNumber()
	{
		// The task number from the shared counter.
		return taskNumber;
	}

	// protocol handlers and queues

	public ProtocolHandler getProtocolHandler(String protocol, String name)
	{
		return getProtocolHandler(protocol, name, null);
	}

	/**
	 * The task's handler of the protocol (class protocol.&lt;protocol&gt;, else
	 * journal.&lt;protocol&gt;) for the reference name, made and initialized on first use.
	 */
	public synchronized ProtocolHandler getProtocolHandler(String protocol, String name, String option)
	{
		String key = protocol + ":" + name;
		ProtocolHandler handler = handlers.get(key);
		if (handler == null)
		{
			String className = getParameter("protocol." + protocol);
			// The protocol also names the default journal class; a failure is reported as "No
			// service <protocol>" with response 16.
			handler = (ProtocolHandler)newInstance(className != null ? className : JOURNALS + protocol, protocol);
			// initialize and setReference both happen before caching, so a handler that fails
			// either is not kept.
			handler.initialize(this);
			handler.setReference(name);
			handlers.put(key, handler);
		}
		return handler;
	}

	public String[] getDefaultProtocols()
	{
		String protocols = getParameter("queue.protocols");
		// Splits on commas with any blanks around them: "JMS , INTERNAL" gives JMS then INTERNAL,
		// and split() uses the first.
		return (protocols == null ? "INTERNAL" : protocols).trim().split("\\s*,\\s*");
	}

	private TransactionQueueFactory factory(String protocol)
	{
		// Lookup without a lock on the ConcurrentHashMap; two threads may each build a factory,
		// but putIfAbsent below keeps only one.
		TransactionQueueFactory factory = factories.get(protocol);
		if (factory == null)
		{
			String className = getParameter("queue.factory." + protocol);
			try
			{
				// queue.factory.<PROTOCOL> overrides FACTORY + protocol, so INTERNAL resolves to
				// TransactionQueueFactoryINTERNAL by default.
				factory = (TransactionQueueFactory)Class.forName(className != null ? className : FACTORY + protocol).getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException | ClassCastException | LinkageError e)
			{
				// A protocol with no loadable factory gives null and is not cached, so each later
				// lookup tries loading again.
				return null;
			}
			TransactionQueueFactory other = factories.putIfAbsent(protocol, factory);
			factory = other != null ? other : factory;
		}
		return factory;
	}

	/** {protocol, name} of PROTOCOL:name; a name without a known protocol gets the default one. */
	private String[] split(String spec)
	{
		int colon = spec.indexOf(':');
		// "jms:orders" has its colon at 3 and, when a JMS factory loads, becomes {JMS, orders};
		// the protocol is upper-cased while the name keeps its case.
		if (colon > 0 && factory(spec.substring(0, colon).toUpperCase()) != null)
		{
			// Only the first colon splits, so "PIPE:a:b" gives the name "a:b".
			return new String[] { spec.substring(0, colon).toUpperCase(), spec.substring(colon + 1) };
		}
		// A leading colon, no colon or an unknown prefix keeps the whole spec as the name, e.g.
		// "FOO:bar" with no FOO factory becomes {INTERNAL, FOO:bar} when queue.protocols is unset.
		return new String[] { getDefaultProtocols()[0], spec };
	}

	/**
	 * The queue PROTOCOL:name (e.g. INTERNAL:ORDERS, JMS:orders, PIPE:a&gt;b); null when spec is
	 * null or the protocol has no factory. The queue takes part in the task's unit of work.
	 */
	public TransactionQueue obtainTransactionQueue(String spec)
	{
		if (spec == null)
		{
			return null;
		}
		String[] name = split(spec);
		TransactionQueueFactory factory = factory(name[0]);
		// The factory is called outside the task lock; only the queue list is guarded.
		TransactionQueue queue = factory == null ? null : factory.obtainTransactionQueue(name[1], this);
		synchronized (this)
		{
			// contains compares by equals, so one queue is added once and sees each phase only
			// once per task.
			if (queue != null && !queues.contains(queue))
			{
				queues.add(queue);
			}
		}
		return queue;
	}

	public boolean exists(String spec)
	{
		if (spec == null)
		{
			return false;
		}
		String[] name = split(spec);
		// Only checks; the queue is neither obtained nor joined to the unit of work.
		TransactionQueueFactory factory = factory(name[0]);
		return factory != null && factory.exists(name[1], this);
	}

	// SQL

	/** The task's connection of that name: from the DataSource the setting sql.&lt;name&gt; names. */
	public java.sql.Connection getSqlConnection(String name) throws SQLException
	{
		if (name == null)
		{
			// A null name gives the default connection from setSqlConnection(Object), without any
			// lookup.
			return sqlConnection;
		}
		java.sql.Connection connection = sqlConnections.get(name);
		if (connection == null)
		{
			String ds = getParameter("sql." + name);
			try
			{
				// The naming name is sql.<name> when set, else the name itself: "ORDERS" with
				// sql.ORDERS=jdbc/orders looks up jdbc/orders. A result that is not a DataSource
				// throws ClassCastException.
				connection = ((DataSource)getNamingContext(null).lookup(ds != null ? ds : name)).getConnection();
			}
			catch (NamingException e)
			{
				// Naming failures surface as SQLException with the NamingException as cause.
				throw new SQLException(e);
			}
			sqlConnections.put(name, connection);
			// Recorded so release closes it when the task ends or abends.
			obtainedConnections.add(connection);
		}
		return connection;
	}

	public java.sql.Connection setSqlConnection(Object connection)
	{
		java.sql.Connection old = sqlConnection;
		// The previous connection is returned to the caller, not closed.
		sqlConnection = (java.sql.Connection)connection;
		return old;
	}

	public java.sql.Connection setSqlConnection(String name, Object connection)
	{
		// Hashtable put and remove return the previous mapping, which the caller gets back; a
		// connection put here is not in obtainedConnections, so release neither closes nor forgets
		// it.
		return connection == null ? sqlConnections.remove(name) : sqlConnections.put(name, (java.sql.Connection)connection);
	}

	public UserTransaction getUserTransaction() throws IllegalAccessError
	{
		Object transaction = environment.get(Environment.USER_TRANSACTION);
		// Null when the environment holds no UserTransaction.
		return transaction instanceof UserTransaction ? (UserTransaction)transaction : null;
	}

	// programs

	public synchronized void modifyProgramLevel(int delta, String programName)
	{
		// delta 2 pushes the name twice; delta -2 pops two, stopping early on an empty stack;
		// delta 0 changes nothing.
		if (delta > 0)
		{
			for (int i = 0; i < delta; i++)
			{
				programs.add(programName);
			}
		}
		else
		{
			for (int i = 0; i < -delta && !programs.isEmpty(); i++)
			{
				programs.remove(programs.size() - 1);
			}
		}
	}

	public synchronized int getProgramLevel()
	{
		return programs.size();
	}

	public synchronized String getCurrentProgramName()
	{
		return programs.isEmpty() ? null : programs.get(programs.size() - 1);
	}

	public boolean assign(String name, Object value)
	{
		if (name == null)
		{
			return false;
		}
		setObject(name, value);
		return true;
	}

	/** Parameters given as key=value pairs separated by commas or new lines. */
	public void setInitialParameters(String parameters)
	{
		if (parameters == null)
		{
			return;
		}
		// "a=1, b = 2\nc" sets a to 1 and b to 2 and skips c; only the first '=' splits, so
		// "k=x=y" sets k to x=y.
		for (String pair : parameters.split("[,\\n]"))
		{
			int eq = pair.indexOf('=');
			// A pair with no '=' or starting with '=' is ignored.
			if (eq > 0)
			{
				setParameter(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}

	// system areas: sizes from the settings acee.size, csa.size, cwa.size, eib.size, tctua.size, twa.size

	private byte[] area(byte[] area, String name, int size)
	{
		// Once made, an area stays; later size settings have no effect until cleanse.
		if (area != null)
		{
			return area;
		}
		String setting = getParameter(name + ".size");
		// The size setting is trimmed and parsed; non-numeric text throws NumberFormatException
		// and a negative size NegativeArraySizeException.
		return new byte[setting == null ? size : Integer.parseInt(setting.trim())];
	}

	public synchronized byte[] getACEE()
	{
		// The assignment caches the new array in the field, so every caller of the task shares one
		// area.
		return acee = area(acee, "acee", 256);
	}

	public byte[] getCOMMAREA()
	{
		// Null when no COMMAREA was set, as in the standalone run.
		return commArea == null ? null : commArea.toByteArray();
	}

	public synchronized byte[] getCSA()
	{
		return csa = area(csa, "csa", 512);
	}

	public synchronized byte[] getCWA()
	{
		return cwa = area(cwa, "cwa", 512);
	}

	public synchronized byte[] getEIB()
	{
		return eib = area(eib, "eib", 85);
	}

	public synchronized byte[] getTCTUA()
	{
		return tctua = area(tctua, "tctua", 256);
	}

	public synchronized byte[] getTWA()
	{
		return twa = area(twa, "twa", 256);
	}

	public void setCommArea(CommArea commArea)
	{
		this.commArea = commArea;
	}

	public CommArea getCommArea()
	{
		return commArea;
	}

	public CommChannel getChannel(String name, boolean create)
	{
		CommChannel result = channels.get(name);
		// Made only when create is true; otherwise an unknown name gives null.
		if (result == null && create)
		{
			result = new CommChannel(name);
			channels.put(name, result);
		}
		return result;
	}

	public void setChannel(CommChannel channel)
	{
		this.channel = channel;
		// A null channel only clears the current one; any other is also registered by name, so
		// getChannel finds it later.
		if (channel != null)
		{
			channels.put(channel.getName(), channel);
		}
	}

	/** The signed-in user of the web terminal's request; none standalone. */
	private String remoteUser()
	{
		Object request = environment.get(Environment.HTTP_SERVLET_REQUEST);
		// Null outside the web terminal, or when the request has no signed-in user.
		return request instanceof HttpServletRequest ? ((HttpServletRequest)request).getRemoteUser() : null;
	}

	/** ABEND ABCODE(code): the task abends with that code. */
	public void abendProgram(String abendCode)
	{
		// Thrown, not returned: run's catch sees a HandledTransactionException and abends with
		// this same code.
		throw new HandledTransactionException(null, "Abend " + abendCode, abendCode, getCurrentProgramName(), remoteUser(),
				getParameter("sysid") == null ? "ETP1" : getParameter("sysid"), getTerminalId(), transactionId);
	}

	public Environment getEnvironment()
	{
		return environment;
	}

	/**
	 * The setting prefix + sysId + "." + name when sysId is given and it exists, else prefix + name;
	 * null when neither is set.
	 */
	public String getBaseSysidName(String prefix, String sysId, String name)
	{
		// prefix "file.", sysId "SYSB" and name "CUST" read file.SYSB.CUST first and fall back to
		// file.CUST.
		String value = sysId == null ? null : getParameter(prefix + sysId + "." + name);
		return value != null ? value : getParameter(prefix + name);
	}

	/** The system id if it is this system (setting sysid, default ETP1) or a known one (sysid.&lt;id&gt;); else null. */
	public String getSysId(String name)
	{
		if (name == null)
		{
			return null;
		}
		String local = getParameter("sysid");
		// With no sysid setting, getSysId("ETP1") gives ETP1; getSysId("SYSB") gives SYSB only if
		// sysid.SYSB is set, else null.
		return name.equals(local == null ? "ETP1" : local) || getParameter("sysid." + name) != null ? name : null;
	}

	public String getTerminalId()
	{
		if (facility != null)
		{
			try
			{
				// Any RuntimeException from the facility falls through to the terminal.id setting.
				return facility.getCurrentTaskInformation().getTerminalId();
			}
			catch (RuntimeException e)
			{
				// no task information: fall back to the setting
			}
		}
		return getParameter("terminal.id");
	}

	public int getCursorPosition()
	{
		Object cursor = getObject("cursor");
		// 0 when no Integer is stored under cursor.
		return cursor instanceof Integer ? (Integer)cursor : 0;
	}

	public char getAID()
	{
		Object aid = getObject("aid");
		// An apostrophe when no Character is stored under aid.
		return aid instanceof Character ? (Character)aid : '\'';
	}

	public void setSessionContext(Object sessionContext)
	{
		this.sessionContext = sessionContext;
	}

	public Object getSessionContext()
	{
		return sessionContext;
	}

	public void setEJBObject(Object ejbObject)
	{
		this.ejbObject = ejbObject;
	}

	public Object getEJBObject()
	{
		return ejbObject;
	}

	public HttpSession getHttpSession()
	{
		return httpSession;
	}

	public void setHttpSession(HttpSession session)
	{
		this.httpSession = session;
	}

	/** Forgets the task's state and starts a new task on the same settings. */
	public synchronized void cleanse()
	{
		// release comes first, so obtained SQL connections are closed before the map is emptied;
		// the facility, sessions, EJB object, trace and dump streams and initialization classes
		// survive.
		release();
		parameters.clear();
		objects.clear();
		instanceData.clear();
		channels.clear();
		sqlConnections.clear();
		programs.clear();
		streams.clear();
		commArea = null;
		channel = null;
		sqlConnection = null;
		acee = csa = cwa = eib = tctua = twa = null;
		transactionId = null;
		// start reads the trace flags again after the parameters were cleared, so they now come
		// from the environment alone.
		start();
	}

	public ScheduledExecutorService getThreadScheduler()
	{
		// The class lock guards the lazy creation, so one pool serves all instances.
		synchronized (DefaultTransactionEnvironment.class)
		{
			if (scheduler == null)
			{
				// Two daemon threads, both named etp-scheduler; as daemons they do not keep the
				// JVM alive.
				scheduler = Executors.newScheduledThreadPool(2, r -> {
					Thread t = new Thread(r, "etp-scheduler");
					t.setDaemon(true);
					return t;
				});
			}
			return scheduler;
		}
	}

	public Map<String, Thread> getStartedTransactions()
	{
		// The live shared map, not a copy.
		return startedTransactions;
	}
}
