/*
 * Tests the terminal-style document by attaching it to a text field that answers the
 * TerminalAttribute questions from plain fields the tests set directly. type appends each argument
 * as a separate insert at the end of the document, so the document sees them one at a time, the
 * way typed keys arrive. The rules checked are upper-casing, the column limit, included and
 * excluded characters, edit masks, trailing blanks giving room, and auto-skip to the next field.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import org.junit.jupiter.api.Test;

class SJCustomDocumentTest {
	/**
	 * The column count passed to the constructor is the limit the document enforces.
	 * Force-lowercase is always false and the data buffer length is always 0.
	 */
	static class TermField extends JTextField implements TerminalAttribute {
		String include, exclude, mask;
		boolean upper, auto, error;

		TermField(int cols) {
			super(cols);
			// The document is built with this field so that it can query the attributes on every
			// insert.
			setDocument(new SJCustomDocument(this));
		}

		public String getIncludeChars() { return include; }
		public String getExcludeChars() { return exclude; }
		public String getMask() { return mask; }
		public boolean isForceUppercase() { return upper; }
		public boolean isForceLowercase() { return false; }
		public int getDataBufferLength() { return 0; }
		public boolean getAuto() { return auto; }
		public boolean getError() { return error; }
	}

	private static String type(TermField f, String... keys) throws Exception {
		Document d = f.getDocument();
		for (String k : keys)
			d.insertString(d.getLength(), k, null);
		return f.getText();
	}

	@Test
	void upperCaseAndColumnLimit() {
		TermField f = new TermField(5);
		f.upper = true;
		// Of the seven letters, only the first five fit the five columns, and they are
		// upper-cased.
		f.setText("abcdefg");
		assertEquals("ABCDE", f.getText());
	}

	@Test
	void includedAndExcludedCharacters() throws Exception {
		TermField f = new TermField(10);
		f.include = "0123456789-";
		f.exclude = "-";
		// A character in both lists is refused, so only 1 and 2 survive the three inserts.
		assertEquals("12", type(f, "1a-2", "-", "x"));
	}

	@Test
	void maskSuppliesLiteralsAndRefusesOtherCharacters() throws Exception {
		TermField f = new TermField(10);
		f.mask = "##-##";
		// After 12 the mask's literal - is supplied, 3 fills the next #, and x is refused at a
		// digit position.
		assertEquals("12-3", type(f, "1", "2", "3", "x"));
		f.getDocument().insertString(0, "9", null);
		f.getDocument().remove(0, 1);
		// 4 fills the last of the mask's five positions, and 5 finds no position left.
		assertEquals("12-34", type(f, "4", "5"));
	}

	@Test
	void trailingBlanksMakeRoomWithinTheColumns() throws Exception {
		TermField f = new TermField(5);
		f.setText("ab  ");
		// The field holds ab and two blanks. Inserting three characters at offset 2 would need
		// seven columns, so the trailing blanks are given up to fit five.
		f.getDocument().insertString(2, "xyz", null);
		assertEquals("abxyz", f.getText());
	}

	@Test
	void autoSkipAtTheLastColumnUnlessInError() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		TermField first = new TermField(3), second = new TermField(3);
		first.auto = true;
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.setLayout(new FlowLayout());
				frame.add(first);
				frame.add(second);
				frame.pack();
				frame.setVisible(true);
				first.requestFocus();
			});
			waitFor(first::isFocusOwner);
			SwingUtilities.invokeAndWait(() -> first.setText("ab"));
			// With the error flag set, filling the last column must leave focus where it is. The
			// sleep gives any focus transfer time to happen before the check.
			first.error = true;
			SwingUtilities.invokeAndWait(() -> typeLast(first));
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> assertTrue(first.isFocusOwner()));
			// With the error cleared, the same last-column insert moves focus to the second field.
			first.error = false;
			SwingUtilities.invokeAndWait(() -> {
				first.setText("ab");
				typeLast(first);
			});
			waitFor(second::isFocusOwner);
			assertEquals("abc", first.getText());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Inserts at offset 2, the last of three columns. The checked exception is rethrown unchecked
	 * so that this can run inside invokeAndWait lambdas.
	 */
	private static void typeLast(TermField f) {
		try {
			f.getDocument().insertString(2, "c", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, and then asserts, so a timeout fails the
	 * test.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}
}
