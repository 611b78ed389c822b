package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaValue;

import com.welbenex.ecd.internal.debug.core.model.CDIThread;

/** The detail text of a data item in the COBOL Context view: its bytes in hexadecimal and as text. */
public class CobolDetailFormattersManager {

	/** idx: the subscripts as the view shows them, such as "(3, 1)", or "" for the item itself. */
	public static String getHexDetail(IJavaObject item, String idx, CDIThread thread) {
		try {
			IJavaObject target = item;
			// Parentheses and spaces are stripped, so "(3, 1)" becomes "3,1", the form passed to
			// the item's idx method.
			String subscripts = idx == null ? "" : idx.replaceAll("[() ]", "");
			if (!subscripts.isEmpty())
				target = (IJavaObject) item.sendMessage("idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
						new IJavaValue[] { thread.getCDIDebugTarget().newValue(subscripts) }, thread.getJavaThread(), false);
			IValue bytes = target.sendMessage("getBytes", "()[B", null, thread.getJavaThread(), false);
			// Anything but a byte array, including a null reply, gives an empty detail.
			if (!(bytes instanceof IJavaArray))
				return "";
			StringBuilder hex = new StringBuilder(), text = new StringBuilder();
			for (IJavaValue v : ((IJavaArray) bytes).getValues()) {
				// The mask keeps the byte in 0-255, so -1 prints as FF, not FFFFFFFF.
				int b = ((IJavaPrimitiveValue) v).getByteValue() & 0xff;
				hex.append(String.format("%02X ", b));
				// Only printable ASCII 32-126 shows as itself; every other byte shows as '.'.
				text.append(b >= 32 && b < 127 ? (char) b : '.');
			}
			return "Hex:  " + hex.toString().trim() + "\nText: " + text;
		} catch (DebugException e) {
			return "";
		}
	}
}
