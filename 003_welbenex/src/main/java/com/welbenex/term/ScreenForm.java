package com.welbenex.term;

import java.awt.Point;

/**
 * A {@link Form} shown on a {@link ScreenHandler}: its text, its fields and its status line (the
 * last row). The user types over the field values (typing stops at the end of a field), moves with
 * TAB, back-tab, the arrow keys and backspace, and ends the reading with ENTER or a function key.
 * <p>
 * Terminators are <code>Integer</code>s: 0 for ENTER, 1-8 for the function keys, -1 for the end of
 * the input.
 */
public class ScreenForm extends Form {

	private final ScreenHandler screen;

	public ScreenForm(ScreenHandler screen) {
		this.screen = screen;
		setDisplaySize(screen.getSize());
	}

	@Override
	public void showForm(boolean clearScreen, boolean readOnly, Text[] priorScreen, Text[] priorForm,
			Text priorStatus) {
		if (clearScreen) screen.clear();
		for (int t = 1; t <= getNumberOfTextElements(); t++) show(getText(t));
		for (int f = 1; f <= getNumberOfFields(); f++) show(getField(f));
		Text status = getStatus();
		// The status line is the last row, padded to the full width so a longer earlier status is
		// blanked out.
		Point line = new Point(0, getDisplaySize().height - 1);
		screen.write(line, pad(status == null ? "" : status.getDisplayValue(), getDisplaySize().width), status);
		screen.moveCursor(getCursorLocation());
	}

	private void show(Text text) {
		String value = text.getDisplayValue();
		screen.write(text.getLocation(), pad(value == null ? "" : value, text.getDisplayLength()), text);
	}

	private static String pad(String value, int length) {
		// Also truncates: pad("ab", 1) is "a", pad("ab", 4) is "ab  ".
		if (value.length() >= length) return value.substring(0, length);
		return value + " ".repeat(length - value.length());
	}

	@Override
	protected int readField(int fieldIndex, Object[] filters) throws FieldException {
		Field field = getField(fieldIndex);
		// A field that cannot be typed into passes the reading on to the next editable field.
		if (!field.isEditable() || field.getDisplayLength() <= 0) return nextEditable(fieldIndex, -1);
		Point at = field.getLocation();
		int length = field.getDisplayLength();
		Point cursor = getCursorLocation();
		// The cursor is kept if it lies inside the field, else it starts at the first column. For
		// a field at x 10 with length 5, cursor x 12 gives pos 2.
		int pos = (cursor.y == at.y && cursor.x >= at.x && cursor.x < at.x + length) ? cursor.x - at.x : 0;
		while (true) {
			setCursorLocation(new Point(at.x + pos, at.y));
			screen.moveCursor(getCursorLocation());
			int key = screen.readKey();
			// Terminators are thrown, which ends the reading of the form: -1 end of input, 0
			// ENTER, 1-8 the function keys.
			if (key == ScreenHandler.KEY_EOF) throw new FieldException(Integer.valueOf(-1));
			if (key == ScreenHandler.KEY_ENTER) throw new FieldException(Integer.valueOf(0));
			if (key > ScreenHandler.KEY_F0 && key <= ScreenHandler.KEY_F0 + 8)
				throw new FieldException(Integer.valueOf(key - ScreenHandler.KEY_F0));
			if (key == ScreenHandler.KEY_TAB) return nextEditable(fieldIndex, -1);
			if (key == ScreenHandler.KEY_BACKTAB) return nextEditable(fieldIndex, 1);
			if (key == ScreenHandler.KEY_LEFT) { if (pos > 0) pos--; continue; }
			// pos may reach length, one past the last character, where typing stops but backspace
			// still works.
			if (key == ScreenHandler.KEY_RIGHT) { if (pos < length) pos++; continue; }
			boolean back = key == ScreenHandler.KEY_BACKSPACE;
			// Ignored: backspace at the first column, control characters, keys above 0xff, and
			// typing past the end.
			if (back ? pos == 0 : (key < ' ' || key > 0xff || pos == length)) continue;
			if (back) pos--;
			// Padded to the field length so value[pos] is in range even when the stored value is
			// shorter.
			char[] value = pad(field.getDisplayValue() == null ? "" : field.getDisplayValue(), length).toCharArray();
			// Backspace blanks the character left of the cursor; other keys overwrite the
			// character under it.
			value[pos] = back ? ' ' : (char) key;
			field.setValue(new String(value));
			show(field);
			if (!back) pos++;
		}
	}

	/** Steps (-1 forward, 1 back) in screen order to the next editable field, wrapping around. */
	private int nextEditable(int fieldIndex, int step) {
		int n = getNumberOfFields();
		int f = fieldIndex;
		for (int i = 0; i < n; i++) {
			f += step;
			// Indexes run -1 to -n. Forward from -n goes to -n-1 and wraps to -1; back from -1
			// goes to 0 and wraps to -n.
			if (f < -n) f = -1;
			if (f > -1) f = -n;
			Field field = getField(f);
			if (field.isEditable() && field.getDisplayLength() > 0) return f;
		}
		// With no other editable field after n steps, the same index is returned.
		return fieldIndex;
	}

	@Override
	protected Object waitForTerminator(Object[] filters) {
		while (true) {
			// All keys but the terminators are ignored.
			int key = screen.readKey();
			if (key == ScreenHandler.KEY_EOF) return Integer.valueOf(-1);
			if (key == ScreenHandler.KEY_ENTER) return Integer.valueOf(0);
			if (key > ScreenHandler.KEY_F0 && key <= ScreenHandler.KEY_F0 + 8)
				return Integer.valueOf(key - ScreenHandler.KEY_F0);
		}
	}
}
