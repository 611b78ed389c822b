/*
 * Tests the status bar's property-indexed interface: properties 1 to 3 set a panel's width, bevel
 * and text, and property 4 reports a count. The first test paints the bar into an image and
 * samples colours along the middle row. The second test shows how the indexes rewind and move
 * together.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.stream.IntStream;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

class LStatusBarTest {
	@Test
	void panelsSetByPropertyArePainted() {
		LStatusBar bar = new LStatusBar();
		new JPanel().add(bar);
		// Width is given once as a string and later as an int. Both forms are accepted.
		bar.setProperty(1, "10");
		bar.setProperty(2, LStatusBar.LOWERED);
		bar.setProperty(3, "READY");
		bar.setProperty(1, 20);
		bar.setProperty(2, LStatusBar.RAISED);
		bar.setProperty(3, "F1=HELP");
		assertEquals("3", bar.getProperty(4));
		Color back = Color.LIGHT_GRAY;
		bar.setBackground(back);
		bar.setForeground(Color.BLACK);
		int cell = bar.getCellWidth(), h = bar.getPreferredSize().height;
		bar.setSize(40 * cell, h);
		BufferedImage img = new BufferedImage(40 * cell, h, BufferedImage.TYPE_INT_RGB);
		bar.paint(img.getGraphics());
		// The first panel is 10 cells wide and lowered, so it is darker at its left edge and
		// brighter at cell 10. The second panel is raised and ends at cell 30 with a darker edge.
		// Past it, at cell 35, the plain background shows.
		assertEquals(back.darker().getRGB(), img.getRGB(0, h / 2));
		assertEquals(back.brighter().brighter().getRGB(), img.getRGB(10 * cell - 1, h / 2));
		assertEquals(back.brighter().brighter().getRGB(), img.getRGB(10 * cell, h / 2));
		assertEquals(back.darker().darker().getRGB(), img.getRGB(30 * cell - 1, h / 2));
		assertEquals(back.getRGB(), img.getRGB(35 * cell, h / 2));
		// Black text pixels inside the first panel show that READY was drawn.
		assertTrue(IntStream.range(2, 10 * cell - 2).anyMatch(x -> img.getRGB(x, h / 2) == Color.BLACK.getRGB()), "text");
	}

	@Test
	void indexesRewindAndMoveTogether() {
		LStatusBar bar = new LStatusBar();
		bar.setProperty(3, "A");
		bar.setProperty(3, "B");
		bar.setProperty(1, -1);
		assertEquals("1", bar.getProperty(1));
		assertEquals("3", bar.getProperty(4));
		bar.setPanelText(null);
		bar.setProperty(2, 7);
		assertEquals("1", bar.getProperty(3));
		assertEquals("1", bar.getProperty(2));
		bar.setProperty(4, "5");
		assertEquals("5", bar.getProperty(1));
		// An index outside the known ones is stored and returned as given.
		bar.setProperty(99, "kept");
		assertEquals("kept", bar.getProperty(99));
		// setGrip with no argument turns the grip on, which getGrip reports as 1.
		bar.setGrip();
		assertEquals(1, bar.getGrip());
	}
}
