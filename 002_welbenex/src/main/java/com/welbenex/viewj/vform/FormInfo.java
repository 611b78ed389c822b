package com.welbenex.viewj.vform;

/**
 * Contains information for a specific form from the form table.
 * Each form's information corresponds to an entry in the form table.
 *
 * The layout of the information buffer entry is as follows:
 * <PRE>
 *	offset      size           description
 *	------      ----           -----------
 *	0000        16             Form name
 *	0016        2              Form number
 *	0018        2              Number of fields
 *	0020        2              Data buffer length
 *	0022        16             Name of the next form
 *	0038        1              Repeat option byte
 *	0039        1              Next form option byte
 *	0040        32             Fields in error (256 bits)
 *</PRE>
 */
public class FormInfo {

    //============ Data members =====================    
	private int entryLength = 72;
	private String formName = null;
	private int formNumber = -1;
	private int numFields = -1;	
	private int dataBufferLength = -1;
	private String nextFormName	= null;
	private String repeatOption = "";
	private String nextFormOption = "";
	/**
	 * 32 bytes hold 256 flag bits, one per field, matching the 32-character error area of the
	 * record.
	 */
	private byte[] fieldsInError = new byte[32];
	
	

    //============ Constructors ================
	
	/** Creates an empty FormInfo object */
	public FormInfo() {
	}
	
	
	/** Creates a FormInfo object based on the parameter values */
	public FormInfo(String inFormName, int inFormNumber) {
		setFormName(inFormName);
		setFormNumber(inFormNumber);
	}


	/** Creates a FormInfo object and fills in the fields based on the
	 * parameter info record string.
	 */
	public FormInfo(String infoStr) {
        if (infoStr == null) {
            return;
        }
        // Records shorter than 16 characters are taken whole as the form name unless they are
        // blank.
        if (infoStr.length() < 16) {
            if (!isAllSpaces(infoStr)) {
                setFormName(infoStr);
            }
            return;
        }
        String value = infoStr.substring(0, 16);
        if (!isAllSpaces(value)) {
            setFormName(value);
        }

        // Only the name and form number are read back; the remaining slots are written by
        // getInformationBufferEntry but not decoded here.
        if (infoStr.length() < 18) {
            return;
        }
        // Two spaces mean the number was unset, matching the encoder, which writes spaces for
        // negative values.
        if (!isAllSpaces(infoStr, 16, 2)) {
            setFormNumber(getShort(infoStr, 16));
        }
	}

	
    //============ Methods ===================

	/** Returns the Form Information Record string information for this object */
	public String getInformationBufferEntry() {
		String infostr	= "";
			
		// Layout follows the table in the class comment: 16+2+2+2+16+1+1+32 = 72, the default
		// entryLength.
		if (formName == null) {
			infostr += "                 ".substring(0, 16);
		} else {
			infostr += (formName + "                 ").substring(0, 16);
		}

		if (formNumber < 0) {
			infostr	+= "  ";
		} else {
			infostr	+= shortString(formNumber);
		}

		if (numFields < 0) {
			infostr	+= "  ";		
		} else {
			infostr += shortString(numFields);
		}
			
		if (dataBufferLength < 0) {
			infostr	+= "  ";	
		} else {
			infostr += shortString(dataBufferLength);
		}
				
		if (nextFormName == null) {
			infostr += "                 ".substring(0, 16);
		} else {
			infostr += (nextFormName + "                 ").substring(0, 16);
		}
				
		// Option strings contribute one character each; an empty option becomes a space.
		infostr	+= (repeatOption + "  ").substring(0, 1);
		infostr	+= (nextFormOption + "  ").substring(0, 1);
		// The error bytes are written one character per byte, then padded or cut to 32
		// characters; with 32 zero bytes this yields 32 zero characters.
		infostr	+= (getFieldsInErrorString() + "                                 ").substring(0, 32);

		// A smaller entryLength truncates trailing slots; a larger one is not padded.
		if (infostr.length() > entryLength) {
			return infostr.substring(0, entryLength);
		}

		return infostr;
	}


    /** Decodes a short (2-byte) value out of the string starting at the offset */
	private int getShort(String buff, int pos) {
	    return (buff.charAt(pos) & 0xff) << 8 | ((int)(buff.charAt(pos+1)) & 0xff);
	}
	
	
	/** Returns a 2-character string containing the short value. */
	protected String shortString(int val) {
		char[] strval = new char[2];
		
		// Keeps only the low 16 bits, high byte first; for example 513 becomes characters 0x02 and
		// 0x01.
		strval[0] = (char) ((val >> 8) & 0xff);
		strval[1] = (char) (val & 0xff);
		
		return new String(strval);
	}


