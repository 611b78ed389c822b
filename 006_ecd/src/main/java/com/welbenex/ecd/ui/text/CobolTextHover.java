package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.handlers.CobolEditorContextBaseHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.ide.IDE;

/**
 * Open Declaration for the COBOL word under the caret: a paragraph, section or data item declared in
 * the same source (getdeclareProgsSrch 1), or else looked for in the sources of a workset.
 */
public class CobolTextHover {

	private String word;
	private int declLine = -1;
	/**
	 * Holds 1 when the declaration is in this source and 2 when the workset must be searched. It
	 * stays 0 until doSmartDetect succeeds.
	 */
	private int declareProgsSrch;

	/**
	 * Loads the word at offset (at the selection for a null viewer); false when there is none, it is
	 * reserved or numeric.
	 */
	public boolean doSmartDetect(ITextViewer viewer, int offset, boolean fromMenu) {
		if (!CobolEditorContextBaseHandler.loadWordInfo(viewer == null ? -1 : offset) || CobolEditorContextBaseHandler.isReserved())
			return false;
		word = CobolEditorContextBaseHandler.getCobolWord().trim();
		// Numeric literals such as "12.5" or "-3" are not names.
		if (word.isEmpty() || word.matches("[0-9.+-]+")) //$NON-NLS-1$
			return false;
		CobolEditor editor = CobolEditorContextBaseHandler.getEditorPart();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Splitting with a limit of -1 keeps trailing empty lines, and "\r?\n" handles CRLF as
		// well as LF, so indexes match document lines.
		declLine = findDeclarationLine(List.of(document.get().split("\\r?\\n", -1)), word); //$NON-NLS-1$
		// findDeclarationLine returns a 1-based line or -1, so any value above 0 means found.
		declareProgsSrch = declLine > 0 ? 1 : 2;
		return true;
	}

	public int getdeclareProgsSrch() {
		return declareProgsSrch;
	}

	/**
	 * The 1-based line declaring the word in these lines: the paragraph or section header, or the data
	 * description entry; -1 if none.
	 */
	public static int findDeclarationLine(List<String> lines, String word) {
		String w = Pattern.quote(word);
		Pattern para = paragraphHeader(word);
		// Columns 1-6 can hold anything, column 7 is blank or 'D', then a one- or two-digit level
		// and the name. "000100 05 CUST-NAME PIC X." matches CUST-NAME.
		Pattern data = Pattern.compile("^.{6}[ D]\\s*\\d\\d?\\s+" + w + "([\\s.]|$)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
		// The earliest matching line wins.
		for (int i = 0; i < lines.size(); i++)
			if (para.matcher(lines.get(i)).find() || data.matcher(lines.get(i)).find())
				return i + 1;
		return -1;
	}

	/** A fixed-format paragraph or section header of that name: the name in area A, then a period or SECTION. */
	public static Pattern paragraphHeader(String word) {
		// Up to three blanks keep the name in area A. Requiring a period or SECTION right after it
		// keeps MAIN from matching "MAIN-PARA.".
		return Pattern.compile("^.{6}[ D]?\\s{0,3}" + Pattern.quote(word) + "(\\s+SECTION)?\\s*\\.", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Shows the declaration: in this source, or in the workset's sources (asked for when empty). */
	public void openDeclaration(String workset) {
		CobolEditor editor = CobolEditorContextBaseHandler.getEditorPart();
		if (declareProgsSrch == 1) {
			reveal(editor, declLine);
			return;
		}
		// A cancelled choice returns "". That splits into one part, so nothing is searched and no
		// message is shown.
		if (workset.isEmpty())
			workset = CobolSrcSelector.select();
		String[] parts = workset.split(","); //$NON-NLS-1$
		// Part 0 is the project name; the source paths start at index 1.
		for (int i = 1; i < parts.length; i++) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(parts[i].trim()));
			if (!file.exists() || file.getLocation() == null)
				continue;
			try {
				// This reads the saved file from disk in the file's charset, not the contents of
				// an open editor.
				int line = findDeclarationLine(Files.readAllLines(file.getLocation().toFile().toPath(), Charset.forName(file.getCharset())), word);
				if (line > 0) {
					// A ClassCastException here, when the opened editor is not a CobolEditor, is
					// logged and the next source is tried.
					reveal((CobolEditor) IDE.openEditor(CobolPlugin.getActivePage(), file, CobolEditor.ID), line);
					return;
				}
			} catch (IOException | CoreException | ClassCastException e) {
				CobolPlugin.log(e);
			}
		}
		// The message appears only when at least one source path was given.
		if (parts.length > 1)
			MessageDialog.openInformation(CobolPlugin.getActiveWorkbenchShell(), "Open Declaration", //$NON-NLS-1$
					"No declaration of " + word + " in the selected sources."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void reveal(CobolEditor editor, int line) {
		try {
			// Lines are 1-based here, while document lines are 0-based.
			IRegion r = editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineInformation(line - 1);
			editor.selectAndReveal(r.getOffset(), r.getLength());
			editor.getSite().getPage().activate(editor);
		} catch (BadLocationException e) {
		}
	}
}
