package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPPersistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JCL-style condition such as (RC<=4&RUN) or (ABEND|RC GT 8), as written in the JOBGROUP
 * ERROR= and the AFTER/BEFORE WHEN= operands. Operators: = EQ, ¬= != <> NE, < LT, > GT, <= LE,
 * >= GE, & AND, | OR, ¬ ! NOT, and parentheses. Names are looked up in the NameValue chain;
 * ABEND is true when ABENDCC is set. A comparison with a name that has no number is false.
 */
public class Expression {
	/**
	 * Two-character operators are listed before the one-character ones so that "<=" is not read as
	 * "<" then "=". The leading \s* skips blanks between tokens.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(<=|>=|¬=|!=|<>|[()<>=&|¬!]|[A-Za-z0-9_$#@]+)");
	private static final Map<String, String> COMPARE = Map.ofEntries(
			Map.entry("=", "="), Map.entry("EQ", "="), Map.entry("¬=", "!="), Map.entry("!=", "!="),
			Map.entry("<>", "!="), Map.entry("NE", "!="), Map.entry("<", "<"), Map.entry("LT", "<"),
			Map.entry(">", ">"), Map.entry("GT", ">"), Map.entry("<=", "<="), Map.entry("LE", "<="),
			Map.entry(">=", ">="), Map.entry("GE", ">="));

	private String text = "";
	private List<String> tokens = new ArrayList<String>();
	private int pos;
	private NameValue vars;
	private boolean checkOnly;

	public Expression() {
	}

	/**
	 * @throws IllegalArgumentException when the text is not a valid condition
	 */
	public Expression(String text) {
		setText(text);
	}

	/**
	 * Constructor from xml: the text kept in the expr element.
	 */
	public Expression(EBPPersistent.XMLDoc xmlDoc) {
		EBP.read(xmlDoc, (tag, x) -> {
			if (tag.equals("expr") && x.nextString() != null) {
				setText(x.nextString());
			}
		});
	}

	private void setText(String aText) {
		text = aText.trim();
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		// A token must start exactly where the last one ended. The first character that no
		// alternative matches stops the loop, and the rest is reported below.
		while (at < text.length() && m.find(at) && m.start() == at) {
			// Upper-casing makes names and word operators case-insensitive: "rc le 4" reads as "RC
			// LE 4".
			tokens.add(m.group(1).toUpperCase());
			at = m.end();
		}
		if (text.substring(at).trim().length() > 0) {
			throw new IllegalArgumentException("unexpected '" + text.substring(at).trim() + "' in condition " + text);
		}
		if (!tokens.isEmpty()) {
			// A dry parse that checks syntax only. checkOnly makes names yield null, so no values
			// are needed. It locks because pos is shared with evaluate.
			synchronized (this) {
				checkOnly = true;
				pos = 0;
				or();
				checkOnly = false;
				// Tokens left over, as in "RC<=4 RUN" or "RC<4<8", are rejected.
				if (pos < tokens.size()) {
					throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in condition " + text);
				}
			}
		}
	}

	/**
	 * The text starts with a name, a parenthesis or a negation, never with '<', so the store
	 * reads it back as text.
	 */
	public String repr() {
		return "<expr>" + text + "</expr>";
	}

	public String toString() {
		return text;
	}

	/**
	 * An empty condition is true.
	 */
	public synchronized boolean evaluate(NameValue values) {
		// Synchronized because pos and vars are fields shared by every call.
		if (tokens.isEmpty()) return true;
		vars = values;
		pos = 0;
		return bool(or());
	}

	private boolean at(String... alternatives) {
		if (pos >= tokens.size()) return false;
		for (String a : alternatives) {
			if (tokens.get(pos).equals(a)) return true;
		}
		return false;
	}

	private Object or() {
		Object left = and();
		while (at("|", "OR")) {
			pos++;
			Object right = and();
			// The non-short-circuit | and & always parse the right operand, so pos moves past it.
			left = bool(left) | bool(right);
		}
		return left;
	}

	private Object and() {
		Object left = not();
		while (at("&", "AND")) {
			pos++;
			Object right = not();
			left = bool(left) & bool(right);
		}
		return left;
	}

	private Object not() {
		// NOT applies to the whole comparison after it: NOT RC=4 means NOT (RC=4).
		if (at("¬", "!", "NOT")) {
			pos++;
			return !bool(not());
		}
		Object left = primary();
		// At most one comparison per operand; a second operator is left unconsumed.
		String op = pos < tokens.size() ? COMPARE.get(tokens.get(pos)) : null;
		if (op == null) return left;
		pos++;
		Object right = primary();
		// A missing name, a Boolean or a parenthesised result gives false rather than an error,
		// e.g. RUN<4.
		if (!(left instanceof Integer) || !(right instanceof Integer)) return false;
		int c = ((Integer) left).compareTo((Integer) right);
		switch (op) {
			case "=":  return c == 0;
			case "!=": return c != 0;
			case "<":  return c < 0;
			case ">":  return c > 0;
			case "<=": return c <= 0;
			default:   return c >= 0;
		}
	}

	private Object primary() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("incomplete condition " + text);
		}
		String t = tokens.get(pos++);
		if (t.equals("(")) {
			Object v = or();
			if (!at(")")) {
				throw new IllegalArgumentException("missing ')' in condition " + text);
			}
			pos++;
			return v;
		}
		if (t.matches("[0-9]+")) return Integer.valueOf(t);
		// Operator tokens reaching here are rejected. A token such as 4A counts as a name.
		if (!Character.isLetterOrDigit(t.charAt(0)) && "_$#@".indexOf(t.charAt(0)) < 0) {
			throw new IllegalArgumentException("unexpected '" + t + "' in condition " + text);
		}
		if (checkOnly || vars == null) return null;
		// An explicit ABEND entry takes precedence over the ABENDCC test.
		if (t.equals("ABEND") && vars.get("ABEND") == null) return vars.get("ABENDCC") != null;
		return vars.get(t);
	}

	private static boolean bool(Object v) {
		// Only Boolean.TRUE is true; null and an Integer, as in "(RC)", are false.
		return Boolean.TRUE.equals(v);
	}
}