    //============ Private methods for managing null and space-filled strings =============

	/** Returns true if the given String is equal to null or contains all spaces. */
	private boolean isAllSpaces(String name) {
	    if (name == null) {
	        return true;
	    }
	    return isAllSpaces(name, 0, name.length());
	}


	/** Returns true if the given String is equal to null or contains all spaces. */
	private boolean isAllSpaces(String name, int offset, int num) {
	    if (name == null) {
	        return true;
	    }
	    int len = name.length();
	    
	    if (offset >= len) {
	        return true;
	    }
	    if (offset+num > len) {
	        num = len-offset;
	    }
	    
	    for (int j=offset; j < offset+num; j++) {
	        if (name.charAt(j) != ' ') {
	            return false;
	        }
	    }
	    return true;
	}


    //============ Accessor methods ===============

    public void setEntryLength(int inLength) {
        entryLength = inLength;
    }


    public int getEntryLength() {
        return entryLength;
    }


	public void setFormName(String inFormName) {
		formName = inFormName;
	}
	
	
	public String getFormName() {
		return formName;
	}
	
	
	public void setFormNumber(int inFormNumber) {
		formNumber = inFormNumber;
	}
	
	
	public int getFormNumber() {
		return formNumber;
	}


	public void setNumberOfFields(int inNumFields) {
		numFields = inNumFields;
	}
	
	
	public int getNumberOfFields() {
		return numFields;
	}
	

	public void setDataBufferLength(int inLength) {
	    dataBufferLength = inLength;
	}


	public int getDataBufferLength() {
	    return dataBufferLength;
	}


	public void setNextFormName(String inNextFormName) {
		nextFormName = inNextFormName;
	}
	
	
	public String getNextFormName() {
		return nextFormName;
	}
	

	public void setRepeatOption(String inRepeatOption) {
		repeatOption = inRepeatOption;
	}
	
	
	public String getRepeatOption() {
		return repeatOption;
	}

	
	public void setNextFormOption(String inNextFormOption) {
		nextFormOption = inNextFormOption;
	}
	
	
	public String getNextFormOption() {
		return nextFormOption;
	}
	
	
	/** Stores the form error byte array (not copied) */
	public void setFieldsInError(byte[] inFieldsInError) {
	    // The array is shared with the caller, so later changes to it by either side show in both.
	    // Null is accepted; the string forms then treat it as empty.
	    fieldsInError = inFieldsInError;
	}
	

	/** Returns the form error byte array (not copied) */
	public byte[] getFieldsInError() {
		return fieldsInError;
	}


    /** Returns the fieldsInError bytes as characters, one per byte, concatenated */
	private String getFieldsInErrorString() {
	    String result = "";
	    if (fieldsInError != null) {
    		for (int i=0; i < fieldsInError.length; i++) {
	    		// The & 0xff turns a negative byte into 0 to 255, so each byte contributes one
	    		// character.
	    		result += (char)(fieldsInError[i] & 0xff);
		    }
		}
        return result;
    }


    /** Returns the fieldsInError data as a string of bits, last byte and highest bit first */
	private String getFieldsInErrorAsNumberString() {
	    String result = "";

	    if (fieldsInError != null) {
    		// Bytes are printed last first and bits high first, so the leftmost digit is bit 7 of
    		// the last byte and the rightmost is bit 0 of the first byte.
    		for (int i=fieldsInError.length-1; i >= 0; i--) {
    		    for (int k=7; k >= 0; k--) {
        		    int val = 1;
    		        // For k of 0 the mask stays 1, which equals 1 << 0.
    		        if (k != 0) {
    		            val = (1 << k);
		            }
	        	    if ((fieldsInError[i] & val) != 0) {
	        	        result += "1";
        	        } else {
        	            result += "0";
                    }
    		    }
    		}
    	}

	    return result;
    }




	/** Returns a String representation of the object */
	@Override
	public String toString() {
		String result		= "";
		String newLine	= "\n";

        try {
            // This may throw a security exception or some other exception
		    newLine	= System.getProperty("line.separator");
        } catch (Exception e) {
        }


		result += "Entry length       = " +entryLength+ newLine;
		result += "Form name          = '" +formName+ "'" + newLine;	
		result += "Form number        = " +formNumber + newLine;
		result += "Number of fields   = " +numFields + newLine;
		result += "Data buffer length = " +dataBufferLength + newLine;
		result += "Next form name     = '" +nextFormName+ "'" + newLine;		
		result += "Repeat option      = '" +repeatOption+ "'" + newLine;		
		result += "Next form option   = '" +nextFormOption+ "'" + newLine;		
		result += "Fields in error    = " +getFieldsInErrorAsNumberString() + newLine;
		
		return result;
	}

}
