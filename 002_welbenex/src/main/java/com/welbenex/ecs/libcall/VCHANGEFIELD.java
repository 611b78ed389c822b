/*
 * Passes a text value to the open form controller's changeField and reports the controller's error
 * code in COM'STATUS, the first short of the comarea. When there is no open controller, COM'STATUS
 * is set to -1 and "-1" is returned.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VCHANGEFIELD
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] args)
	{
		IDatatype formid = (IDatatype) args[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        IDatatype valueDt = (IDatatype) args[1];
        // The third argument counts eight-byte units, so 3 reads 24 bytes of the value argument.
        int valueDim = ((IDatatype)(args[2])).toInt() * 8;
        byte[] ca = new byte[valueDim];

        valueDt.toByteArray(ca, 0, valueDim);
        String value = stringFromBytes(ca, 0, ca.length);		
        VFormController controller = getController(formid);

        if (controller != null && controller.isOpen())
        {
        	controller.changeField(value);
        	int errorCode = controller.getCurrentErrorCode();
	        setShort(comareaElements,0,errorCode); // COM'STATUS
        	return "0";
        }
        else
        {
	        setShort(comareaElements,0,(short)(-1)); // COM'STATUS
        	return "-1";
        }
	}
}
