/*
 * Runs the field edits of the open form through controller.editForm and copies the outcome into
 * the comarea. The error code goes to COM'STATUS at short 0, the error count to short 6, the
 * repeat and freeze codes to shorts 12 and 13, and the next form name to element 11. Without an
 * open controller COM'STATUS becomes 323 and "-1" is returned.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

public class VFIELDEDITS
	extends VPLUSIntrinsicCall
{
	public Object call(boolean callStyles[], Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        VFormController controller = getController(formid);
        if (controller != null && controller.isOpen())
        {
        	controller.editForm();
			VFormInterface vi = controller.getCurrentForm();
        	int errorOut = vi.getErrorCount();
        	int repeatOut = vi.getRepeatCode();
        	int freezeOut = vi.getFreezeCode();
        	String nextForm = controller.getNextFormName();
        	// A missing next form name is sent as sixteen blanks, and a name longer than sixteen
        	// characters is cut to sixteen.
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
