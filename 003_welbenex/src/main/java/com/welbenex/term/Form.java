package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Represents a screen form.
 */

public abstract class Form {
	
	/**
	 * The {@link Field} objects defined in this form.
	 */
	private Field[] fields;
	
	/**
	 * The {@link Field} objects in {@link #fields} in screen order.
	 */
	private Field[] fieldsInScreenOrder;
	
	/**
	 * The {@link Text} objects defined in this form.
	 */
	private Text[] text;
	
	/**
	 * The {@link Text} objects in {@link #text} in screen order.
	 */
	private Text[] textInScreenOrder;
	
	/**
	 * The location of the cursor in this form.
	 */
	private Point cursorLocation = new Point(0,0);
	
	/**
	 * The size of the display for this form.
	 */
	private Dimension displaySize = new Dimension(80,24);

	/**
	 * The status message for this form.
	 */
	private Text status;

	/**
	 * Gets the {@link Field} objects defined in this form.
	 * 
	 * @see #setFields(Field[])
	 * 
	 * @return Returns the {@link #fields} field.
	 */
	public Field[] getFields() {
		return fields;
	}
	
	/**
	 * Sets the {@link Field} objects defined in this form.
	 * 
	 * @see #getFields()
	 * 
	 * @param fields The {@link #fields} field to set.
	 */
	public void setFields(Field[] fields) {
		this.fields = fields;
		// Drops the cached screen order so it is rebuilt from the new array on the next
		// screen-order lookup.
		this.fieldsInScreenOrder = null;
	}
	
	/**
	 * Gets the number of {@link Field} objects defined in this form.
	 * 
	 * @return Returns the number of fields.
	 */
	public int getNumberOfFields() {
		Field[] fields = getFields();
		if (fields == null) return 0;
		return fields.length;
	}
	
	/**
	 * Sorts a {@link Text} array in screen order.
	 * 
	 * @param list The {@link Text} array.
	 * 
	 * @return Returns the {@link Text} array in screen order.
	 */
	private Text[] sortByScreenOrder(Text[] list) {
		if (list == null) return null;
		int n = list.length;
		for (int i=0; i<n-1; i++) {
			for (int j=i; j>=0; j--) {
				Text t1 = list[j+1];
				Point p1 = t1.getLocation();
				Text t2 = list[j];
				Point p2 = t2.getLocation();
				// Entries are swapped only when strictly earlier, so two entries at the same
				// location never trade places.
				if ((p1.y < p2.y) || (p1.y == p2.y && p1.x < p2.x)) {
					list[j+1] = t2;
					list[j] = t1;
				}
			}
		}
		return list;
	}
	
