/*
 * Each run serves one interaction of the ORDR conversation and keeps nothing between runs except
 * the next transaction id and COMMAREA it sets at the end. Whether that COMMAREA is present
 * decides between the first screen and a pricing pass. A 98-byte map buffer is laid out by the
 * offsets below. On a pricing pass its item and quantity are copied into a 26-byte order COMMAREA,
 * which ORDRCALC fills through a LINK before the total is copied back into the map.
 */
package com.welbenex.etp.example;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendControlCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.Program;

/**
 * Transaction ORDR, as a translated CICS program: the first time SEND MAP('ORDMAP')
 * MAPSET('ORDSET') ERASE; after Enter RECEIVE MAP, LINK PROGRAM('ORDRCALC') COMMAREA(item, quantity,
 * total), SEND MAP DATAONLY with the total; each time RETURN TRANSID('ORDR') COMMAREA. PF3 ends.
 */
public class ORDRMENU implements Linkable {
	// the symbolic map ORDMAPI/ORDMAPO: offsets of the fields' data
	static final int ITEM = 3, QTY = 16, TOTAL = 23, MSG = 38, SIZE = 98;

	public void link(TransactionEnvironment env, CommArea commarea, BridgeFacility facility, Environment environment) {
		// PF3 is honoured only when a COMMAREA came with the task, that is, inside a conversation.
		// The erase is sent and no next transaction is set, so a following Enter starts nothing.
		if (commarea != null && env.getAID() == '3') {
			BridgeSendControlCommand erase = new BridgeSendControlCommand();
			erase.initControl(BridgeSendControlCommand.CURSOR_NOT_SET, false, 1, 0);
			facility.send(erase);
			return;
		}
		byte[] map = new byte[SIZE];
		// Every run ends by passing the 4-byte COMMAREA "ORDR", so only a task started without one
		// (or with an empty one) counts as first.
		boolean first = commarea == null || commarea.getLength() == 0;
		if (first) {
			put(map, MSG, 60, "TYPE AN ITEM AND A QUANTITY, THEN PRESS ENTER");
		} else {
			BridgeReceiveMapCommand receive = new BridgeReceiveMapCommand();
			receive.initMap("ORDMAP", "ORDSET", false, null);
			// The received map data replaces the blank buffer, so fields the user typed, such as
			// ITEM, are sent back with their values.
			map = facility.receive(receive).getData();
			// Layout shared with ORDRCALC: item at 0..9, quantity at 10..13 and total at 14..25,
			// which is 10+4+12 = 26 bytes.
			CommArea order = new CommArea(new byte[26]);
			System.arraycopy(map, ITEM, order.toByteArrayNoCopy(), 0, 10);
			System.arraycopy(map, QTY, order.toByteArrayNoCopy(), 10, 4);
			Program.obtain("LOCAL:oclc/dispatcher", "ORDRCALC", null, env, facility).link(order, null, false);
			System.arraycopy(order.toByteArrayNoCopy(), 14, map, TOTAL, 12);
			put(map, MSG, 60, "PRICED");
		}
		BridgeSendMapCommand send = new BridgeSendMapCommand();
		// The last flag is false only on the first send, which matches the class comment's first
		// full map and later DATAONLY sends.
		send.initMap("ORDMAP", "ORDSET", map, map.length, false, !first);
		send.initControl(BridgeSendControlCommand.CURSOR_NOT_SET, false, first ? 1 : 0, 0);
		facility.send(send);
		facility.setNextTransactionId("ORDR", false);
		facility.setNextCommArea(new CommArea("ORDR".getBytes()));
	}

	/**
	 * Pads text with spaces to exactly length bytes, or cuts it to its first length bytes. For
	 * example MSG at 38 with length 60 fills the map up to SIZE 98.
	 */
	static void put(byte[] map, int offset, int length, String text) {
		byte[] bytes = String.format("%-" + length + "s", text).getBytes();
		System.arraycopy(bytes, 0, map, offset, length);
	}

	public void close() {
	}
}
