/*
 * Tests that BMS macro source is read into map sets and turned into one HTML page per map. The
 * BMSFile constructor parses the whole source, so a statement in the wrong place fails there with
 * an IOException. The pages helper walks each map set and each of its maps in source order. It
 * asks the parsed file for the bundle, form-set and form objects and hands them to
 * HTMLFormProducer, so the first test can check each page's markup by map.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BMS macro source read into map sets and each map made into its HTML page, as the IDE's Generate HTML does. */
class BmsSourceTest {
	/** A line continued in column 72. */
	static String c(String text) {
		// Left-justifies the text in 71 characters and puts the continuation X in column 72. Text
		// of 71 characters or more is not cut, so its X lands later than column 72.
		return String.format("%-71sX", text);
	}

	static final String SOURCE = String.join("\n",
			"* two maps: a menu and an entry map",
			c("CUSTSET  DFHMSD TYPE=&SYSPARM,MODE=INOUT,LANG=COBOL,TIOAPFX=YES,"),
			"               CTRL=(FREEKB,FRSET),COLOR=GREEN         remarks",
			"MENU     DFHMDI SIZE=(24,80),LINE=1,COLUMN=1",
			c("         DFHMDF POS=(1,30),LENGTH=14,ATTRB=(ASKIP,BRT),COLOR=YELLOW,"),
			"               INITIAL='CUSTOMER MENU'",
			"OPTION   DFHMDF POS=(3,10),LENGTH=1,ATTRB=(UNPROT,NUM,IC)",
			"ENTRY    DFHMDI SIZE=(24,80),LINE=3,COLUMN=5",
			c("         DFHMDF POS=(1,1),LENGTH=28,ATTRB=PROT,INITIAL='NAME, O''BRIEN"),
			"               X',COLOR=BLUE",
			c("NAME     DFHMDF POS=(2,1),LENGTH=20,ATTRB=UNPROT,INITIAL='ANNE &&',"),
			"               HILIGHT=UNDERLINE",
			"         DFHMSD TYPE=FINAL",
			"         END");

	/**
	 * Returns one string per map, in iteration order. Each string is "SET_MAP", a newline, then
	 * the page's display text.
	 */
	static List<String> pages(File source) throws Exception {
		BMSFile bms = new BMSFile(source.getPath());
		BasicFormSetBundleInfoProducer producer = new BasicFormSetBundleInfoProducer();
		// The producer shared with getFormSetBundleInfo lets the HTML producer build on the same
		// bundle objects.
		HTMLFormProducer html = new HTMLFormProducer(producer, null);
		FormSetBundleInfo bundle = bms.getFormSetBundleInfo(producer);
		List<String> pages = new ArrayList<String>();
		for (Iterator<BMSMapSet> sets = bms.getBMSMapSets(); sets.hasNext();) {
			BMSMapSet set = sets.next();
			// The form set is looked up by the map set's name; each form below is then looked up
			// within it by map name.
			FormSetInfo formSet = bms.getFormSetInfo(bundle, set.getName());
			for (Iterator<BMSMap> maps = set.getBMSMaps(); maps.hasNext();) {
				// The map name is trimmed before it is used as the page key and as the form lookup
				// key.
				String map = maps.next().getName().trim();
				pages.add(set.getName() + "_" + map + "\n"
						+ html.createForm(bundle, formSet, bms.getFormInfo(bundle, formSet, map)).getDisplayObject(false));
			}
		}
		// close runs only when every page was built; an exception above leaves the file open.
		bms.close();
		return pages;
	}

	@Test
	void aMapSetWithTwoMapsGivesOnePagePerMapWithTheFieldsAtTheirPositions(@TempDir File dir) throws Exception {
		File source = new File(dir, "CUSTSET.bms");
		// getBytes uses the platform charset; the source is plain ASCII, so any common default
		// gives the same bytes.
		Files.write(source.toPath(), SOURCE.getBytes());
		List<String> pages = pages(source);
		// Two DFHMDI statements in the one DFHMSD give two pages, MENU first, as the source orders
		// them.
		assertEquals(2, pages.size());
		String menu = pages.get(0), entry = pages.get(1);
		assertTrue(menu.startsWith("CUSTSET_MENU\n<!DOCTYPE html>"), menu);
		// The title joins the set and map names with a space, while the page key joins them with
		// an underscore.
		assertTrue(menu.contains("<title>CUSTSET MENU</title>"), menu);
		assertTrue(menu.contains("<pre class=\"line1 col31 yellowfg brt len14\">CUSTOMER MENU</pre>"), menu);
		// OPTION has no COLOR, so it takes the map set's GREEN. NUM becomes data-numeric, IC
		// becomes autofocus, and LENGTH=1 becomes maxlength.
		assertTrue(menu.contains("<input type=\"text\" class=\"line3 col11 greenfg norm len1\" name=\"OPTION\" id=\"OPTION\""
				+ " maxlength=\"1\" value=\"\" data-numeric=\"yes\" autofocus>"), menu);
		// the map at line 3, column 5 moves its fields; quotes doubled, && and a value continued on the next line
		assertTrue(entry.startsWith("CUSTSET_ENTRY\n"), entry);
		assertTrue(entry.contains("<pre class=\"line3 col6 bluefg norm len28\">NAME, O'BRIEN X</pre>"), entry);
		assertTrue(entry.contains("class=\"line4 col6 greenfg norm len20\" name=\"NAME\" id=\"NAME\" maxlength=\"20\" value=\"ANNE &amp;\""), entry);
		// The label comes before the input field in the page, as the fields come in the source.
		assertTrue(entry.indexOf("<input") > entry.indexOf("<pre"), entry);
	}

	@Test
	void aFieldOutsideAMapIsAnError(@TempDir File dir) throws Exception {
		File source = new File(dir, "BAD.bms");
		// A DFHMDF follows the DFHMSD with no DFHMDI between them, so the field's statement, the
		// second, has no map.
		Files.write(source.toPath(), "BADSET   DFHMSD TYPE=MAP\nF1       DFHMDF POS=(1,1),LENGTH=2\n".getBytes());
		// Parsing happens in the constructor, so the error comes from new BMSFile and not from a
		// later call.
		IOException e = assertThrows(IOException.class, () -> new BMSFile(source.getPath()));
		assertTrue(e.getMessage().endsWith("statement 2: DFHMDF outside a map"), e.getMessage());
	}
}
