package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

/**
 * VPUTYYMMDD - Move a Date to an Input Field.<br><br>
 */
public class VPUTYYMMDD extends VPUTFIELD {

	/**
	 * Constructor.
	 */
	public VPUTYYMMDD() {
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

		// The date is always six characters long
		IDatatype numlen = new StringDatatype(4);
		numlen.fromShort((short) 6);
		IDatatype ordd = new StringDatatype(4);
		ordd.fromShort((short) 6);
		IDatatype fieldlen = new StringDatatype(6);

		// Invoke VPUTFIELD
		super.call(new boolean[]{true, true, true, true, true, true},
				new Object[]{args[ 0 ], args[ 1 ], args[ 2 ], numlen, ordd, fieldlen});

		// The status word written by VPUTFIELD determines whether this call returns "-1" or "0".
		int ret1 = getShort(comarea, 0);
		if (ret1 != 0)
			return "-1";
		return "0";
	}

}
