package com.welbenex.etp.example;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

/**
 * Program ORDRCALC, reached by LINK: its COMMAREA holds an item (10), a quantity (4) and gets the
 * total (12). A quantity that is not a number abends the task (ABEND ABCODE('ORDQ')).
 */
public class ORDRCALC implements Linkable {
	public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment) {
		String text = commarea.toString();
		// The COMMAREA must hold at least 14 characters, or substring throws.
		String item = text.substring(0, 10).trim();
		String quantity = text.substring(10, 14).trim();
		if (!quantity.matches("[0-9]+")) {
			env.abendProgram("ORDQ");
		}
		double price = item.equals("WIDGET") ? 2.5 : item.equals("GADGET") ? 19.99 : 1;
		// The total goes at offset 14, right-aligned in 12 characters with two decimals: GADGET
		// with 0003 gives "       59.97".
		ORDRMENU.put(commarea.toByteArrayNoCopy(), 14, 12, String.format("%12.2f", price * Integer.parseInt(quantity)));
	}

	public void close() {
	}
}
