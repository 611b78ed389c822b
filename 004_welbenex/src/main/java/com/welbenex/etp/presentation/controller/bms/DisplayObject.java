package com.welbenex.etp.presentation.controller.bms;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the BMS display objects: parsers of the BMS macro operands (DFHMSD, DFHMDI, DFHMDF,
 * DFHPSD, DFHPDI) as they stand in a map document. A value is one keyword or a list in
 * parentheses, e.g. "(FREEKB,FRSET)"; an absent operand (null) gives 0, null or the default.
 */
public abstract class DisplayObject {
	/** COLOR: DEFAULT 0, BLUE 1, RED 2, PINK 3, GREEN 4, TURQUOISE 5, YELLOW 6, NEUTRAL 7. */
	public static final String[] COLORS = { "DEFAULT", "BLUE", "RED", "PINK", "GREEN", "TURQUOISE", "YELLOW", "NEUTRAL" };

	/**
	 * Bit i belongs to the i-th name in getCTRL, so the two orders must match: "(FREEKB,FRSET)"
	 * gives 2|8 = 10.
	 */
	public static final int CTRL_PRINT = 1, CTRL_FREEKB = 2, CTRL_ALARM = 4, CTRL_FRSET = 8, CTRL_L40 = 16,
			CTRL_L64 = 32, CTRL_L80 = 64, CTRL_HONEOM = 128;
	public static final int ATTS_COLOR = 1, ATTS_HILIGHT = 2, ATTS_OUTLINE = 4, ATTS_PS = 8, ATTS_SOSI = 16,
			ATTS_TRANSP = 32, ATTS_VALIDN = 64;
	/**
	 * These are indices from getHILIGHT, not bits; OFF is 0.
	 */
	public static final int HILIGHT_BLINK = 1, HILIGHT_REVERSE = 2, HILIGHT_UNDERLINE = 3;
	/**
	 * BOX is OVER|UNDER|LEFT|RIGHT: 1+2+4+8 = 15.
	 */
	public static final int OUTLINE_OVER = 1, OUTLINE_UNDER = 2, OUTLINE_LEFT = 4, OUTLINE_RIGHT = 8, OUTLINE_BOX = 15;
	public static final int VALIDN_MUSTFILL = 1, VALIDN_MUSTENTER = 2, VALIDN_TRIGGER = 4, VALIDN_USEREXIT = 8;
	public static final int JUSTIFY_LEFT = 1, JUSTIFY_RIGHT = 2, JUSTIFY_FIRST = 4, JUSTIFY_LAST = 8, JUSTIFY_BOTTOM = 16;
	/** LINE/COLUMN NEXT and SAME; an absent LINE or COLUMN is -1. */
	public static final int NEXT = -2, SAME = -3;

