package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

/**
 * VPUTLONG - Moves a new datum to a field.<br><br>
 *
 * Ultimately calls the method 'VPUTFIELD'.
 */
public class VPUTLONG extends VPUTFIELD {

	/**
	 * Constructor.
	 */
	public VPUTLONG() {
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
		IDatatype _num = (IDatatype) args[ 2 ]; // num is a double on the VPlus side

		// Translate the digit
		IDatatype numd = new StringDatatype(80);
		IDatatype numlen = new StringDatatype(4);
		IDatatype ordd = new StringDatatype(4);
		IDatatype fieldlen = new StringDatatype(6);

		int len;
		String tmp;
		// The value is read as a double and rendered as text; the trimmed length is used as both
		// buffer and field length for VPUTFIELD.
		numd.fromDouble(_num.toDouble()); // converts the double to text
		tmp = numd.toText().trim();
		len = tmp.length();
		numlen.fromInt(len);
		ordd.fromInt(len);

		// Invoke VPUTFIELD
		super.call(new boolean[]{true, true, true, true, true, true},
				new Object[]{args[ 0 ], args[ 1 ], numd, numlen, ordd, fieldlen});

		int ret1 = getShort(comarea, 0);
		if (ret1 != 0)
			return "-1";
		return "0";
	}

}
