/*
 * Resize handler for a value editor: keeps the Text one pixel inside the row's value cell and sets
 * the editor's minimum width to that cell's width less 2 pixels.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

// Keeps the editor text and its minimum width sized to the value cell
class EditorBoundsListener implements Listener {

	final Text text;
	final TreeItem item;
	CobolContextView.exprInfo expr;
	final ValueEditListener outer;
	
	EditorBoundsListener(ValueEditListener outer, Text text, TreeItem item) {
		this.outer = outer;
		this.text = text;
		this.item = item;
	}
	
	public void handleEvent (final Event e) {
		text.setBounds(1, 1,
				item.getBounds(1).width - 2,
				item.getBounds(1).height - 2);
		outer.editor.minimumWidth = item.getBounds(1).width - 2;
	}

}
