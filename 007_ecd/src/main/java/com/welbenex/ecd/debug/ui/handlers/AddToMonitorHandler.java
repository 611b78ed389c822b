package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.ui.views.CobolMonitorView;
import com.welbenex.ecd.debug.ui.views.ElementInfo;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.contentassist.CobolVariableElement;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Purpose of this handler is to determine whether this is a valid COBOL variable
 * during an active editor view. If so, add it to the COBOL monitor view.
 */
@SuppressWarnings("deprecation")
public class AddToMonitorHandler extends AbstractHandler implements IElementUpdater {

	/**
	 * These statics are filled by isEnabled and read by execute, so execute adds whatever the most
	 * recent enablement check computed.
	 */
	private static String monitorText;

	private static ElementInfo ei;

	private static int childcount;

	/**
	 * Set by updateElement; once it is assigned, isEnabled calls setText on it before any other
	 * check.
	 */
	private static UIElement uiElement;
	static String menuLabel = LocaleMessages.AddToMonitorHandler_AddToMonitorView;
	
	static String picString = "";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		try {
			IViewPart monitorView = null;

			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			monitorView = (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage())
					.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			CobolMonitorView monitorClass = monitorView.getAdapter(CobolMonitorView.class);

			// The monitor view is shown first so that findView returns it and the adapter cast
			// does not act on null.
			monitorClass.addMonitorItem(monitorText, "", picString, ei, childcount);
			monitorClass.updateData();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Determine enablement of the menu item based on the selection context, COBOL
	 * program status and syntactic validity of the selected text.
	 */
	@Override
	public boolean isEnabled() {
		
		if (uiElement != null) {
			uiElement.setText(menuLabel);
		}

		IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		// Cleared before every check so a stale label cannot survive a failed check.
		monitorText = "";

		IAdaptable adaptable = DebugUITools.getDebugContext();

		if (adaptable == null || !(adaptable instanceof CDIStackFrame)) {
			return false;
		}

		CDIStackFrame theFrame = adaptable.getAdapter(CDIStackFrame.class);
		if (theFrame == null) {
			return false;
		}

		// Get the source resource corresponding to the stack frame.
		IResource ir = CDIDebugModel.getSourceResource(theFrame);

		// Get the active editor window source resource
		if (editorPart == null) {
			return false;
		}
		IEditorInput fei = editorPart.getEditorInput();
		// Only a FileEditorInput can be compared with the debugger's source.
		if (!(fei instanceof FileEditorInput)) {
			return false;
		}
		IFile file = ((FileEditorInput) fei).getFile();

		// Return true only if the source resource in the editor window is the same as
		// the debugger's source.
		if (!ir.getFullPath().equals(file.getFullPath())) {
			return false;
		}

		// The IDE can query the program only while the thread is suspended, not stepping, and able
		// to take messages.
		if (theFrame.getCobolThread().isStepping() || !theFrame.getCobolThread().isSuspended()
				|| !theFrame.getCDIDebugTarget().canIDESendMessage()) {
			return false;
		}

		// This is an editor window that matches the debug stack frame source.

		ITextSelection textSelection = (ITextSelection) editorPart.getSite().getSelectionProvider().getSelection();
		int offset = textSelection.getOffset();
		int len = textSelection.getLength();

		IDocument document = ((ITextEditor) editorPart).getDocumentProvider().getDocument(fei);

		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		// A document without a partitioner gets the COBOL one so content types can be read at the
		// offset.
		if (partitioner == null) {
			partitioner = tools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}

		String contentType = partitioner.getContentType(offset);
		if (contentType.equals("__cobol_ignore_area")
				|| contentType.equals("__cobol_single_line_comment")
				|| contentType.equals("__cobol_multi_line_comment")
				|| contentType.equals("__cobol_string")
				|| contentType.equals("__cobol_string")) {
			return false;
		}

		// An empty selection falls back to the word under the caret.
		if (len == 0) {
			IRegion region = CobolWordFinder.findWord(document, offset, false);
			len = region.getLength();
			offset = region.getOffset();
		}

		String hoverword;
		try {
			hoverword = document.get(offset, len);
		} catch (BadLocationException e) {
			e.printStackTrace();
			return false;
		}

		String idxValues = "";

		// Only the first "(" … ")" pair is taken as index text, e.g. "TBL(2,3)" gives idxValues
		// "2,3" and hoverword "TBL". A "(" with no closing ")" still truncates the word, but
		// leaves the index text empty.
		int begp = hoverword.indexOf('(');
		int endp = hoverword.indexOf(')');

		if (begp != -1) {
			if (endp != -1 && endp > begp) {
				idxValues = hoverword.substring(begp + 1, endp);
			}
			hoverword = hoverword.substring(0, begp);
		}

		String wordcheck = hoverword.toUpperCase();

		// Check if this is a keyword
		if (CobolPlugin.isReservedWord(wordcheck)) {
			return false;
		}

		// Lower-casing here means the COPY REPLACING text, which is also lower-cased, matches
		// regardless of case.
		hoverword = parseCopyReplace(hoverword.toLowerCase(), theFrame);

		// String representing this variable in the monitor, with runs of
		// whitespace collapsed to a single space.
		monitorText = hoverword.replaceAll("\\s+", " ");

		String[] hoverwordsplit = hoverword.split("\\s+");

		// If the variable contains whitespace, make it a single var name.
		// For uniformity, 'of' and 'in' are both translated to 'OF'
		hoverword = hoverwordsplit[0];

		for (int i = 1; i < hoverwordsplit.length; ++i) {
			hoverword = hoverword + "_" + hoverwordsplit[i];
		}

		// Since the word is lower case, this joins "a of b" into "a_OF_b", the qualified name form
		// sent to the program.
		hoverword = hoverword.replaceAll("_of_", "_OF_");
		hoverword = hoverword.replaceAll("_in_", "_OF_");

		// Dashes become underscores, so "WS-A of GRP" becomes "ws_a_OF_grp".
		String qualName = hoverword.replace('-', '_');

		if (qualName.isEmpty()) {
			return false;
		}

		// Ask the program object of the top frame for the variable named qualName.
		IJavaValue jValue = null;
		CDIVariable pgm = (CDIVariable) theFrame.getTopVariable();
		try {
			IJavaObject objectValue = (IJavaObject) pgm.getValue();
			IJavaValue jv = theFrame.getCDIDebugTarget().newValue(qualName);
			IJavaValue jv2 = theFrame.getCDIDebugTarget().newValue("");
			jValue = theFrame.getCDIDebugTarget().sendMessageIDE("AddToMonitorHandler", theFrame, objectValue,
					"_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
					new IJavaValue[] { jv, jv2 });

		} catch (DebugException err) {
			err.printStackTrace();
		}

		// A DebugException leaves jValue null, so a failed message disables the item just as an
		// unknown name does.
		if (jValue instanceof JDINullValue || jValue == null) {
			// Not a valid COBOL variable, or the message could not be sent
			return false;
		}

		ei = new ElementInfo();
		ei.isVariable = ei.isCobol = ei.isInit = ei.isEdit = true;

		ei.name = qualName;
		ei.varData = jValue;

		IJavaObject cobval = (IJavaObject) jValue;

		int dim;
		try {

			String typeName = cobval.getReferenceTypeName();

			// Strings and file objects cannot be added to the monitor.
			if (typeName.equals("java.lang.String") || typeName.contains(".idxFile") || typeName.contains(".relFile")
					|| typeName.contains(".seqFile") || typeName.contains(".TransactionFile")
					|| typeName.contains(".XmlFile") || typeName.contains(".XmlFile")
					|| typeName.contains(".VSQLIndexedFile") || typeName.contains(".VDBIndexedFile")
					|| typeName.contains(".VDBRelativeFile") || typeName.contains(".VDBSequentialFile")
					|| typeName.contains(".smFile") || typeName.contains(".VSQLIndexedFile")) {
				return false;
			}

			boolean sysIdx = false;
			if (typeName.endsWith("Level88")) {
				ei.is88 = true;
			}
			if (typeName.equals("com.welbenex.ecs.exec.Index")) {
				sysIdx = true;
			}

			dim = 0;

			// Index objects are not queried; level 88 items skip the child and occurs counts, so
			// childcount stays 0.
			childcount = 0;
			if (!sysIdx) {
				if(!ei.is88) {
					jValue = theFrame.getCDIDebugTarget().sendMessageIDE("AddToMonitorHandler", theFrame, cobval,
							"getChildrenCount", "()I", null);
					// Each count comes back as a debug value whose text form is parsed as an
					// integer.
					childcount = Integer.parseInt(jValue.toString());
					if (childcount > 0) {
						ei.isGroup = true;
					}
					jValue = theFrame.getCDIDebugTarget().sendMessageIDE("AddToMonitorHandler", theFrame, cobval,
							"occurs", "()I", null);
					ei.occursVal = Integer.parseInt(jValue.toString());
				}
				jValue = theFrame.getCDIDebugTarget().sendMessageIDE("AddToMonitorHandler", theFrame, cobval,
						"dimensions", "()I", null);
				dim = Integer.parseInt(jValue.toString());
			}
			
			picString = "";
			if (ei.isCobol && ei.isVariable && !ei.isCluster && !ei.is88) {
				jValue = theFrame.getCDIDebugTarget().sendMessageIDE("AddToMonitorHandler", theFrame,
						(IJavaObject) ei.varData, "getQualifiedName", "()Ljava/lang/String;", null);

				String[] addtlInfo = getAddtlVarInfo(jValue.getValueString(), theFrame);
				if (addtlInfo != null) {
					picString = addtlInfo[0];
				}
			}
			
			
		} catch (DebugException e) {
			e.printStackTrace();
			return false;
		}
		if (dim > 0) {
			ei.isIndexed = true;
			// Construct a menu string based on the number of dimensional levels
			// of a sending tree element/branch object
			String iString = "";

			// test them for correctness. If not, then we can assign the default
			// of "1" all the way down.
			// We also want to clear out the index array for editing monitor
			// items so they do not accumulate
			boolean found = true;
			// Index text is used only if it is plain comma-separated integers, one per dimension;
			// otherwise every subscript defaults to 1.
			if (idxValues.isEmpty()) {
				found = false;
			} else if (idxValues.indexOf('(') != -1 || idxValues.indexOf(')') != -1 || idxValues.indexOf(':') != -1) {
				found = false;
			} else {

				// Remove spaces since this could be delimited in different ways
				idxValues = idxValues.replaceAll("\\s+", "");

				// CONTRACT: this should always delimit by ',' at one level of
				// the table
				String[] idx = idxValues.split(",");
				try {
					iString = "(";
					for (String s : idx) {
						if (!s.trim().isEmpty()) {
							if (iString.length() != 1) {
								iString += ",";
							}
							iString += s;
							ei.idxVal.add(Integer.parseInt(s));
						}
					}
					iString += ")";
					// A count mismatch falls back to defaults; the idxVal list is cleared there
					// before the defaults are added.
					if (ei.idxVal.size() != dim) {
						found = false;
					}
				} catch (NumberFormatException e) {
					found = false;
				}
			}

			if (!found) {
				iString = "(";
				ei.idxVal.clear();
				// Example: dim 3 gives "(1,1,1)" and idxVal [1,1,1].
				for (int i = 0; i < dim; ++i) {
					if (i != 0) {
						iString += ",";
					}
					iString += "1";
					ei.idxVal.add(1);
				}
				iString += ")";
			}

			ei.dim = dim;

			// now, we update the variable menu with the index info
			monitorText += iString;
		}

		// The label shows what will be added, e.g. "… [ tbl(1,1) ] ".
		if (uiElement != null) {
			uiElement.setText(menuLabel + " [ " + monitorText + " ] ");
		}
		return true;
	}
	
	

	/**
	 * Returns the PIC string and the filler flag for a "_of_"-qualified name, or null when there
	 * is no SMAP info or no match.
	 */
	private String[] getAddtlVarInfo(String varName, CDIStackFrame theFrame) {
		String[] dataSegs = varName.toLowerCase().split("_of_");

		CobolSmapProgInfo progInfo = CobolEditor.getSmapProgInfo(theFrame.getSMAPSourcePath());

		if (progInfo == null)
			return null;

		CobolVariableElement varStack = progInfo.getVariableStack();
		if (varStack == null)
			return null;

		for (CobolVariableElement pgm : varStack.getChildren()) {
			CobolVariableElement[] childValues = pgm.getChildren();
			if (childValues != null) {
				for (CobolVariableElement section : childValues) {
					// The search starts with the last segment, the outermost group, and works
					// inward toward segment 0.
					String[] result = searchVarInGroup(section, dataSegs.length - 1, dataSegs);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	private String[] searchVarInGroup(CobolVariableElement group, int segIdx, String[] dataSegs) {
		for (CobolVariableElement child : group.getChildren()) {
			// Only the first space-separated token of an element name is compared.
			String varName = String.valueOf(child.getName()).split(" ")[0];
			if (varName.equalsIgnoreCase(dataSegs[segIdx])) {
				if (segIdx == 0) {
					String lev = String.valueOf(child.isFiller());
					return new String[] { String.valueOf(child.getPicString()), String.valueOf(child.isFiller()) };
				} else {
					// Only the first child matching a segment is followed, so a dead end below it
					// returns null without trying other children of the same name.
					return searchVarInGroup(child, --segIdx, dataSegs);
				}
			}
		}
		return null;
	}

	// Replace the string through the left to right list of items
	String parseCopyReplace(String input, CDIStackFrame theFrame) {
		// The part before the first "|" is dropped; the rest is read as pairs of "~match~" and
		// "~replacement~".
		String cpReplStr = theFrame.getCopyReplString();
		
		if (cpReplStr == null) {
			return input;
		}

		cpReplStr = cpReplStr.substring(cpReplStr.indexOf('|') + 1);
		cpReplStr = cpReplStr.toLowerCase();

		boolean delimit, fullrepl, begDelimit, endDelimit;
		delimit = false;
		fullrepl = true;
		begDelimit = endDelimit = false;

		if (input.indexOf('(') != -1 || input.indexOf(')') != -1 || input.indexOf('|') != -1 || input.indexOf('*') != -1
				|| input.indexOf(':') != -1 || input.indexOf('&') != -1 || input.indexOf('#') != -1
				|| input.indexOf('\'') != -1 || input.indexOf('\"') != -1) {
			delimit = true;
			fullrepl = false;
		}

		if (delimit) {
			// Whether the word starts or ends with a delimiter character decides between replacing
			// all matches and replacing only the first one.
			begDelimit = (input.substring(0, 1).matches("[()|*:&#'\"]"));
			endDelimit = (input.substring(input.length() - 1).matches("[()|*:&#'\"]"));

			if (!begDelimit && endDelimit) {
				fullrepl = true;
			}
		}

		int beg = 0, end = 0;
		String cpReplWord = input;
		String replstr = null, matchstr;
		for (;;) {
			beg = cpReplStr.indexOf('~', beg);
			if (beg == -1) {
				break;
			}
			// Every match needs both its tildes and a replacement pair; a malformed string makes
			// substring throw.
			end = cpReplStr.indexOf('~', beg + 1);
			matchstr = cpReplStr.substring(beg + 1, end);
			beg = end + 1;
			beg = cpReplStr.indexOf('~', beg);
			end = cpReplStr.indexOf('~', beg + 1);
			replstr = cpReplStr.substring(beg + 1, end);
			beg = end + 1;

			// CPY-REPL does not evaluate word "longest match first" or "by ,"
			// or by "aligned" word
			if (!fullrepl) {
				// need to test problem strings like "AA(BB" along with
				// replace(BB,CC) to see result

				cpReplWord = cpReplWord.replace(matchstr, replstr);
				continue;
			}
			if (input.indexOf(matchstr) != -1) {
				// replaceFirst treats matchstr as a regular expression, whereas replace above uses
				// it as literal text.
				cpReplWord = cpReplWord.replaceFirst(matchstr, replstr);
				break;
			}
			continue;
		}
		return cpReplWord;
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {

		uiElement = element;
	}
}
