/*
 * Lays COBOL-style items over one shared Memory, passes the group to SynkronixGuiGrid.grid, and
 * checks the CobolTable left on the group. The table's headers, row count and cells come from the
 * group's subitems, and its grid lines follow the SHOWGRID byte. Grid also writes a value into the
 * selected-row field. The first test then changes the data, calls grid again and edits a cell,
 * checking that the edit reaches the same memory.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SynkronixGuiGridTest {
	/**
	 * Declares an item at addr with the given size, name, OCCURS count and parent, so items laid
	 * over one Memory share its bytes.
	 */
	private static Variable item(Memory m, int addr, int size, String name, Integer occurs, Variable parent) {
		return new Variable().declare(m, addr, size, name, null, null, occurs, parent, null, 0);
	}

	@Test
	void tableFilledFromGroupWithTwoOccurrences() {
		// Bytes 0-9 hold two 5-byte column names, 10-17 two row labels, 18-33 a 2 by 2 table of
		// 4-byte cells, 34 the SHOWGRID flag and 35-37 the selected-row field.
		Memory m = new Memory("NAME QTY  R1  R2  A1  B1  A2  B2  0   ".getBytes(StandardCharsets.ISO_8859_1));
		Variable grid = item(m, 0, 38, "GRID", null, null);
		item(m, 0, 5, "COL", 2, item(m, 0, 10, "COLUMNS", null, grid));
		item(m, 10, 4, "ROW", 2, item(m, 10, 8, "ROWS", null, grid));
		Variable dd = item(m, 18, 4, "DD", 2, item(m, 18, 8, "DA", 2, item(m, 18, 16, "DATA", null, grid)));
		item(m, 34, 1, "SHOWGRID", null, grid);
		Variable selected = item(m, 35, 3, "GETSELECTEDROW", null, grid);
		SynkronixGuiImpl window = new SynkronixGuiImpl();

		SynkronixGuiGrid.grid(grid, window);
		CobolTable table = (CobolTable) grid.getGuiObject();
		assertEquals(1, window.getComponentCount());
		assertEquals("NAME |QTY  ", table.getColumnName(0) + "|" + table.getColumnName(1));
		assertEquals(2, table.getRowCount());
		assertEquals("A1  B1  A2  B2  ", "" + table.getValueAt(0, 0) + table.getValueAt(0, 1) + table.getValueAt(1, 0)
				+ table.getValueAt(1, 1));
		assertFalse(table.getShowHorizontalLines());
		assertEquals("-1 ", selected.toString());

		// Subscripts (2,1) pick the second DA and its first DD, at offset 18+8=26, which is row 1,
		// column 0 of the table.
		dd.subscript(2, 1).move("ZZ");
		window.rebuild = true;
		SynkronixGuiGrid.grid(grid, window);
		assertEquals("ZZ  ", table.getValueAt(1, 0));
		// Row 0, column 1 lies at offset 22, and the value is padded to the 4-byte cell, giving "Q
		// ".
		table.setValueAt("Q", 0, 1);
		assertEquals("A1  Q   ZZ  B2  ", grid.toString().substring(18, 34));
	}

	@Test
	void dataWithOneRepeatingLevelFillsOneRow() {
		Memory m = new Memory("A1  B1  C1  ".getBytes(StandardCharsets.ISO_8859_1));
		Variable grid = item(m, 0, 12, "GRID", null, null);
		// With a single OCCURS level, the three DD cells make one row of three columns.
		item(m, 0, 4, "DD", 3, item(m, 0, 12, "DATA", null, grid));
		SynkronixGuiGrid.grid(grid, new SynkronixGuiImpl());
		CobolTable table = (CobolTable) grid.getGuiObject();
		assertEquals(1, table.getRowCount());
		assertEquals("A1  B1  C1  ", "" + table.getValueAt(0, 0) + table.getValueAt(0, 1) + table.getValueAt(0, 2));
	}
}