	/** The keywords of an operand, upper case: "(A, b)" gives [A, B]; null gives none. */
	static List<String> keywords(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			// Parentheses become blanks, so nesting is flattened: "((1,5),7)" gives [1, 5, 7].
			for (String s : value.replace('(', ' ').replace(')', ' ').split(",")) {
				if (s.trim().length() > 0)
					list.add(s.trim().toUpperCase());
			}
		}
		return list;
	}

	/** The index of the first keyword in names, else 0. */
	private static int index(String value, String... names) {
		// The first keyword that matches any name wins. An unknown keyword or an absent operand
		// gives 0, the same result as the first name.
		for (String k : keywords(value)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(k))
					return i;
			}
		}
		return 0;
	}

	/** The sum of the bits of the keywords found in names (bit i for names[i]). */
	private static int bits(String value, String... names) {
		int result = 0;
		for (String k : keywords(value)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(k))
					result |= 1 << i;
			}
		}
		return result;
	}

	private static int[] numbers(String value) {
		List<String> k = keywords(value);
		if (k.isEmpty())
			return null;
		int[] result = new int[k.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt(k.get(i));
		return result;
	}

	public static int getCOLOR(String value) {
		return index(value, COLORS);
	}

	public static int getCTRL(String value) {
		return bits(value, "PRINT", "FREEKB", "ALARM", "FRSET", "L40", "L64", "L80", "HONEOM");
	}

	/** DATA: FIELD 0, BLOCK 1. */
	public static int getDATA(String value) {
		return index(value, "FIELD", "BLOCK");
	}

	/** DSATTS/MAPATTS: ATTS_* bits. */
	public static int getATTS(String value) {
		return bits(value, "COLOR", "HILIGHT", "OUTLINE", "PS", "SOSI", "TRANSP", "VALIDN");
	}

	/** DSECT: ADS 0, ADSL 1. */
	public static int getDSECT(String value) {
		return index(value, "ADS", "ADSL");
	}

	/** EXTATT: NO 0, MAPONLY 1, YES 2. */
	public static int getEXTATT(String value) {
		return index(value, "NO", "MAPONLY", "YES");
	}

	/** FOLD: LOWER 0, UPPER 1. */
	public static int getFOLD(String value) {
		return index(value, "LOWER", "UPPER");
	}

	/** HILIGHT: OFF 0, BLINK 1, REVERSE 2, UNDERLINE 3. */
	public static int getHILIGHT(String value) {
		return index(value, "OFF", "BLINK", "REVERSE", "UNDERLINE");
	}

	/** LANG: ASM 0, COBOL 1, PLI 2, C 3, RPG 4. */
	public static int getLANG(String value) {
		return index(value, "ASM", "COBOL", "PLI", "C", "RPG");
	}

	/** MODE: OUT 0, IN 1, INOUT 2. */
	public static int getMODE(String value) {
		return index(value, "OUT", "IN", "INOUT");
	}

	/** OUTLINE: OUTLINE_* bits, BOX all four. */
	public static int getOUTLINE(String value) {
		return keywords(value).contains("BOX") ? OUTLINE_BOX : bits(value, "OVER", "UNDER", "LEFT", "RIGHT");
	}

	/** PS: BASE 0, else the code of the symbol set's character. */
	public static int getPS(String value) {
		List<String> k = keywords(value);
		// Only the first character of the first keyword counts, as its code: PS=A gives 65.
		return k.isEmpty() || k.get(0).equals("BASE") ? 0 : k.get(0).charAt(0) & 0xFF;
	}

	/** TERM: ALL 0, 3270 1, 3270-1 2, 3270-2 3, SCS 4, INTLU 5. */
	public static int getTERM(String value) {
		return index(value, "ALL", "3270", "3270-1", "3270-2", "SCS", "INTLU");
	}

	/** TYPE: &SYSPARM 0, DSECT 1, MAP 2, FINAL 3. */
	public static int getTYPE(String value) {
		return index(value, "&SYSPARM", "DSECT", "MAP", "FINAL");
	}

	/** VALIDN: VALIDN_* bits. */
	public static int getVALIDN(String value) {
		return bits(value, "MUSTFILL", "MUSTENTER", "TRIGGER", "USEREXIT");
	}

	/** JUSTIFY: JUSTIFY_* bits. */
	public static int getJUSTIFY(String value) {
		return bits(value, "LEFT", "RIGHT", "FIRST", "LAST", "BOTTOM");
	}

	/** COLUMN: a number, NEXT, SAME; absent -1. */
	public static int getCOLUMN(String value) {
		// COLUMN uses the same parse as LINE, including NEXT and SAME.
		return getLINE(value);
	}

	/** LINE: a number, NEXT, SAME; absent -1. */
	public static int getLINE(String value) {
		List<String> k = keywords(value);
		if (k.isEmpty())
			return -1;
		// NEXT and SAME are negative, so they never clash with a real line number. Any other word
		// throws NumberFormatException.
		return k.get(0).equals("NEXT") ? NEXT : k.get(0).equals("SAME") ? SAME : Integer.parseInt(k.get(0));
	}

	/** HTAB/VTAB: the tab positions; null when absent. */
	public static int[] getTAB(String value) {
		return numbers(value);
	}

	/** SIZE and the partition sizes: {lines, columns}; null when absent. */
	public static int[] getSIZE(String value) {
		return numbers(value);
	}

	/** PARTN: the partition's name without ACTIVATE; null when absent. */
	public static String getPARTN(String value) {
		List<String> k = keywords(value);
		// This removes only the first ACTIVATE. "(p1,ACTIVATE)" gives P1 in upper case.
		k.remove("ACTIVATE");
		return k.isEmpty() ? null : k.get(0);
	}

	/** YES/NO (also TRUE/FALSE) operands; absent gives dflt. */
	public static boolean getBoolean(String value, boolean dflt) {
		List<String> k = keywords(value);
		// Only the first keyword counts; any value other than YES or TRUE is false.
		return k.isEmpty() ? dflt : k.get(0).equals("YES") || k.get(0).equals("TRUE");
	}
}
