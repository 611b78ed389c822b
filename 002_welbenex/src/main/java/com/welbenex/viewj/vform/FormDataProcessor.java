package com.welbenex.viewj.vform;

import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * Status codes of the VPLUS intrinsics, and the field edits by data type: the checks of the edit
 * phase and the justification of the finish phase.
 */
public class FormDataProcessor {

	/**
	 * No error.
	 */
	public static final int MPE_CODE_0 = 0;
	/** No such field number. */
	public static final int MPE_CODE_500 = 500;
	/** Field number out of range. */
	public static final int MPE_CODE_501 = 501;
	/** The field has an edit error. */
	public static final int MPE_CODE_502 = 502;
	/** No such field in screen order. */
	public static final int MPE_CODE_510 = 510;
	/** The forms file is not international: its language cannot be changed. */
	public static final int MPE_CODE_9014 = 9014;

	/** Field edit errors (the error code of a field). */
	public static final int EDIT_REQUIRED = 1;
	public static final int EDIT_DIGITS = 2;
	public static final int EDIT_NUMBER = 3;
	public static final int EDIT_DECIMALS = 4;
	public static final int EDIT_DATE = 5;
	/** Error set by the program (VSETERROR). */
	public static final int EDIT_SET = 6;

	/**
	 * Indexed by the EDIT_ codes, so the order must match them; index 0 is the empty message for
	 * no error.
	 */
	private static final String[] MESSAGES = { "", "A value is required in this field",
			"Only digits are allowed in this field", "The value is not a number",
			"Too many decimal places", "The value is not a valid date", "Field in error" };

	/**
	 * editError must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMessage(int editError) {
		return MESSAGES[editError];
	}

	/**
	 * Checks a value against its field's type and data type.
	 *
	 * @return 0 or the EDIT_ error.
	 */
	public static int edit(FieldDescription field, String value) {
		// A null or all-blank value counts as empty.
		String v = value == null ? "" : value.trim();
		// An empty value fails only in a required field; an empty optional field passes whatever
		// its data type.
		if (v.isEmpty()) return field.getFieldType() == FieldDescription.REQUIRED ? EDIT_REQUIRED : 0;
		int places = field.getNumberOfDecimalPlaces();
		switch (field.getDataType()) {
		case FieldDescription.DIG:
			return v.matches("[0-9]+") ? 0 : EDIT_DIGITS;
		case FieldDescription.NUM:
		case FieldDescription.NUMn:
		case FieldDescription.IMPn:
			// Commas are dropped as grouping: "1,234.5" is checked as "1234.5".
			String n = v.replace(",", "");
			// One sign, leading or trailing: "-12.5", "12.5-", ".5" and "12." pass; "+-1" and
			// "1.2.3" do not.
			if (!n.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)|([0-9]+\\.?[0-9]*|\\.[0-9]+)[+-]")) return EDIT_NUMBER;
			n = n.replaceAll("[+-]", "");
			// "12.345" has 3 decimals, "12." has 0.
			int decimals = n.indexOf('.') < 0 ? 0 : n.length() - n.indexOf('.') - 1;
			// Places -1 (plain NUM) allows any number; NUM2 with "1.234" gives EDIT_DECIMALS.
			return places >= 0 && decimals > places ? EDIT_DECIMALS : 0;
		case FieldDescription.DMY:
		case FieldDescription.MDY:
		case FieldDescription.YMD:
			return toDate(field.getDataType(), v) == null ? EDIT_DATE : 0;
		// CHAR takes any text.
		default:
			return 0;
		}
	}

	/**
	 * Reads a date typed as day, month and year in the order of a date type, with or without the
	 * separators / - . or blank, and a 2- or 4-digit year.
	 *
	 * @return the date, or <code>null</code> when the value is not a date.
	 */
	public static LocalDate toDate(int dataType, String value) {
		// Runs of separators count as one, so "01--02--2024" gives three parts.
		String[] p = value.trim().split("[-/. ]+");
		// An undelimited value must be 6 or 8 digits.
		if (p.length == 1 && p[0].matches("[0-9]{6}|[0-9]{8}")) {
			String d = p[0];
			// y is 2 for 6 digits and 4 for 8: YMD "20240131" splits as 2024, 01, 31; DMY
			// "31012024" as 31, 01, 2024.
			int y = d.length() - 4;
			p = dataType == FieldDescription.YMD
					? new String[] { d.substring(0, y), d.substring(y, y + 2), d.substring(y + 2) }
					: new String[] { d.substring(0, 2), d.substring(2, 4), d.substring(4) };
		}
		// Anything but three parts is not a date.
		if (p.length != 3) return null;
		try {
			int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]), c = Integer.parseInt(p[2]);
			int year = dataType == FieldDescription.YMD ? a : c;
			int yearDigits = (dataType == FieldDescription.YMD ? p[0] : p[2]).length();
			// A 2-digit year below 50 is 20xx, otherwise 19xx: "49" gives 2049, "50" gives 1950.
			// Other widths are taken as written.
			if (yearDigits == 2) year += year < 50 ? 2000 : 1900;
			// LocalDate.of throws DateTimeException for an impossible date such as 31 February,
			// which returns null.
			if (dataType == FieldDescription.DMY) return LocalDate.of(year, b, a);
			if (dataType == FieldDescription.MDY) return LocalDate.of(year, a, b);
			return LocalDate.of(year, b, c);
		}
		catch (NumberFormatException | DateTimeException e) {
			return null;
		}
	}

	/**
	 * The finish phase: a numeric value is right-justified in its field.
	 */
	public static String justify(FieldDescription field, String value) {
		// Only DIG, NUM, NUMn and IMPn are justified; other types, and null, come back unchanged
		// and untrimmed.
		int t = field.getDataType();
		if (value == null || (t != FieldDescription.DIG && t != FieldDescription.NUM
				&& t != FieldDescription.NUMn && t != FieldDescription.IMPn)) return value;
		String v = value.trim();
		int length = field.getLength();
		// A value as long as the field or longer is trimmed but not cut. Length 6 and "42" give "
		// 42".
		return v.length() >= length ? v : " ".repeat(length - v.length()) + v;
	}
}
