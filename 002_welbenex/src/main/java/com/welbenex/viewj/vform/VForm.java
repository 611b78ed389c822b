/*
 * Builds the runtime fields of one form definition and hands them, with the form's text and a
 * status line, to the screen form. The constructor gives each field two offsets: initial-value
 * offsets follow definition order, and data buffer offsets follow screen order. Fields are found
 * by field number, or by a negative screen position that goes to the screen form. Values are read
 * back without trailing blanks.
 */
package com.welbenex.viewj.vform;

import com.welbenex.term.ScreenForm;
import com.welbenex.term.Text;
import com.welbenex.viewj.ui.VFormPanelText;

import java.awt.Point;

/**
 * A form of a forms file with its field values, shown and read through a {@link ScreenForm}.
 */
public class VForm implements VFormInterface {

	private final FormsFile.Definition definition;
	private final ScreenForm screenForm;
	private final VField[] fields;
	private String status = "";

	public VForm(FormsFile.Definition definition, ScreenForm screenForm) {
		this.definition = definition;
		this.screenForm = screenForm;
		fields = new VField[definition.fields.size()];
		// Initial values are packed one after the other in definition order, so each field's
		// position is the sum of the earlier lengths; lengths 3, 0 and 4 give positions 0, 3 and
		// 3.
		int initBufferPos = 0;
		for (int i = 0; i < fields.length; i++) {
			FieldEntry entry = definition.fields.get(i);
			fields[i] = new VField(FormsFile.describe(entry, initBufferPos));
			initBufferPos += entry.getInitialValuesLength();
		}
		// For each screen position s from 1, the field shown s-th gets the running total; fields
		// of length 5 and 10 at screen orders 2 and 1 get positions 10 and 0.
		int pos = 0;
		for (int s = 1; s <= fields.length; s++) {
			for (VField f : fields) {
				if (f.getScreenOrder() != s) continue;
				f.getDescription().setDataBufferPos(pos);
				pos += f.getDataBufferLength();
			}
		}
		Text[] text = new Text[definition.text.size()];
		for (int i = 0; i < text.length; i++) {
			Object[] t = definition.text.get(i);
			// The definition keeps the row at index 0 and the column at index 1, both 0-based,
			// while the Point takes the column as x.
			text[i] = new VFormPanelText((String) t[2], new Point((Integer) t[1], (Integer) t[0]));
		}
		screenForm.setFields(fields);
		screenForm.setText(text);
		// Puts an empty status line on the screen form from the start.
		setStatus("");
	}

	public FormsFile.Definition getDefinition() {
		return definition;
	}

	public ScreenForm getScreenForm() {
		return screenForm;
	}

	public VField[] getFields() {
		return fields;
	}

	/** Returns the initial value of a field, as the forms file gives it. */
	public String getInitialValue(VField field) {
		FieldDescription d = field.getDescription();
		// Cuts this field's own slice out of the concatenated initial values of the form.
		return definition.initialValues.substring(d.getInitBufferPos(), d.getInitBufferPos() + d.getInitBufferLength());
	}

	public VField getField(int n) {
		// A negative n goes to the screen form as is; 0 matches no field and gives null.
		if (n < 0) return (VField) screenForm.getField(n);
		for (VField f : fields) if (n > 0 && f.getFieldOrder() == n) return f;
		return null;
	}

	/** Returns the value without trailing blanks, or <code>null</code> for an unknown field. */
	public String getFieldValue(int n) {
		VField f = getField(n);
		// Only trailing blanks are removed, so the leading blanks of a right-justified number
		// stay.
		return f == null ? null : f.getDisplayValue().replaceAll("\\s+$", "");
	}

	public void setFieldValue(int n, String value) {
		VField f = getField(n);
		if (f != null) f.setValue(value);
	}

	public int getMaxFieldNumber() {
		int max = 0;
		for (VField f : fields) max = Math.max(max, f.getFieldOrder());
		return max;
	}

	public int getNumberOfFields() {
		return fields.length;
	}

	public int getErrorCount() {
		int count = 0;
		for (VField f : fields) if (f.isError()) count++;
		return count;
	}

	public int getRepeatCode() {
		return definition.repeat;
	}

	public int getFreezeCode() {
		return definition.freeze;
	}

	public int getNumberOfLines() {
		int lines = 0;
		// Rows are 0-based, so the line count is the highest row of any field or text plus one.
		for (VField f : fields) lines = Math.max(lines, f.getLocation().y + 1);
		for (Object[] t : definition.text) lines = Math.max(lines, (Integer) t[0] + 1);
		return lines;
	}

	public int getBufferLength() {
		int length = 0;
		for (VField f : fields) length += f.getDataBufferLength();
		return length;
	}

	public String getFormName() {
		return definition.entry.getName();
	}

	/** A repeating form is used for several records. */
	public boolean isMultiUsage() {
		return definition.repeat != 0;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status == null ? "" : status;
		// The status goes on the last row of the display, and is shown in inverse only when it
		// holds non-blank text.
		VFormPanelText line = new VFormPanelText(this.status, new Point(0, screenForm.getDisplaySize().height - 1));
		line.setEnhancementString(this.status.trim().isEmpty() ? "NONE" : "I");
		screenForm.setStatus(line);
	}
}
