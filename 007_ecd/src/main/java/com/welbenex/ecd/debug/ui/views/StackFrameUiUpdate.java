/*
 * Switches the context view to the stack frame chosen by LockedStackFrameUpdate and refreshes it;
 * that caller runs it on the UI thread under the debug lock. A program with no live page gets a
 * new tree view. Otherwise its existing page is reused and brought to the top.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.Date;
import java.util.Map;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

class StackFrameUiUpdate implements Runnable {

	final LockedStackFrameUpdate update;
	
	StackFrameUiUpdate(LockedStackFrameUpdate update) {
		this.update = update;
	}
	
	@Override
	public void run() {

		Date currdate = new Date();
		currdate.getTime();

		update.refresh.view.currStackFrame = (CDIStackFrame) update.csf;
		Composite stackpage = update.refresh.view.progTreeMap.get(update.refresh.view.currStackFrame.getUniqueProgID());
		if (stackpage == null || stackpage.isDisposed()) {
			update.refresh.view.createProgTreeView(update.refresh.view.currStackFrame.getUniqueProgID(), update.refresh.view.currStackFrame.getSMAPSourcePath());
		} else if (stackpage.isDisposed() == false) {
			// Reuse expects the page's first child to be a SashForm holding the variable Tree and
			// value Text. It also expects the tree's context data to hold that program's variable
			// map, which becomes currContextVars.
			Control[] contArray = stackpage.getChildren();
			contArray = ((SashForm) contArray[0]).getChildren();
			for (int x=0; x<contArray.length; x++) {
				if (contArray[x] instanceof Tree) {
					update.refresh.view.varTree = (Tree) contArray[x];
				}
				if (contArray[x] instanceof Text) {
					update.refresh.view.varValueExp = (Text) contArray[x];
				}
			}
			update.refresh.view.currContextVars = (Map<String, CobolContextView.exprInfo>) update.refresh.view.varTree.getData("context");
			update.refresh.view.baseLayout.topControl = stackpage;
			update.refresh.view.basePanel.layout();
		}

		// Return Cobol Ex to IDE
		update.refresh.view.returnCobolExcepToIDE();

		update.refresh.view.refreshData(false);
		
	}
	
}
