/*
 * Checks the BMS map support. DisplayObject's static parsers turn operand text into numbers and
 * flag bits, and BMSController loads a map set from src/test/resources/etp, then sends and
 * receives a map. The terminal service sets and reads upper-case translation. Each map test builds
 * its own DefaultTransactionEnvironment through env, whose input.path tells the controller where
 * map sets are read. SEND MAP renders map data as HTML elements kept by the controller, and
 * RECEIVE MAP turns form input back into the map's byte layout, with the controller's upper-case
 * flag changing what it writes.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.env.DefaultTransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.services.Terminal;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The BMS operand parsers, a map document read into display objects, SEND and RECEIVE MAP. */
class BmsTest {
	@Test
	void operandParsers() {
		// Colour names map to numbers, and a missing operand gives 0.
		assertEquals(2, DisplayObject.getCOLOR("RED"));
		assertEquals(0, DisplayObject.getCOLOR(null));
		// A multi-value operand is a parenthesised, comma-separated list. Case and surrounding
		// spaces do not matter, and the flags of its values are ORed together.
		assertEquals(DisplayObject.CTRL_FREEKB | DisplayObject.CTRL_FRSET, DisplayObject.getCTRL("(FREEKB, frset)"));
		assertArrayEquals(new int[] {24, 80}, DisplayObject.getSIZE("(24,80)"));
		assertNull(DisplayObject.getSIZE(null));
		assertArrayEquals(new int[] {5, 10, 20}, DisplayObject.getTAB("(5,10,20)"));
		// PARTN accepts the partition name either before or after ACTIVATE.
		assertEquals("PART1", DisplayObject.getPARTN("(PART1,ACTIVATE)"));
		assertEquals("PART1", DisplayObject.getPARTN("(ACTIVATE,PART1)"));
		assertEquals(DisplayObject.NEXT, DisplayObject.getLINE("NEXT"));
		// A missing COLUMN gives -1, unlike the 0 that getCOLOR returns for a missing operand.
		assertEquals(-1, DisplayObject.getCOLUMN(null));
		assertEquals(12, DisplayObject.getCOLUMN("12"));
		assertEquals(DisplayObject.OUTLINE_BOX, DisplayObject.getOUTLINE("BOX"));
		assertEquals(DisplayObject.OUTLINE_OVER | DisplayObject.OUTLINE_LEFT, DisplayObject.getOUTLINE("(OVER,LEFT)"));
		assertEquals(DisplayObject.ATTS_COLOR | DisplayObject.ATTS_HILIGHT, DisplayObject.getATTS("(COLOR,HILIGHT)"));
		assertEquals(DisplayObject.HILIGHT_UNDERLINE, DisplayObject.getHILIGHT("UNDERLINE"));
		assertEquals(DisplayObject.VALIDN_MUSTFILL | DisplayObject.VALIDN_TRIGGER, DisplayObject.getVALIDN("(MUSTFILL,TRIGGER)"));
		assertEquals(1, DisplayObject.getDSECT("ADSL"));
		assertEquals(1, DisplayObject.getFOLD("UPPER"));
		assertEquals(2, DisplayObject.getMODE("INOUT"));
		// getBoolean returns the default only when the operand is null. YES and NO decide the
		// result otherwise.
		assertTrue(DisplayObject.getBoolean("YES", false) && DisplayObject.getBoolean(null, true) && !DisplayObject.getBoolean("NO", true));
	}

	static DefaultTransactionEnvironment env() {
		// input.path points the controller at the test map sets.
		DefaultEnvironment settings = new DefaultEnvironment();
		settings.put("input.path", "src/test/resources/etp");
		return new DefaultTransactionEnvironment(settings);
	}

	@Test
	void mapTakesTheMapSetsDefaultsAndFieldsTheirPositions() {
		// The map name is given in lower case here and in upper case in the SEND test, and both
		// are expected to resolve.
		DisplayMapObject map = BMSController.getMap(env(), "TSTSET", "tstmap");
		assertEquals(4, map.getColor(), "GREEN of the map set");
		assertTrue(map.isTIOAPrefix());
		// 12 + 5 + 5 + 5 + 3 = 30, the length of the data buffer the SEND test passes. In that
		// buffer NAME's data starts at offset 17 and CODE's at 27.
		assertEquals(12 + 5 + 5 + 5 + 3, BMSController.size(map));
		DisplayFieldObject[] fields = map.getFields();
		assertEquals(2, fields[2].getLine());
		assertEquals(6, fields[2].getColumn(), "POS=85 on a line of 80");
		assertEquals(2, fields[1].getColor());
		// A map set that does not exist raises TransactionException with response code 16.
		assertEquals(16, assertThrows(TransactionException.class, () -> BMSController.getMap(env(), "NOSET", "TSTMAP")).getResponseCode());
	}

