/*
 * Copies the open form's data buffer into the caller's buffer, limited to the requested byte count
 * and to the form size. Bit 0x8000 of comarea short 44 selects the GUI buffer mode; when it is
 * set, the same bit is also set in short 45. The controller's error code is cleared before the
 * read and then written to COM'STATUS. Without an open controller COM'STATUS is 523.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

public class VGETBUFFER
	extends VPLUSIntrinsicCall
{
	public Object call(boolean[] callStyles, Object[] argv)
	{
		IDatatype formid	= (IDatatype) argv[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        short mode = getShort(comareaElements,44);
        boolean guiBuffer = ((mode & 0x8000) != 0);
		IDatatype dtOut		= (IDatatype)(argv[1]);
        int maxbytes		= ((IDatatype) argv[2]).toInt();
        short formSize		= getShort(comareaElements,15); //B'FORMSIZE
        
        // A count that is zero, negative or above the form size from short 15 falls back to the
        // form size: 0 with a form size of 80 reads up to 80 characters.
        if (maxbytes <= 0 || maxbytes > formSize)
        	maxbytes = formSize;

        VFormController controller = getController(formid);

        if (controller != null && controller.isOpen())
        {
        	// Clearing first means COM'STATUS reflects only errors raised while the buffer is
        	// read.
        	controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
        	String bufferOut = controller.getBuffer(guiBuffer);
        	bufferOut = toNL(controller,bufferOut);
	        setShort(comareaElements, 0,controller.getCurrentErrorCode());
        	if (guiBuffer)
        	{	// B'OPTIONS bit 15, buffer mode='GUI'
        		setShort(comareaElements,45,(short)(getShort(comareaElements,45)|0x8000));
        	}
        	int len = bufferOut.length();
        	if (len > maxbytes)
        	{
        		bufferOut = bufferOut.substring(0,maxbytes);
        	}
        	dtOut.fromText(bufferOut);
        	return "0";
        }
        else
        {
	        setShort(comareaElements,0,(short) 523); // COM'STATUS
        	return "-1";
        }
	}
}
