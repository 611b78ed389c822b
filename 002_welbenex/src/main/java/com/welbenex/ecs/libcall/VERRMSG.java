/*
 * Builds the error message for a form into the caller's buffer and writes its length. When
 * COM'STATUS matches the controller's current error code, the form's own status text is used.
 * Otherwise a generic message names either the edit error or the COM'STATUS value. The text is cut
 * to the requested length, and COM'STATUS is reset to 0 on success or set to -1 when there is no
 * open controller.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

public class VERRMSG
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        short comStatus			= getShort(comareaElements,0);
        // Short 6 of the comarea holds the error flags that fill in the number of a generic edit
        // error message.
        short comErrorFlags		= getShort(comareaElements,6);
        VFormController controller = getController(formid);
        if (controller != null && controller.isOpen())
        {
        	// Is there a viewj controller object
        	int errorCode = controller.getCurrentErrorCode();
        	String status = null;
			Object result = null;
        	if (errorCode == comStatus)
        	{
				VFormInterface vi = controller.getCurrentForm();
        		status = vi.getStatus();
        	}
        	else
        	{
        		// With COM'STATUS 0, the controller's code is shown as an edit error: code 12
        		// gives "VPLUS Edit Error " followed by get3DigitString(12). Any other COM'STATUS
        		// value is shown itself.
        		if (comStatus == 0)
        		{
        			status = "VPLUS Edit Error "+get3DigitString(errorCode);
        		}
        		else
        		{
        			status = "VPLUS Error, COM'STATUS is "+get3DigitString(comStatus);
        		}
        	}
        	String displayString;
        	if (status == null)
        		displayString = "";
        	else
        	{
        		// Fill in the placeholder number from the error flags
        		if ("VPLUS Edit Error nnn".equalsIgnoreCase(status))
        			status = "VPLUS Edit Error "+get3DigitString(comErrorFlags);
        		displayString = toNL(controller,status);
        	}
        	IDatatype errOut 	= (IDatatype) args[1];
        	int		lenOut 		= ((IDatatype)(args[2])).toInt();
        	IDatatype lenUsed	= (IDatatype)(args[3]);
        	int len				= displayString.length();
        	// For example, a 50-character message with a length of 40 is cut to 40 characters, and
        	// 40 is written as the length used.
        	if (len > lenOut)
        	{
        		len = lenOut;
        		displayString = displayString.substring(0,len);
        	}
        	errOut.fromText(displayString);
        	lenUsed.fromInt(len);
	        setShort(comareaElements,0,(short) 0); // COM'STATUS
        	return "0";
        }
        else
        {
        	// Take this as non-VIEW form not valid
        	// actually may have VERR;546, not sure
        	// so make up a COM'STATUS number
	        setShort(comareaElements,0,(short) (-1)); // COM'STATUS
        	return "-1";
        }
	}
}