	@Test
	void sendShowsDataOrInitialValuesAndReceiveReadsWhatWasTyped() {
		DefaultTransactionEnvironment env = env();
		BMSController controller = new BMSController();
		byte[] data = new byte[30];
		// Only CODE's data bytes, 27 to 29, are filled. NAME's stay zero, so SEND shows its
		// initial value ABCDE.
		System.arraycopy("XYZ".getBytes(), 0, data, 27, 3);
		BridgeSendMapCommand send = new BridgeSendMapCommand();
		send.initMap("TSTMAP", "TSTSET", data, data.length, false, false);
		controller.sendMap(env, send);
		// Field text is escaped for HTML, so X<Y becomes X&lt;Y, and only the first input carries
		// autofocus.
		assertEquals("<input type=\"text\" class=\"line2 col4 greenfg norm len5\" name=\"NAME\" id=\"NAME\" maxlength=\"5\" value=\"ABCDE\" autofocus>\n"
				+ "<pre class=\"line3 col4 redfg brt len4\">X&lt;Y</pre>\n"
				+ "<input type=\"text\" class=\"line3 col9 greenfg norm len3\" name=\"CODE\" id=\"CODE\" maxlength=\"3\" value=\"XYZ\">\n",
				controller.getScreen());

		BridgeReceiveMapCommand receive = new BridgeReceiveMapCommand();
		receive.initMap("TSTMAP", "TSTSET", false, null);
		Map<String, String[]> input = new HashMap<String, String[]>();
		input.put("CODE", new String[] {"XYZ"});
		// Input where only CODE is given, matching what was sent, is expected to fail with 36.
		assertEquals(36, assertThrows(TransactionException.class, () -> controller.receiveMap(env, receive, input)).getResponseCode(),
				"MAPFAIL: CODE as sent");
		input.put("NAME", new String[] {"smi"});
		// With upper-case translation on, the typed smi is stored as SMI, padded with spaces to
		// the field's 5 bytes.
		controller.setUpperCaseTranslation(true);
		byte[] in = controller.receiveMap(env, receive, input).getData();
		// Offset 13 holds 3, the length typed into NAME. Offset 23 holds 0 for CODE, whose data
		// bytes stay zero.
		assertEquals(3, in[13]);
		assertEquals("SMI  ", new String(in, 17, 5));
		assertEquals(0, in[23]);
		assertArrayEquals(new byte[3], java.util.Arrays.copyOfRange(in, 27, 30));
	}

	@Test
	void setTerminalUctranOfTheTasksTerminal() {
		DefaultTransactionEnvironment env = env();
		// The facility for terminal T001 becomes the task's principal facility, so terminal calls
		// naming T001 reach its controller.
		DefaultTerminalBridgeFacility facility = new DefaultTerminalBridgeFacility("T001");
		facility.initialize(env);
		env.setPrincipalFacility(facility);
		com.welbenex.etp.transaction.api.Terminal terminal = env.obtainServiceTerminal(null);
		terminal.setTerminal(env, TransactionTags.valueOf(new String[] {"TERMINAL", "UCTRAN"}), new Object[] {"T001", null});
		assertTrue(facility.getController().isUpperCaseTranslation());
		CommArea state = new CommArea(new byte[4]);
		// UCTRANST writes the current setting into the 4-byte area, and the test expects it to be
		// Terminal.UCTRAN.
		terminal.inquireTerminal(env, TransactionTags.valueOf(new String[] {"TERMINAL", "UCTRANST"}), new Object[] {"T001", state});
		assertEquals(Terminal.UCTRAN, state.toInt());
		// Naming T002, which is not the task's terminal, is expected to fail with response code
		// 11.
		assertEquals(11, assertThrows(TransactionException.class, () -> terminal.setTerminal(env,
				TransactionTags.valueOf(new String[] {"TERMINAL", "NOUCTRAN"}), new Object[] {"T002", null})).getResponseCode());
	}
}
