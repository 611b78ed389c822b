/*
 * Parses a JCL deck in one pass inside the constructor, so a Deck is complete once built: jobs
 * holds each job with its raw text, and errors holds every message, which EBP.submit returns
 * instead of storing anything when the list is not empty. The constructor reads lines, tracks
 * in-stream data through dataEnd, joins continuation lines and hands each statement to statement,
 * which keeps the current job in job. Inside a JOBGROUP the JEC statements go through jec and
 * modifier into the JECJobGroup held in group, with owner telling whether a modifier attaches to a
 * GJOB or to the current job set.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A JCL deck as the batch server receives it: split into jobs at each JOB or JOBGROUP statement,
 * its statements checked (JOB, EXEC, DD and the JEC statements JOBGROUP, GJOB, JOBSET, SJOB,
 * ENDSET, AFTER, BEFORE, CONCURRENT, ENDGROUP), and a JOBGROUP ... ENDGROUP deck built into its
 * JECJobGroup. Only columns 1-71 of a statement count. Errors read "line n: error: text".
 */
public class Deck {
	/**
	 * One to eight characters, the first a letter or @, # or $; used for job, step, class and JEC
	 * names.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z@#$][A-Za-z0-9@#$]{0,7}");
	/**
	 * Either one name or two joined by a dot, as STEP1.SYSIN.
	 */
	private static final Pattern DDNAME = Pattern.compile(NAME + "(\\." + NAME + ")?");
	/**
	 * The left side of a keyword operand; a part whose text before '=' does not match, as 'A=B',
	 * counts as positional.
	 */
	private static final Pattern KEYWORD = Pattern.compile("[A-Za-z][A-Za-z0-9]*(\\.[A-Za-z@#$][A-Za-z0-9@#$]*)?");
	/**
	 * Statements that are kept and counted but whose operands are never checked.
	 */
	private static final Set<String> OTHER = Set.of("PROC", "PEND", "SET", "IF", "THEN", "ELSE", "ENDIF",
			"INCLUDE", "JCLLIB", "OUTPUT", "CNTL", "ENDCNTL", "XMIT", "COMMAND", "EXPORT", "SCHEDULE", "NOTIFY");
	private static final Set<String> JEC = Set.of("GJOB", "JOBSET", "SJOB", "ENDSET", "AFTER", "BEFORE",
			"CONCURRENT", "ENDGROUP");

	/** One job (or job group) of the deck. */
	public static class Job {
		public final String name;
		public final int line;
		public String jobClass;
		public JECJobGroup group;
		/**
		 * Counted once per statement with its continuations; comment, data and null lines are not
		 * counted.
		 */
		public int statements;
		/**
		 * Set by EXEC; a plain job without it is reported when the job ends.
		 */
		private boolean hasStep;
		/**
		 * The job's lines as submitted, comments and in-stream data included; lines read while no
		 * job is open go nowhere.
		 */
		private final StringBuilder text = new StringBuilder();

		Job(String name, int line) {
			this.name = name;
			this.line = line;
		}

		public String text() {
			return text.toString();
		}
	}

	public final List<Job> jobs = new ArrayList<Job>();
	public final List<String> errors = new ArrayList<String>();

	private Job job;
	private JECJobGroup group;
	private String owner;        // GJOB or JOBSET that the next AFTER/BEFORE/CONCURRENT belongs to
	private String dataEnd;      // delimiter of the in-stream data being read, else null
	/**
	 * True only for DD * without DLM, where a line starting with // also ends the data and is then
	 * read as a statement.
	 */
	private boolean dataEndsAtSlashes;
	/**
	 * True from an EXEC until the job ends, so a loose data line then opens a SYSIN stream instead
	 * of being an error.
	 */
	private boolean afterStep;
	/**
	 * One-based number of the last line read; for a continued statement it is the last
	 * continuation line, so errors and Job.line point there.
	 */
	private int lineNo;

