package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.VFieldInterface;
import com.welbenex.viewj.vform.VFormInterface;

public class VGETFIELD
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] argv)
	{
		IDatatype formid	= (IDatatype) argv[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        VFormController controller = getController(formid);
        if (controller != null && controller.isOpen())
        {
        	int fieldNumber = (int) ((IDatatype)(argv[1])).toShort();
        	controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
        	// An out-of-range field number returns 501 at once, before any other field processing.
        	if (fieldNumber < 0 || fieldNumber > controller.getCurrentForm().getMaxFieldNumber())
        	{
        		// In VPLUS the above MPE error codes are returned
        		// immediately without any screen update.  Specifically
        		// the B'ORDER and B'SEQNO fields are not upated as
        		// they would be on a good return.
        		controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_501);
    	        setShort(comareaElements,0,(short) 501); // COM'STATUS
        		return "-1";
        	}
			VFormInterface vi = controller.getCurrentForm();
			// A null field gives 500 for non-negative numbers and 510 otherwise. The negative
			// branch is only reached if getMaxFieldNumber is negative.
			VFieldInterface vf = vi.getField(fieldNumber);
			if (vf == null)
			{
				if (fieldNumber >= 0)
				{
		        	controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_500);
    		        setShort(comareaElements,0,(short) 500); // COM'STATUS
		        	return "-1";
				}
				else
				{
		        	controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_510);
    		        setShort(comareaElements,0,(short) 510); // COM'STATUS
		        	return "-1";
				}
			}
			String textOut 	= vi.getFieldValue(fieldNumber);
			if (textOut == null)
				textOut = "";
			textOut = toNL(controller, textOut);
			int errorCode	= vf.getErrorCode();
			int fieldSeq	= 0;
			// A field with its own error gives code 502, but its value is still returned.
			if (errorCode != 0)
			{
				controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_502);
			}
			// A negative index to getField looks up by screen order. The sequence output is the
			// field order of the next field on screen, or 0 after the last field.
			int nextOrder = vf.getScreenOrder()+1;		// Get the next order
			final int numberOfFields = vi.getNumberOfFields();
			if (nextOrder > numberOfFields)
			{	// If the next order is beyond the last then 0
				fieldSeq = 0;
			}
			else
			{	// Else find the field for the next order and return 
				// the field order for same.
				VFieldInterface next = vi.getField(-nextOrder);
				fieldSeq = (next != null) ? next.getFieldOrder() : nextOrder;
			}
			
	        setShort(comareaElements,0,controller.getCurrentErrorCode()); // COM'STATUS
			// Truncation happens after newline conversion, and the returned length is the
			// truncated length.
			short maxTextBytes = ((IDatatype)(argv[3])).toShort();
			final int textLen = textOut.length();
			if  (textLen > maxTextBytes)
			{
				textOut = textOut.substring(0,maxTextBytes);
			}
			((IDatatype)(argv[2])).fromText(textOut);
			((IDatatype)(argv[4])).fromShort((short)textOut.length());
			((IDatatype)(argv[5])).fromShort((short)fieldSeq);
        	return "0";
        }
        else
        {
	        setShort(comareaElements,0,(short) 500); 
        	return "-1";
        }
	}
}
