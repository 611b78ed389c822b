/*
 * Completes the open form through controller.finishForm and then reports the same results that
 * field edits report. The controller error code goes to short 0, the form's error count to 6,
 * repeat and freeze codes to 12 and 13, and the next form name to element 11. With no open
 * controller COM'STATUS is set to 323 and "-1" is returned.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

public class VFINISHFORM
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        VFormController controller = getController(formid);
        if (controller != null && controller.isOpen())
        {
        	controller.finishForm();
			VFormInterface vi = controller.getCurrentForm();
        	int errorOut = vi.getErrorCount();
        	int repeatOut = vi.getRepeatCode();
        	int freezeOut = vi.getFreezeCode();
        	String nextForm = controller.getNextFormName();
        	// When the controller names no next form, sixteen blanks are stored; a longer name
        	// keeps only its first sixteen characters.
        	if (nextForm == null)
        	{
        		nextForm = "                ";
        	}
        	else
        	{
        		int len = nextForm.length();
        		if (len < 16)
        			nextForm += "                ";
        		if (len > 16)
        			nextForm = nextForm.substring(0,16);
        	}
	        setShort(comareaElements, 0,controller.getCurrentErrorCode());
	        setShort(comareaElements,6,errorOut);
	        setShort(comareaElements,12,repeatOut);
	        setShort(comareaElements,13,freezeOut);
	        setString(comareaElements,11,nextForm);
        	return "0";       	
        }
        else
        {
	        setShort(comareaElements,0,(short) 323); // COM'STATUS
        	return "-1";
        }
	}
}
