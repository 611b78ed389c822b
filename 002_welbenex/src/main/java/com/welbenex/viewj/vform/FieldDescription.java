package com.welbenex.viewj.vform;

import java.awt.Color;

/**
 * Each <code>Form</code> object will contain a list of <code>FieldDescription</code>
 * objects: one for each field on the Form.  A <code>FieldDescription</code> object is
 * a meta-data object designed to imitate a Server form.  When the <code>Form</code> needs
 * to validate or make decisions pertaining to a specific field, it will query its
 * <code>FieldDescription</code> in order to make its decision.
 */

public class FieldDescription {


    /** Indicates a normal field.  The field is displayed and the user is allowed to do with
      * it according to the protection enhancement rules. */
    public static final int OPTIONAL = 0;

    /** Indicates that this field is displayed only.  The user is never allowed to modify
      * its contents. */
    public static final int DISPLAY_ONLY = 1;

    /** Indicates that this field is a REQUIRED field.  The contents cannot be left blank. */
    public static final int REQUIRED = 2;

    /** Indicates that this field has the PROCESS tag.  Modifications to this field should
    * be saved in a temporary buffer.   */
    public static final int PROCESS = 3;



    //================ Data types =================


    public static final int CHAR = 0;
		
    /** DD-MM-YY format.  This type is for dates only */
    public static final int DMY = 1;

    /** MM-DD-YY unpacked numeric format.  This type is for dates only. */
    public static final int MDY = 2;

    /** YY/MM/DD packed with slashes.  This type is for dates only. */
    public static final int YMD = 3;

    /** Digit only numeric filed (cannot contain decimal points, minus signs, etc).  
      * Right-alligned for numeric input.  Displays and prints as string field. */
    public static final int DIG = 4;

    /** Right-alligned numeric fields.  Can include decimal point and sign character.  On output pops up to keyboard... */
    public static final int NUM = 5;

    /** Right-alligned numeric fields.  Can have num. decimal places.  Can include decimal point and sign character.  On output pops up to keyboard... */
    public static final int NUMn = 6;

    /** Right-alligned numeric fields.  Can have n decimal places.  Can include decimal point and sign character.  On output DOES NOT pop up to keyboard... */
    public static final int IMPn = 7;


    //========== field bracket codes ===============

    /** totally visible brackets */
    public static final int VISIBLE_BRACKETS = 0;

    /** invisible brackets */
    public static final int INVISIBLE_BRACKETS = 1;


    //========= Data elements for field description ==================

    /** Field name tag */
    String name = "";

    /** Field initial value - this is a string initial value as specified in the form file. */
    String initialValue = "";

    /** 0-based screen order number */
    int screenOrder = 0;

    /** field length in bytes */
    int length = -1;

    /** Offset position in the field data buffer that this data gets placed in. */
    int dataBufferPos = -1;

    /** Offset position in the field input buffer that this data gets placed in. */
    int inputBufferPos = -1;

    /** 0-based offset position into the form initial values character string */
    int initBufferPos = -1;

    /*
     * The entire form initial value string will be stored in the Form object.  The length
     * of the initial value for this particular field is stored here.  Using the init buffer
     * offset and this length, data can be extract from the Form's total init values string.
     *
     * Note: This length may not be the same as the length of the actual field.  For example,
     * if a DIG field is declared with no initial value, the length of the init value will be zero.
     * Also, if the init value is shorter than the field length, it is still shorter than the
     * length of the actual field value.
     */
    
    /** Length of the init values string for this field.  See comments above. */
    int initBufferLength = -1;

    /** Enhancement character */
    String enhancement = "";

    /** Row offset for a field tag */
    int rowOffset = -1;

    /** Column offset for a field tag */
    int columnOffset = -1;


    /** Field number tag */
    int fieldNumber = -1;

    /** field bracket code [visible/invisible] */
    int bracketCode = -1;

    /** field type [optional, display, required, process], note:  can be modified
      * at run time when protection codes are processed  */
    int fieldType = -1;

    /** data type of field */
    int dataType = -1;

    /** number of decimal places for a NUMn field. */
    int numDecimalPlaces = -1;

    /** security enhancement */
    int securityEnhancement = 0;

    /** field color */
    int color = 0;


    /* Foreground and background colors for the field.  These are null
     * until explicitly set.
     */
    private Color foregroundColor;
    /**
     * Foreground and background colors are independent of the integer color code; setting one
     * never changes the other.
     */
    private Color backgroundColor;




	//============== Methods =========================================

    /** Returns field name */
    public String getName() {
	    return name;
    }


    /** Set field name */
    public void setName(String fn) {
	    name = fn;
    }


    /** Gets the initial value at the Field level (which is usually an
         * empty string).
         */
    public String getInitialValue() {
        return initialValue;
    }


    /** Sets the initial value associated with this field.
     * @param iv the initial value
     */
    public void setInitialValue(String iv) {
        initialValue = iv;
    }


    /** Returns field screen order */
    public int getScreenOrder() {
	    return screenOrder;
    }


    /** Set field screen order */
    public void setScreenOrder(int so) {
	    screenOrder = so;
    }

    /** Returns field length in bytes (does not include enhancements, etc.) */
    public int getLength() {
	    return length;
    }


    /**
     * Stores the field length in bytes as given; a value of -1 means the length was never set.
     */
    public void setLength(int flen) {
	    length = flen;
    }


    /** Returns field offset into the data buffer. */
    public int getDataBufferPos() {
	    return dataBufferPos;
    }


    /** Set field offset position into the data buffer. */
    public void setDataBufferPos(int nf) {
	    // Offsets default to -1, so callers must set them before indexing a buffer with them.
	    dataBufferPos = nf;
    }


