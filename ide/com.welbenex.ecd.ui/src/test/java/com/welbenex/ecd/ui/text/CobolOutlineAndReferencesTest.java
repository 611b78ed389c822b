/*
 * Checks the COBOL outline provider and the references search against files written to a temporary
 * directory. The outline comes from a sibling file named after the source plus .omap, one entry
 * per line as TYPE#NAME#LINE with an optional fourth field. Each outline test renders the element
 * tree as indented text and compares it whole. The references test runs one query over two
 * sources, each under its own project label, and compares the sorted matched texts.
 */
package com.welbenex.ecd.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecd.ui.outline.CobolOutlineContentProvider;
import com.welbenex.ecd.ui.outline.CobolOutlineElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.search.ui.text.Match;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The outline model read from a .omap file, and a references search over two programs. */
public class CobolOutlineAndReferencesTest {

	@TempDir
	File dir;

	/**
	 * Writes text as UTF-8 into the temporary directory, replacing any earlier file of that name,
	 * and returns the file.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Renders an element and its descendants depth-first, one "TYPE NAME LINE" line each, indented
	 * one space more per level; for example the root gives "ROOT HELLO 0" and its first child " ID
	 * HELLO 1".
	 */
	private static String tree(Object element, String indent) {
		CobolOutlineElement e = (CobolOutlineElement) element;
		StringBuilder b = new StringBuilder(indent + e.getType() + " " + e.getName() + " " + e.getLine() + "\n");
		for (Object child : e.getChildren())
			b.append(tree(child, indent + " "));
		return b.toString();
	}

	@Test
	void outlineFromOmapFile() throws Exception {
		File source = write("hello.cbl", EditorTestSupport.SOURCE);
		// With no map beside the source the provider yields no elements at all.
		assertEquals(0, new CobolOutlineContentProvider(true).getElements(source).length, "no .omap yet");
		// The CP entry carries a fourth field, the copybook path; the trailing empty string ends
		// the text with a newline.
		write("hello.cbl.omap", String.join("\n", "ID#HELLO#1", "PID#HELLO#2", "DD#DATA#4", "WRK#WORKING-STORAGE#5",
				"CP#WSCOPY#6#" + dir + "/wscopy.cpy", "PD#PROCEDURE#7", "PARA#MAIN-PARA#8", "SEC#END-SEC#11", "PARA#EXIT-PARA#12", ""));
		Object[] top = new CobolOutlineContentProvider(true).getElements(source);
		// Expected nesting: WRK sits under DD, the PARA and SEC entries sit under PD, and the PID
		// entry gets no node of its own.
		assertEquals(String.join("\n", "ROOT HELLO 0", " ID HELLO 1", " DD DATA 4", "  WRK WORKING-STORAGE 5",
				" CP WSCOPY 6", " PD PROCEDURE 7", "  PARA MAIN-PARA 8", "  SEC END-SEC 11", "  PARA EXIT-PARA 12", ""),
				tree(top[0], ""));
		// a copy followed by a division header goes up to the program
		CobolOutlineElement copy = (CobolOutlineElement) ((CobolOutlineElement) top[0]).getChildren()[2];
		// The fourth field of a map line comes back as the element's extra info.
		assertEquals(dir + "/wscopy.cpy", copy.getExtraInfo());
		// children-only form, and a source edited after the map was read is read again
		assertEquals(4, new CobolOutlineContentProvider(false).getElements(source).length);
		// Moving the modification time two seconds forward makes the source newer than the map
		// that is still on disk.
		source.setLastModified(source.lastModified() + 2000);
		assertEquals(1, new CobolOutlineContentProvider(true).getElements(source).length);
	}

	@Test
	void sectionsAfterTheDeclarativesStayInTheProcedureDivision() throws Exception {
		File source = write("decl.cbl", EditorTestSupport.SOURCE);
		// EDEC gets no node of its own; it closes DEC, so ERR-SEC nests under DEC while MAIN-SEC
		// goes back to the PD level.
		write("decl.cbl.omap", String.join("\n", "ID#DECL#1", "PD#PROCEDURE#7", "DEC#DECLARATIVES#8", "SEC#ERR-SEC#9",
				"EDEC#END DECLARATIVES#10", "SEC#MAIN-SEC#11", ""));
		assertEquals(String.join("\n", "ROOT DECL 0", " ID DECL 1", " PD PROCEDURE 7", "  DEC DECLARATIVES 8", "   SEC ERR-SEC 9",
				"  SEC MAIN-SEC 11", ""), tree(new CobolOutlineContentProvider(true).getElements(source)[0], ""));
	}

	@Test
	void referencesOverTwoPrograms() throws Exception {
		File a = write("main.cbl", EditorTestSupport.SOURCE);
		File b = write("sub.cbl", String.join("\n",
				"000100 PROCEDURE DIVISION.",
				"000200*    ws-name in a comment",
				"000300     MOVE SPACES TO WS-NAME WS-NAMES.",
				"000400\tMOVE ws-name TO WS-NAME. *> WS-NAME",
				String.format("%-72s%s", "000500     DISPLAY 'WS-NAME' \"WS-NAME\"", "WS-NAME"), ""));
		CobolReferenceQuery query = new CobolReferenceQuery(1, "WS-NAME", a.getPath(), new HashSet<String>(), new HashSet<String>(), 4, false);
		// The first argument labels the file's project, and the result reports it back through
		// getProject().getProject().
		query.search("P1", a, StandardCharsets.UTF_8);
		query.search("P2", b, StandardCharsets.UTF_8);
		CobolReferenceResults result = (CobolReferenceResults) query.getSearchResult();
		assertEquals(5, result.getMatchCount());
		List<String> found = new ArrayList<String>();
		for (Object element : result.getElements()) {
			LineElement line = (LineElement) element;
			for (Match m : result.getMatches(line)) {
				CobolReferenceMatch match = (CobolReferenceMatch) m;
				// The key is project/program:line:text. The program is the file name without .cbl,
				// and the matched text keeps its case, so the lower-case hit shows as ws-name.
				found.add(line.getFileElement().getProgram().getProject().getProject() + "/" + line.getFileElement().getProgram().getProgram()
						+ ":" + line.lineNo + ":" + line.getLineContents().substring(match.start, match.start + match.length));
			}
		}
		// Sorting makes the check independent of the order in which the result holds elements and
		// matches.
		found.sort(null);
		assertEquals(List.of("P1/main:6:WS-NAME", "P1/main:9:WS-NAME", "P2/sub:3:WS-NAME", "P2/sub:4:WS-NAME", "P2/sub:4:ws-name"), found);
		// sub.cbl has no map beside it, so no .omap file is returned for it.
		assertNull(CobolOutlineContentProvider.getOmapFile(b));
	}
}
