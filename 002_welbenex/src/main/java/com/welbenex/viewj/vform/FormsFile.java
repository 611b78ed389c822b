package com.welbenex.viewj.vform;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a forms file. The format is plain text, one record per line; blank lines and lines that
 * start with # are skipped. Rows and columns are 1-based.
 *
 * <pre>
 * FILE     head-form
 * LANGUAGE number
 * FORM     name next-form repeat(N|R|A) next-form-option(C|A|F)
 * TEXT     row column text...
 * FIELD    number name row column length type(O|R|D|P) data-type enhancement [initial value...]
 * </pre>
 *
 * Data types: CHAR, DIG, NUM, NUMn, IMPn (n = 0-9 decimal places), DMY, MDY, YMD. The enhancement
 * is a string of I (inverse), H (half bright), U (underline), B (blink), or NONE. TEXT and FIELD
 * belong to the FORM above them. FILE names the head form (default: the first form).
 */
public class FormsFile {

	/** A form of the file. */
	public static class Definition {
		final FormEntry entry = new FormEntry();
		String nextForm;
		int repeat;
		int freeze;
		final List<FieldEntry> fields = new ArrayList<FieldEntry>();
		/** The text of the form: row, column (0-based) and the text. */
		final List<Object[]> text = new ArrayList<Object[]>();
		/** The initial values of the fields, one after the other. */
		final StringBuilder initialValues = new StringBuilder();

		public String getNextForm() {
			return nextForm;
		}
	}

	/** The field type letters, at the index of their {@link FieldDescription} code. */
	public static final String FIELD_TYPES = "ODRP";
	/**
	 * A name's index here is the data type code stored in a field, and dataTypeName reads it back
	 * the same way. NUMn and IMPn are handled apart.
	 */
	private static final List<String> DATA_TYPES = List.of("CHAR", "DMY", "MDY", "YMD", "DIG", "NUM");

	private final String fileName;
	private String headForm;
	private int language = -1;
	private final List<Definition> forms = new ArrayList<Definition>();

	public FormsFile(String fileName) throws IOException {
		this.fileName = fileName;
		Definition form = null;
		try (BufferedReader r = new BufferedReader(new FileReader(fileName))) {
			String line;
			int lineNumber = 0;
			while ((line = r.readLine()) != null) {
				lineNumber++;
				// A blank line gives the single token "", which the next line skips.
				String[] t = line.trim().split("\\s+");
				try {
					if (t[0].isEmpty() || t[0].startsWith("#")) continue;
					else if (t[0].equals("FILE")) headForm = t[1];
					else if (t[0].equals("LANGUAGE")) language = Integer.parseInt(t[1]);
					else if (t[0].equals("FORM")) {
						form = new Definition();
						form.entry.name = t[1];
						// The form number is the 1-based position of the form in the file.
						form.entry.mainParentFormNumber = forms.size() + 1;
						form.nextForm = t[2];
						// N, R, A map to 0, 1, 2, and C, A, F map to 0, 1, 2; a letter not in the
						// string gives -1 and is rejected.
						form.repeat = "NRA".indexOf(t[3]);
						form.freeze = "CAF".indexOf(t[4]);
						if (form.repeat < 0 || form.freeze < 0) throw new IOException("option");
						forms.add(form);
					}
					else if (t[0].equals("TEXT")) {
						// The line is split into at most 4 parts, so the text keeps its inner
						// blanks. Before any FORM, form is null and the NullPointerException is
						// reported as a bad record.
						String text = line.trim().split("\\s+", 4)[3];
						form.text.add(new Object[] { Integer.parseInt(t[1]) - 1, Integer.parseInt(t[2]) - 1, text });
					}
					else if (t[0].equals("FIELD")) form.fields.add(field(line.trim().split("\\s+", 10), form.initialValues));
					else throw new IOException("record");
				}
				catch (RuntimeException | IOException e) {
					// A missing token, bad number or null form is reported with the file name and
					// line number, with the original as the cause.
					throw new IOException(fileName + ":" + lineNumber + ": bad " + t[0] + " record", e);
				}
			}
		}
		// Screen order is 0-based, by row and then column. List.sort is stable, so fields at the
		// same place keep their file order.
		for (Definition d : forms) {
			List<FieldEntry> order = new ArrayList<FieldEntry>(d.fields);
			order.sort((a, b) -> a.row != b.row ? a.row - b.row : a.column - b.column);
			for (int i = 0; i < order.size(); i++) order.get(i).screenOrder = i;
		}
		// Without FILE the head form is the first form; with no forms it stays null.
		if (headForm == null && !forms.isEmpty()) headForm = forms.get(0).entry.name;
	}

