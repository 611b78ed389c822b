package com.welbenex.etp.presentation.controller.bms.file;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A BMS macro source (DFHMSD, DFHMDI, DFHMDF) read into map set documents as the BMS controller
 * reads them: a &lt;mapset&gt; element per DFHMSD (up to TYPE=FINAL) with the operands as
 * lower-case attributes and the label as name, a &lt;map&gt; per DFHMDI with its &lt;fields&gt;,
 * a &lt;field&gt; per DFHMDF. A statement is columns 1-71: label, macro, operands up to the first
 * blank outside quotes; a character in column 72 continues it in column 16 of the next line.
 * Lines starting with '*' are comments; other macros are ignored.
 */
public class BMSFile
{
	private final Document document;
	private final List<BMSMapSet> mapSets = new ArrayList<BMSMapSet>();

	public BMSFile(String osPath) throws Exception
	{
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The map sets are appended under this root element in source order.
		document.appendChild(document.createElement("bms"));
		try (BufferedReader in = new BufferedReader(new FileReader(osPath)))
		{
			BMSMapSet mapSet = null;
			Element fields = null;
			String[] statement;
			int number = 0;
			while ((statement = readStatement(in)) != null)
			{
				number++;
				String macro = statement[1];
				if (macro.equals("DFHMSD"))
				{
					Element e = element("mapset", statement);
					// TYPE=FINAL creates no element. It closes the map set, so a DFHMDI or DFHMDF
					// after it throws until the next DFHMSD.
					if ("FINAL".equalsIgnoreCase(e.getAttribute("type")))
					{
						mapSet = null;
						continue;
					}
					mapSet = new BMSMapSet(e);
					mapSets.add(mapSet);
					document.getDocumentElement().appendChild(e);
				}
				else if (macro.equals("DFHMDI") || macro.equals("DFHMDF"))
				{
					// A DFHMDI needs an open map set, and a DFHMDF also needs a DFHMDI before it.
					if (mapSet == null || (fields == null && macro.equals("DFHMDF")))
						throw new IOException(osPath + ": statement " + number + ": " + macro + " outside a "
								+ (mapSet == null ? "map set" : "map"));
					if (macro.equals("DFHMDI"))
					{
						Element map = element("map", statement);
						fields = document.createElement("fields");
						map.appendChild(fields);
						mapSet.element.appendChild(map);
						mapSet.maps.add(new BMSMap(map));
					}
					else
						fields.appendChild(element("field", statement));
				}
				// Any other macro, including a new DFHMSD, closes the current map, so a DFHMDF
				// that follows it throws.
				if (!macro.equals("DFHMDF") && !macro.equals("DFHMDI"))
					fields = null;
			}
		}
	}

	/** An element named tag with the statement's label as name and its operands as attributes. */
	private Element element(String tag, String[] statement)
	{
		Element e = document.createElement(tag);
		// Without a label the element has no name, and getAttribute("name") then returns "".
		if (statement[0].length() > 0)
			e.setAttribute("name", statement[0]);
		List<String> operands = split(statement[2]);
		for (String operand : operands)
		{
			int eq = operand.indexOf('=');
			// Keys are lower case and values keep their case. An operand without '=' is stored
			// with the value "".
			String key = (eq < 0 ? operand : operand.substring(0, eq)).trim().toLowerCase();
			String value = eq < 0 ? "" : operand.substring(eq + 1).trim();
			// The outer quotes are dropped and doubled quotes and ampersands are undone: 'IT''S'
			// gives IT'S.
			if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
				value = value.substring(1, value.length() - 1).replace("''", "'").replace("&&", "&");
			// An empty key, such as one from a trailing comma, is skipped.
			if (key.length() > 0)
				e.setAttribute(key, value);
		}
		return e;
	}

	/** The operands split at the commas outside quotes and parentheses. */
	private static List<String> split(String operands)
	{
		List<String> list = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < operands.length(); i++)
		{
			char c = operands.charAt(i);
			// A doubled quote toggles twice, so the text stays inside the quotes.
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == ',')
			{
				list.add(operands.substring(start, i));
				start = i + 1;
			}
		}
		// The last piece is always added, so "" gives [""].
		list.add(operands.substring(start));
		return list;
	}

	/** The next statement: {label, macro, operands}; null at the end. */
	private static String[] readStatement(BufferedReader in) throws IOException
	{
		String line;
		do
		{
			line = in.readLine();
			if (line == null)
				return null;
		}
		while (line.startsWith("*") || line.trim().length() == 0);
		String text = columns(line);
		int i = 0;
		while (i < text.length() && text.charAt(i) != ' ')
			i++;
		// A label is read only when the text starts in column 1; a line starting with a blank
		// gives "".
		String label = text.substring(0, i);
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		int m = i;
		while (i < text.length() && text.charAt(i) != ' ')
			i++;
		String macro = text.substring(m, i).toUpperCase();
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		StringBuilder operands = new StringBuilder();
		boolean quoted = scan(text, i, operands, false);
		// Index 71 is column 72, the continuation column.
		while (line.length() > 71 && line.charAt(71) != ' ')
		{
			line = in.readLine();
			if (line == null)
				break;
			text = columns(line);
			// Inside an open quote the text resumes exactly at column 16 and keeps its blanks.
			// Otherwise it resumes at the first non-blank from column 16 on.
			quoted = scan(text, quoted ? 15 : Math.max(15, indent(text)), operands, quoted);
		}
		return new String[] { label, macro, operands.toString() };
	}

	/** Columns 1-71 of a line. */
	private static String columns(String line)
	{
		// Columns 73 and beyond are dropped.
		return line.length() > 71 ? line.substring(0, 71) : line;
	}

	private static int indent(String text)
	{
		int i = 0;
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		return i;
	}

	/** Appends the operand text from start up to the first blank outside quotes; true when a quote is open. */
	private static boolean scan(String text, int start, StringBuilder operands, boolean quoted)
	{
		for (int i = start; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == ' ' && !quoted)
				break;
			if (c == '\'')
				quoted = !quoted;
			operands.append(c);
		}
		return quoted;
	}

	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer producer)
	{
		// The producer must be a BasicFormSetBundleInfoProducer, or this throws
		// ClassCastException.
		return ((BasicFormSetBundleInfoProducer)producer).createFormSetBundleInfo();
	}

	public Iterator<BMSMapSet> getBMSMapSets()
	{
		return mapSets.iterator();
	}

	/** The map set of that name as a form set; null when there is none. */
	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String mapSetName)
	{
		for (BMSMapSet mapSet : mapSets)
		{
			// The name is matched without case and with the argument trimmed; mapSetName must not
			// be null.
			if (mapSet.getName().equalsIgnoreCase(mapSetName.trim()))
				return new FormSetInfo(new PropertyElementNode(mapSet.element));
		}
		return null;
	}

	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String mapName)
	{
		// The map name is not checked against the source.
		return new FormInfo(formSetInfo, mapName);
	}

	/** The source was read whole when this was made; nothing stays open. */
	public void close()
	{
	}
}
