/*
 * Handles the focus-out, traverse and verify events of the in-place value editor. Focus-out and
 * Return copy the text into the view's newEditorValue, while Escape leaves it null; each of these
 * removes the column resize listener and disposes the editor composite. Verify only relays out the
 * editor. After an exit, a changed value is handed to a new thread running ApplyEditRunnable.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Event listener class for the value editor text field
 */
class EditEventListener implements Listener {
    final Text                 text;
    final Listener             colSizeListener;
    final Composite            composite;
    final TreeItem             item;
    final String               oldValue;
    final CobolContextView.exprInfo     expr;
	final EditStartListener    clickListener;

    EditEventListener(EditStartListener clickListener, 
    		          Text text, Listener colSizeListener, 
    		          Composite composite, TreeItem item,
    		          String oldValue, CobolContextView.exprInfo expr)
    {
		this.clickListener = clickListener;
		this.text = text;
		this.colSizeListener = colSizeListener;
		this.composite = composite;
        this.item = item;
        this.oldValue = oldValue;
        this.expr = expr;
    }

    public void handleEvent(final Event e) {
        // Reset on every event, so Escape and Verify leave it null and no write follows.
        clickListener.contextView.newEditorValue = null;
        boolean       exiting = false;
    	switch (e.type) {
    	case SWT.FocusOut: {
    		clickListener.contextView.newEditorValue = text.getText();
    		// Removes the listener added when editing began; the disposed editor must no longer
    		// react to column resizes.
    		clickListener.contextView.varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
    		composite.dispose();
    		exiting = true;
    		break;
    	}
    	case SWT.Verify: {
    		clickListener.editor.horizontalAlignment = SWT.LEFT;
    		clickListener.editor.minimumWidth = item.getBounds(1).width - 2;
    		clickListener.editor.layout();
    		break;
    	}
    	case SWT.Traverse: {
    		switch (e.detail) {
    		// Return stores the text and then falls through to Escape's teardown.
    		case SWT.TRAVERSE_RETURN:
    			clickListener.contextView.newEditorValue = text.getText();
    			// FALL THROUGH
    		case SWT.TRAVERSE_ESCAPE:
        		clickListener.contextView.varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
        		composite.dispose();
    			// Cancels the default traversal, so Return or Escape does not move focus on.
    			e.doit = false;
    			exiting = true;
    		}
    		break;
    	}
    	}
    	// The old value may be quoted; the quotes are stripped so it compares with the unquoted
    	// editor text.
    	String oldval = oldValue;
    	if (oldValue.startsWith("\""))
    	{
    		oldval = oldval.substring( 1,  oldValue.length() - 1);
    	}
        // Does nothing unless the editor is closing. It also does nothing when the old value
        // starts with a NUL character and the new value is null or empty.
        if (((oldValue.charAt(0) == 0x0) && ((clickListener.contextView.newEditorValue == null) || (clickListener.contextView.newEditorValue.isEmpty()))) || !exiting) 
        	return;
        if (clickListener.contextView.newEditorValue == null) 
        	return;
    	// An unchanged value causes no write to the target.
    	if (oldval.compareTo(clickListener.contextView.newEditorValue) == 0) 
    		return;
		// Leaves the event handler at once; ApplyEditRunnable then uses syncExec to run the write
		// back on the UI thread.
		new Thread(new ApplyEditRunnable(this)).start();
    }

} // EditEventListener
