package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VPRINTSCREEN - Print current screen contents.<br><br>
 */
public class VPRINTSCREEN extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPRINTSCREEN() {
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

		Object[] comarea = getComareaElements(_status);

		// A missing second argument fails with status -1 even though its value is never used.
		if (args[ 1 ] == null) {
			setShort(comarea, 0, -1);
			return "-1";
		}

		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			// Mode 1 prints the screen; the status is set to 0 regardless of the controller's
			// error code.
			frm.print(1);
			setShort(comarea, 0, 0);
			return "0";
		}
		else {
			setShort(comarea, 0, -1);
			return "-1";
		}
	}
}
