package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VPLACECURSOR - Place cursor (locates cursor on specified input field, does not read screen).<br><br>
 */
public class VPLACECURSOR extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPLACECURSOR() {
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

		IDatatype _placefield = (IDatatype) args[ 1 ];
		short placefield = _placefield.toShort();

		VFormController frm = getController(_status);
		// Placing the cursor requires an open form; otherwise status -1 is written and "-1"
		// returned.
		if (frm != null && frm.isOpen()) {
			// The error code is cleared first so that the status written afterwards reflects only
			// this placeCursor call.
			frm.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
			frm.placeCursor(placefield);

			setShort(comarea, 0, frm.getCurrentErrorCode());
			return "0";
		}
		else {
			// A missing or closed form writes -1 into the status word as well as returning "-1".
			setShort(comarea, 0, -1);
			return "-1";
		}
	}
}
