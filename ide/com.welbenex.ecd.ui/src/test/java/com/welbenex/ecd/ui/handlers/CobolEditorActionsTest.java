/*
 * Checks the collapse-scope command on nested COBOL IFs and answers from two property testers. The
 * command gets a real document and an editor subclass that records the range it is asked to fold,
 * so the test can read the would-be folded text back from the document. The testers are called
 * directly with their property names.
 */
package com.welbenex.ecd.ui.handlers;

import static com.welbenex.ecd.ui.text.EditorTestSupport.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.outline.CobolOutlineElement;
import com.welbenex.ecd.ui.outline.CobolOutlinePropertyTester;
import com.welbenex.ecd.ui.testers.TextSelectionTester;
import com.welbenex.ecd.ui.text.EditorTestSupport;

import java.lang.reflect.Field;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.junit.jupiter.api.Test;

/** Collapse scope on nested IFs, and the property testers' answers (outline copy element, non-empty text selection). */
public class CobolEditorActionsTest {

	/** Records the fold instead of drawing it; made without running the workbench editor's constructor. */
	static class FoldRecorder extends CobolEditor {
		/**
		 * offset stays -1 until a fold is recorded, and collapse() reads -1 as no fold and returns
		 * null.
		 */
		int offset = -1, length;

		@Override
		public void collapseCobolStatement(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		/**
		 * allocateInstance, reached through Unsafe's theUnsafe field by reflection, creates the
		 * object without running any constructor. Every CobolEditor field therefore keeps its
		 * default value, and the handler only calls the overridden method on it.
		 */
		static FoldRecorder create() throws Exception {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field f = unsafeClass.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (FoldRecorder) unsafeClass.getMethod("allocateInstance", Class.class).invoke(f.get(null), FoldRecorder.class);
		}
	}

	/**
	 * Inside the outer IF sit a DISPLAY literal containing IF and a comment line, starred in
	 * column 7, that holds END-IF. The expected folds show that neither counts as a block keyword.
	 * The trailing empty string gives the last line its newline.
	 */
	static final String NESTED_IF = String.join("\n",
			"000100 PROCEDURE DIVISION.",
			"000200     IF A = 1",
			"000300        IF B = 2",
			"000400           DISPLAY ' IF '",
			"000500        ELSE",
			"000600           MOVE 2 TO B",
			"000700        END-IF",
			"000800*       END-IF in a comment",
			"000900        MOVE 1 TO C",
			"001000     END-IF.",
			"001100     STOP RUN.", "");

	/** The folded text from the IF at line:column. */
	private static String collapse(IDocument d, int line, int column) throws Exception {
		// The handler's fields are set directly instead of through a running editor.
		CollapseScopeHandler handler = new CollapseScopeHandler();
		FoldRecorder editor = FoldRecorder.create();
		handler.cobolBlock = "IF";
		handler.startBlock = at(d, line, column) + 2;
		handler.document = d;
		handler.partitioner = d.getDocumentPartitioner();
		handler.editorPart = editor;
		handler.execute(null);
		// The recorded offset and length are read back as document text.
		return editor.offset < 0 ? null : d.get(editor.offset, editor.length);
	}

	@Test
	void collapseScopeFoldsToTheMatchingEndIf() throws Exception {
		IDocument d = EditorTestSupport.document(NESTED_IF);
		String outer = collapse(d, 2, 11);
		assertTrue(outer.startsWith("000200     IF A = 1\n"), outer);
		// The outer fold runs from its IF line to the line before "END-IF.", past the nested
		// END-IF and the commented one.
		assertTrue(outer.endsWith("000900        MOVE 1 TO C\n"), outer);
		assertEquals("000300        IF B = 2\n000400           DISPLAY ' IF '\n", collapse(d, 3, 14), "inner IF stops at its ELSE");
	}

	@Test
	void propertyTesters() throws Exception {
		CobolOutlinePropertyTester outline = new CobolOutlinePropertyTester();
		CobolOutlineElement root = new CobolOutlineElement(null, "HELLO", 0, "ROOT");
		// Only the element built with a fifth argument, a copybook path, is a copy element; a
		// paragraph element and a plain string are not.
		assertTrue(outline.test(new CobolOutlineElement(root, "WSCOPY", 6, "CP", "/w/wscopy.cpy"), "isCopyElement", null, null));
		assertFalse(outline.test(new CobolOutlineElement(root, "MAIN-PARA", 8, "PARA"), "isCopyElement", null, null));
		assertFalse(outline.test("CP", "isCopyElement", null, null));

		IDocument d = EditorTestSupport.document(NESTED_IF);
		TextSelectionTester tester = new TextSelectionTester();
		// nonEmpty is true for length 4 and false for length 0. The property name is matched
		// case-sensitively, so NONEMPTY answers false.
		assertTrue(tester.test(new TextSelection(d, 30, 4), "nonEmpty", null, null));
		assertFalse(tester.test(new TextSelection(d, 30, 0), "nonEmpty", null, null));
		assertFalse(tester.test(new TextSelection(d, 30, 4), "NONEMPTY", null, null));
	}
}
