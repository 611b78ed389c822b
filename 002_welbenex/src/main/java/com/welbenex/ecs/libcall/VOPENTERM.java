package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VOPENTERM - Open terminal for subsequent VPLUS calls.<br><br>
 */
public class VOPENTERM extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VOPENTERM() {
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

		if (isTrace()) trace("Called vopenterm...");

		IDatatype _ret = (IDatatype) args[ 0 ];
		if (_ret == null) return "-1";

		Object[] comarea = getComareaElements(_ret);

		IDatatype _termname = (IDatatype) args[ 1 ];
		String termname = _termname.toText();

		if (isTrace()) trace("termname=" + termname);
		// The terminal name is recorded before the controller lookup, so it is kept even when no
		// controller exists yet.
		setTermName(termname);

		VFormController frm = getController(_ret);
		// With no controller the call still reports success; the terminal is opened only once a
		// controller is present.
		if (frm == null) {
			setShort(comarea, 0, 0);
			return "0";
		}

		frm.openTerm(termname);
		// Word 42 is set to 56 only on the path where the terminal was really opened.
		setShort(comarea, 42, 56);
		setShort(comarea, 0, 0);
		return "0";
	}
}
