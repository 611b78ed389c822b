package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.VFieldInterface;
import com.welbenex.viewj.vform.VFormInterface;

/**
 * VPUTFIELD - Move Data to Input Field.<br><br>
 */
public class VPUTFIELD extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPUTFIELD() {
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
		IDatatype _placefield = (IDatatype) args[ 1 ];
		short placefield = _placefield.toShort();

		IDatatype _inputbuffer = (IDatatype) args[ 2 ];
		IDatatype _inputbufferlen = (IDatatype) args[ 3 ];
		short inputbufferlen = _inputbufferlen.toShort();

		String inputbuffer = _inputbuffer.toText();

		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			int fieldsWithErrors = 0;

			// Clear the current error code.
			frm.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);

			if (inputbuffer != null) {
				// Precondition: inputbufferlen must not exceed the text length, or substring
				// throws.
				inputbuffer = inputbuffer.substring(0, inputbufferlen);
				inputbuffer = fromNL(frm, inputbuffer);
			}

			// Send the data to the field (buffer only, not screen)
			VFormInterface vform = frm.getCurrentForm();
			// Data goes into the form buffer only, not to the screen; the form is assumed present,
			// and a null current form throws here.
			vform.setFieldValue(placefield, inputbuffer);
			fieldsWithErrors = vform.getErrorCount();

			// Retrieve the target field
			VFieldInterface fieldObj = vform.getField(placefield);
			if (fieldObj != null) {
				// Count of data bytes of the field.
				int fieldlen = fieldObj.getDataBufferLength();
				// Field order number of the following field (0 if it was the last one).
				int nextScreenFieldNum = fieldObj.getScreenOrder() + 1;
				// Past the last field the next field number is 0; for example, screen order 5 of 5
				// fields gives 6, which exceeds 5 and so becomes 0.
				if (nextScreenFieldNum > vform.getNumberOfFields())
					nextScreenFieldNum = 0;
				else {
					// A negative index asks getField for a field by screen order; this maps the
					// next screen position back to its field order number.
					VFieldInterface nextField = vform.getField(-nextScreenFieldNum);
					if (nextField != null) {
						nextScreenFieldNum = nextField.getFieldOrder();
					}
				}

				setShort(comarea, 0, frm.getCurrentErrorCode());
				setShort(comarea, 6, fieldsWithErrors);

				((IDatatype) args[ 4 ]).fromShort((short) fieldlen);
				((IDatatype) args[ 5 ]).fromShort((short) nextScreenFieldNum);

				return "0";
			}
			else {
				// Status 500 is returned both for an unknown field and for an unopened form.
				setShort(comarea, 0, 500);
				return "-1";
			}
		}
		else {
			setShort(comarea, 0, 500); // form not opened
			return "-1";
		}
	}
}
