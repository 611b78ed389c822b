package com.welbenex.viewj.ui;

import com.welbenex.term.ScreenForm;
import com.welbenex.term.ScreenHandler;
import com.welbenex.viewj.vform.FieldDescription;
import com.welbenex.viewj.vform.FieldInfo;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.FormInfo;
import com.welbenex.viewj.vform.FormsFile;
import com.welbenex.viewj.vform.VField;
import com.welbenex.viewj.vform.VForm;
import com.welbenex.viewj.vform.VFormInterface;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the forms of one opened forms file for a VPLUS program: the terminal, the form flow (next
 * form, init, show, read, edits, finish), the field data and buffers, errors, key labels,
 * language, the info tables and printing. The terminal is a {@link ScreenHandler} over the
 * process's standard input and output unless another is set.
 */
public class VFormController {

	/** Status: the forms file has no form of this name. */
	public static final int NO_SUCH_FORM = 100;
	/** Status: the print file cannot be written. */
	public static final int PRINT_FAILED = 190;
	/** Status: no such form or field in an info call. */
	public static final int NO_SUCH_ENTRY = 603;

	private final FormsFile formsFile;
	private String termName;
	private ScreenHandler screen;
	/**
	 * The terminal can be open while the forms file is closed, and the other way round.
	 */
	private boolean termOpen;
	private boolean open;
	private int currentErrorCode;
	private VForm currentForm;
	private String nextFormName;
	/**
	 * The first show of a form clears the screen; later shows only update it.
	 */
	private boolean clearOnShow = true;
	private int lastKey;
	private int language;
	private boolean international;
	private final Map<Integer, String> functionKeys = new HashMap<Integer, String>();

	/**
	 * @param formsFile The forms file, read.
	 * @param termName The terminal name given to VOPENTERM before the forms file was opened, or
	 *            <code>null</code>.
	 */
	public VFormController(FormsFile formsFile, String termName) {
		this.formsFile = formsFile;
		this.termName = termName;
		this.screen = new ScreenHandler(System.in, System.out);
	}

	public boolean isOpen() {
		return open;
	}

	public int getCurrentErrorCode() {
		return currentErrorCode;
	}

	public void setCurrentErrorCode(int code) {
		currentErrorCode = code;
	}

	public VFormInterface getCurrentForm() {
		return currentForm;
	}

	public String getNextFormName() {
		return nextFormName;
	}

	public int getWindowEnhancement() {
		return 0;
	}

	// ---- terminal

	public void setScreenHandler(ScreenHandler screenHandler) {
		this.screen = screenHandler;
	}

	public void openTerm(String name) {
		termName = name;
		// A terminal already open is not opened again.
		if (!termOpen) screen.open();
		termOpen = true;
		clearOnShow = true;
	}

	public void closeTerm() {
		if (termOpen) screen.close();
		termOpen = false;
	}

	public void turnOn(String name) {
		openTerm(name);
		// Turning the terminal on again redraws the current form.
		if (currentForm != null) showForm(false, false, false, false, false, false);
	}

	public void turnOff() {
		closeTerm();
	}

	// ---- forms file

	/**
	 * Opens the forms file: the head form becomes the next form, and the terminal named to VOPENTERM
	 * is opened.
	 */
	public void openForm(int language, boolean userKeyLabels) {
		open = true;
		currentErrorCode = 0;
		// The language is taken from the forms file.
		this.language = formsFile.getLanguage();
		nextFormName = formsFile.getHeadForm();
		// The terminal is opened here only when VOPENTERM came before.
		if (termName != null) openTerm(termName);
	}

	public void closeForm() {
		open = false;
		currentForm = null;
		currentErrorCode = 0;
	}

	// ---- form flow

