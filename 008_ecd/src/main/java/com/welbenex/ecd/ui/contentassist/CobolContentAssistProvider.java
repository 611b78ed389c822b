/*
 * Feeds a tree of CobolVariableElement nodes to a content-assist popup and inserts the chosen
 * variable name into the editor document. inputChanged keeps the TreeViewer and attaches one mouse
 * listener and one key listener to its tree. A double click or Enter records the Shift and Alt
 * modifiers and calls getElementName. That method builds the name, replaces the pending text at
 * the stored offset, moves the caret and closes the popup shell. dispose detaches both listeners.
 */
package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class CobolContentAssistProvider implements ITreeContentProvider {

	private static final Object[] NO_CHILDREN = new Object[0];

	TreeViewer treeViewer;

	private MouseListener mouseListener;

	private KeyListener keyListener;

	IDocument document;

	/**
	 * Document position where the insertion starts; replace is the number of characters from there
	 * that get overwritten.
	 */
	int offset;

	int replace;

	Shell shell;

	/**
	 * Set from the modifier keys of the last double click or key press; Shift selects lower case
	 * and Alt selects a qualified name.
	 */
	boolean isShift = false;

	boolean isAlt = false;

	String proposalPrefix;

	ITextViewer viewer;

	public CobolContentAssistProvider(ITextViewer viewer, IDocument document, int offset, int replace, Shell shell,
			String proposalPrefix) {
		this.document = document;
		this.offset = offset;
		this.shell = shell;
		this.replace = replace;
		this.proposalPrefix = proposalPrefix;
		this.viewer = viewer;
	}

	public void dispose() {
		if (treeViewer != null) {
			treeViewer.getTree().removeMouseListener(mouseListener);
			treeViewer.getTree().removeKeyListener(keyListener);

		}
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		treeViewer = (TreeViewer) viewer;
		// The listeners are added only once, even if the input changes again.
		if (mouseListener == null) {
			treeViewer.getTree().addMouseListener(mouseListener = new MouseListener() {
				public void mouseDoubleClick(MouseEvent e) {
					isShift = isAlt = false;
					if ((e.stateMask & SWT.MOD2) == SWT.MOD2) // SHIFT KEY Mask
						isShift = true;
					if ((e.stateMask & SWT.MOD3) == SWT.MOD3) // ALT KEY Mask
						isAlt = true;
					getElementName((Tree) e.getSource(), isShift, isAlt);
				}

				public void mouseDown(MouseEvent e) {
				}

				public void mouseUp(MouseEvent e) {
				}
			});
		}
		if (keyListener == null) {
			treeViewer.getTree().addKeyListener(keyListener = new KeyListener() {
				public void keyPressed(KeyEvent e) {
					isShift = isAlt = false;
					if ((e.stateMask & SWT.MOD2) == SWT.MOD2) // SHIFT KEY Mask
						isShift = true;
					if ((e.stateMask & SWT.MOD3) == SWT.MOD3) // ALT KEY Mask
						isAlt = true;
					// Only Enter inserts; other keys only update the modifier flags.
					if (e.keyCode == SWT.CR)
						getElementName((Tree) e.getSource(), isShift, isAlt);
				}

				public void keyReleased(KeyEvent e) {

				}
			});
		}
	}  

	/**
	 * At both call sites, toLower comes from Shift and qualified comes from Alt.
	 */
	public void getElementName(Tree selector, boolean toLower, boolean qualified) {
		// An empty selection just closes the popup.
		if (selector.getSelection().length == 0) {
			shell.dispose();
			return;
		}
 		// The name is the first whitespace-separated token of the item text, with underscores
 		// turned into hyphens, so "CUST_ID PIC 9(5)" gives "CUST-ID".
 		String name = selector.getSelection()[0].getText().replace('_', '-').split("\\s", 2)[0];
		// Items whose text begins with < or [, and FILLER entries, insert nothing, and the popup
		// stays open.
		if (name.startsWith("<") || name.startsWith("[")) {
			return;
		}
		if (name.equals("FILLER")) {
			return;
		}
		if (qualified) {
			TreeItem parent = selector.getSelection()[0].getParentItem();
			String parentName = parent.getText().replace('_', '-').split("\\s", 2)[0];
			// Walks up the tree adding one OF clause per ancestor until it reaches an item
			// starting with [. NAME under CUST-REC under a [...] item gives "NAME OF CUST-REC".
			while (parentName.charAt(0) != '[') {
				name = name + " OF " + parentName;
				parent = parent.getParentItem();
				parentName = parent.getText().replace('_', '-').split("\\s", 2)[0];
			}
		} 
		if (toLower) {
			name = name.toLowerCase();
		} else
			name = name.toUpperCase();

		try {
			// With prefix "MOVE" and name "CUST-ID", the text "MOVE CUST-ID" replaces replace
			// characters at offset; an empty prefix adds no space.
			document.replace(offset, replace, proposalPrefix + (proposalPrefix.isEmpty() ? "" : " ") + name);
			// The caret lands right after the inserted text.
			viewer.getTextWidget().setCaretOffset(offset + (proposalPrefix + (proposalPrefix.isEmpty() ? "" : " ") + name).length());
			shell.dispose();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		Object[] children = null;
		// Every element passed in is cast to CobolVariableElement; a null child array is returned
		// as an empty one.
		children = ((CobolVariableElement) parentElement).getChildren();
		if (children != null)
			return children;
		return NO_CHILDREN;
	}

	public Object getParent(Object element) {
		if (element instanceof CobolVariableElement) {
			return ((CobolVariableElement) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		return ((CobolVariableElement) element).hasChildren();
	}

}
