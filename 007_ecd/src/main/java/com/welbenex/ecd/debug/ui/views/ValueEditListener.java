package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.widgets.Listener;

/**
 * The inline value editor of the context view: the view and the tree editor that the editing
 * listeners share.
 */
abstract class ValueEditListener implements Listener {
	/**
	 * Both are set once at construction and shared by every editing listener of one view.
	 */
	final CobolContextView view;
	final TreeEditor editor;

	ValueEditListener(CobolContextView view, TreeEditor editor) {
		this.view = view;
		this.editor = editor;
	}
}