	/**
	 * Makes the named form current with the initial values of its fields; a blank name keeps the
	 * current form, and a repeat option keeps it too. Error {@link #NO_SUCH_FORM} leaves the form
	 * unchanged.
	 */
	public VFormController getNextForm(String name, int repeat, int freeze, boolean p4Mode) {
		currentErrorCode = 0;
		// Names from NUL-padded program buffers count as blank.
		name = name == null ? "" : name.replace('\0', ' ').trim();
		if (name.equals("$HEAD")) name = formsFile.getHeadForm();
		// Repeat or a blank name keeps the current form, but only once there is one.
		if (currentForm != null && (repeat != 0 || name.isEmpty())) return this;
		FormsFile.Definition next = formsFile.getForm(name);
		if (next == null) {
			currentErrorCode = NO_SUCH_FORM;
			return this;
		}
		// The outgoing form's freeze code decides whether the new form clears the screen; 0
		// clears.
		clearOnShow = currentForm == null || currentForm.getFreezeCode() == 0;
		currentForm = new VForm(next, new ScreenForm(screen));
		initializeForm();
		nextFormName = next.getNextForm();
		return this;
	}

	/** The init phase: every field gets its initial value and loses its error. */
	public void initializeForm() {
		currentErrorCode = 0;
		for (VField f : currentForm.getFields()) {
			f.setValue(currentForm.getInitialValue(f));
			f.setError(false);
		}
		currentForm.setStatus("");
	}

	/** The edit phase: each field is checked by its type; the first error goes to the window. */
	public void editForm() {
		currentErrorCode = 0;
		String message = null;
		// A negative number selects a field by screen order, 1 to the number of fields.
		for (int s = 1; s <= currentForm.getNumberOfFields(); s++) {
			VField f = currentForm.getField(-s);
			int error = FormDataProcessor.edit(f.getDescription(), f.getDisplayValue());
			f.setErrorCode(error);
			// Every field gets its error code, but only the first message is shown.
			if (error != 0 && message == null) message = f.getDescription().getName() + ": " + FormDataProcessor.getMessage(error);
		}
		if (message != null) currentForm.setStatus(message);
	}

	/** The finish phase: numeric fields are right-justified when the form has no errors. */
	public void finishForm() {
		currentErrorCode = 0;
		// A form with errors keeps its values unjustified.
		if (currentForm.getErrorCount() > 0) return;
		for (VField f : currentForm.getFields()) f.setValue(FormDataProcessor.justify(f.getDescription(), f.getDisplayValue()));
	}

	public void showForm(boolean m1, boolean m2, boolean m3, boolean m4, boolean bufferedIO, boolean showServerMessages) {
		currentErrorCode = 0;
		currentForm.getScreenForm().showForm(clearOnShow, false, null, null, null);
		clearOnShow = false;
	}

	/**
	 * Reads the fields typed on the terminal until ENTER or a function key.
	 *
	 * @return <code>true</code> when the input ended (abort).
	 */
	public boolean readFields(boolean noJustify, int startField, int endField, int readData) {
		currentErrorCode = 0;
		int key = (Integer) currentForm.getScreenForm().readFields(null);
		// A negative key means the input ended; the last key is then 0.
		lastKey = Math.max(key, 0);
		return key < 0;
	}

	public int getLastKey() {
		return lastKey;
	}

	// ---- data

	/** Returns the data buffer: the field values in screen order, each as long as its field. */
	public String getBuffer(boolean guiFormat) {
		StringBuilder b = new StringBuilder();
		for (int s = 1; s <= currentForm.getNumberOfFields(); s++) {
			VField f = currentForm.getField(-s);
			String v = f.getDisplayValue();
			// Each value is padded to its buffer length: "AB" in a 5-byte field gives "AB   ".
			b.append(v).append(" ".repeat(f.getDataBufferLength() - v.length()));
		}
		return b.toString();
	}

	public void setBuffer(boolean errorGroup, String data) {
		for (VField f : currentForm.getFields()) {
			int pos = f.getDescription().getDataBufferPos();
			// A field that starts beyond the data keeps its value; one cut by the end gets the
			// part present.
			if (pos < data.length()) f.setValue(data.substring(pos, Math.min(data.length(), pos + f.getDataBufferLength())));
		}
	}