	/**
	 * Gets a {@link Field} object in this screen.
	 * <p>
	 * If the number is greater than 0, it returns the Nth field in the List of fields;
	 * otherwise, it returns the -Nth field in screen order.
	 * 
	 * @param number The field number.
	 * 
	 * @return Returns the field or <code>null</code>.
	 */
	public Field getField(int number) {
		// Positive numbers are 1-based positions in definition order. Zero is treated as the first
		// field in screen order, and a negative number -N is the Nth field in screen order.
		if (number > 0) {
			if (fields == null) return null;
			try {
				return fields[number-1];
			}
			catch (Exception e) {
				return null;
			}
		}
		else if (number == 0) {
			number = 1;
		}
		else {
			number = -number;
		}
		// The screen-order copy is built on first use and kept until setFields clears it, so later
		// calls skip the sort. The copy leaves the definition order of fields untouched.
		if (fieldsInScreenOrder == null) {
			if (fields == null) return null;
			int size = fields.length;
			if (size == 0) return null;
			fieldsInScreenOrder = new Field[size];
			System.arraycopy(fields,0,fieldsInScreenOrder,0,size);
			// Field[] is accepted where Text[] is expected, and the sort swaps in place and
			// returns the same array, so this cast back to Field[] succeeds.
			fieldsInScreenOrder = (Field[]) sortByScreenOrder(fieldsInScreenOrder);
		}
		// An out-of-range number returns null instead of throwing, for example -5 on a form with 4
		// fields.
		try {
			return fieldsInScreenOrder[number-1];
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Gets the {@link Field} object in this form at a specified location.
	 * 
	 * @param location The location to search.
	 * 
	 * @return Returns the {@link Field} or <code>null</code> if no field contains the specified location.
	 */
	public Field getField(Point location) {
		int fieldIndex = getFieldIndex(location);
		// Zero means no match. Passing it to getField(int) would return the first field in screen
		// order instead of null.
		if (fieldIndex == 0) return null;
		return getField(fieldIndex);
	}
	
	/**
	 * Gets the index (in screen order) of the {@link Field} object in this form at a specified location.
	 * 
	 * @param location The location to search.
	 * 
	 * @return Returns the index (in screen order) of the {@link Field} or 0 if no field contains the specified location.
	 */
	public int getFieldIndex(Point location) {
		int numberOfFields = getNumberOfFields();
		// Walks fields in screen order, which lets the search stop early. It stops at the first
		// field on a later row, or at a field on the same row that starts right of the location.
		for (int f=-1; f>=-numberOfFields; f--) {
			Field field = getField(f);
			Point fieldLocation = field.getLocation();
			if (fieldLocation.y < location.y) {
				continue;
			}
			if (fieldLocation.y > location.y) {
				return 0;
			}
			if (fieldLocation.x > location.x) {
				return 0;
			}
			int length = field.getDisplayLength();
			// A field covers columns x through x+length-1. A field at column 10 with length 8
			// matches columns 10 to 17 on its row.
			if (fieldLocation.x + length > location.x) {
				// The result is negative, a screen-order index that getField(int) accepts. Zero
				// means no field matched.
				return f;
			}
		}
		return 0;
	}
	
	/**
	 * Clears the error status of all {@link Field} objects in this form.
	 */
	public void clearFieldErrors() {
		int numberOfFields = getNumberOfFields();
		for (int i=1; i<=numberOfFields; i++) {
			// Uses definition order. A null element in the array would throw here.
			Field field = getField(i);
			field.setError(false);
		}
	}
	
	/**
	 * Gets the first {@link Field} with an error in screen order.
	 * 
	 * @return Returns the index of the {@link Field} with an error or 0 if no field has an error.
	 */
	public int getFirstFieldWithError() {
		int numberOfFields = getNumberOfFields();
		for (int f=-1; f>=-numberOfFields; f--) {
			Field field = getField(f);
			if (field.isError()) {
				// The result is a negative screen-order index, so it can go straight to
				// getField(int).
				return f;
			}
		}
		return 0;
	}

	/**
	 * Gets the {@link Text} objects defined in this form.
	 * 
	 * @see #setText(Text[])
	 * 
	 * @return Returns the {@link #text} field.
	 */
	public Text[] getText() {
		return text;
	}

	/**
	 * Sets the {@link Text} objects defined in this form.
	 * 
	 * @see #getText()
	 * 
	 * @param text The {@link #text} field to set.
	 */
	public void setText(Text[] text) {
		this.text = text;
		// Drops the cached screen order so it is rebuilt from the new array on the next
		// screen-order lookup.
		this.textInScreenOrder = null;
	}
	
	/**
	 * Gets the number of {@link Text} objects defined for this form.
	 * 
	 * @return Returns the number of {@link Text} objects defined for this form.
	 */
	public int getNumberOfTextElements() {
		Text[] list = getText();
		if (list == null) return 0;
		return list.length;
	}
	
	/**
	 * Gets a {@link Text} object in this screen.
	 * <p>
	 * If the number is greater than 0, it returns the Nth field in the List of text;
	 * otherwise, it returns the -Nth text in screen order.
	 * 
	 * @param number The text number.
	 * 
	 * @return Returns the text or <code>null</code>.
	 */
	public Text getText(int number) {
		if (number > 0) {
			if (text == null) return null;
			try {
				return text[number-1];
			}
			catch (Exception e) {
				return null;
			}
		}
		else if (number == 0) {
			number = 1;
		}
		else {
			number = -number;
		}
		if (textInScreenOrder == null) {
			if (text == null) return null;
			int size = text.length;
			if (size == 0) return null;
			textInScreenOrder = new Text[size];
			System.arraycopy(text,0,textInScreenOrder,0,size);
			textInScreenOrder = sortByScreenOrder(textInScreenOrder);
		}
		try {
			return textInScreenOrder[number-1];
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Gets the {@link Text} object in this form at a specified location.
	 * 
	 * @param location The location to search.
	 * 
	 * @return Returns the {@link Text} or <code>null</code> if no text contains the specified location.
	 */
	public Text getText(Point location) {
		// Returns the first text in screen order whose row and column span contain the location.
		// The same early-stop rules as getFieldIndex apply.
		int numberOfTextElements = getNumberOfTextElements();
		for (int t=1; t<=numberOfTextElements; t++) {
			Text text = getText(-t);
			Point textLocation = text.getLocation();
			if (textLocation.y < location.y) {
				continue;
			}
			if (textLocation.y > location.y) {
				return null;
			}
			if (textLocation.x > location.x) {
				return null;
			}
			int length = text.getDisplayLength();
			if (textLocation.x + length > location.x) {
				return text;
			}
		}
		return null;
	}
	
	/**
	 * Displays this form on the terminal.
	 * 
	 * @param clearScreen <code>true</code> if the entire screen is to be cleared before displaying this form.
	 * @param readOnly <code>true</code> if this form is being displayed in "read only" mode.
	 * @param priorScreen The screen text of the prior screen or <code>null</code>.
	 * @param priorForm The form text of the prior form or <code>null</code>.
	 * If this is not null, only the text on this screen that is different from the text of the prior form will be written.
	 * @param priorStatus The status of the prior call to {@link #setStatus(Text)}.  
	 * If the next call to {@link #setStatus(Text)} will always be made, set to <code>null</code>.
	 */
	public abstract void showForm(
			boolean clearScreen, 
			boolean readOnly, 
			Text[] priorScreen,
			Text[] priorForm,
			Text priorStatus);

	/**
	 * Gets the location of the cursor in this form.
	 * 
	 * @see #setCursorLocation(Point)
	 * 
	 * @return Returns the {@link #cursorLocation} field.
	 */
	public Point getCursorLocation() {
		return cursorLocation;
	}
	/**
	 * Sets the location of the cursor in this form.
	 * 
	 * @see #getCursorLocation()
	 * 
	 * @param cursorLocation The {@link #cursorLocation} field to set.
	 */
	public void setCursorLocation(Point cursorLocation) {
		this.cursorLocation = cursorLocation;
	}
	/**
	 * Gets the size of the display for this form.
	 * 
	 * @see #setDisplaySize(Dimension)
	 * 
	 * @return Returns the {@link #displaySize} field.
	 */
	public Dimension getDisplaySize() {
		return displaySize;
	}
	/**
	 * Sets the size of the display for this form.
	 * 
	 * @see #getDisplaySize()
	 * 
	 * @param displaySize The {@link #displaySize} field to set.
	 */
	public void setDisplaySize(Dimension displaySize) {
		this.displaySize = displaySize;
	}
	/**
	 * Sets the status message for this form.
	 * 
	 * @see #getStatus()
	 * 
	 * @param displayStatus The {@link #status} field to set.
	 */
	public void setStatus(Text displayStatus) {
		this.status = displayStatus;
	}
	/**
	 * Gets the status message for this form
	 * 
	 * @see #setStatus(Text)
	 * 
	 * @return Returns the {@link #status} field.
	 */
	public Text getStatus() {
		return status;
	}

	/**
	 * Reads a single {@link Field} on the screen.  
	 * This method should be called from {@link #readFields(Object[])}.
	 * 
	 * @param fieldIndex The index of the {@link Field} to read.
	 * @param filters An array of {@link FieldFilter}s to apply to the various field types.
	 * 
	 * @throws FieldException Thrown when the user presses a function key or ENTER, indicating that data entry is complete.
	 * 
	 * @return Returns the index of the field to read and change next.  The next field is calculated based on the terminator key.
	 */
	protected abstract int readField(
			int fieldIndex,
			Object[] filters
		) throws FieldException;
	
	/**
	 * Waits for the user to press a terminator key.
	 * 
	 * @param filters An array of {@link FieldFilter}s to apply to the various field types.
	 * 
	 * @return Returns the TerminatorKey.
	 */
	protected abstract Object waitForTerminator(
			Object[] filters
		);
	/**
	 * Gets the index of the first {@link Field} on the screen to read.
	 * 
	 * @return Returns the index of the first field to read.
	 */
	protected int getStartingFieldForRead() {
		int startingField = getFirstFieldWithError();
		// An error field takes priority over the cursor position, so reading starts where the user
		// must correct input.
		if (startingField < 0) return startingField;
		// No field has an error: default to the first field in screen order
		startingField = -1;
		Field field = getField(getCursorLocation());
		if (field != null) {
			int numberOfFields = getNumberOfFields();
			for (int f=-1; f>=-numberOfFields; f--) {
				// Compares by identity to turn the matching field into its screen-order index.
				if (getField(f) == field) {
					startingField = f;
					break;
				}
			}
		}
		return startingField;
	}
	
	/**
	 * Gets the number of editable {@link Field} objects on this form.
	 * 
	 * @return Returns the number of editable {@link Field} objects on this form.
	 */
	public int getNumberOfEditableFields() { 
		int numberOfEditableFields = 0;
		int numberOfFields = getNumberOfFields();
		for (int f=1; f<=numberOfFields; f++) {
			Field field = getField(f);
			if (!field.isEditable()) continue;
			// A field is counted only if it is editable and has a positive display length.
			if (field.getDisplayLength() <= 0) continue;
			numberOfEditableFields++;
		}
		return numberOfEditableFields;
	}
	
	/**
	 * Reads and changes {@link Field} objects on the screen.
	 * 
	 * @param filters An array of {@link FieldFilter}s to apply to the various field types.
	 * 
	 * @return Returns the TerminatorKey.
	 */
	public Object readFields(
			Object[] filters
		) {
		
		int numberOfEditableFields = getNumberOfEditableFields();
		// With nothing to edit, only a terminator key can end the form.
		if (numberOfEditableFields == 0) {
			return waitForTerminator(filters);
		}
		int fieldNumber = getStartingFieldForRead();
		// The starting index is always negative and at least one field exists here, so this lookup
		// returns a field.
		Field field = getField(fieldNumber);
		setCursorLocation(field.getLocation());
		while (true) {
			try {
				fieldNumber = readField(fieldNumber,filters);
			}
			catch (FieldException e) {
				if (e.getTerminatorPressed()) {
					return e.getTerminator();
				}
				else {
					// When the exception carries no terminator, fieldNumber was not reassigned, so
					// the same field is read again.
					continue;
				}
			}
		}
		
	}

}
