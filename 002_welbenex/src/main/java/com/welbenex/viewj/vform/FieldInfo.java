package com.welbenex.viewj.vform;

/**
 * This is a meta-data wrapper for a fields information record entry.  It contains
 * the information about a specific field, including the enhancement, datatype,
 * and field type, and can be encoded into and decoded from the record string.
 */
public class FieldInfo {

	/**
	 * Default record length of 34 characters: 16 name, four 2-character shorts, 4 enhancement, 4
	 * datatype and 2 type.
	 */
	private int entryLength = 34;
	private String fieldName = null;
	private int screenOrder = -1;
	private int fieldNumber = -1;	
	private int fieldLength = -1;
	private int dataBufferPos = -1;
	private String fieldEnh	= "";
	private String datatype	= "";
	private String type = "";
	
	

	/** Creates an empty FieldInfo object */
	public FieldInfo() {
	}
	
	
	/** Creates a FieldInfo object based on the parameter values */
	public FieldInfo(String fieldName, int screenOrder, int fieldNumber) {
		setFieldName(fieldName);
		setScreenOrder(screenOrder);
		setFieldNumber(fieldNumber);
	}


	/** Creates a FieldInfo object and fills in the fields based on the parameter
	 * info record string.
	 */
	public FieldInfo(String infoStr) {
		// A null record leaves every member at its default.
		if (infoStr == null) {
			return;
		}
	    
	    // Records shorter than 16 characters are taken whole as the name unless they are blank; no
	    // numbers are read.
	    if (infoStr.length() < 16) {
	        if (!isAllSpaces(infoStr)) {
                setFieldName(infoStr);
            }
	        return;
	    }
        String value = infoStr.substring(0, 16);
        // A blank name area leaves the name null rather than storing spaces.
        if (!isAllSpaces(value)) {
            setFieldName(value);
        }

        // Each numeric slot is read only when the record reaches its end, so a truncated record
        // keeps defaults for the rest.
        if (infoStr.length() < 18) {
    	    return;
        }
        // A slot holding two spaces means "unset" and keeps -1; this matches the encoder, which
        // writes two spaces for negative values.
        if (!isAllSpaces(infoStr, 16, 2)) {
	        setScreenOrder(getShort(infoStr, 16));
        }

        if (infoStr.length() < 20) {
    	    return;
        }
        if (!isAllSpaces(infoStr, 18, 2)) {
	        setFieldNumber(getShort(infoStr, 18));
        }
	}
	
	
	/** Returns the Fields Information Record string information for this object */
	public String getInformationBufferEntry() {
		// Builds the record in the same layout the String constructor reads; only name, screen
		// order and field number are read back.
		String infostr	= "";

		if (fieldName == null) {
			// Pads with spaces to exactly 16 characters; longer names are cut to 16.
			infostr	+= "                 ".substring(0, 16);
		} else {
            infostr += (fieldName + "                 ").substring(0, 16);
		}

		if (screenOrder < 0) {
            infostr += "  ";
		} else {
            infostr += shortString(screenOrder);
		}

		if (fieldNumber < 0) {
            infostr	+= "  ";
		} else {
            infostr += shortString(fieldNumber);
		}
		
		if (fieldLength < 0) {
            infostr	+= "  ";
		} else {
            infostr += shortString(fieldLength);
		}
		
		if (dataBufferPos < 0) {
            infostr	+= "  ";
		} else {
            infostr += shortString(dataBufferPos);
		}
		// Each text slot is padded with spaces and cut to a fixed width, so the record length
		// never depends on the text.
		infostr	+= (fieldEnh + "     ").substring(0, 4);
		infostr	+= (datatype + "     ").substring(0, 4);
		infostr	+= (type     + "   ").substring(0, 2);

		// A shorter entryLength truncates trailing slots; a longer one is not padded.
		if (infostr.length() > entryLength) {
			return infostr.substring(0, entryLength);
		}

		return infostr;
	}


	/** Decodes a short (2-byte) value from the specified position in a string.
	 * This method assumes the short is stored as a 2-character string.
	 */
	private int getShort(String buff, int pos) {
	    // Each character contributes only its low 8 bits, high byte first; for example characters
	    // 0x01 and 0x2C decode to 300.
	    return (buff.charAt(pos) & 0xff) << 8 | ((int)(buff.charAt(pos+1)) & 0xff);
	}
	
	
	/** Returns a 2-character string containing the short value. */
	protected String shortString(int val) {
		char[] strval = new char[2];
		
		// Only the low 16 bits survive; 300 encodes as characters 0x01 and 0x2C, and 65536 would
		// encode as two zero characters. A value whose bytes are both 0x20 encodes as two spaces
		// and would read back as unset.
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
	    
	    // An offset at or beyond the end counts as blank, so callers can probe slots past a short
	    // record.
	    if (offset >= len) {
	        return true;
	    }
	    // A range running past the end is clipped to the characters that exist.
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


    //============ Accessor methods ================
	
	public void setEntryLength(int length) {
		entryLength = length;
	}
	
	public int getEntryLength() {
		return entryLength;
	}

	public void setFieldName(String value) {
		fieldName = value;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public void setScreenOrder(int value) {
		screenOrder = value;
	}
	
	public int getScreenOrder() {
		return screenOrder;
	}

	public void setFieldNumber(int value) {
		fieldNumber = value;
	}
	
	public int getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldLength(int value) {
		fieldLength = value;
	}
	
	public int getFieldLength() {
		return fieldLength;
	}

	public void setDataBufferPosition(int value) {
		dataBufferPos = value;
	}
	
	public int getDataBufferPosition() {
		return dataBufferPos;
	}

	public void setFieldEnhancement(String value) {
		fieldEnh = value;
	}

	public String getFieldEnhancement() {
		return fieldEnh;
	}
	
	public void setDatatype(String value) {
		datatype = value;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setFieldType(String value) {
		type = value;
	}

	public String getFieldType() {
		return type;
	}

	
	/** Returns a String representation of the object */
	@Override
	public String toString() {
		String result		= "";
		String newLine	= "\n";

        // Falls back to "\n" if the separator property cannot be read.
        try {
            // This may throw a security exception or some other exception
		    newLine	= System.getProperty("line.separator");
        } catch (Exception e) {
        }


		result += "Entry length       = " +entryLength+ newLine;
		result += "Field name         = '" +fieldName+ "'" + newLine;
		result += "Screen order       = " +screenOrder+ newLine;
		result += "Field number       = " +fieldNumber+ newLine;			
		result += "Field length       = " +fieldLength+ newLine;
		result += "Databuffer position= " +dataBufferPos+ newLine;
		result += "Field enhancement  = '" +fieldEnh+ "'" + newLine;
		result += "Datatype           = '" +datatype+ "'" + newLine;
		result += "type               = '" +type+ "'" + newLine;

		return result;
	}


}