	/**
	 * Changes fields: entries of 8 bytes, each a field number (2 bytes; negative = screen order), a
	 * change type (2 bytes: 1 enhancement, 2 field type O/R/D/P, 3 data type) and 4 bytes of value.
	 */
	public void changeField(String spec) {
		currentErrorCode = 0;
		for (int i = 0; i + 8 <= spec.length(); i += 8) {
			// The number is a signed 16-bit value: characters 0xFF, 0xFE give -2, the second field
			// in screen order.
			VField f = currentForm.getField((short) (spec.charAt(i) << 8 | spec.charAt(i + 1)));
			int type = spec.charAt(i + 2) << 8 | spec.charAt(i + 3);
			String value = spec.substring(i + 4, i + 8).trim();
			// An unknown field stops the loop; earlier entries stay applied.
			if (f == null) {
				currentErrorCode = FormDataProcessor.MPE_CODE_500;
				return;
			}
			FieldDescription d = f.getDescription();
			if (type == 1) d.setEnhancement(value);
			else if (type == 2 && value.length() == 1 && FormsFile.FIELD_TYPES.contains(value)) d.setFieldType(FormsFile.FIELD_TYPES.indexOf(value));
			else if (type == 3 && FormsFile.dataType(value) != null) {
				d.setDataType(FormsFile.dataType(value)[0]);
				d.setNumberOfDecimalPlaces(FormsFile.dataType(value)[1]);
			}
			else currentErrorCode = FormDataProcessor.MPE_CODE_501;
		}
	}

	public void placeCursor(int field) {
		VField f = currentForm.getField(field);
		if (f == null) currentErrorCode = FormDataProcessor.MPE_CODE_500;
		else currentForm.getScreenForm().setCursorLocation(f.getLocation());
	}

	/** Marks a field in error (field 0: none) and puts the message in the window. */
	public void setError(int field, String message) {
		currentErrorCode = 0;
		VField f = currentForm.getField(field);
		if (f != null) f.setError(true);
		else if (field != 0) currentErrorCode = FormDataProcessor.MPE_CODE_500;
		if (message != null) currentForm.setStatus(message);
	}

