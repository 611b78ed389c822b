/*
 * Sorts SORTIN into SORTOUT by loading the records into a temporary SQL table and running one
 * query that filters, orders and sums them. main reads the control cards, and parse turns them
 * into the static expression, include and sum. sort then reads that state, so parse must run
 * before it. sort splits SORTIN into records and stores each named field as a column of its own.
 * It writes the result rows back as records, and with SUM it overwrites the summed fields of the
 * first row of each key group. Every failure becomes return code 16 with a logged message.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SqlSortExpression;
import com.welbenex.pgm.sort.fields.SumField;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sort step that sorts through SQL. SORTIN's records are loaded into a work table of the
 * database named by the settings hsort.url, hsort.user and hsort.password, with one column for each
 * field the statements name; the query built by SqlSortExpression selects (INCLUDE/OMIT COND=),
 * orders (SORT FIELDS=) and sums (SUM FIELDS=) them, and the rows go to SORTOUT. Records are of
 * LRECL bytes when SORTIN's DCB says RECFM=F..., else lines. Return code 0, or 16 with the reason on
 * SYSOUT.
 */
public class HSORT {

	/**
	 * The step's return code; main resets it on each run and passes it to goodBye and System.exit.
	 */
	static public int utilRC = 0;

	/**
	 * Splits operand text into C'..' or X'..' literals (a doubled quote stays inside the literal),
	 * runs of other characters, and single parentheses or '='. Commas and blanks only separate
	 * tokens, so FIELDS=(1,5,CH,A) gives FIELDS, =, (, 1, 5, CH, A, ).
	 */
	private static final Pattern TOKEN = Pattern.compile("[CX]'(?:[^']|'')*'|[^,()=\\s]+|[()=]");

	/**
	 * Filled by parse and read by sort: the conditions, INCLUDE (true) versus OMIT (false), and
	 * whether any SUM statement was seen, even SUM FIELDS=NONE.
	 */
	private static SqlSortExpression expression;
	private static boolean include;
	private static boolean sum;

	/**
	 * The sign convention of zoned-decimal fields: true (setting hsort.signflag=ASCII, the default)
	 * for the ASCII one, negative digits in zone 7; false (HOST) for the host overpunch letters.
	 */
	public static boolean isSignFlagASCII() {
		// With the setting absent the comparison with null is false, so ASCII is the result.
		return !"HOST".equalsIgnoreCase(Utils.getPropertyString("hsort.signflag"));
	}

	/**
	 * Falls back to dflt only when neither a utility nor a system property is set.
	 */
	private static String setting(String key, String dflt) {
		String value = Utils.getPropertyString(key);
		return value != null ? value : dflt;
	}

