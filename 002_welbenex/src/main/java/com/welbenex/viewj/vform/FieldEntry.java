package com.welbenex.viewj.vform;

/**
 * Contains a single field table entry for an uncompressed form definition.  Not all
 * fields are applicable to all types of fields.
 */
public class FieldEntry {


    //============= Data members ===============

    /** Field tag */
    String tag = "";

    /** Field name */
    String name = "";

    /** Enhancement */
    String enhancement = "";

    /** Enhancement character */
    char enhancementChar = ' ';

    /** Status byte */
    int status = 0;

    /** Field number */
    int number = 0;

    /** Screen order position */
    int screenOrder = 0;

    /** Field type */
    int type = 0;

    /** Data type */
    int dataType = 0;

    /** Number of decimal places (NUMn) */
    int decimalPlaces = 0;

    /** Field length */
    int length = 0;

    /** Row position */
    int row = 0;

    /** Column position */
    int column = 0;

    /** Bracket type */
    int bracketType = 0;

    /** Number of lines in the initial values records */
    int numLines = 0;

    /** Length of the initial values in the Initial Values buffer */
    int initialValuesLength = 0;

    /** Length of the processing specs in the Processing Specs buffer */
    int processingSpecsLength = 0;

    /** First color */
    int color1 = 0;

    /** Second color */
    int color2 = 0;




    //============== Accessor methods ==========================

    /** Returns the field tag */
    public String getTag() {
        return tag;
    }


    /** Returns the field name */
    public String getName() {
        return name;
    }


    /** Returns the enhancement string */
    public String getEnhancement() {
        return enhancement;
    }


    /** Returns the enhancement character */
    public char getEnhancementChar() {
        return enhancementChar;
    }


    /** Returns status byte */
    public int getStatus() {
        return status;
    }


    /** Returns the field number */
    public int getFieldNumber() {
        return number;
    }


    /** Returns the screen order number */
    public int getScreenOrder() {
        return screenOrder;
    }


    /** Returns the field type code */
    public int getType() {
        return type;
    }


    /** Returns the data type code */
    public int getDataType() {
        return dataType;
    }


    /** Returns the number of decimal places */
    public int getNumberOfDecimalPlaces() {
        return decimalPlaces;
    }


    /** Returns the length of the field */
    public int getLength() {
        return length;
    }


    /** Returns the row position of the field */
    public int getRow() {
        return row;
    }


    /** Returns the column position of the field */
    public int getColumn() {
        return column;
    }


    /** Returns the field's bracket type */
    public int getBracketType() {
        return bracketType;
    }


    /** Returns the number of lines the initial values take in the record */
    public int getNumberOfLines() {
        return numLines;
    }


    /** Returns the length of the initial values portion of the buffer */
    public int getInitialValuesLength() {
        return initialValuesLength;
    }


    /** Returns the length of the processing specs portion of the buffer */
    public int getProcessingSpecsLength() {
        return processingSpecsLength;
    }


    /** Returns the first color tag */
    public int getColor1() {
        return color1;
    }


    /** Returns the second color tag */
    public int getColor2() {
        return color2;
    }




    //============== Functional methods =======================

    /** Returns a formatted string describing the FieldEntry contents. */
    @Override
    public String toString() {
        // Every field is printed, including ones that do not apply to this kind of field; those
        // show their defaults of 0 or empty.
        String result = "";
        String nl = System.getProperty("line.separator");

        result += "Field tag: " + tag + nl;
        result += "Field name: " + name + nl;
        result += "Enhancement: " + enhancement + nl;
        // The enhancement character defaults to a space, so an unset value prints as a blank.
        result += "Enhancement char: " + enhancementChar + nl;
        result += "Status: " + status + nl;
        result += "Field number: " + number + nl;
        result += "Screen order: " + screenOrder + nl;
        result += "Type: " + type + nl;
        result += "Data type: " + dataType + nl;
        result += "Number of decimal places: " + decimalPlaces + nl;
        result += "Field length: " + length + nl;
        result += "Row: " + row + nl;
        result += "Column: " + column + nl;
        result += "Bracket type: " + bracketType + nl;
        result += "Number of lines: " + numLines + nl;
        result += "Length of initial values: " + initialValuesLength + nl;
        result += "Length of processing specs: " + processingSpecsLength + nl;
        result += "Color 1: " + color1 + nl;
        result += "Color 2: " + color2 + nl;
        return result;
    }


} // end of FieldEntry