    /** Returns field offset into the input buffer. */
    public int getInputBufferPos() {
	    return inputBufferPos;
    }


    /** Set field offset position into the input buffer. */
    public void setInputBufferPos(int ibp) {
	    inputBufferPos = ibp;
    }

    /** Set position of this field's init value in the initvalues buffer. */
    public void setInitBufferPos(int ibp) {
        // Together with setInitBufferLength this marks a slice of the Form's shared init values
        // string; both must be set before that slice can be read.
        initBufferPos = ibp;
    }

    /** Get position of this field's init value in the initvalues buffer. */
    public int getInitBufferPos() {
        return initBufferPos;
    }

    /** Set length of this field's init value in the initvalues buffer. */
    public void setInitBufferLength(int l) {
        // This length may be zero or shorter than the field length, so readers must not assume the
        // slice fills the field.
        initBufferLength = l;
    }

    /** Get length of this field's init value in the initvalues buffer. */
    public int getInitBufferLength() {
        return initBufferLength;
    }


    /** Returns the enhancement character for this field */
    public String getEnhancement() {
	    return enhancement;
    }


    /** Sets the enhancement character for this field */
    public void setEnhancement(String enh) {
	    enhancement = enh;
    }


    /** Returns field row offset position */
    public int getRowOffset() {
	    return rowOffset;
    }


    /** Sets the row offset position */
    public void setRowOffset(int ro) {
	    rowOffset = ro;
    }


    /** Returns field column offset position */
    public int getColumnOffset() {
	    return columnOffset;
    }


    /** Sets the column offset position */
    public void setColumnOffset(int co) {
	    columnOffset = co;
    }


    /** Returns the form field number for this field */
    public int getFieldNumber() {
	    return fieldNumber;
    }


    /** Set field number */
    public void setFieldNumber(int fn) {
	    fieldNumber = fn;
    }


    /** Returns the bracket code for this field [VISIBLE_BRACKETS or INVISIBLE_BRACKETS] */
    public int getBracketCode() {
	    return bracketCode;
    }


    /** Set field bracket code [VISIBLE_BRACKETS or INVISIBLE_BRACKETS] */
    public void setBracketCode(int bc) {
	    bracketCode = bc;
    }


    /** Returns field type [optional, display, required, process] */
    public int getFieldType() {
	    return fieldType;
    }


    /** Set field type [optional, display, required, process] */
    public void setFieldType(int ft) {
	    // Field types may be reassigned at run time when protection codes are processed, so a
	    // value read earlier may be stale.
	    fieldType = ft;
    }


    /** Returns data type of field */
    public int getDataType() {
	    return dataType;
    }


    /** Set data type of field */
    public void setDataType(int dt) {
	    dataType = dt;
    }


    /** Returns the number of decimal places for a NUMn field type */
    public int getNumberOfDecimalPlaces() {
	    return numDecimalPlaces;
    }


    /** Record the number of decimal places, used for NUMn fields */
    public void setNumberOfDecimalPlaces(int nd) {
	    // Only meaningful for NUMn fields; other data types leave the default of -1.
	    numDecimalPlaces = nd;
    }


    /** Returns the security enhancement for this field. */
    public int getSecurityEnhancement() {
	    return securityEnhancement;
    }


    /** Set security enhancement. */
    public void setSecurityEnhancement(int se) {
	    securityEnhancement = se;
    }


    /** Returns field color. */
    public int getColor() {
	    return color;
    }


    /** Set field color. */
    public void setColor(int fc) {
	    color = fc;
    }


    /** Returns the specific foreground color to use for this field if it
     * has been explicitly set.  Returns null if no color has been set.
     */
    public Color getForeground() {
        return foregroundColor;
    }


    /** Returns the specific background color to use for this field if it
     * has been explicitly set.  Returns null if no color has been set.
     */
    public Color getBackground() {
        return backgroundColor;
    }


    /** Sets the specific foreground color for this field.  A value of null
     * clears any explicitly set color.
     */
    public void setForeground(Color color) {
        // Null is accepted and means no explicit color, which getForeground then reports as null.
        foregroundColor = color;
    }


    /** Sets the specific background color for this field.  A value of null
     * clears any explicitly set color.
     */
    public void setBackground(Color color) {
        backgroundColor = color;
    }


    /** Returns a formatted string describing the FieldDescription contents. */
    @Override
    public String toString() {
	    // Numeric fields that were never set print as -1 here, which distinguishes them from a set
	    // value of 0.
	    String result = "";
	    // Uses the platform line separator, so the output differs between systems.
	    String nl = System.getProperty("line.separator");

    	// Name, initial value, screen order and the two Color objects are not included in this
    	// dump.
    	result += "Field length: " + length + nl;
	    result += "Data buffer position: " + dataBufferPos + nl;
    	result += "Input buffer position: " + inputBufferPos + nl;
        result += "Initial values buffer position: " + initBufferPos + nl;
        result += "Length of initial value string: " + initBufferLength + nl;
    	result += "Field enhancement char: " + enhancement + nl;
	    result += "Field row offset: " + rowOffset + nl;
	    result += "Field column offset: " + columnOffset + nl;
	    result += "Field number: " + fieldNumber + nl;
	    result += "Bracket code: " + bracketCode + nl;
	    result += "Field type: " + fieldType + nl;
	    result += "Data type: " + dataType + nl;
	    result += "Number of decimal places: " + numDecimalPlaces + nl;
	    result += "Security enhancement: " + securityEnhancement + nl;
	    result += "Color: " + color + nl;
	    return result;
    }


} // End of FieldDescription
