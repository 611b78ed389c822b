package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/** Keeps the inline editor sized to the value column when the column is resized. */
class ColumnResizeListener extends EditorBoundsListener {
	/**
	 * Hands the owning listener, editor text and row to the shared bounds logic.
	 */
	ColumnResizeListener(EditStartListener outer, Text text, TreeItem item) {
		super(outer, text, item);
	}
}
