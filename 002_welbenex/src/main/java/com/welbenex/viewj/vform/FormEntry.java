package com.welbenex.viewj.vform;

/**
 * Contains a single entry from a form table: the form name, its form table status
 * byte, the main parent form number and a reserved value.
 */
public class FormEntry {

    /** Form name */
    String name = "";

    /** Form table status byte */
    int formTableStatus = 0;

    /** Main parent form number */
    int mainParentFormNumber = -1;

    /** Reserved for future use */
    int reserved = -1;

    

    //============ Accessor methods =================

    /** Returns the form name */
    public String getName() {
        // Returns an empty string when no name was set.
        return name;
    }


    /** Returns the form's status byte */
    public int getFormTableStatus() {
        return formTableStatus;
    }


    /** Returns the form number of the main parent form */
    public int getMainParentFormNumber() {
        // The parent form number defaults to -1 when not set.
        return mainParentFormNumber;
    }


    /** Returns the reserved value */
    public int getReserved() {
        return reserved;
    }



    //============== Function methods ======================

    /** Returns a formatted string describing the contents of the FormEntry */
    @Override
    public String toString() {
        String result = "";
        String nl = System.getProperty("line.separator");
        result += "Name: " + name + nl;
        // The status byte prints as its integer value.
        result +=  "Form table status: " + formTableStatus + nl;
        result +=  "Main parent form number: " + mainParentFormNumber + nl;
        result += "Reserved: " + reserved + nl;
        return result;
    }


} // End of FormEntry
