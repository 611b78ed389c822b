/*
 * Checks that the label UI wraps text into lines that fit a given width and paints them on
 * separate rows. wrap calls layoutIt directly with a view one pixel wider than a chosen string, so
 * that string is the widest line that fits, and keeps only each line's text. Each label is first
 * added to an LLabel, whose style setting is used in the justified case.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class SJLabelUITest {
	/**
	 * The view height of 10 is arbitrary here; only the width decides where lines break.
	 */
	private static List<String> wrap(SJLabel label, String widest) {
		FontMetrics fm = label.getFontMetrics(label.getFont());
		Rectangle view = new Rectangle(0, 0, fm.stringWidth(widest) + 1, 10);
		return ((SJLabelUI) label.getUI()).layoutIt(label, fm, label.getText(), null, view, new Rectangle(), new Rectangle())
				.stream().map(TextAndWidth::getText).collect(Collectors.toList());
	}

	@Test
	void labelPaintsItsTextOnSeveralLines() {
		LLabel box = new LLabel();
		SJLabel label = new SJLabel("ONE TWO THREE");
		box.add(label);
		// One pixel more than ONE TWO fits those two words but not THREE, so three rows of font
		// height are enough.
		int width = label.getFontMetrics(label.getFont()).stringWidth("ONE TWO") + 1;
		int lineHeight = label.getFont().getSize();
		label.setSize(width, lineHeight * 3);
		label.setForeground(Color.BLACK);
		BufferedImage img = new BufferedImage(width, lineHeight * 3, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(0, 0, width, lineHeight * 3);
		label.paint(img.getGraphics());
		assertTrue(inked(img, 0, lineHeight), "first line");
		assertTrue(inked(img, lineHeight, 2 * lineHeight), "second line");
		assertEquals(List.of("ONE TWO", "THREE"), wrap(label, "ONE TWO"));
	}

	@Test
	void wrappingRules() {
		LLabel box = new LLabel();
		SJLabel label = new SJLabel("ABCDEF");
		box.add(label);
		// A word with no blank that is wider than the view is broken at the width, three letters
		// per line.
		assertEquals(List.of("ABC", "DEF"), wrap(label, "ABC"));
		label.setText("AAA  AAA");
		box.setStyleOn(LLabel.JUSTIFIED);
		// With JUSTIFIED on, the double blank at the break leaves no empty line, giving two lines
		// of AAA.
		assertEquals(List.of("AAA", "AAA"), wrap(label, "AAA"));
		label.setText("  ONE TWO  ");
		// Leading and trailing blanks add no extra lines.
		assertEquals(List.of("ONE TWO"), wrap(label, "ONE TWO"));
	}

	/**
	 * Any pixel whose RGB is not pure white counts as ink.
	 */
	private static boolean inked(BufferedImage img, int fromY, int toY) {
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
					return true;
		return false;
	}
}
