package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

/**
 * VPUTPACKED - Move Packed Decimal Data to Input Field.<br><br>
 */
public class VPUTPACKED extends VPUTFIELD {

	/**
	 * Constructor.
	 */
	public VPUTPACKED() {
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
		int packedlen = _fieldlen.toInt();
		IDatatype _digits = (IDatatype) args[ 4 ];
		int digits = _digits.toInt();
		// Two digits are packed per byte plus a sign nibble, and the length counts digits; for
		// example, length 5 gives 5/2+1 = 3 bytes and length 4 gives 4/2+1 = 3 bytes.
		int numbytes = packedlen / 2 + 1;
		int plus = 0x0C;
		int minus = 0x0D;
		int isNegative = 0;

		// Unpack the packed data
		char[] packed = ((IDatatype) args[ 2 ]).toText().toCharArray();
		char[] unpacked = new char[ 80 ];
		char b1, b2;
		int pos = 0;

		// High nibble first, then low; sign nibbles 0xC and 0xD produce no digit, and any other
		// value above 9 is skipped.
		for (int i = 0; i < numbytes; i++) {
			char packu = packed[ i ];
			b1 = packu;
			b1 = (char) (b1 & 0x0F);
			b2 = (char) (packu >> 4);
			b2 = (char) (b2 & 0x0F);
			if ((int) b2 != plus) {
				if ((int) b2 == minus)
					isNegative = 1;
				else if (b2 >= 0 && b2 <= 9) {
					unpacked[ pos ] = (char) (b2 + 0x30);
					pos++;
				}
			}
			if ((int) b1 != plus) {
				if ((int) b1 == minus)
					isNegative = 1;
				else if (b1 >= 0 && b1 <= 9) {
					unpacked[ pos ] = (char) (b1 + 0x30);
					pos++;
				}
			}
		}

		// Insert the decimal point before the fractional digits
		int dline = pos - digits;
		if (dline != pos) {
			System.arraycopy(unpacked, dline, unpacked, dline + 1, digits);
			unpacked[ dline ] = '.';
			pos++;
		}

		if (isNegative != 0) {
			// Insert negative sign
			System.arraycopy(unpacked, 0, unpacked, 1, pos);
			unpacked[ 0 ] = '-';
			pos++;
		}

		int placelen = pos;
		IDatatype numd = new StringDatatype(placelen + 1);
		IDatatype numlen = new StringDatatype(4);
		IDatatype ordd = new StringDatatype(4);
		IDatatype fieldlen = new StringDatatype(6);

		// The whole 80-character array is passed in, but only placelen characters are used as the
		// field length.
		numd.fromText(new String(unpacked));
		numlen.fromInt(placelen);
		ordd.fromInt(placelen);

		// Invoke VPUTFIELD
		super.call(new boolean[]{true, true, true, true, true, true},
				new Object[]{args[ 0 ], args[ 1 ], numd, numlen, ordd, fieldlen});

		int ret1 = getShort(comarea, 0);
		if (ret1 != 0)
			return "-1";
		return "0";
	}

}
