package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

/**
 * VPUTDINT - Moves a new datum to a field.<br><br>
 *
 * Ultimately calls the method 'VPUTFIELD'.
 */
public class VPUTDINT extends VPUTFIELD {

	/**
	 * Constructor.
	 */
	public VPUTDINT() {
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
		IDatatype _num = (IDatatype) args[ 2 ];
		// The integer is rendered as text, trimmed, and its length is passed as both buffer length
		// and field length; for example, -42 gives "-42" with length 3.
		int num = _num.toInt();

		// Translate the digit
		IDatatype numd = new StringDatatype(80);
		IDatatype numlen = new StringDatatype(4);
		IDatatype ordd = new StringDatatype(4);
		IDatatype fieldlen = new StringDatatype(6);

		String tmp;
		numd.fromInt(num); // converts the int to text
		tmp = numd.toText().trim();
		int len = tmp.length();
		numlen.fromInt(len);
		ordd.fromInt(len);

		// Invoke VPUTFIELD
		super.call(new boolean[]{true, true, true, true, true, true},
				new Object[]{args[ 0 ], args[ 1 ], numd, numlen, ordd, fieldlen});

		short ret1 = getShort(comarea, 0);
		if (ret1 != 0)
			return "-1";
		return "0";
	}

}
