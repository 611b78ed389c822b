/*
 * Fills the caller's field information area for the open form. The area holds the field count and
 * the entry length as shorts, then the form name at characters 4 to 20, then one entry per field.
 * Each entry is parsed into a FieldInfo, and the controller fills the table through getFieldInfo.
 * The first 20 characters and each entry's rebuilt text are then written back, capped at twice the
 * maximum byte count. Without an open controller COM'STATUS is set to 603.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FieldInfo;

public class VGETFIELDINFO
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
		Object[] comareaElements = getComareaElements(formid);
		IDatatype infoArea 	= (IDatatype)(args[1]);
        short maxBytes		= ((IDatatype) args[2]).toShort();
        IDatatype formatBufferDt = new MPEShortDatatype(infoArea,0);
        IDatatype recordLengthDt = new MPEShortDatatype(infoArea,2);
        short numberOfFields	= formatBufferDt.toShort(); // F'FIELDS
        short fieldRecordLength	= recordLengthDt.toShort(); // F'FIELDLENGTH
        VFormController controller = getController(formid);
        if (controller != null && controller.isOpen())
        {
        	// Byte length of one field's entry
        	int len 		= fieldRecordLength * 2;
        	String info		= infoArea.toText();
        	String formatBuffer = info;
        	// The area must hold at least 20 characters, or substring throws
        	// StringIndexOutOfBoundsException.
        	String formName = info.substring(4,20);
        	String infoData = info.substring(20);
        	FieldInfo[] fieldInfoTable = new FieldInfo[numberOfFields];
        	for (int i = 0; i < numberOfFields; i++)
        	{
        		// Entries are sliced by position and clamped to the data present, so a short area
        		// yields shorter or empty entries. For example, with 20-character entries and 50
        		// characters of data, entry 2 spans 40 to 50 and entry 3 is empty.
        		int fieldBase = len * i;
        		int fieldEnd = fieldBase + len;
        		if (fieldEnd > infoData.length())
        			fieldEnd = infoData.length();
        		if (fieldBase > fieldEnd)
        			fieldBase = fieldEnd;
        		String fieldData = infoData.substring(fieldBase,fieldEnd);
        		fieldInfoTable[i] = new FieldInfo(fieldData);
        		// The actual length might be less than recorded.  Override for
        		// the actual length.
        		fieldInfoTable[i].setEntryLength(fieldEnd-fieldBase);
        	}
        	controller.getFieldInfo(numberOfFields,len,formName,fieldInfoTable);
	        setShort(comareaElements, 0,controller.getCurrentErrorCode());
	        String contents = formatBuffer.substring(0,20);
	        for (int i = 0; i < numberOfFields; i++)
	        {
	        	String s = fieldInfoTable[i].getInformationBufferEntry();
	        	contents += s;
	        }
	        // maxBytes is doubled before the comparison, so 30 allows up to 60 characters.
	        if (contents.length() > maxBytes*2)
	        {
	        	contents = contents.substring(0,maxBytes*2);
	        }
	        infoArea.fromText(contents);
        	return "0";
        }
        else
        {
	        setShort(comareaElements,0,(short) 603); // COM'STATUS
        	return "-1";
        }
	}
}
