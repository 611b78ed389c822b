/*
 * Runs a COBOL reference search limited to the workset saved in the plugin preferences, reusing
 * the word, source, tab width and paragraph flag held in ReferencesHandler's static fields.
 * isEnabled is what loads the workset field, so it must run before execute. It returns true only
 * when the static actionEnabled flag is set and the stored string is non-empty.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolReferenceQuery;
import com.welbenex.ecd.ui.text.ReferencesSelector;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.search.ui.NewSearchUI;

public class RefWorkSetHandler extends AbstractHandler {
	/**
	 * Nothing in this class sets it; while it is false, isEnabled clears workset and disables the
	 * command.
	 */
	public static boolean actionEnabled = false;
	String workset;
	public RefWorkSetHandler() {
		
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Strips the outer characters, then splits on brackets and comma-space: a stored "[[A,
		// B]]" becomes "[A, B]" and then the parts "", "A", "B", all of which go into the set.
		workset = workset.substring(1, workset.length()-1);
		String[] wsArr = workset.split("\\[|, |\\]");	//we have the [WS]
		HashSet<String> wsSet = new HashSet<String>(Arrays.asList(wsArr));
		CobolReferenceQuery mDcRefOp = null;
		// scope 1 searches the set as projects, scope 2 as programs
		if(workset.indexOf('?') == -1)
			mDcRefOp = new CobolReferenceQuery(1, ReferencesHandler.referenceWord, ReferencesHandler.referenceSrc, wsSet, new HashSet(0), ReferencesHandler.tabspc, ReferencesHandler.isPara );
		else
			mDcRefOp = new CobolReferenceQuery(2, ReferencesHandler.referenceWord, ReferencesHandler.referenceSrc, new HashSet(0), wsSet, ReferencesHandler.tabspc, ReferencesHandler.isPara );

		NewSearchUI.activateSearchResultView();
		NewSearchUI.runQueryInBackground(mDcRefOp);
		return null;
	}

	public boolean isEnabled() {
		workset = "";
		if(actionEnabled){
			IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
	        if (preferenceStore != null) {
	        	workset = preferenceStore.getString(ReferencesSelector.COBOL_REFERENCES_WORKSET);
	        }
			if(workset.isEmpty())
				return false;
			return true;
		}
		return false;
	}

}
