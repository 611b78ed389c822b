/*
 * Reconciling strategy for the COBOL editor whose only work is to pass each dirty region to the
 * editor, which then clears its code-fold regions for that area. setEditor must be called before
 * the reconciler calls reconcile, because the editor field starts out null. The document, progress
 * monitor, scanner and initial reconcile hooks are accepted but do nothing.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.text.cobol.CobolEditorCodeScanner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

public class CobolReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	/** The editor of the strategy */
	private CobolEditor fEditor;
	/** The document offset */
	protected int fOffset;
	/** The document range */
	protected int fRangeEnd;

	
	public CobolEditor getEditor() {
		return fEditor;
	}

	public void setEditor( CobolEditor editor ) {
		fEditor = editor;
	}

	public CobolReconcilingStrategy() {
		super();
	}

	public void setScanner( CobolEditorCodeScanner scanner ) {
	}
	
	/**
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension#setProgressMonitor(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void setProgressMonitor(IProgressMonitor monitor) {
	}

	public void initialReconcile() {
	}
	
	public void setDocument(IDocument document) {
	}
	
	public void reconcile( DirtyRegion dirtyRegion, IRegion subRegion ) {
		// Only the dirty region is passed on, and subRegion is not used.
		fEditor.clearDirtyCodeFoldRegions(dirtyRegion);
	}

	/**
	 * Partition-based reconciling does nothing, because initialReconcile is empty.
	 */
	public void reconcile(IRegion partition) {
		initialReconcile();
	}
	
}
