package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;

/**
 * VLOADFORMS - Load and prepare forms for use at run-time.<br><br>
 */
public class VLOADFORMS extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VLOADFORMS() {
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

		// A null status means there is no comarea to report into, so the call fails with "-1"
		// without writing anything.
		IDatatype _status = (IDatatype) args[ 0 ];
		if (_status == null) return "-1";

		// Only the status word is written back; the form file argument is reset to zero and no
		// form file is actually read here.
		Object[] comarea = getComareaElements(_status);
		IDatatype _hpFormFile = (IDatatype) args[ 2 ];
		_hpFormFile.fromShort((short) 0);
		short ret1 = 0;
		setShort(comarea, 0, ret1);
		return "0";
	}
}
