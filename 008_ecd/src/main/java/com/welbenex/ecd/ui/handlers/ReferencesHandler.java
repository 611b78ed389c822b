/*
 * Starts a COBOL reference search for the word and source held in the public static fields, which
 * this class never assigns and which RefWorkSetHandler also reads. The text of the triggering menu
 * item, compared without case, picks the scope. "Project" or "Program" opens a ReferencesSelector
 * to choose the sets, and any other label runs scope 0 with empty sets.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.ui.text.CobolReferenceQuery;
import com.welbenex.ecd.ui.text.ReferencesSelector;

import java.util.HashSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;

public class ReferencesHandler extends AbstractHandler {
	public static int tabspc = 4;
	public static String referenceWord;
	public static String referenceSrc;
	public static boolean isPara = false;
	
	public ReferencesHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String label = null;
	    Object selectWidget = ((Event)event.getTrigger()).widget;
	    if (selectWidget instanceof MenuItem) {
	          MenuItem menuItem = (MenuItem)selectWidget;
	          label = menuItem.getText();
	    }
	    // A trigger widget that is not a menu item leaves label null, and the command does
	    // nothing.
	    if(label == null)
	    	return null;
	    ReferencesSelector startDlgObj = null;
	    int scope = 0;
	    if(label.equalsIgnoreCase("Project")){
	         startDlgObj = new ReferencesSelector(false);
	         scope = 1;
	    }
	    if(label.equalsIgnoreCase("Program")){
	         startDlgObj = new ReferencesSelector(true);
	         scope = 2;
	    }
	    // A cancelled selector ends the command; the null check is needed because scope 0 builds
	    // no selector.
	    if(startDlgObj !=null && startDlgObj.isCancelled)
	         return null;
	    CobolReferenceQuery mDcRefOp = null;
	    if(scope == 0)
	         mDcRefOp = new CobolReferenceQuery(scope, referenceWord, referenceSrc, new HashSet(0), new HashSet(0), tabspc, isPara);
	    else{
	         HashSet<String> projSet = startDlgObj.getSelectedProjects();
	         HashSet<String> progSet = startDlgObj.getSelectedPrograms();
	         mDcRefOp = new CobolReferenceQuery(scope, referenceWord, referenceSrc, projSet, progSet, tabspc, isPara);
	    }

	    NewSearchUI.activateSearchResultView();
	    NewSearchUI.runQueryInBackground(mDcRefOp);
	    return null;
	}
	public boolean isEnabled() {
		return true;
	}
}