	/**
	 * The line is split into at most 10 parts, so the initial value keeps its inner blanks.
	 */
	private static FieldEntry field(String[] t, StringBuilder initialValues) throws IOException {
		FieldEntry f = new FieldEntry();
		f.number = Integer.parseInt(t[1]);
		f.name = t[2];
		f.row = Integer.parseInt(t[3]);
		f.column = Integer.parseInt(t[4]);
		f.length = Integer.parseInt(t[5]);
		f.type = FIELD_TYPES.indexOf(t[6]);
		// The length check rejects strings such as "OD", which indexOf would find.
		if (t[6].length() != 1 || f.type < 0) throw new IOException("field type");
		String dt = t[7];
		int[] type = dataType(dt);
		if (type == null) throw new IOException("data type");
		f.dataType = type[0];
		f.decimalPlaces = type[1];
		f.enhancement = t[8];
		f.enhancementChar = t[8].charAt(0);
		f.numLines = 1;
		// With no initial value the field adds 0 characters.
		String init = t.length > 9 ? t[9] : "";
		f.initialValuesLength = init.length();
		// Values are appended in file order; VForm finds each slice again by summing the lengths
		// before it.
		initialValues.append(init);
		return f;
	}

	/**
	 * Reads a data type name.
	 *
	 * @return the data type and the number of decimal places (-1: any), or <code>null</code>.
	 */
	public static int[] dataType(String name) {
		// NUM0 to NUM9 and IMP0 to IMP9 carry their places. Plain "NUM" gets -1, and "IMP" with no
		// digit is unknown.
		if (name.matches("(NUM|IMP)[0-9]"))
			return new int[] { name.startsWith("NUM") ? FieldDescription.NUMn : FieldDescription.IMPn, name.charAt(3) - '0' };
		int type = DATA_TYPES.indexOf(name);
		return type < 0 ? null : new int[] { type, -1 };
	}

	/** Returns the name of a field's data type. */
	public static String dataTypeName(FieldDescription d) {
		int type = d.getDataType();
		return type == FieldDescription.NUMn ? "NUM" + d.getNumberOfDecimalPlaces()
				: type == FieldDescription.IMPn ? "IMP" + d.getNumberOfDecimalPlaces() : DATA_TYPES.get(type);
	}

	/** Makes the field description that a form keeps for a field entry. */
	static FieldDescription describe(FieldEntry f, int initBufferPos) {
		FieldDescription d = new FieldDescription();
		d.setName(f.getName());
		d.setFieldNumber(f.getFieldNumber());
		d.setScreenOrder(f.getScreenOrder());
		// The description keeps 0-based rows and columns.
		d.setRowOffset(f.getRow() - 1);
		d.setColumnOffset(f.getColumn() - 1);
		d.setLength(f.getLength());
		d.setFieldType(f.getType());
		d.setDataType(f.getDataType());
		d.setNumberOfDecimalPlaces(f.getNumberOfDecimalPlaces());
		d.setEnhancement(f.getEnhancement());
		d.setInitBufferPos(initBufferPos);
		d.setInitBufferLength(f.getInitialValuesLength());
		return d;
	}

	public String getFileName() {
		return fileName;
	}

	public String getHeadForm() {
		return headForm;
	}

	public int getLanguage() {
		return language;
	}

	public List<Definition> getForms() {
		return forms;
	}

	/** Returns the form of this name (case-insensitive), or <code>null</code>. */
	public Definition getForm(String name) {
		// The first of several forms with the same name wins.
		for (Definition d : forms) if (d.entry.getName().equalsIgnoreCase(name)) return d;
		return null;
	}
}
