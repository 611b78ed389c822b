package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.term.ScreenHandler;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VOPENFORMF - Open a compiled form file for subsequent VPLUS calls.<br><br>
 */
public class VOPENFORMF extends VPLUSIntrinsicCall {
	private ScreenHandler screenHandler;

	public VOPENFORMF() {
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

		IDatatype _hpFormFile = (IDatatype) args[ 1 ];
		String formFile = _hpFormFile.toText();
		if (formFile == null) {
			short ret1 = -1;
			setShort(comarea, 0, ret1);
			return "-1";
		}

		StringBuffer sb = new StringBuffer();
		// Scans at most 35 characters, or fewer if the text is shorter, and stops at the first NUL
		// or blank.
		for (int i = 0; i < 35 && i < formFile.length(); i++) {
			char c = formFile.charAt(i);
			if (c != '\0' && c != ' ')
				sb.append(c);
			else
				break;
		}
		formFile = sb.toString().trim();

		short language = getShort(comarea, 1); // message catalog language
		boolean userKeyLabels = false;

		// userlabel support
		if (getShort(comarea, 9) == 1) {
			userKeyLabels = true;
		}

		int ret1 = 0;

		String nextForm = null;

		int windowEnhancement = 0;

		if (isTrace())
			trace("Open form file '" + formFile + "' language=" + language + " userKeyLabels=" + userKeyLabels);
		// A null controller is reported as status 50 with a blank next-form name, not as an
		// exception.
		VFormController frm = createController(_status, formFile);

		if (frm == null) {
			ret1 = 50;
			nextForm = "                "; // 16 blanks
		}
		else {
			// Share the screen handler with the controller.
			if (screenHandler != null)
				frm.setScreenHandler(screenHandler);

			frm.openForm(language, userKeyLabels);
			ret1 = frm.getCurrentErrorCode();

			windowEnhancement = frm.getWindowEnhancement();

			// Pad or cut the next form name to 16 characters.
			nextForm = frm.getNextFormName();
			if (nextForm == null)
				nextForm = "                "; // 16 blanks
			else {
				int len = nextForm.length();
				if (len < 16)
					nextForm = nextForm + "                ";
				if (len > 16)
					nextForm = nextForm.substring(0, 16);
			}
		}

		// Status, window enhancement and next form are always written, and counters and flags in
		// the other words are reset to zero on every open, even after a failure.
		setShort(comarea, 0, ret1);
		setShort(comarea, 4, 0);
		setShort(comarea, 5, 0);
		setShort(comarea, 6, 0);
		setShort(comarea, 7, windowEnhancement);
		// Each name slot holds 15 characters plus a NUL terminator; for example, "MAINMENU"
		// becomes "MAINMENU" followed by 7 blanks and "\0".
		setString(comarea, 10, "                ".substring(0, 15) + "\0");
		setString(comarea, 11, nextForm.substring(0, 15) + "\0");
		setShort(comarea, 12, 0);
		setShort(comarea, 13, 0);
		setShort(comarea, 15, 0);
		setShort(comarea, 18, 0);
		setShort(comarea, 21, 0);
		setInt(comarea, 29, 0);

		return "0";
	}

	/**
	 * Setter method for Screen Handler.
	 *
	 * @param screenHandler New screen handler.
	 */
	public void setScreenHandler(ScreenHandler screenHandler) {
		this.screenHandler = screenHandler;
	}

	/**
	 * Getter method for Screen Handler.
	 *
	 * @return Screen handler.
	 */
	public ScreenHandler getScreenHandler() {
		return screenHandler;
	}
}
