package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VCLOSEFORMF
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
        	controller.closeForm();
        	int errorCode = controller.getCurrentErrorCode();
        	// The error code is read before the controller is destroyed, because it comes from
        	// that controller.
        	destroyController(formid);
	        setShort(comareaElements,0,errorCode); // COM'STATUS
        	return "0";
        }
        else
        {
        	// Take this as non-VIEW form not valid
        	// actually may have VERR;546, not sure
        	// so make up a COM'STATUS number
	        setShort(comareaElements,0,(short) 63); // COM'STATUS
        	return "-1";
        }
	}
}