	public Deck(String deckText) {
		String[] lines = deckText.split("\r?\n");
		int i = 0;
		while (i < lines.length) {
			String line = lines[i];
			int first = i++;
			lineNo = i;
			if (dataEnd != null) {
				// The delimiter line ends the data and stays in the job's text.
				if (line.startsWith(dataEnd)) {
					dataEnd = null;
					keep(line);
					continue;
				}
				// Under DD * a // line ends the data and falls through to be handled as a
				// statement; under DD DATA it is data.
				if (!(dataEndsAtSlashes && line.startsWith("//"))) {
					keep(line);
					continue;
				}
				dataEnd = null;
			}
			if (line.startsWith("//*") || line.startsWith("/*")) {
				keep(line);
				continue;
			}
			if (!line.startsWith("//")) {
				if (job != null && afterStep) {
					// data without a DD statement is the step's SYSIN
					dataEnd = "/*";
					dataEndsAtSlashes = true;
				} else {
					error("not a JCL statement");
				}
				keep(line);
				continue;
			}
			// Only columns 3-71 are read; text from column 72 on is ignored.
			String field = line.substring(2, Math.min(line.length(), 71));
			if (field.isBlank()) {
				// null statement: the end of the job
				keep(line);
				endJob();
				continue;
			}
			// A blank in column 3 means an unnamed statement, as // EXEC.
			String name = field.charAt(0) == ' ' ? "" : field.split(" ", 2)[0];
			String[] rest = field.substring(name.length()).trim().split(" ", 2);
			String op = rest[0].toUpperCase();
			String operands = rest.length > 1 ? operandField(rest[1].trim()) : "";
			boolean broken = false;
			// A continuation must start with "// " and is appended after its own comment is cut,
			// so DSN=A, followed by //  DISP=SHR joins to DSN=A,DISP=SHR.
			while (operands.endsWith(",") && !broken) {
				if (i < lines.length && lines[i].startsWith("// ") && !lines[i].substring(2).isBlank()) {
					String next = lines[i].substring(2, Math.min(lines[i].length(), 71));
					// The zero-based column of the first nonblank: for "//  DISP=SHR" it is 4,
					// column 5; above 15 means column 17 or later.
					int start = 2 + next.length() - next.stripLeading().length();
					i++;
					lineNo = i;
					if (start > 15) {
						error("a continuation must start in columns 4-16");
					}
					operands += operandField(next.trim());
				} else {
					error("the statement ends with a comma but no continuation follows");
					broken = true;
				}
			}
			// The raw lines from the first to the last continuation become the statement's text,
			// kept unchanged in the job.
			StringBuilder text = new StringBuilder();
			for (int k = first; k < i; k++) {
				text.append(lines[k]).append('\n');
			}
			statement(name, op, operands, text.toString());
		}
		if (group != null) {
			error("JOBGROUP " + group.Name() + " has no ENDGROUP");
		}
		// Closes the last job, so a final plain job without EXEC is still reported.
		endJob();
		// This message, without a line number, is added only when nothing else failed.
		if (jobs.isEmpty() && errors.isEmpty()) {
			errors.add("error: the deck has no JOB statement");
		}
	}

