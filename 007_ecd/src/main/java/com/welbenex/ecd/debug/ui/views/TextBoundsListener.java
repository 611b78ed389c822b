/*
 * Resize handler that keeps the editor Text one pixel inside the row's value cell on every side,
 * tracking the cell's current width and height.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

class TextBoundsListener implements Listener {

	final Text text;
	final TreeItem item;
	final ValueEditListener outer;
	
	TextBoundsListener(ValueEditListener outer, Text text, TreeItem item) {
		this.outer = outer;
		this.text = text;
		this.item = item;
	}
	
	public void handleEvent (final Event e) {
		text.setBounds(1, 1,
				item.getBounds(1).width - 2,
				item.getBounds(1).height - 2);
	}

}
