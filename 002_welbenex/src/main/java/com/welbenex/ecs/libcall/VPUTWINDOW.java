package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

/**
 * VPUTWINDOW - Populate window (bottom) line of form.<br><br>
 */
public class VPUTWINDOW extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPUTWINDOW() {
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

		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			String status = ((IDatatype) args[ 1 ]).toText();

			// The length argument is optional; when it is given, the status text is cut to that
			// many characters and must be at least that long.
			if (args.length > 2) {
				short length = ((IDatatype) args[ 2 ]).toShort();
				if (status != null)
					status = status.substring(0, length);
			}
			VFormInterface vform = frm.getCurrentForm();

			// With no current form the text is dropped, yet the call still reports success.
			if (vform != null)
				vform.setStatus(fromNL(frm, status));

			setShort(comarea, 0, 0);
			return "0";
		}
		else {
			// A missing or closed form writes -1 into the status word and returns "-1".
			setShort(comarea, 0, -1);
			return "-1";
		}
	}
}
