package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

/**
 * VPUTZONED - Move Zoned Decimal Data to Input Field.<br><br>
 */
public class VPUTZONED extends VPUTFIELD {

	/**
	 * Constructor.
	 */
	public VPUTZONED() {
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

		// Input parameters
		IDatatype _fieldlen = (IDatatype) args[ 3 ];
		// The caller's zoned field length is used directly as the buffer length and as the field
		// length; the data goes through unconverted.
		short placelen = _fieldlen.toShort();

		IDatatype numlen = new StringDatatype(4);
		numlen.fromShort(placelen);
		IDatatype ordd = new StringDatatype(4);
		ordd.fromShort(placelen);
		IDatatype fieldlen = new StringDatatype(6);

		// Invoke VPUTFIELD
		super.call(new boolean[]{true, true, true, true, true, true},
				new Object[]{args[ 0 ], args[ 1 ], args[ 2 ], numlen, ordd, fieldlen});

		// A nonzero status from VPUTFIELD makes this call return "-1".
		int ret1 = getShort(comarea, 0);
		if (ret1 != 0)
			return "-1";
		return "0";
	}

}