	/**
	 * The operands end at the first blank outside quotes; the rest is a comment.
	 */
	private static String operandField(String s) {
		boolean quoted = false;
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			// Each quote toggles, so a doubled quote inside a quoted string leaves quoted
			// unchanged and 'A B' C keeps 'A B'.
			if (c == '\'') quoted = !quoted;
			if (c == ' ' && !quoted) return s.substring(0, k);
		}
		return s;
	}

	private void keep(String line) {
		if (job != null) job.text.append(line).append('\n');
	}

	private void error(String text) {
		errors.add("line " + lineNo + ": error: " + text);
	}

	private void endJob() {
		if (job != null && job.group == null && !job.hasStep) {
			errors.add("line " + job.line + ": error: JOB " + job.name + " has no EXEC statement");
		}
		job = null;
		afterStep = false;
	}

	/**
	 * Splits the operands at the commas outside parentheses and quotes into positional values
	 * (key "" + index) and keyword values (upper-case key); null when they do not balance.
	 */
	private Map<String, String> operands(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		List<String> parts = new ArrayList<String>();
		int depth = 0, from = 0;
		boolean quoted = false;
		// A comma past the end closes the last part; splits happen only at depth zero outside
		// quotes, so A,(B,C) gives A and (B,C).
		for (int k = 0; k <= s.length(); k++) {
			char c = k < s.length() ? s.charAt(k) : ',';
			if (c == '\'') quoted = !quoted;
			if (quoted) continue;
			if (c == '(') depth++;
			if (c == ')') depth--;
			// A closing parenthesis with none open stops the scan, and the negative depth is
			// reported as unbalanced.
			if (depth < 0) break;
			if (c == ',' && depth == 0) {
				parts.add(s.substring(from, k));
				from = k + 1;
			}
		}
		if (quoted || depth != 0) {
			error(quoted ? "a quote is not closed" : "parentheses do not balance");
			return null;
		}
		int positional = 0;
		for (String p : parts) {
			int eq = p.indexOf('=');
			if (eq > 0 && KEYWORD.matcher(p.substring(0, eq)).matches()) {
				map.put(p.substring(0, eq).toUpperCase(), p.substring(eq + 1));
			} else if (!p.isEmpty() || positional > 0 || parts.size() > 1) {
				map.put("" + positional++, p);
			}
		}
		return map;
	}

	private boolean validName(String what, String name) {
		if (NAME.matcher(name).matches()) return true;
		// jec and modifier stop their work when this returns false.
		error(what + (name.isEmpty() ? " needs a name" : " name " + name + " is not valid"));
		return false;
	}

	private static String unquote(String s) {
		// Removes one pair of enclosing quotes; a single quote alone is left as it is.
		return s.length() > 1 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
	}

	private void statement(String name, String op, String operandText, String text) {
		if (op.equals("JOB") || op.equals("JOBGROUP")) {
			// A new JOB or JOBGROUP reports and drops an open group before the previous job is
			// ended.
			if (group != null) {
				error("JOBGROUP " + group.Name() + " has no ENDGROUP");
				group = null;
			}
			endJob();
			validName(op, name);
			job = new Job(name, lineNo);
			jobs.add(job);
		} else if (job == null) {
			// Such a statement is not kept in any job's text.
			error(op + " statement outside a job");
			return;
		}
		job.text.append(text);
		job.statements++;
		// OTHER statements return before operand parsing.
		if (OTHER.contains(op)) return;
		// The step counts before its operands are parsed, so an EXEC with bad operands still
		// satisfies the EXEC check.
		if (op.equals("EXEC")) job.hasStep = afterStep = true;
		Map<String, String> ops = operands(operandText);
		if (ops == null) return;
		if (op.equals("JOB")) {
			job.jobClass = ops.get("CLASS");
			if (job.jobClass != null && !NAME.matcher(job.jobClass).matches()) error("CLASS=" + job.jobClass + " is not valid");
			String typrun = ops.get("TYPRUN");
			if (typrun != null && !typrun.toUpperCase().matches("SCAN|HOLD|JCLHOLD|COPY")) error("TYPRUN=" + typrun + " is not valid");
		} else if (op.equals("JOBGROUP")) {
			jobGroup(ops);
		} else if (JEC.contains(op)) {
			if (group == null) {
				error(op + " outside a JOBGROUP");
			} else {
				jec(name, op, ops);
			}
		} else if (group != null) {
			error(op + " inside JOBGROUP " + group.Name());
		} else if (op.equals("EXEC")) {
			if (!name.isEmpty()) validName("step", name);
			// PGM= is taken first, then PROC=, then the first positional, as in EXEC MYPROC; a
			// name starting with *. is accepted as given.
			String pgm = ops.containsKey("PGM") ? ops.get("PGM") : ops.containsKey("PROC") ? ops.get("PROC") : ops.get("0");
			if (pgm == null || pgm.isEmpty()) {
				error("EXEC needs PGM= or a procedure name");
			} else if (!pgm.startsWith("*.") && !NAME.matcher(pgm).matches()) {
				error("program or procedure name " + pgm + " is not valid");
			}
		} else if (op.equals("DD")) {
			if (!name.isEmpty() && !DDNAME.matcher(name).matches()) error("DD name " + name + " is not valid");
			// The empty alternative of the pattern below accepts a DD with only keyword operands.
			String positional = ops.getOrDefault("0", "").toUpperCase();
			if (positional.equals("*") || positional.equals("DATA")) {
				// DLM='$$' makes $$ the delimiter, and with DLM even DD * data runs past // lines.
				dataEnd = ops.containsKey("DLM") ? unquote(ops.get("DLM")) : "/*";
				dataEndsAtSlashes = positional.equals("*") && !ops.containsKey("DLM");
			} else if (!positional.matches("|DUMMY|DYNAM")) {
				error("DD parameter " + positional + " is not valid");
			}
		} else {
			error(op.isEmpty() ? "the statement has no operation" : "unknown statement " + op);
		}
	}

	private void jobGroup(Map<String, String> ops) {
		// The group's id stays 0 until EBP.submit sets jobID when the deck is stored.
		group = new JECJobGroup(0);
		group.Name(job.name);
		job.group = group;
		owner = null;
		for (Map.Entry<String, String> e : ops.entrySet()) {
			String v = e.getValue();
			String uv = v.toUpperCase();
			try {
				// Positionals 0 and 1 are accounting and programmer data; an unknown enum value
				// makes valueOf throw IllegalArgumentException, reported below.
				switch (e.getKey()) {
					case "0": group.Acctinfo(v); break;
					case "1": group.Programmer(v); break;
					case "ERROR": group.Error(new Expression(unquote(v))); break;
					case "ONERROR": group.OnError(JECJobGroup.OnError.valueOf(uv)); break;
					case "TYPRUN": group.Type(JECJobGroup.Type.valueOf(uv)); break;
					case "USER": group.User(v); break;
					case "PASSWORD": group.Password(v); break;
					case "GROUP": group.Group(v); break;
					case "SECLABEL": group.SecLabel(v); break;
					case "SYSAFF": group.SysAff(v); break;
					case "SYSTEM": group.System(v); break;
					case "SCHENV": group.ScheduleEnvironment(v); break;
					default: error("JOBGROUP parameter " + e.getKey() + " is not valid");
				}
			} catch (IllegalArgumentException ex) {
				error(e.getKey() + "=" + v + " is not valid");
			}
		}
	}

	private void jec(String name, String op, Map<String, String> ops) {
		// A job set stays open after an SJOB, since owner is then SJOB.
		boolean inSet = "JOBSET".equals(owner) || "SJOB".equals(owner);
		switch (op) {
			case "GJOB":
			case "JOBSET":
				// An open set is reported here but not ended.
				if (inSet) error("JOBSET " + group.currentJobSet().Name() + " has no ENDSET");
				if (!validName(op, name)) return;
				if (op.equals("GJOB")) {
					group.addGJob(name);
				} else {
					group.addJobSet(name);
				}
				owner = op;
				// FLUSHTYP is removed from ops; no other operand of GJOB or JOBSET is examined.
				String flush = ops.remove("FLUSHTYP");
				if (flush != null) {
					JECJobGroup.FlushType ft = JECJobGroup.flushType(flush.toUpperCase());
					if (ft == null) error("FLUSHTYP=" + flush + " is not valid");
					if (op.equals("GJOB")) group.currentGJob().FlushType(ft); else group.currentJobSet().FlushType(ft);
				}
				break;
			case "SJOB":
				if (!inSet) {
					error("SJOB outside a JOBSET");
				} else if (validName(op, name)) {
					group.currentJobSet().addSJob(name);
					owner = "SJOB";
				}
				break;
			case "ENDSET":
				if (!inSet) error("ENDSET without JOBSET");
				// endJobSet is called even after the error.
				group.endJobSet();
				owner = null;
				break;
			case "ENDGROUP":
				if (inSet) error("JOBSET " + group.currentJobSet().Name() + " has no ENDSET");
				if (!name.isEmpty() && !name.equalsIgnoreCase(group.Name())) error("ENDGROUP " + name + " does not match JOBGROUP " + group.Name());
				// Modifier names are checked only here, so an AFTER may name a job that appears
				// later in the group.
				for (JECJobGroup.GJob g : group.GJobs()) checkNames(g.Modifiers());
				for (JECJobGroup.JobSet s : group.JobSets()) checkNames(s.Modifiers());
				group = null;
				owner = null;
				// ENDGROUP ends the job too, so statements after it need a new JOB or JOBGROUP.
				endJob();
				break;
			default:
				modifier(op, ops);
		}
	}

	private void modifier(String op, Map<String, String> ops) {
		if (owner == null) {
			error(op + " must follow a GJOB or JOBSET");
			return;
		}
		String names = ops.remove("NAME");
		if (names == null) {
			error(op + " needs NAME=");
			return;
		}
		// NAME=(A,B) or NAME='A' gives a list of plain names; quotes are removed before the outer
		// parentheses.
		String[] list = unquote(names).replaceAll("^\\((.*)\\)$", "$1").split(",");
		for (String n : list) {
			// One bad name drops the whole modifier before it is added.
			if (!validName(op + " NAME=", n)) return;
		}
		JECJobGroup.CardType ct = JECJobGroup.CardType.valueOf(op);
		// After an SJOB owner is not GJOB, so the modifier attaches to the current job set.
		if (owner.equals("GJOB")) group.currentGJob().addModifier(ct); else group.currentJobSet().addModifier(ct);
		// currentModifier is the one just added, so the names and operands below go to it.
		JECJobGroup.Modifier mod = group.currentModifier();
		for (String n : list) {
			mod.Name(n);
		}
		for (Map.Entry<String, String> e : ops.entrySet()) {
			String v = e.getValue();
			if (e.getKey().equals("WHEN")) {
				try {
					mod.When(new Expression(unquote(v)));
				} catch (IllegalArgumentException ex) {
					error("WHEN=" + v + ": " + ex.getMessage());
				}
			} else if (e.getKey().equals("ACTION") || e.getKey().equals("OTHERWISE")) {
				JECJobGroup.ModType mt = JECJobGroup.modType(v.toUpperCase());
				if (mt == null) error(e.getKey() + "=" + v + " is not valid");
				if (e.getKey().equals("ACTION")) mod.Action(mt); else mod.Otherwise(mt);
			} else {
				error(op + " parameter " + e.getKey() + " is not valid");
			}
		}
	}

	private void checkNames(List<JECJobGroup.Modifier> mods) {
		for (JECJobGroup.Modifier mod : mods) {
			for (String n : mod.Names()) {
				if (!group.isContained(n)) {
					error(mod.CardType() + " names " + n + ", which is not a job of JOBGROUP " + group.Name());
				}
			}
		}
	}
}
