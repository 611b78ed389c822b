package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VPRINTFORM - Print current form.<br><br>
 */
public class VPRINTFORM extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPRINTFORM() {
		super();
	}

	/**
	 * Runs the intrinsic call, which emulates a MPE program calling an external method.
	 *
	 * @param args Array of call input arguments.
	 * @return Zero if successful.
	 */
	@Override
	public Object call(boolean[] callSet,
					   Object[] args) {
		IDatatype _status = (IDatatype) args[ 0 ];
		if (_status == null) return "-1";

		// Both extra arguments must be present, but neither is read; a missing one fails before
		// the comarea is touched.
		if (args[ 1 ] == null || args[ 2 ] == null) return "-1";

		Object[] comarea = getComareaElements(_status);

		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			// Mode 0 prints the form, whereas VPRINTSCREEN uses mode 1; the status comes from the
			// controller's error code.
			frm.print(0);
			setShort(comarea, 0, frm.getCurrentErrorCode());
			return "0";
		}
		else {
			// Without an open form the status is 190.
			setShort(comarea, 0, 190);
			return "-1";
		}
	}
}
