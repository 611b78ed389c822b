/*
 * Reads a field as an integer by calling VGETFIELD with temporary buffers: an 80-character text
 * area, its length of 80, and outputs for the byte count and the next field. It returns "-1" when
 * VGETFIELD leaves a nonzero COM'STATUS or returns no characters. Otherwise the field text,
 * converted by toInt, is written to the third argument.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETDINT extends VGETFIELD
{
	public Object call(boolean[] callStyles, Object[] argv)
	{
		IDatatype formid	= (IDatatype) argv[0];
		if (formid == null)
			return "-1";
        Object[] comareaElements = getComareaElements(formid);
        IDatatype dummyString = new StringDatatype(80);
        IDatatype dummyFieldLen = new StringDatatype(4);
        dummyFieldLen.fromInt(80);
        IDatatype dummyBytes = new StringDatatype(4);
        StringDatatype dummyForm = new StringDatatype(6);
        boolean[] callStyles2 = {true,true,true,true,true,true};

        Object[] argv2 = {
        	argv[0],
        	argv[1],
        	dummyString,
        	dummyFieldLen,
        	dummyBytes,
        	dummyForm
        };

        super.call(callStyles2,argv2);

        // superclass sets COM'STATUS

        if (getShort(comareaElements,0) != 0)
        {	// non-zero in superclass if it fails
        	return "-1";
        }

        int numBytes = dummyBytes.toInt();
        // An empty field sets COM'STATUS to -1, so callers see a failure even though VGETFIELD
        // itself succeeded.
        if (numBytes <= 0)
        {
        	setShort(comareaElements,0,(short)(-1));
        	return "-1";
        }
        ((IDatatype)(argv[2])).fromInt(dummyString.toInt());
        return "0";
	}
}
