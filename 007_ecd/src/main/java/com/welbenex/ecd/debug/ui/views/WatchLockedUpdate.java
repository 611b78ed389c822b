/*
 * Sets a watchpoint on the selected tree variable while holding the debug target's lock, sending
 * each call on the current frame's Java thread. It reads the row's expression before locking and
 * does nothing once the program has ended. It resolves a subscripted item through idx and skips
 * null or already-watched elements. It then arms the break and registers a CobolWatchpoint through
 * the target's watchpoint set. WatchSyncRunnable runs it on the UI thread.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.swt.widgets.TreeItem;

class WatchLockedUpdate implements Runnable {

	final WatchSyncRunnable sync;
	
	WatchLockedUpdate(WatchSyncRunnable sync) {
		this.sync = sync;
	}
	
	@Override
	public void run() {

		// Set once the lock is held, so the DebugException handler releases the lock only when it
		// was taken.
		boolean _unlock = false;

		CDIDebugTarget cdidebug = (CDIDebugTarget) sync.handler.view.currStackFrame.getDebugTarget();
	
		try {
			TreeItem ti = sync.handler.view.varTree.getSelection()[0];
			ElementInfo ei = new ElementInfo();
			ei.isVariable = true;
			ei.isCobol = true;
			ei.isInit = true;
			ei.isEdit = true;
			CobolContextView.exprInfo expr = sync.handler.view.currContextVars.get(ti.getText(0));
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
			IJavaThread javaThread = sync.handler.view.currStackFrame.getCobolThread().getJavaThread();
			String idxVal = "";
			
			// Each early return below releases the lock itself before leaving.
			cdidebug.lockInfo("Context-Watch");
			cdidebug.getDebugLockObj().lock();
			if (cdidebug.hasProgramEnded()) {
				cdidebug.getDebugLockObj().unlock();
				return;
			} else {
				_unlock = true;
			}

			// Return Cobol Ex to IDE
			sync.handler.view.returnCobolExcepToIDE();
			
			if (ei.isIndexed) {
				// Subscripts are joined with no trailing comma, so 3 and 5 give 3,5. The same
				// string becomes the watchpoint's index values.
				for (int i = 0; i < ei.idxVal.size(); i++) {
					if (i == 0) {
						idxVal = ei.idxVal.get(i) + "";
					} else {
						idxVal += "," + ei.idxVal.get(i);
					}
				}
				IJavaValue jv = cdidebug.getJavaDebugTarget().newValue(idxVal);
				IJavaValue jValue = objectValue.sendMessage("idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;", new IJavaValue[]{jv}, javaThread, false);
				if (jValue instanceof JDINullValue || jValue == null) {
					cdidebug.getDebugLockObj().unlock();
					return;
				}
				objectValue = (IJavaObject) jValue;
			}

			IJavaValue jValue = objectValue.sendMessage("isWatched", "()Z", null, javaThread, false);
			if (Boolean.parseBoolean(jValue.toString()) == true) {
				cdidebug.getDebugLockObj().unlock();
				return;
			}
			IJavaValue jv = cdidebug.getJavaDebugTarget().newValue(0);
			IJavaValue jv2 = cdidebug.getJavaDebugTarget().newValue("");
			objectValue.sendMessage("setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[]{jv, jv2}, javaThread, false);
			CobolWatchpoint cbw = new CobolWatchpoint(sync.handler.view.cobolFile);
			cbw.setVariableName(objectValue.sendMessage("getQualifiedName", "()Ljava/lang/String;", null, javaThread, false).getValueString());
			// The program name is the declaring type name before its first _Prc_, so
			// PAYROLL_Prc_MAIN gives PAYROLL.
			cbw.setProgramName(sync.handler.view.currStackFrame.getDeclaringTypeName().split("_Prc_")[0]);
			if (ei.isIndexed) {
				cbw.setIndexVals(idxVal);
			}
			if (objectValue.getReferenceTypeName().contains("DataPointer")) {
				cbw.setVarType("DataPointer");
			}
			jv = cdidebug.getJavaDebugTarget().newValue(cbw.getProgramName());
			jv2 = cdidebug.getJavaDebugTarget().newValue(cbw.getVariableName());
			// Besides program, variable and index string, addToLaunch gets the fixed values true
			// as a string, 0 and an empty string.
			IJavaValue jv3 = cdidebug.getJavaDebugTarget().newValue(cbw.getIndexVals());
			IJavaValue jv4 = cdidebug.getJavaDebugTarget().newValue("true");
			IJavaValue jv5 = cdidebug.getJavaDebugTarget().newValue(0);
			IJavaValue jv6 = cdidebug.getJavaDebugTarget().newValue("");
			cdidebug.getWatchpointSet().sendMessage("addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[]{jv, jv2, jv3, jv4, jv5, jv6}, javaThread, false);

			// The normal path unlocks here. A DebugException thrown after locking leaves the
			// unlock to the catch block.
			cdidebug.getDebugLockObj().unlock();

		} catch (DebugException e) {

			if (_unlock) {
				cdidebug.getDebugLockObj().unlock();
			}
			e.printStackTrace();
			
		}
		
	}
	
}