	public static void main(String[] argv) {
		Utils.parseArgs(argv);
		Utils.SYSPRINT = Utils.setupDD("SYSOUT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome("HSORT");
		Utils.loadUtilProperties("HSORT");
		Utils.readControlCards();
		Utils.echoControlCards(null);
		for (String arg : Utils.UtilArgs)
			Utils.log(false, "HCI206W", arg);

		utilRC = 0;
		try {
			parse(Utils.ControlCards);
			String sortin = Utils.getDSNPath("SORTIN");
			String sortout = Utils.getDSNPath("SORTOUT");
			// When both DDs are missing only SORTIN is reported.
			if (sortin == null || sortout == null) {
				Utils.log(false, "HCI207E", sortin == null ? "SORTIN" : "SORTOUT");
				utilRC = 16;
			} else if (!Files.isReadable(Paths.get(sortin))) {
				Utils.log(false, "HCI252E", "SORTIN");
				utilRC = 16;
			} else {
				sort(sortin, sortout);
			}
		} catch (IllegalArgumentException | IOException e) {
			Utils.log(false, "HCI205E", e.getMessage());
			utilRC = 16;
		} catch (SQLException e) {
			Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
			utilRC = 16;
		}

		Utils.goodBye("HSORT", utilRC);
		System.exit(utilRC);
	}

	/**
	 * Reads SORT FIELDS=(p,m,f,A|D,...)|COPY, INCLUDE|OMIT COND=(p,m,f,op,constant,AND|OR,...) and
	 * SUM FIELDS=(p,m,f,...)|NONE, each with an optional FORMAT=f for fields given without one.
	 */
	static void parse(List<String> cards) {
		// Starts from fresh state on each call, so a second parse keeps nothing from the first.
		expression = new SqlSortExpression();
		expression.sortConditions = new ArrayList<SortCondition>();
		expression.includeConditions = new ArrayList<IncludeCondition>();
		expression.sumFields = new ArrayList<SumField>();
		include = true;
		sum = false;
		boolean sorted = false;
		String stmt = "";
		for (String card : cards) {
			// A card ending in a comma continues the statement, so "SORT FIELDS=(1,5,CH,A,"
			// followed by "6,2,BI,D)" forms one statement.
			stmt += card.trim();
			if (stmt.endsWith(","))
				continue;
			String[] t = stmt.split("\\s+", 2);
			String op = t[0].toUpperCase();
			stmt = "";
			try {
				Map<String, List<String>> kw = operands(t.length > 1 ? t[1] : "");
				String format = kw.containsKey("FORMAT") ? kw.get("FORMAT").get(0) : null;
				// Each statement needs its key operand (COND for INCLUDE/OMIT, FIELDS otherwise)
				// and allows only FORMAT besides it.
				List<String> f = kw.get(op.equals("INCLUDE") || op.equals("OMIT") ? "COND" : "FIELDS");
				if (f == null || kw.size() > (format == null ? 1 : 2))
					throw new IllegalArgumentException();
				// Only the first SORT is taken; a second one reaches the final else and is
				// rejected.
				if (op.equals("SORT") && !sorted) {
					sorted = true;
					if (!f.equals(List.of("COPY")))
						for (int i = 0; i < f.size();) {
							// A field has its own format when its third token is not A or D. For
							// (1,5,CH,A) the index moves by 3 to the order A; with FORMAT=CH,
							// (1,5,A) moves by 2.
							boolean own = !f.get(i + 2).matches("(?i)[AD]");
							ComplexExpression e = field(f, i, own ? f.get(i + 2) : format);
							i += own ? 3 : 2;
							String order = f.get(i++);
							if (!order.matches("(?i)[AD]"))
								throw new IllegalArgumentException();
							e.isAscending = order.equalsIgnoreCase("A");
							expression.sortConditions.add(new SortCondition(e));
						}
				} else if ((op.equals("INCLUDE") || op.equals("OMIT")) && expression.includeConditions.isEmpty()) {
					include = op.equals("INCLUDE");
					condition(f, format);
				} else if (op.equals("SUM") && !sum) {
					sum = true;
					if (!f.equals(List.of("NONE")))
						for (int i = 0; i < f.size();) {
							// A SUM field's third token is its format unless it is a number, which
							// starts the next field. For (5,4,ZD,10,3,PD), 5,4 takes ZD and 10,3
							// takes PD, and the size check lets the last field omit its format.
							boolean own = i + 2 < f.size() && !f.get(i + 2).matches("\\d+");
							ComplexExpression e = field(f, i, own ? f.get(i + 2) : format);
							i += own ? 3 : 2;
							if (e.format != ExpressionFormat.BI && e.format != ExpressionFormat.ZD && e.format != ExpressionFormat.PD)
								throw new IllegalArgumentException("FORMAT " + e.format + " CANNOT BE SUMMED");
							expression.sumFields.add(new SumField(e.start, e.fieldOffset, e.format));
						}
				} else {
					throw new IllegalArgumentException();
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(op + " STATEMENT IS NOT VALID"
						+ (e.getMessage() != null && e instanceof IllegalArgumentException ? ": " + e.getMessage() : ""));
			}
		}
		// A final card ending in a comma leaves a statement unfinished.
		if (!stmt.isEmpty())
			throw new IllegalArgumentException("CONTINUATION CARD EXPECTED");
		// SUM groups by the sort keys, so it cannot run without SORT FIELDS.
		if (sum && expression.sortConditions.isEmpty())
			throw new IllegalArgumentException("SUM NEEDS SORT FIELDS");
	}

	/** KEY=value and KEY=(tokens) operands; the outer parentheses of a value are dropped. */
	private static Map<String, List<String>> operands(String text) {
		List<String> t = new ArrayList<String>();
		Matcher m = TOKEN.matcher(text);
		while (m.find())
			t.add(m.group());
		Map<String, List<String>> kw = new LinkedHashMap<String, List<String>>();
		// Each operand is key, '=', then a value. depth keeps nested parentheses inside one value,
		// and a bare value like FORMAT=CH ends after one token because depth stays 0.
		for (int i = 0; i < t.size();) {
			String key = t.get(i++).toUpperCase();
			if (!t.get(i++).equals("="))
				throw new IllegalArgumentException();
			int depth = 0, from = i;
			do {
				depth += t.get(i).equals("(") ? 1 : t.get(i).equals(")") ? -1 : 0;
				i++;
			} while (depth > 0);
			// subList gives views of t, with the outer parentheses dropped when the value starts
			// with one.
			kw.put(key, t.get(from).equals("(") ? t.subList(from + 1, i - 1) : t.subList(from, i));
		}
		return kw;
	}

	/** The field p,m at i in the given format. */
	private static ComplexExpression field(List<String> f, int i, String format) {
		ComplexExpression e = new ComplexExpression();
		e.start = Integer.parseInt(f.get(i));
		e.fieldOffset = Integer.parseInt(f.get(i + 1));
		e.setFormat(format);
		// Positions and lengths are 1-based and must be at least 1.
		if (e.start < 1 || e.fieldOffset < 1)
			throw new IllegalArgumentException("FIELD " + e.start + "," + e.fieldOffset);
		return e;
	}

	/** Conditions of COND=: [(...]p,m[,f],op,constant[)...][,AND|OR,...]. */
	private static void condition(List<String> t, String format) {
		for (int i = 0; i < t.size();) {
			int open = 0;
			// Leading parentheses of a condition are counted into numOpeningBrackets rather than
			// parsed.
			while (t.get(i).equals("(")) {
				open++;
				i++;
			}
			// Its own format is present when the token after p,m is not a comparison operator.
			boolean own = !t.get(i + 2).matches("(?i)EQ|NE|GT|GE|LT|LE");
			ComplexExpression e = field(t, i, own ? t.get(i + 2) : format);
			i += own ? 3 : 2;
			e.numOpeningBrackets = open;
			e.comparrisonOP = ComparissonOperator.valueOf(t.get(i++).toUpperCase());
			e.comparisonValue = constant(t.get(i++), e);
			// Parentheses after the constant close groups; the last condition has no join
			// operator.
			while (i < t.size() && t.get(i).equals(")")) {
				e.numClosingBrackets++;
				i++;
			}
			if (i < t.size()) {
				String join = t.get(i++).toUpperCase();
				// The symbols & and | are mapped to the enum names AND and OR.
				e.conditionOP = ConditionOperator.valueOf(join.equals("&") ? "AND" : join.equals("|") ? "OR" : join);
			}
			expression.includeConditions.add(new IncludeCondition(e));
		}
	}

	/** C'text' for CH and AQ, blank-padded or cut to the field's length; [+|-]digits for BI, ZD and PD. */
	private static String constant(String c, ComplexExpression e) {
		boolean text = e.format == ExpressionFormat.CH || e.format == ExpressionFormat.AQ;
		if (text && c.matches("(?s)[Cc]'.*'")) {
			// The quotes are stripped and '' becomes ', then %-N.Ns pads with blanks or cuts to
			// the length N. C'AB' in a 4-byte field gives "AB  ", and C'ABCDE' in a 3-byte field
			// gives "ABC". X'..' literals do not match and end at the throw.
			String s = c.substring(2, c.length() - 1).replace("''", "'");
			return String.format("%-" + e.fieldOffset + "." + e.fieldOffset + "s", s);
		}
		// A leading '+' is dropped, so +12 becomes 12 and -12 stays.
		if (!text && c.matches("[+-]?\\d+"))
			return c.startsWith("+") ? c.substring(1) : c;
		throw new IllegalArgumentException("CONSTANT " + c + " DOES NOT FIT FORMAT " + e.format);
	}

	/** The decoder of a numeric format; zoned decimal as isSignFlagASCII chooses. */
	private static BignumType numeric(ExpressionFormat format) {
		// Any format other than BI or PD is decoded as zoned decimal.
		return format == ExpressionFormat.BI ? new Binary() : format == ExpressionFormat.PD ? new PackedDecimalI()
				: isSignFlagASCII() ? new DisplayP() : new DisplayH();
	}

	private static void sort(String sortin, String sortout) throws IOException, SQLException {
		DCB dcb = new DCB();
		dcb.setDatasetNamePath(sortin);
		dcb.loadDCB(false);
		Integer lrecl = dcb.getLrecl();
		// Records are fixed only when LRECL is known and the record format's name starts with F.
		boolean fixed = lrecl != null && dcb.getRecordFormat() != null && dcb.getRecordFormat().name().startsWith("F");
		byte[] data = Files.readAllBytes(Paths.get(sortin));
		List<byte[]> records = new ArrayList<byte[]>();
		// Fixed records take LRECL bytes each, and the last may be shorter. Otherwise a record
		// ends at '\n', which is dropped, so "AB\nC" gives AB and C, and a final newline adds no
		// empty record.
		for (int from = 0; from < data.length;) {
			int to = fixed ? Math.min(from + lrecl, data.length) : indexOf(data, from);
			records.add(Arrays.copyOfRange(data, from, to));
			from = fixed ? to : to + 1;
		}

		// One column for each field the statements name, cast to its type.
		Map<String, ComplexExpression> fields = new LinkedHashMap<String, ComplexExpression>();
		// Keyed by the cast column expression, so a field named in several statements gets one
		// column. The insertion order also fixes the order of the INSERT parameters.
		for (SortCondition c : expression.sortConditions)
			fields.put(SortUtils.castToType(c.expression.format, c.expression.start, c.expression.fieldOffset), c.expression);
		for (IncludeCondition c : expression.includeConditions)
			fields.put(SortUtils.castToType(c.expression.format, c.expression.start, c.expression.fieldOffset), c.expression);
		for (SumField f : expression.sumFields)
			fields.put(SortUtils.castToType(f.expression.format, f.expression.start, f.expression.fieldOffset), f.expression);

		int in = records.size(), out = 0;
		try (Connection conn = DriverManager.getConnection(setting("hsort.url", "jdbc:postgresql://localhost:5432/welbenex"),
				setting("hsort.user", "welbenex"), setting("hsort.password", "welbenex"));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(sortout))) {
			// Text fields and the whole record are stored in a binary column type chosen by the
			// database product.
			String binary = conn.getMetaData().getDatabaseProductName().equalsIgnoreCase("PostgreSQL") ? "BYTEA" : "LONGBLOB";
			StringBuilder ddl = new StringBuilder("CREATE TEMPORARY TABLE hsort_work (seq INTEGER, record " + binary);
			StringBuilder insert = new StringBuilder("INSERT INTO hsort_work VALUES (?, ?");
			for (Map.Entry<String, ComplexExpression> f : fields.entrySet()) {
				ExpressionFormat format = f.getValue().format;
				boolean text = format == ExpressionFormat.CH || format == ExpressionFormat.AQ;
				// Text fields stay as raw bytes so they compare bytewise, while numeric fields
				// become DECIMAL(31,0).
				ddl.append(", ").append(f.getKey()).append(text ? " " + binary : " DECIMAL(31,0)");
				insert.append(", ?");
			}
			try (Statement st = conn.createStatement()) {
				st.execute(ddl.append(")").toString());
			}
			try (PreparedStatement ps = conn.prepareStatement(insert.append(")").toString())) {
				for (int r = 0; r < records.size(); r++) {
					byte[] rec = records.get(r);
					// seq is the 1-based input position, used later as the final ordering key.
					ps.setInt(1, r + 1);
					ps.setBytes(2, rec);
					int col = 3;
					for (ComplexExpression f : fields.values()) {
						// A field must lie inside the record: in a 10-byte record the field 8,4
						// needs bytes 8 to 11, since 7+4=11 > 10, and fails.
						if (f.start - 1 + f.fieldOffset > rec.length)
							throw new IllegalArgumentException("RECORD " + (r + 1) + " IS SHORTER THAN FIELD " + f.start + "," + f.fieldOffset);
						byte[] b = Arrays.copyOfRange(rec, f.start - 1, f.start - 1 + f.fieldOffset);
						if (f.format == ExpressionFormat.CH || f.format == ExpressionFormat.AQ) {
							ps.setBytes(col++, b);
							continue;
						}
						// Zoned and packed fields are checked before decoding, so bad data stops
						// the step with the record number.
						if (f.format == ExpressionFormat.ZD && !SortUtils.isValidZonedDecimal(b)
								|| f.format == ExpressionFormat.PD && !SortUtils.isValidPackedDecimal(b))
							throw new IllegalArgumentException("RECORD " + (r + 1) + ": FIELD " + f.start + "," + f.fieldOffset + ","
									+ f.format + " IS NOT VALID");
						ps.setBigDecimal(col++, FieldComparator.toBigDecimal(numeric(f.format), b));
					}
					ps.addBatch();
				}
				ps.executeBatch();
			}

			// The WHERE names the aliases of the select list, so it is applied to the query around it.
			String order = expression.generateOrderOfSort();
			// The inner select adds the sort and include columns, and the outer select adds the
			// sums.
			String sql = "SELECT t.*" + expression.generateSumFields() + " FROM (SELECT w.*" + expression.generateSortFields()
					+ expression.generateIncludeFields() + " FROM hsort_work w) t " + expression.generateWhereClause(include)
					+ (order.isEmpty() ? " ORDER BY seq" : " " + order + ", seq");
			Utils.log(false, "HCI254D", sql);
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
				List<Object> previous = null;
				while (rs.next()) {
					byte[] rec = rs.getBytes("record");
					if (sum) {
						// Rows of equal keys come together and carry their group's sums: the first one stands for the group.
						List<Object> key = new ArrayList<Object>();
						for (int i = 1; i <= expression.sortConditions.size(); i++) {
							Object o = rs.getObject("sortfield" + i);
							// byte[] has identity equality, so text keys are wrapped in ByteBuffer
							// to compare by content.
							key.add(o instanceof byte[] ? ByteBuffer.wrap((byte[]) o) : o);
						}
						// Rows after the first of a key group are skipped.
						if (key.equals(previous))
							continue;
						previous = key;
						for (int i = 1; i <= expression.sumFields.size(); i++) {
							ComplexExpression f = expression.sumFields.get(i - 1).expression;
							BignumType n = numeric(f.format);
							// The field's decoder is declared at the field's place in the record,
							// signed unless BI. It is then given the group's total from sumfieldN,
							// and flushToMemory stores it.
							n.declare(new Memory(rec), f.start - 1, f.fieldOffset, null, null, null, null, null, null,
									f.format == ExpressionFormat.BI ? 0 : Variable.SIGNED);
							n.setValue(rs.getBigDecimal("sumfield" + i));
							n.flushToMemory();
						}
					}
					os.write(rec);
					// Variable records get back the newline that splitting removed.
					if (!fixed)
						os.write('\n');
					out++;
				}
			}
		}
		Utils.log(false, "HCI262I", in, out);
	}

	/**
	 * Returns the index of the next newline, or data.length when there is none.
	 */
	private static int indexOf(byte[] data, int from) {
		while (from < data.length && data[from] != '\n')
			from++;
		return from;
	}
}
