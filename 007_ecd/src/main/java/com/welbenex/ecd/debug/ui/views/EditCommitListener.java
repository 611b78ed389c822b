/*
 * Handles the in-place value editor's events for one tree row and writes a changed value into the
 * debugged program. Focus loss, Return and Escape each close the editor by removing the column
 * resize listener and disposing the composite. Of these, only focus loss and Return capture the
 * typed text. Verify events only resize the editor. A value that differs from the old one is
 * merged into the full value for reference-modified items, sent to the target through a method
 * chosen by the variable's kind, then shown in the row.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

// the Listener that commits the changes to the variable
class EditCommitListener implements Listener {

	final ValueEditListener outer;
	final Text text;
	final Listener colSizeListener;
	final Composite composite;
	final TreeItem item;
	final String oldValue;
	final CobolContextView.exprInfo expr;
	
	EditCommitListener(ValueEditListener outer, Text text, Listener colSizeListener, Composite composite, TreeItem item, String oldValue, CobolContextView.exprInfo expr) {
		this.outer = outer;
		this.text = text;
		this.colSizeListener = colSizeListener;
		this.composite = composite;
		this.item = item;
		this.oldValue = oldValue;
		this.expr = expr;
	}
	
	public void handleEvent(final Event e) {
		String newValue = null;
		boolean exiting = false;
		switch (e.type) {
		case SWT.FocusOut:
			newValue = text.getText();
			outer.view.varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
			composite.dispose();
			exiting = true;
			break;
		case SWT.Traverse:
			switch (e.detail) {
			// Return captures the text and falls into the Escape path, so both close the editor,
			// and doit = false cancels the traversal.
			case SWT.TRAVERSE_RETURN:
				newValue = text.getText();
				// FALL THROUGH
			case SWT.TRAVERSE_ESCAPE:
				outer.view.varTree.getColumn(1).removeListener(SWT.Resize, colSizeListener);
				composite.dispose();
				e.doit = false;
				exiting = true;
			}
			break;
		case SWT.Verify:
			// Keep editor sized to the value cell
			outer.editor.horizontalAlignment = SWT.LEFT;
			outer.editor.minimumWidth = item.getBounds(1).width - 2;
			outer.editor.layout();
			break;
		}
		
		// A quoted old value is compared without its enclosing quotes, so an old value of ABC in
		// quotes matches typed ABC and nothing is written.
		String oldval = oldValue;
		if (oldValue.startsWith("\"")) {
			oldval = oldval.substring(1, oldValue.length()-1);
		}
		if (oldValue.charAt(0) != 0 || (newValue != null && !newValue.isEmpty())) {
			if (exiting && newValue != null && oldval.compareTo(newValue) != 0) {
				// Apply the edit to the referenced part of the full value
				if (expr.isRef) {
					String fullvalue = expr.getVarValue(true);
					if (fullvalue.startsWith("\"")) {
						fullvalue = fullvalue.substring(1, fullvalue.length()-1);
					}
					byte[] fullbytes = fullvalue.getBytes();
					int beg = 0;
					int end = -1;
					// RefValues holds the reference start and, optionally, the length. Each is a
					// literal number or the name of another context variable whose value is read
					// instead. Example: refs 3 and 2 give beg 3 and end 3 - 1 + 2 = 4, so 1-based
					// bytes 3 to 4 of the full value are replaced. With no length, the overwrite
					// runs to the end of the full value.
					for (int i = 0; i < expr.RefValues.size(); i++) {
						String ref = expr.RefValues.get(i);
						int val;
						try {
							val = Integer.parseInt(ref);
						} catch (NumberFormatException ex) {
							ref = outer.view.currContextVars.get(ref).getVarValue(false);
							val = Integer.parseInt(ref);
						}
						if (i == 0) {
							beg = val;
						} else {
							end = val;
						}
					}
					if (end == -1) {
						end = fullbytes.length;
					} else {
						end = beg - 1 + end;
					}
					int limit = fullbytes.length;
					// Positions past the typed text are padded with spaces, and writes stop at the
					// full value's length. Typing X into a length-2 reference gives X followed by
					// a space. Each char is narrowed to one byte.
					for (int i = beg - 1, j = 0; i < end && i < limit; i++, j++) {
						if (j >= newValue.length()) {
							fullbytes[i] = ' ';
						} else {
							fullbytes[i] = (byte) newValue.charAt(j);
						}
					}
					newValue = new String(fullbytes);
				}
				
				expr.currValue = "";
				
				try {
					
					// The target method depends on the variable. An Index object gets fromText. An
					// indexed item gets moveIndexedValue with its subscripts and the value.
					// Anything else gets moveNewValue.
					boolean sysIdx = false;
					final IJavaObject objectValue = expr.varValue;
					if (objectValue.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
						sysIdx = true;
					}
					final IJavaValue jv = outer.view.currDebugTarget.newValue(newValue);
					String idxstr = "";
					if (sysIdx) {
						outer.view.currDebugTarget.sendMessageIDE("[Context View]", outer.view.currStackFrame, objectValue, "fromText", "(Ljava/lang/String;)V", new IJavaValue[] { jv });			
					} else if (expr.isIndex) {
						for (String idx : expr.IdxValues) {
							try {
								Integer.parseInt(idx);
							} catch (NumberFormatException ef) {
								idx = outer.view.currContextVars.get(idx).getVarValue(false);
							}
							idxstr = idxstr + idx + ",";
						}
						final IJavaValue jv2 = outer.view.currDebugTarget.newValue(idxstr);
						outer.view.currDebugTarget.sendMessageIDE("[Context View]", outer.view.currStackFrame, objectValue, "moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[] { jv2, jv });
					} else {
						outer.view.currDebugTarget.sendMessageIDE("[Context View]", outer.view.currStackFrame, objectValue, "moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] { jv });			
					}
	
					// Assume it worked!
					item.setText(1, expr.getVarValue(false));
					outer.view.setHexDetails(expr);
			
					// Notify debug event listeners that the target's data changed
					DebugEvent [] events = new DebugEvent[1];
					events[0] = new DebugEvent((CDIDebugTarget) outer.view.currStackFrame.getDebugTarget(), DebugEvent.MODEL_SPECIFIC, 1);
					DebugPlugin.getDefault().fireDebugEventSet(events);
				} catch (DebugException e1) {
					// If any remote call throws, the exception is only printed, and the row text,
					// hex details and debug event after the failing call are skipped.
					e1.printStackTrace();
				}
			}
		}
	}
	
}
