/*
 * Closes the terminal through the form's controller when one exists. It reports success with
 * COM'STATUS 0 and "0" even when there is no controller; only a null form id returns "-1", and
 * then the comarea is not touched.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VCLOSETERM
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        VFormController controller = getController(formid);
        if (controller != null)
        {
        	controller.closeTerm();
        }
        setShort(comareaElements,0,(short) 0); // COM'STATUS
        return "0";
	}
}
