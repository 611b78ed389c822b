package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;
import com.welbenex.viewj.vform.VFormInterface;

/**
 * VPUTBUFFER - Moves a new form buffer image to the internal form, and update the field data.<br><br>
 */
public class VPUTBUFFER extends VPLUSIntrinsicCall {

	/**
	 * Constructor.
	 */
	public VPUTBUFFER() {
		super();
	}

	/**
	 * Runs the intrinsic call, which emulates a MPE program calling an external method.
	 *
	 * @param args Array of call input arguments.
	 * @return Zero if successful.
	 */
	public Object call(boolean[] callSet,
					   Object[] args) {

		IDatatype _status = (IDatatype) args[ 0 ];
		if (_status == null) return "-1";

		Object[] comarea = getComareaElements(_status);

		// The high bit (32768) of word 44 selects error-group handling, which is passed to
		// setBuffer and controls the update of word 45.
		boolean setErrorGroup = (getShort(comarea, 44) & 32768) != 0;

		VFormController frm = getController(_status);
		if (frm != null && frm.isOpen()) {
			// Clearing the error code first makes status word 0 report only problems raised by
			// setBuffer.
			frm.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
			IDatatype input1 = (IDatatype) args[ 1 ];
			String data = input1.toText();
			data = fromNL(frm, data);

			frm.setBuffer(setErrorGroup, data);
			VFormInterface vform = frm.getCurrentForm();
			int fieldsWithErrors = 0;
			if (vform != null)
				fieldsWithErrors = vform.getErrorCount();

			setShort(comarea, 0, frm.getCurrentErrorCode());
			// errorFlag is fixed at 1, so whenever error-group handling is on, the high bit of
			// word 45 is always set.
			int errorFlag = 1;
			if (setErrorGroup) {
				short nlvar = getShort(comarea, 45);

				// Set or clear the high bit of the error group word.
				if (errorFlag != 0)
					nlvar = (short) (nlvar | 32768);
				else
					nlvar = (short) (nlvar & ~32768);
				setShort(comarea, 45, nlvar);
			}
			// Word 6 receives the form's error count, or 0 when there is no current form.
			setShort(comarea, 6, fieldsWithErrors);

			return "0";
		}
		else {
			// Status 523 means no open form.
			setShort(comarea, 0, 523); // form not opened
			return "-1";
		}
	}
}
