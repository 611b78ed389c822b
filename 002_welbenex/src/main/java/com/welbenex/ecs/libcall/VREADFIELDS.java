package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VREADFIELDS - Read All or Some Fields.<br><br>
 */
public class VREADFIELDS extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VREADFIELDS() {
		super();
	}

	/**
	 * Runs the intrinsic call, which emulates a MPE program calling an external method.
	 *
	 * @param args Array of call input arguments.
	 * @return Zero if successful.
	 */
	public Object call(boolean[] callSet,
					   Object[] args) {

		IDatatype _status = (IDatatype) args[ 0 ];

		if (_status == null)
			return "-1";

		Object[] comarea = getComareaElements(_status);

		// A zero in word 17 means no justification on read.
		boolean noJustify = getShort(comarea, 17) == 0;
		short startField = getShort(comarea, 19);
		short endField = getShort(comarea, 41);
		// Words 19 and 41 bound the field range and word 39 selects the read mode; all of these
		// are taken straight from the comarea.
		short readdata = getShort(comarea, 39);

		// Read the fields from the screen
		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			boolean abort = frm.readFields(noJustify, startField, endField, readdata);
			// The error count reported in word 6 is always 0 here.
			int fieldsWithErrors = 0;
			int lastKey = frm.getLastKey();
			int ret1 = frm.getCurrentErrorCode();

			// If the read was aborted, pass this along as an error
			if (abort)
				ret1 = 160; // abort
			setShort(comarea, 0, ret1);
			setShort(comarea, 6, fieldsWithErrors);
			setShort(comarea, 5, lastKey);
		}
		else {
			setShort(comarea, 0, 160); // abort
			return "-1";
		}

		return "0";
	}
}
