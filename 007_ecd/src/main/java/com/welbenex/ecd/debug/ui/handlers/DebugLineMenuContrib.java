/*
 * Builds a menu with one entry for each suspended COBOL debug thread across all launches. Each
 * entry shows the target name, thread name, top frame name and frame line. The entry stores its
 * frame under the "Stack" data key. When the user picks an entry, the shared listener reads that
 * frame back and makes it the selection in the Debug view. isDynamic returning true asks the menu
 * manager to call fill again each time the menu is shown.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class DebugLineMenuContrib extends ContributionItem {
	final static String DebugViewID = "org.eclipse.debug.ui.DebugView";

	/**
	 * This is one static listener shared by every item. It gets its frame from the clicked item's
	 * data, not from a captured variable.
	 */
	static SelectionAdapter menuSelectListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IViewPart debugView = null;
			debugView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebugViewID);
			Object data = ((MenuItem) e.widget).getData("Stack");

			AbstractDebugView abs = debugView.getAdapter(AbstractDebugView.class);
			Tree t = (Tree) abs.getViewer().getControl();
			// Clears the tree first so that only the chosen frame ends up selected.
			t.deselectAll();

			ISelectionProvider sp = debugView.getViewSite().getSelectionProvider();
			StructuredSelection ss = new StructuredSelection(new Object[] { data });
			sp.setSelection(ss);
		}
	};

	@Override
	public void fill(Menu menu, int index) {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		IDebugTarget[] targets = launchManager.getDebugTargets();
		for (int i = 0; i < targets.length; i++) {
			IDebugTarget t = targets[i];
			if (t instanceof CDIDebugTarget) {
				CDIDebugTarget cdidebug = (CDIDebugTarget) t;
				IThread[] threads = cdidebug.getThreads();
				for (int x = 0; x < threads.length; x++) {
					// Running threads are skipped because only a suspended thread offers a top
					// stack frame to jump to.
					if ((threads[x] instanceof CDIThread) && threads[x].isSuspended()) {
						try {
							IStackFrame f = ((CDIThread) threads[x]).getTopStackFrame();
							if (f instanceof CDIStackFrame) {
								// Each new item is inserted at the same index, which pushes
								// earlier items down. Entries therefore appear in reverse scan
								// order: thread A then B shows as B above A.
								MenuItem menuItem = new MenuItem(menu, SWT.NONE, index);
								menuItem.setText(
										"[" + cdidebug.getName() + "] {" + ((CDIThread) threads[x]).getName() + "} "
												+ f.getName() + "[" + f.getLineNumber() + "]");
								menuItem.setData("Stack", f);
								menuItem.addSelectionListener(menuSelectListener);
							}
						} catch (DebugException e) {
							// A thread whose frame lookup fails gets no entry, and the scan
							// continues with the remaining threads.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isDynamic() {
		return true;
	}
}
