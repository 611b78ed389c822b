package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeCommandResult;
import com.welbenex.etp.transaction.bridge.BridgeReceiveMapCommand;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * BMS of a web terminal: SEND MAP puts a map's fields on the terminal's screen (HTML), RECEIVE MAP
 * reads the values typed into the page back into the program's map data.
 * <p>
 * A map set is the document &lt;MAPSET&gt;.xml (a file under input.path or a class-path resource):
 * a &lt;mapset&gt; element with the DFHMSD operands as attributes, holding &lt;map&gt; elements
 * (DFHMDI) with a &lt;fields&gt; element of &lt;field&gt; elements (DFHMDF), operand names in lower
 * case. The program's map data (the symbolic map) holds for each named field, in document order,
 * its length (2 bytes, binary), its flag/attribute byte, one byte per DSATTS attribute, then its
 * data; TIOAPFX=YES puts 12 bytes in front.
 */
public class BMSController implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean upperCaseTranslation;
	/** The screen's fields (HTML) by position, line * 1000 + column. */
	private final Map<Integer, String> screen = new TreeMap<Integer, String>();
	/** The values sent to the unprotected fields, by name. */
	private final Map<String, String> sent = new TreeMap<String, String>();

	public boolean isUpperCaseTranslation() {
		return upperCaseTranslation;
	}

	public void setUpperCaseTranslation(boolean upperCaseTranslation) {
		this.upperCaseTranslation = upperCaseTranslation;
	}

	/** The screen as HTML: one element per field, placed by the stylesheet's lineN/colN classes. */
	public String getScreen() {
		StringBuilder sb = new StringBuilder();
		for (String field : screen.values())
			sb.append(field).append('\n');
		return sb.toString();
	}

	/** Erases the screen. */
	public void clear() {
		screen.clear();
		sent.clear();
	}

	/** The map, parsed from its map set's document; MAPFAIL-like INVREQ (16) when there is none. */
	static DisplayMapObject getMap(TransactionEnvironment env, String mapset, String map) {
		String name = mapset.trim() + ".xml";
		// A null stream means the map set was not found under that name.
		try (InputStream in = env.getInputStream(name)) {
			if (in == null)
				throw new TransactionException("No map set " + name, 16, 1);
			PropertyElementNode set = new PropertyElementNode(
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
			FormSetBundleInfo bundle = new FormSetBundleInfo();
			FormSetInfo formSetInfo = new FormSetInfo(set);
			return DisplayMapObject.createDisplayMapObject(DisplayMapSetObject.createDisplayMapSetObject(bundle, formSetInfo),
					new FormInfo(formSetInfo, map.trim()));
		} catch (TransactionException e) {
			// Rethrown unchanged so its code stays; any other failure, such as a parse error,
			// becomes INVREQ 16 below.
			throw e;
		} catch (Exception e) {
			throw new TransactionException(e, "Map " + map + " of map set " + mapset, 16, 1);
		}
	}

	/** The offset of the first field's length in the map data. */
	private static int start(DisplayMapObject map) {
		return map.isTIOAPrefix() ? 12 : 0;
	}

	/** The bytes before a field's data: length, flag, one per DSATTS attribute. */
	private static int prefix(DisplayMapObject map) {
		// e.g. DSATTS with two attributes gives 3 + 2 = 5 bytes before each field's data.
		return 3 + Integer.bitCount(map.getDataStructureAttributes());
	}

	/** The symbolic map's length. */
	static int size(DisplayMapObject map) {
		int size = start(map);
		for (DisplayFieldObject f : map.getFields())
			if (f.getName() != null)
				size += prefix(map) + f.getLength();
		return size;
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * SEND MAP: each field shows its data from the map data (FROM) unless that is all low-values
	 * or MAPONLY, else its initial value (or nothing) unless DATAONLY. ERASE clears the screen first.
	 */
	public void sendMap(TransactionEnvironment env, BridgeSendMapCommand command) {
		sendMap(getMap(env, command.getMapSet(), command.getName()), command);
	}

	/** SEND MAP of a map already read. */
	public void sendMap(DisplayMapObject map, BridgeSendMapCommand command) {
		byte[] from = command.getFrom();
		if (command.getErase() != 0)
			clear();
		int offset = start(map);
		// LINE and COLUMN are 1-based; 0 or less places the map at the top left.
		int lineBase = map.getLine() > 0 ? map.getLine() - 1 : 0;
		int columnBase = map.getColumn() > 0 ? map.getColumn() - 1 : 0;
		for (DisplayFieldObject f : map.getFields()) {
			String text = null;
			if (f.getName() != null) {
				int data = offset + prefix(map);
				// The offset advances for every named field, even when its data is not used, so
				// later fields stay aligned.
				offset = data + f.getLength();
				// Data is used only when the whole field lies inside FROM and inside LENGTH when
				// one is given; otherwise the initial value is used.
				if (!command.isMapOnly() && from != null && offset <= Math.min(from.length, command.getLength() > 0 ? command.getLength() : from.length)) {
					boolean low = true;
					for (int i = data; i < offset; i++)
						low &= from[i] == 0;
					// Decoded in the platform's default charset.
					text = low ? null : new String(from, data, f.getLength());
				}
			}
			// With DATAONLY, a field without data is not put on the screen, so whatever is already
			// shown there stays.
			if (text == null && !command.isDataOnly())
				text = f.getInitial() != null ? f.getInitial() : "";
			if (text == null)
				continue;
			int line = lineBase + f.getLine();
			// The data shows one column to the right of the field's COLUMN.
			int column = columnBase + f.getColumn() + 1;
			String classes = "line" + line + " col" + column + " " + DisplayObject.COLORS[f.getColor()].toLowerCase() + "fg "
					+ (f.isBright() ? "brt" : f.isDark() ? "drk" : "norm") + " len" + f.getLength();
			if (f.isUnprotected() && f.getName() != null) {
				// Trailing blanks and low-values are dropped, both in the value shown and in the
				// one kept for RECEIVE MAP to compare.
				String value = text.replaceAll("[\\s\\x00]+$", "");
				sent.put(f.getName(), value);
				screen.put(line * 1000 + column, "<input type=\"text\" class=\"" + classes + "\" name=\"" + f.getName()
						+ "\" id=\"" + f.getName() + "\" maxlength=\"" + f.getLength() + "\" value=\"" + html(value) + "\""
						+ (f.isNumeric() ? " data-numeric=\"yes\"" : "") + (f.isInsertCursor() ? " autofocus" : "") + ">");
			} else {
				screen.put(line * 1000 + column, "<pre class=\"" + classes + "\"" + (f.getName() != null ? " id=\"" + f.getName() + "\"" : "")
						+ ">" + html(text.length() > f.getLength() ? text.substring(0, f.getLength()) : text) + "</pre>");
			}
		}
	}

	/**
	 * RECEIVE MAP: the values the page posted (input) go into the map data: a field typed into gets
	 * its length and data (upper case with UCTRAN), one left as sent gets length 0 and low-values.
	 * MAPFAIL (36) when nothing was typed.
	 */
	public BridgeCommandResult receiveMap(TransactionEnvironment env, BridgeReceiveMapCommand command,
			Map<String, String[]> input) {
		DisplayMapObject map = getMap(env, command.getMapSet(), command.getName());
		byte[] data = new byte[size(map)];
		int offset = start(map);
		boolean any = false;
		for (DisplayFieldObject f : map.getFields()) {
			if (f.getName() == null)
				continue;
			String[] values = input.get(f.getName());
			// Only the first posted value counts, and trailing white space is dropped as it was
			// from what was sent.
			String value = values == null || values.length == 0 ? null : values[0].replaceAll("\\s+$", "");
			// A field counts as typed when its value differs from what was sent or it has FSET;
			// protected fields and fields that were not posted are never taken.
			if (value != null && f.isUnprotected() && (!value.equals(sent.get(f.getName())) || f.isFset())) {
				if (upperCaseTranslation)
					value = value.toUpperCase();
				// The default charset is used, and the length counts bytes, cut to the field
				// length.
				byte[] bytes = value.getBytes();
				int length = Math.min(bytes.length, f.getLength());
				// The length as 2 bytes, high byte first, e.g. 300 gives 0x01 0x2C.
				data[offset] = (byte)(length >> 8);
				data[offset + 1] = (byte)length;
				int d = offset + prefix(map);
				// Data is padded with blanks to the field length; fields not typed into stay all
				// zero.
				java.util.Arrays.fill(data, d, d + f.getLength(), (byte)' ');
				System.arraycopy(bytes, 0, data, d, length);
				any = true;
			}
			// Every named field advances the offset, taken or not, keeping later fields aligned
			// with size().
			offset += prefix(map) + f.getLength();
		}
		if (!any)
			throw new TransactionException("MAPFAIL", 36);
		BridgeCommandResult result = new BridgeCommandResult(data);
		result.setAID(env.getAID());
		return result;
	}
}
