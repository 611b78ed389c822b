/*
 * When a tree row is selected, looks up the row's expression by its column-0 text and shows either
 * its 88-level text or its hex details. If the recorded cursor point lies in column 1 of that row,
 * it opens an in-place Text editor over that cell. Editing is allowed only for editable
 * expressions that are not OCCURS items or are indexed. The resize listeners keep the editor
 * sized, and EditEventListener handles the end of editing.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Event listener class for Edit Start Event
 */
class EditStartListener extends ValueEditListener {
    final CobolContextView         contextView;

    EditStartListener(CobolContextView view, TreeEditor editor) {
    	super(view, editor);
    	this.contextView = view;
    }

    public void handleEvent(Event event) {
        // Identify the selected row
    	CobolContextView.exprInfo expr;
        TreeItem item = (TreeItem) event.item;
        if (item != null) {
        	// currContextVars is keyed by the name shown in column 0.
        	expr = contextView.currContextVars.get(item.getText(0));
        	if (expr.is88)
			{
        		contextView.varValueExp.setText(item.getData("88toText").toString());
			} else {
				contextView.setHexDetails(expr);
			}

            if (item.getBounds(1).contains(contextView.xcursor, contextView.ycursor)) {
        		// Clears the recorded point once it has been used to start an edit.
        		contextView.xcursor = contextView.ycursor = 0;
        		if (!expr.isEdit)
        			return;
        		// An OCCURS item can be edited only when it carries index values.
        		if (expr.isOccurs && !expr.isIndex)
        			return;
                final String oldValue = item.getText(1);
                Composite composite = new Composite(contextView.varTree, SWT.NONE);
                final Text text = new Text(composite, SWT.SINGLE);

                final Listener colSizeListener = new ColumnResizeListener(this, text, item);
                // Registered on the tree column so EditEventListener can remove this same instance
                // when editing ends.
                contextView.varTree.getColumn(1).addListener(SWT.Resize, colSizeListener);
                composite.addListener(SWT.Resize, new CompositeResizeListener(this, text, item));
                Listener textListener = new EditEventListener(this, text, colSizeListener,
                		                                      composite, item, oldValue, expr);

                text.addListener(SWT.FocusOut, textListener);
                text.addListener(SWT.Traverse, textListener);
                text.addListener(SWT.Verify, textListener);
                editor.setEditor(composite, item);
                editor.setColumn(1);
				String val = item.getText(1);
				// Shows the value without surrounding quotes. For example, "AB" with quotes
				// becomes AB, and "" becomes an empty string.
				if (val.startsWith("\""))
				{
					if (val.length() == 2)
					{
						val = "";
					} else {
						val = val.substring( 1,  val.length() - 1);
					}
				}
                text.setText(val);
                text.selectAll();
                text.setFocus();
            }
        }    	
    }

} // EditStartListener
