package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/** Keeps the inline editor's text sized to the value cell when its composite is resized. */
class CompositeResizeListener extends TextBoundsListener {
	/**
	 * Hands the owning listener, editor text and row to the shared bounds logic.
	 */
	CompositeResizeListener(EditStartListener outer, Text text, TreeItem item) {
		super(outer, text, item);
	}
}
