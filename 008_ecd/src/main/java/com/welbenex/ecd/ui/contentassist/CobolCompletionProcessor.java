/*
 * Builds content assist from the document's own text. getVariables scans the data description
 * entries with a regular expression and nests CobolVariableElement nodes by level number. That one
 * tree feeds both the proposal list and the popup picker. computeCompletionProposals takes the
 * names from the tree, adds the standard reserved words, and keeps those that start with the word
 * before the caret. setCobolCompletionProgram shows the tree in a small shell under the caret and
 * gives CobolContentAssistProvider the range of that word to replace.
 */
package com.welbenex.ecd.ui.contentassist;

import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Content assist of the COBOL editor: the program's data names and the reserved words that start
 * with the word before the caret; setCobolCompletionProgram opens a picker of the data items as a
 * tree.
 */
public class CobolCompletionProcessor implements IContentAssistProcessor {

	/** A data description entry: level number, then the name (or FILLER). */
	private static final Pattern DATA_ITEM = Pattern.compile(
			"^.{6}[ D]\\s*(0[1-9]|[1-4][0-9]|66|77|88)\\s+([A-Za-z0-9][A-Za-z0-9_-]*)(.*)$", Pattern.MULTILINE); //$NON-NLS-1$

	private final ITextEditor editor;

	public CobolCompletionProcessor(ITextEditor editor) {
		this.editor = editor;
	}

	/** The data items of the document as a tree under a "[program]" root, itself under an unnamed holder. */
	public static CobolVariableElement getVariables(IDocument document, String program) {
		// The unnamed holder lets the picker use it as input with the root as a node beneath it;
		// the root's level 0 is below any item depth.
		CobolVariableElement root = new CobolVariableElement(new CobolVariableElement(null, "", -1), "[" + program + "]", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CobolVariableElement last = root;
		Matcher m = DATA_ITEM.matcher(document.get());
		while (m.find()) {
			int level = Integer.parseInt(m.group(1));
			// Levels 01 and 77 both become depth 1, so a 77 item sits at the top like a record;
			// other numbers, 66 and 88 included, keep their value.
			int depth = (level == 1 || level == 77) ? 1 : level;
			CobolVariableElement parent = last;
			// Climbs from the previous item to the nearest ancestor with a lower depth: after 01
			// A, 05 B, 10 C, an entry 05 D passes C and B and lands under A.
			while (parent != root && parent.getLevel() >= depth)
				parent = (CobolVariableElement) parent.getParent();
			String rest = m.group(3).trim();
			if (rest.endsWith(".")) //$NON-NLS-1$
				rest = rest.substring(0, rest.length() - 1);
			// The label is the upper-cased name, the level as written, then the clauses without
			// the final period, e.g. WS-TOTAL 05 PIC 9(5).
			last = new CobolVariableElement(parent, m.group(2).toUpperCase() + " " + m.group(1) + " " + rest, depth); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return root;
	}

	private static void collectNames(CobolVariableElement element, Set<String> names) {
		for (Object child : element.getChildren()) {
			// The name is the label's text up to the first space.
			names.add(child.toString().split(" ", 2)[0]); //$NON-NLS-1$
			collectNames((CobolVariableElement) child, names);
		}
	}

	/**
	 * Walks left over letters, digits, hyphens and underscores; with the caret after CUST-NA, the
	 * start is at the C.
	 */
	private static int wordStart(IDocument document, int offset) throws BadLocationException {
		int start = offset;
		while (start > 0) {
			char c = document.getChar(start - 1);
			if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_'))
				break;
			start--;
		}
		return start;
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		try {
			int start = wordStart(document, offset);
			// Upper-cased for comparison with the names; when start equals offset the prefix is
			// empty and matches every entry.
			String prefix = document.get(start, offset - start).toUpperCase();
			Set<String> names = new TreeSet<String>();
			// The program name does not matter here, because only the items under the root are
			// collected.
			collectNames(getVariables(document, ""), names); //$NON-NLS-1$
			// FILLER is dropped so it is never proposed.
			names.remove("FILLER"); //$NON-NLS-1$
			Set<String> words = new TreeSet<String>(ICobolReservedWords.CobolStandardWords);
			// Data names come first, each set in sorted order; a name found in both sets is
			// proposed twice.
			for (Set<String> set : List.of(names, words))
				for (String name : set)
					if (name.startsWith(prefix))
						proposals.add(new CompletionProposal(name, start, offset - start, name.length()));
		} catch (BadLocationException e) {
		}
		// An offset outside the document leaves the list empty.
		return proposals.toArray(new ICompletionProposal[0]);
	}

	/** Opens the data item picker at the caret; the chosen name replaces the word before it. */
	public void setCobolCompletionProgram() {
		// Relies on the editor adapting to a text viewer; the caret offset comes from the editor's
		// text selection.
		ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
		IDocument document = viewer.getDocument();
		int offset = ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset();
		int start;
		try {
			start = wordStart(document, offset);
		} catch (BadLocationException e) {
			// An invalid offset opens no picker.
			return;
		}
		Shell shell = new Shell(viewer.getTextWidget().getShell(), SWT.RESIZE | SWT.TOOL | SWT.ON_TOP);
		shell.setLayout(new FillLayout());
		TreeViewer tree = new TreeViewer(shell, SWT.SINGLE | SWT.V_SCROLL);
		tree.setLabelProvider(new LabelProvider());
		// The provider receives the replacement range: the word's start and its length up to the
		// caret.
		tree.setContentProvider(new CobolContentAssistProvider(viewer, document, start, offset - start, shell, "")); //$NON-NLS-1$
		// The unnamed holder is the input, with the root labelled by the editor input's name one
		// level beneath it.
		tree.setInput(getVariables(document, editor.getEditorInput().getName()).getParent());
		tree.expandToLevel(2);
		Point caret = viewer.getTextWidget().toDisplay(viewer.getTextWidget().getLocationAtOffset(viewer.getTextWidget().getCaretOffset()));
		// Placed one line height below the caret's screen position, 360 by 260 pixels.
		shell.setBounds(caret.x, caret.y + viewer.getTextWidget().getLineHeight(), 360, 260);
		shell.open();
	}

	/**
	 * No context information, auto-activation characters, error message or validator are offered;
	 * each of these methods returns null.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
