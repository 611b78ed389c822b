package com.welbenex.ebp;

import com.welbenex.jcl.Deck;
import com.welbenex.jcl.JECJobGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The batch server: its settings, its job classes and jobs, and the store they are kept in. As
 * the web application's listener it opens the store under the home directory when the
 * application starts (the system property ebp.home, else the context parameter ebp.home, else
 * java.io.tmpdir/ebp) and closes it when the application stops. Optional settings are read from
 * home/ebp.properties (storefilename, default ebpstore).
 */
public class EBP implements ServletContextListener {
	/**
	 * The only service named in the messages that checkAll writes.
	 */
	public static enum Services { DEFINE }

	/** Request parameters by name, and the messages of the answer. */
	public static class ParmsDict extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;
		/**
		 * The answer's messages, kept apart from the parameter values. writeXML sends them after
		 * the values.
		 */
		final List<String> messages = new ArrayList<String>();
	}

	private static final Logger LOGGER = Logger.getLogger("com.welbenex.ebp");
	private static final String TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.welbenex.pgm.messages");

	private static String home;
	private static final Properties properties = new Properties();
	static final Map<String, JobClass> jobClasses = new TreeMap<String, JobClass>();
	static final Map<String, Initiator> initiators = new TreeMap<String, Initiator>();
	static final Map<Integer, EBPPersistent> jobs = new TreeMap<Integer, EBPPersistent>();
	static final Map<Integer, JobOutput> outputs = new TreeMap<Integer, JobOutput>();
	private static int lastJobId;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// The system property wins over the context parameter. The context parameter is only the
		// fallback value.
		String dir = System.getProperty("ebp.home", sce.getServletContext().getInitParameter("ebp.home"));
		start(dir != null ? dir : System.getProperty("java.io.tmpdir") + File.separator + "ebp");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		stop();
	}

	/**
	 * Opens the store under homeDir and restores every object kept in it. The store's input file
	 * is deleted when it is closed, so each restored object is written again to the new output.
	 */
	public static synchronized void start(String homeDir) {
		// Every map is cleared and refilled below, so start may be called again on the same class.
		home = homeDir;
		new File(home).mkdirs();
		properties.clear();
		// The default is set first so that a storefilename in ebp.properties overrides it.
		properties.setProperty("storefilename", "ebpstore");
		File settings = new File(home, "ebp.properties");
		if (settings.isFile()) {
			try (InputStream in = new FileInputStream(settings)) {
				properties.load(in);
			} catch (IOException e) {
				log(true, "HCI001E", new Object[]{settings + ": " + e});
			}
		}
		jobClasses.clear();
		initiators.clear();
		jobs.clear();
		outputs.clear();
		lastJobId = 0;
		EBPPersistent.TurnOn();
		EBPPersistent.Init();
		Object o;
		// Each restored object goes into the map for its kind. A JobGroup also registers its JEC
		// model.
		while ((o = EBPPersistent.restore()) != null) {
			if (o instanceof JobClass) {
				jobClasses.put(((JobClass) o).name(), (JobClass) o);
			} else if (o instanceof Initiator) {
				initiators.put(((Initiator) o).name, (Initiator) o);
			} else if (o instanceof JobInput) {
				jobs.put(((JobInput) o).id, (JobInput) o);
			} else if (o instanceof JobGroup) {
				jobs.put(((JobGroup) o).id, (JobGroup) o);
				JECJobGroup.addJECJobGroup(((JobGroup) o).jec);
			} else if (o instanceof JobOutput) {
				outputs.put(((JobOutput) o).id, (JobOutput) o);
			} else {
				log(true, "HCI001E", new Object[]{"store line not restored: " + o});
			}
		}
		// All objects are written again in one pass, in map order: job classes, initiators, jobs,
		// then outputs.
		List<EBPPersistent> all = new ArrayList<EBPPersistent>(jobClasses.values());
		all.addAll(initiators.values());
		all.addAll(jobs.values());
		all.addAll(outputs.values());
		for (EBPPersistent p : all) {
			p.save();
		}
		// Takes the highest id in jobs or outputs, so ids keep rising across restarts. With jobs
		// up to 7 and outputs up to 9, the next job gets 10.
		lastJobId = Math.max(jobs.isEmpty() ? 0 : ((TreeMap<Integer, EBPPersistent>) jobs).lastKey(),
				outputs.isEmpty() ? 0 : ((TreeMap<Integer, JobOutput>) outputs).lastKey());
		log(false, "HCI001I", new Object[]{"batch server started in " + home + " with " + jobClasses.size()
				+ " job classes and " + jobs.size() + " jobs"});
	}

	public static synchronized void stop() {
		EBPPersistent.Finish();
		EBPPersistent.TurnOff();
	}

	public static String getHome() {
		return home;
	}

	public static String getPropertyString(String name) {
		return properties.getProperty(name);
	}

	/**
	 * A new SimpleDateFormat is made on each call because one instance cannot be shared between
	 * threads.
	 */
	static String timestamp(Date date) {
		return new SimpleDateFormat(TIMESTAMP).format(date);
	}

	public static Date parseTimestamp(String text) {
		try {
			return new SimpleDateFormat(TIMESTAMP).parse(text);
		} catch (ParseException e) {
			// An unparseable text gives null rather than an exception.
			return null;
		}
	}

	/**
	 * Reads the elements of a stored object in order, giving each tag to field with the document
	 * positioned on its value.
	 */
	public static void read(EBPPersistent.XMLDoc xmlDoc, BiConsumer<String, EBPPersistent.XMLDoc> field) {
		// A null document reads nothing. Reading stops at the first null tag.
		while (xmlDoc != null && xmlDoc.moreTags()) {
			String nextTag = xmlDoc.nextTag();
			if (nextTag == null) {
				return;
			}
			field.accept(nextTag, xmlDoc);
		}
	}

	/** JCL kept in Base64, so that a store line stays one line and holds no markup. */
	static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}

	/** An element of a stored object: empty when the value is null. */
	static String tag(String name, Object value) {
		// For example, tag("cc", null) gives <cc/>, and tag("cc", 4) gives <cc>4</cc>.
		return value == null ? "<" + name + "/>" : "<" + name + ">" + value + "</" + name + ">";
	}

	private static String format(String msgId, Object[] args) {
		return msgId + " " + MessageFormat.format(MESSAGES.getString(msgId), args);
	}

	/**
	 * Writes the message to the server log; with console also to System.err.
	 */
	public static void log(boolean console, String msgId, Object[] args) {
		String text = format(msgId, args);
		// The level comes from the id's last letter: HCI001E is SEVERE, a W is WARNING, anything
		// else INFO.
		LOGGER.log(msgId.endsWith("E") ? Level.SEVERE : msgId.endsWith("W") ? Level.WARNING : Level.INFO, text);
		if (console) System.err.println(text);
	}

	/**
	 * Writes the message to the server log and adds it to the answer.
	 */
	public static void log(ParmsDict dict, String msgId, Object[] args) {
		log(false, msgId, args);
		dict.messages.add(format(msgId, args));
	}

	/**
	 * Checks each required and optional request parameter against the pattern at its index and
	 * fills absent optional ones with their defaults. Returns true on failure, with the messages
	 * in out.
	 */
	public static boolean checkAll(HttpServletRequest request, Services service, String[] reqNames, Pattern[] reqTypes,
			String[] optNames, Pattern[] optTypes, String[] optDefaults, ParmsDict out) {
		boolean failed = false;
		// One index runs over both lists. reqTypes must be as long as reqNames, and optTypes and
		// optDefaults as long as optNames.
		for (int i = 0; i < reqNames.length + optNames.length; i++) {
			boolean required = i < reqNames.length;
			String name = required ? reqNames[i] : optNames[i - reqNames.length];
			Pattern type = required ? reqTypes[i] : optTypes[i - reqNames.length];
			String value = request.getParameter(name);
			if (value == null && !required) {
				// Defaults are put into out as they are, without a check against the pattern.
				value = optDefaults[i - reqNames.length];
			} else if (value == null) {
				log(out, "HCI700E", new Object[]{service, name});
				failed = true;
				// A missing required parameter is not put into out. A value that does not match is
				// still put in.
				continue;
			} else if (!type.matcher(value).matches()) {
				log(out, "HCI701E", new Object[]{service, name, value});
				failed = true;
			}
			out.put(name, value);
		}
		return failed;
	}

	/**
	 * Creates or replaces the job class named in the parameters and stores it. True on failure.
	 */
	public static synchronized boolean defineJobClass(ParmsDict parms) {
		// The class is stored before it goes into the map, so a failed save leaves the map
		// unchanged. A class of the same name is replaced.
		JobClass jobClass = new JobClass(parms);
		if (jobClass.save()) return true;
		jobClasses.put(jobClass.name(), jobClass);
		log(parms, "HCI710I", new Object[]{jobClass.name()});
		return false;
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added after it are not escaped a second
		// time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void writeXML(HttpServletResponse response, String rootTag, ParmsDict dict) throws IOException {
		response.setContentType("text/xml; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.print("<" + rootTag + ">");
		// Values are written sorted by name, then the messages.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(dict).entrySet()) {
			out.print("<" + e.getKey() + ">" + escape(e.getValue()) + "</" + e.getKey() + ">");
		}
		for (String m : dict.messages) {
			out.print("<message>" + escape(m) + "</message>");
		}
		out.println("</" + rootTag + ">");
	}

	public static void genXMLDocument(String rootTag, HttpServletResponse response, ParmsDict dict) throws IOException {
		writeXML(response, rootTag, dict);
	}

	/**
	 * Answers 400 with an error document: the request path and the messages.
	 */
	public static void genError(HttpServletResponse response, String requestURI, ParmsDict dict) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		// Only the messages are carried over, not the request parameters.
		ParmsDict error = new ParmsDict();
		error.put("uri", requestURI);
		error.messages.addAll(dict.messages);
		writeXML(response, "error", error);
	}

	/**
	 * Checks a deck; unless scan is set, stores each of its jobs as a JobInput (a JOBGROUP as a
	 * JobGroup). Returns the answer lines: the errors (each with "error"), else one line per job.
	 */
	public static synchronized List<String> submit(String deckText, String user, boolean scan) {
		Deck deck = new Deck(deckText);
		List<String> answer = new ArrayList<String>(deck.errors);
		// Every class is checked before anything is stored, so one undefined class stores no job
		// of the deck. Names are compared in upper case, as JobClass keeps them.
		for (Deck.Job job : deck.jobs) {
			if (job.jobClass != null && !jobClasses.containsKey(job.jobClass.toUpperCase())) {
				answer.add("line " + job.line + ": error: job class " + job.jobClass.toUpperCase() + " is not defined");
			}
		}
		if (!answer.isEmpty()) return answer;
		for (Deck.Job job : deck.jobs) {
			String kind = job.group == null ? "JOB" : "JOBGROUP";
			if (scan) {
				answer.add(kind + " " + job.name + ": " + job.statements + " statements scanned, RC=0");
				continue;
			}
			// lastJobId moves on only after a successful save. A job that fails to store uses no
			// id.
			int id = lastJobId + 1;
			EBPPersistent p;
			if (job.group == null) {
				p = new JobInput(id, job.name, job.jobClass == null ? null : job.jobClass.toUpperCase(), user, job.text());
			} else {
				// The id is set before the save, so the stored JEC model carries it.
				job.group.jobID = id;
				p = new JobGroup(id, user, job.group, job.text());
			}
			if (p.save()) {
				answer.add("error: " + kind + " " + job.name + " could not be stored");
				continue;
			}
			lastJobId = id;
			jobs.put(id, p);
			if (job.group != null) JECJobGroup.addJECJobGroup(job.group);
			log(false, "HCI720I", new Object[]{jobId(id), job.name, user});
			answer.add(jobId(id) + " " + job.name + " submitted");
		}
		return answer;
	}

	static String jobId(int id) {
		// For example, 7 gives JOB00007. Above 99999 the number just grows wider.
		return String.format("JOB%05d", id);
	}

	/**
	 * One line per job, oldest first: id name kind class state cc user submitted, blank-separated,
	 * "-" for a value that is not set.
	 */
	public static synchronized List<String> listJobs() {
		List<String> lines = new ArrayList<String>();
		// jobs holds only JobInput and JobGroup objects, in id order, which is also submission
		// order.
		for (EBPPersistent p : jobs.values()) {
			boolean group = p instanceof JobGroup;
			int id = group ? ((JobGroup) p).id : ((JobInput) p).id;
			String name = group ? ((JobGroup) p).jec.Name() : ((JobInput) p).name;
			String jobClass = group ? null : ((JobInput) p).jobClass;
			String user = group ? ((JobGroup) p).user : ((JobInput) p).user;
			Date submitted = group ? ((JobGroup) p).submitted : ((JobInput) p).submitted;
			// A job counts as OUTPUT once an output record with the same id exists.
			JobOutput out = outputs.get(id);
			lines.add(String.join(" ", jobId(id), name, group ? "JOBGROUP" : "JOB", dash(jobClass),
					out == null ? "INPUT" : "OUTPUT", dash(out == null ? null : out.cc), dash(user),
					timestamp(submitted)));
		}
		return lines;
	}

	private static String dash(Object value) {
		// For example, both null and "" print as "-".
		return value == null || value.toString().isEmpty() ? "-" : value.toString();
	}
}