	/**
	 * Prints the current form (mode 0) or the screen (mode 1) to the file named by the system
	 * property <code>vplus.printer</code> (default <code>vplus.prt</code> in the temporary directory).
	 */
	public void print(int mode) {
		currentErrorCode = 0;
		ScreenHandler image = screen;
		if (mode == 0) {
			// Mode 0 draws the form again on a screen without input whose output is discarded, so
			// only the field values are printed.
			image = new ScreenHandler(null, new PrintStream(OutputStream.nullOutputStream()));
			VForm form = new VForm(currentForm.getDefinition(), new ScreenForm(image));
			for (VField f : currentForm.getFields()) form.setFieldValue(f.getFieldOrder(), f.getDisplayValue());
			form.getScreenForm().showForm(true, true, null, null, null);
		}
		String file = System.getProperty("vplus.printer", System.getProperty("java.io.tmpdir") + "/vplus.prt");
		// Appends; each page has trailing blanks trimmed and ends with a form feed.
		try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
			for (int row = 0; row < image.getSize().height; row++) w.println(image.getLine(row).replaceAll("\\s+$", ""));
			w.print('\f');
		}
		catch (IOException e) {
			currentErrorCode = PRINT_FAILED;
		}
	}

	// ---- keys and language

	/** Returns a function key label; a negative key is the label of the whole file (global). */
	public String getFunctionKey(int key) {
		String label = functionKeys.get(key);
		// A label for the key itself comes before the label for the whole file.
		return label == null && key > 0 ? functionKeys.get(-key) : label;
	}

	public void setFunctionKey(int key, String label) {
		functionKeys.put(key, label);
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public boolean isInternational() {
		return international;
	}

	public void setInternational(boolean international) {
		this.international = international;
	}

	// ---- info

	/**
	 * Fills field entries of a form (blank or "$CURRENT" = the current form). An entry names its
	 * field by name, screen order or number; an entry that names none is the next field in screen
	 * order.
	 */
	public void getFieldInfo(int n, int entryLength, String formName, FieldInfo[] table) {
		currentErrorCode = 0;
		String name = formName.replace('\0', ' ').trim();
		VForm form = currentForm;
		if (!name.isEmpty() && !name.equalsIgnoreCase("$CURRENT")
				&& (form == null || !name.equalsIgnoreCase(form.getFormName()))) {
			FormsFile.Definition d = formsFile.getForm(name);
			// Another form is built afresh, so the current form's field values are not used.
			form = d == null ? null : new VForm(d, new ScreenForm(screen));
		}
		if (form == null) {
			currentErrorCode = NO_SUCH_ENTRY;
			return;
		}
		for (int i = 0; i < n; i++) {
			FieldInfo e = table[i];
			VField f = null;
			if (!blank(e.getFieldName())) {
				// Names compare case-insensitively; the last match wins.
				for (VField g : form.getFields()) if (g.getDescription().getName().equalsIgnoreCase(e.getFieldName().trim())) f = g;
			}
			else if (e.getScreenOrder() > 0) f = form.getField(-e.getScreenOrder());
			else if (e.getFieldNumber() > 0) f = form.getField(e.getFieldNumber());
			else f = form.getField(-(i + 1));
			if (f == null) {
				currentErrorCode = NO_SUCH_ENTRY;
				// A missing field sets the error, but the other entries are still filled.
				continue;
			}
			FieldDescription d = f.getDescription();
			e.setFieldName(d.getName());
			e.setScreenOrder(f.getScreenOrder());
			e.setFieldNumber(f.getFieldOrder());
			e.setFieldLength(d.getLength());
			e.setDataBufferPosition(d.getDataBufferPos());
			e.setFieldEnhancement(d.getEnhancement());
			e.setDatatype(FormsFile.dataTypeName(d));
			e.setFieldType(FormsFile.FIELD_TYPES.substring(d.getFieldType(), d.getFieldType() + 1));
		}
	}

	private static boolean blank(String name) {
		return name == null || name.replace('\0', ' ').trim().isEmpty();
	}

	/**
	 * Fills form entries: an entry names its form by name or number; one that names none (blank or
	 * NUL) is the next form of the file.
	 */
	public void getFormInfo(int n, int entryLength, FormInfo[] table) {
		currentErrorCode = 0;
		java.util.List<FormsFile.Definition> forms = formsFile.getForms();
		for (int i = 0; i < n; i++) {
			FormInfo e = table[i];
			// An unknown name gives indexOf -1 + 1 = 0, which fails the range check.
			int number = !blank(e.getFormName()) ? forms.indexOf(formsFile.getForm(e.getFormName().trim())) + 1
					: e.getFormNumber() > 0 ? e.getFormNumber() : i + 1;
			if (number < 1 || number > forms.size()) {
				currentErrorCode = NO_SUCH_ENTRY;
				continue;
			}
			VForm form = new VForm(forms.get(number - 1), new ScreenForm(screen));
			e.setFormName(form.getFormName());
			e.setFormNumber(number);
			e.setNumberOfFields(form.getNumberOfFields());
			e.setDataBufferLength(form.getBufferLength());
			e.setNextFormName(form.getDefinition().getNextForm());
			// Repeat codes 0-2 map to N, R, A; freeze codes 0-2 to C, A, F.
			e.setRepeatOption("NRA".substring(form.getRepeatCode(), form.getRepeatCode() + 1));
			e.setNextFormOption("CAF".substring(form.getFreezeCode(), form.getFreezeCode() + 1));
		}
	}

	/**
	 * Returns the file entry: the number of forms, the largest number of fields and data buffer of a
	 * form (2 bytes each), and the head form name (16 characters), cut or padded to the entry length.
	 */
	public String getFileInfo(int n, int entryLength, Object unused) {
		currentErrorCode = 0;
		int fields = 0;
		int buffer = 0;
		for (FormsFile.Definition d : formsFile.getForms()) {
			VForm form = new VForm(d, new ScreenForm(screen));
			fields = Math.max(fields, form.getNumberOfFields());
			buffer = Math.max(buffer, form.getBufferLength());
		}
		// Each count is two characters, high byte first: 3 forms give "\0\3".
		String entry = "" + (char) (formsFile.getForms().size() >> 8) + (char) (formsFile.getForms().size() & 0xff)
				+ (char) (fields >> 8) + (char) (fields & 0xff) + (char) (buffer >> 8) + (char) (buffer & 0xff)
				+ String.format("%-16.16s", formsFile.getHeadForm());
		if (entry.length() < entryLength) entry += " ".repeat(entryLength - entry.length());
		// The entry is padded, then cut to the entry length.
		return entry.substring(0, entryLength);
	}
}
