/*
 * Sets a watchpoint on the variable in the selected tree row. A subscripted item is first resolved
 * to its element through the idx call, and the handler returns early if that element is null or
 * already watched. It then arms the break on the variable, builds a CobolWatchpoint from its
 * qualified name and the program name, and registers it with the target's watchpoint set through
 * addToLaunch. Each remote method call goes through sendMessageIDE.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

class WatchHandler implements Listener {

	final CobolContextView view;
	
	WatchHandler(CobolContextView view) {
		this.view = view;
	}
	
	public void handleEvent(Event event) {

		try {
			// Only the first selected row is used, and its first-column text is the key into
			// currContextVars.
			TreeItem ti = view.varTree.getSelection()[0];
			ElementInfo ei = new ElementInfo();
			ei.isVariable = true;
			ei.isCobol = true;
			ei.isInit = true;
			ei.isEdit = true;
			CobolContextView.exprInfo expr = view.currContextVars.get(ti.getText(0));
			ei.name = expr.qualText;
			ei.varData = expr.varValue;
			ei.isIndexed = expr.isIndex;
			// Subscripts are parsed as integers, so each entry must be a numeric string.
			for (String s : expr.IdxValues) {
				ei.idxVal.add(Integer.parseInt(s));
			}
			ei.isOccurs = expr.isOccurs;
			ei.is88 = expr.is88;
			IJavaObject objectValue = (IJavaObject) ei.varData;
			String idxVal = "";
			if (ei.isIndexed) {
				// Subscripts are joined with no trailing comma, so 3 and 5 become 3,5. The same
				// string is later stored as the watchpoint's index values.
				for (int i = 0; i < ei.idxVal.size(); i++) {
					if (i == 0) {
						idxVal = ei.idxVal.get(i) + "";
					} else {
						idxVal += "," + ei.idxVal.get(i);
					}
				}
				IJavaValue jv = view.currDebugTarget.getJavaDebugTarget().newValue(idxVal);
				IJavaValue jValue = view.currDebugTarget.sendMessageIDE("[Context View]", view.currStackFrame, objectValue, "idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[] { jv });
				if (jValue instanceof JDINullValue || jValue == null) {
					return;
				}
				objectValue = (IJavaObject) jValue;
			}

			IJavaValue jValue = view.currDebugTarget.sendMessageIDE("[Context View]", view.currStackFrame, objectValue, "isWatched", "()Z", null);
			if (Boolean.parseBoolean(jValue.toString()) == true) {
				return;
			}
			IJavaValue jv = view.currDebugTarget.newValue(0);
			IJavaValue jv2 = view.currDebugTarget.newValue("");
			view.currDebugTarget.sendMessageIDE("[Context View]", view.currStackFrame, objectValue, "setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[] {jv, jv2});
			CobolWatchpoint cbw = new CobolWatchpoint(view.cobolFile);
			cbw.setVariableName(view.currDebugTarget.sendMessageIDE("[Context View]", view.currStackFrame, objectValue, "getQualifiedName", "()Ljava/lang/String;", null).getValueString());
			// The program name is the declaring type name before its first _Prc_, so
			// PAYROLL_Prc_MAIN gives PAYROLL.
			cbw.setProgramName(view.currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
			if (ei.isIndexed) {
				cbw.setIndexVals(idxVal);
			}
			// Any reference type whose name contains DataPointer is recorded with that variable
			// type.
			if (objectValue.getReferenceTypeName().contains("DataPointer")) {
				cbw.setVarType("DataPointer");
			}
			// addToLaunch receives the program name, variable name and index string, followed by
			// the fixed values true as a string, 0 and an empty string.
			jv = view.currDebugTarget.newValue(cbw.getProgramName());
			jv2 = view.currDebugTarget.newValue(cbw.getVariableName());
			IJavaValue jv3 = view.currDebugTarget.newValue(cbw.getIndexVals());
			IJavaValue jv4 = view.currDebugTarget.newValue("true");
			IJavaValue jv5 = view.currDebugTarget.newValue(0);
			IJavaValue jv6 = view.currDebugTarget.newValue("");
			view.currDebugTarget.sendMessageIDE("[Context View]", view.currStackFrame, view.currDebugTarget.getWatchpointSet(), "addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[] {jv, jv2, jv3, jv4, jv5, jv6});

		} catch (DebugException e) {
			// Any DebugException from the remote calls ends the handler after being printed.
			e.printStackTrace();
		}
	
	}

}
