/*
 * Refreshes the context view's variable tree from the debug target, then hands off to the view's
 * updateData with the edit flag.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;

class ContextRefreshRunnable implements Runnable {

	final CobolContextView view;
	final boolean isEdit;
	
	ContextRefreshRunnable(CobolContextView view, boolean isEdit) {
		this.view = view;
		this.isEdit = isEdit;
	}
	
	@Override
	public void run() {

		try {
			// Outside an edit, a false extraction result stops the refresh. An exception is only
			// printed, and the refresh goes on.
			if (view.extractContextVars() == false && isEdit == false) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Clear values
		for (CobolContextView.exprInfo ei : view.currContextVars.values()) {
			if (ei.isConstant == false) {
				ei.currValue = "";
			}
		}
		
		// Clear Items (not edits)
		if (isEdit == false) {
		    for (TreeItem ti : view.varTree.getItems()) {
		    	ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		    	// Rows named in repeatVars are re-marked 1. Any other row already marked -1 is
		    	// disposed and dropped from currContextVars, and the value text is cleared.
		    	if (view.repeatVars.contains(ti.getText(0))) {
		    		ti.setData("mark", 1);
		    	} else {
			    	int clr = (int) ti.getData("mark");
			    	if (clr == -1) {
			    		view.varValueExp.setText("");
			    		view.currContextVars.remove(ti.getText(0));
			    		ti.dispose();
			    	}
		    	}
		    }
		}
	
		// Update tree from current data
		view.updateData(isEdit);
		
	}
	
}
