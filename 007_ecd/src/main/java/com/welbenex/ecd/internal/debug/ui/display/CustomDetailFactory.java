/*
 * Factory through which the debug UI learns of and creates the COBOL watchpoint detail pane. The
 * pane is offered only when the active part is the breakpoint view, whatever the selection holds.
 * The other methods map the pane's ID to a new pane, its name and its description.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * This class defines the new "CobolWatchpointDetailPane" to the debug UI.
 * It only adds this new detail panel when the breakpoint view is selected.
 *
 */
public class CustomDetailFactory implements
		IDetailPaneFactory {

	public Set<String> getDetailPaneTypes(IStructuredSelection selection) {
		IWorkbenchPage wbp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Set<String> possibleIDs = new HashSet<String>( 1 );
		// The view ID is compared ignoring case. With no active page the set stays empty.
		if ((wbp != null) && (wbp.getActivePartReference().getId().equalsIgnoreCase("org.eclipse.debug.ui.BreakpointView")))
			possibleIDs.add(CobolWatchpointDetailPane.ID);
		return possibleIDs;
	}

	public String getDefaultDetailPane(IStructuredSelection selection) {
		// no preferred default pane
		return null;
	}

	/**
	 * Returns a new pane on each call, or null for any ID other than the watchpoint pane's.
	 */
	public IDetailPane createDetailPane(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID) ){
			return new CobolWatchpointDetailPane();
		}
		return null;
	}

	public String getDetailPaneName(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID) ){
			return CobolWatchpointDetailPane.NAME;
		}
		// Unknown IDs get "???" as their name, and likewise as their description below.
		return "???"; //$NON-NLS-1$
	}

	public String getDetailPaneDescription(String paneID) {
		if (CobolWatchpointDetailPane.ID.equals(paneID) ){
			return CobolWatchpointDetailPane.DESCRIPTION;
		}
		return "???"; //$NON-NLS-1$
	}

}
