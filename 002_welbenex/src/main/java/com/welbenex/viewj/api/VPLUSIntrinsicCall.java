package com.welbenex.viewj.api;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormsFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the VPLUS intrinsics (CALL "V..."). The first argument of each is the VPLUS comarea: its
 * elements are big-endian views over the comarea's bytes, 16-bit words except element 10 (current
 * form name) and 11 (next form name), 16 bytes each, and element 29, 32 bits:
 * <pre>
 * element  0-9   bytes  0-19   (0 status, 1 language, 4 field check options, 5 last key,
 *                               6 number of errors, 7 window enhancement, 8 multi-usage, 9 labels)
 * element 10, 11 bytes 20-51   current and next form name
 * element 12-28  bytes 52-85   (12 repeat, 13 freeze, 14 lines, 15 buffer length, 16 forms file)
 * element 29     bytes 86-89
 * element 30-45  bytes 90-121
 * </pre>
 * Element 16 holds the number of the forms file that VOPENFORMF opened for this comarea: the key
 * of its {@link VFormController}, kept across calls.
 */
public abstract class VPLUSIntrinsicCall implements ICallTarget {

	private static final int FILE_ELEMENT = 16;
	/**
	 * One map for every intrinsic and comarea, keyed by the file number kept in element 16.
	 */
	private static final Map<Integer, VFormController> controllers = new HashMap<Integer, VFormController>();
	/**
	 * Numbers start at 1, so 0 in element 16 means no forms file.
	 */
	private static int lastFileNumber;
	/**
	 * Static: the last VOPENTERM name goes to every controller made after it.
	 */
	private static String termName;

	public abstract Object call(boolean[] byReference, Object[] args);

	protected Object[] getComareaElements(IDatatype comarea) {
		// 46 views that together cover bytes 0-121; writing one writes the comarea.
		Object[] e = new Object[46];
		for (int i = 0; i < e.length; i++) {
			// Example: element 16 lies at 52 + 2 * 4 = 60.
			if (i < 10) e[i] = new MPEShortDatatype(comarea, 2 * i);
			else if (i < 12) e[i] = new MPETextDatatype(comarea, 20 + 16 * (i - 10), 16);
			else if (i < 29) e[i] = new MPEShortDatatype(comarea, 52 + 2 * (i - 12));
			else if (i == 29) e[i] = new MPEIntDatatype(comarea, 86);
			else e[i] = new MPEShortDatatype(comarea, 90 + 2 * (i - 30));
		}
		return e;
	}

	protected short getShort(Object[] elements, int i) {
		return ((IDatatype) elements[i]).toShort();
	}

	protected void setShort(Object[] elements, int i, int value) {
		((IDatatype) elements[i]).fromShort((short) value);
	}

	protected void setInt(Object[] elements, int i, int value) {
		((IDatatype) elements[i]).fromInt(value);
	}

	protected String getString(Object[] elements, int i) {
		return ((IDatatype) elements[i]).toText();
	}

	/** Writes text to an element, cut or blank-padded to its size. */
	protected void setString(Object[] elements, int i, String value) {
		((IDatatype) elements[i]).fromText(value);
	}

	protected VFormController getController(IDatatype comarea) {
		// A comarea whose element 16 names no open file gets null.
		return controllers.get((int) getShort(getComareaElements(comarea), FILE_ELEMENT));
	}

	protected void setController(IDatatype comarea, VFormController controller) {
		controllers.put((int) getShort(getComareaElements(comarea), FILE_ELEMENT), controller);
	}

	/**
	 * Reads a forms file and makes its controller, with the terminal named to VOPENTERM. A relative
	 * file name is found in the directory named by the system property <code>vplus.forms.dir</code>
	 * (default: the working directory).
	 *
	 * @return the controller, or <code>null</code> when the file cannot be read.
	 */
	protected VFormController createController(IDatatype comarea, String formFile) {
		FormsFile file;
		try {
			File f = new File(formFile);
			if (!f.isAbsolute()) f = new File(System.getProperty("vplus.forms.dir", "."), formFile);
			file = new FormsFile(f.getPath());
		}
		catch (IOException e) {
			if (isTrace()) trace(e.toString());
			return null;
		}
		VFormController controller = new VFormController(file, termName);
		// The number must be in element 16 before setController, which reads it.
		setShort(getComareaElements(comarea), FILE_ELEMENT, ++lastFileNumber);
		setController(comarea, controller);
		return controller;
	}

	/** Drops the controller of a closed forms file; its terminal is closed with it. */
	protected void destroyController(IDatatype comarea) {
		Object[] elements = getComareaElements(comarea);
		// The entry is removed while element 16 still holds its number.
		VFormController controller = controllers.remove((int) getShort(elements, FILE_ELEMENT));
		if (controller != null) controller.closeTerm();
		setShort(elements, FILE_ELEMENT, 0);
	}

	protected void setTermName(String name) {
		termName = name;
	}

	/** Tracing is on when the system property <code>vplus.trace</code> is set. */
	protected boolean isTrace() {
		return System.getProperty("vplus.trace") != null;
	}

	protected void trace(String message) {
		System.err.println("VPLUS: " + message);
	}

	/** Converts form text for the program: no conversion is needed between these two sides. */
	protected String toNL(VFormController controller, String text) {
		return text;
	}

	/** Converts program text for the form: no conversion is needed between these two sides. */
	protected String fromNL(VFormController controller, String text) {
		return text;
	}

	protected String get3DigitString(int value) {
		return String.format("%03d", value);
	}

	protected String stringFromBytes(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}
}
