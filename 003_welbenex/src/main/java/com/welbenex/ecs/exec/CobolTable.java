package com.welbenex.ecs.exec;

import java.awt.Container;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table over COBOL items: each cell is an item, shown by its display text; an edited cell is
 * moved into its item.
 */
public class CobolTable extends JTable {
	private static final long serialVersionUID = 1L;

	private final String[] rows;
	private Variable data;

	public CobolTable(Object[][] cells, String[] cols, String[] rows) {
		this.rows = rows;
		// A null cells array gives an empty table with the given columns.
		Object[][] c = cells == null ? new Object[0][] : cells;
		setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return c.length;
			}

			public int getColumnCount() {
				return cols.length;
			}

			public String getColumnName(int col) {
				return cols[col];
			}

			public Object getValueAt(int row, int col) {
				Object o = c[row][col];
				// Items show their display text; other cells are shown as they are.
				return o instanceof Variable ? ((Variable) o).toDisplayString() : o;
			}

			public boolean isCellEditable(int row, int col) {
				// Only item cells are editable, so the cast in setValueAt always holds.
				return c[row][col] instanceof Variable;
			}

			public void setValueAt(Object value, int row, int col) {
				((Variable) c[row][col]).move(String.valueOf(value));
				fireTableCellUpdated(row, col);
			}
		});
	}

	/** The data item (the innermost item of the DATA group) the cells are occurrences of. */
	public void setData(Variable data) {
		this.data = data;
	}

	/** Shows the current values of the data item. */
	public void setUsingData() {
		// Every cell is read again from its item.
		if (data != null)
			((AbstractTableModel) getModel()).fireTableDataChanged();
	}

	public void setReorderingAllowed(boolean allowed) {
		getTableHeader().setReorderingAllowed(allowed);
	}

	/** Row names, when given, stand beside the rows in the scroll pane. */
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		// The table sits in a viewport inside the scroll pane, hence the grandparent.
		Container p = getParent() == null ? null : getParent().getParent();
		if (rows != null && p instanceof JScrollPane) {
			JList<String> header = new JList<>(rows);
			// Names take the table's row height, so they stay beside their rows.
			header.setFixedCellHeight(getRowHeight());
			((JScrollPane) p).setRowHeaderView(header);
		}
	}
}
