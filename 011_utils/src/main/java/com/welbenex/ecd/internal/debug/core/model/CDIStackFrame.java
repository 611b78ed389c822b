/*
 * Wraps one JDT Java stack frame for the COBOL debug model. The frame asks its debug target for
 * the SMAP path of its declaring class, and when CDIDebugModel also maps the Java line back, it
 * reports the COBOL line instead of the Java line. Stepping, resuming, suspending and terminating
 * are all forwarded to the owning CDIThread, so the frame keeps no run state of its own. Equality
 * and hash code come from the wrapped Java frame.
 */
package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaVariable;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/** A frame of the program; a frame of a class with an SMAP shows its COBOL line. */
public class CDIStackFrame extends DebugElement implements ICobolStackFrame {

	private final CDIThread thread;
	private final IJavaStackFrame javaFrame;

	CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame) {
		// The debug element's target is the thread's target, so the frame and its thread belong to
		// the same launch.
		super(thread.getDebugTarget());
		this.thread = thread;
		this.javaFrame = javaFrame;
	}

	public IJavaStackFrame getJavaStackFrame() {
		return javaFrame;
	}

	public CDIThread getCobolThread() {
		return thread;
	}

	public CDIDebugTarget getCDIDebugTarget() {
		return thread.getCDIDebugTarget();
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	public String getDeclaringTypeName() {
		try {
			return javaFrame.getDeclaringTypeName();
		} catch (DebugException e) {
			// An unreadable frame yields an empty name. getSMAPSourcePath then looks up the empty
			// name, and getUniqueProgID ends right after the colon.
			return "";
		}
	}

	/** The SMAP file of the frame's class, or null. */
	public String getSMAPSourcePath() {
		// A null result means the class has no SMAP. isCobolSource, getLineNumber and CDIThread's
		// frame filter all rely on that null.
		return getCDIDebugTarget().getSMAPPath(getDeclaringTypeName());
	}

	/** COPY ... REPLACING of the statement's copybook: none is recorded in the SMAP. */
	public String getCopyReplString() {
		return "";
	}

	/** Debug target hash code, ':' and the program class. */
	public String getUniqueProgID() {
		// For example, a target hash of 12345 and class pkg.PROG give "12345:pkg.PROG".
		return getCDIDebugTarget().hashCode() + ":" + getDeclaringTypeName();
	}

	/** The program object: the frame's "this". */
	public IVariable getTopVariable() {
		try {
			// The first variable named this is wrapped with the target. A frame with no such
			// variable, such as a static method, gives null.
			for (IVariable v : javaFrame.getVariables())
				if (v.getName().equals("this"))
					return new CDIVariable(getCDIDebugTarget(), (IJavaVariable) v);
		} catch (DebugException e) {
			// the frame is gone
		}
		return null;
	}

	public int getJavaLineNumber() {
		try {
			return javaFrame.getLineNumber();
		} catch (DebugException e) {
			// -1 stands for an unknown line once the frame can no longer be read.
			return -1;
		}
	}

	@Override
	public boolean isCobolSource() {
		String smap = getSMAPSourcePath();
		// Both conditions are needed: a class with an SMAP still counts as Java when its current
		// line has no reverse mapping.
		return smap != null && CDIDebugModel.getReverseMappedLine(this) != null;
	}

	@Override
	public int getLineNumber() throws DebugException {
		// The SMAP is checked first, so classes without one never reach the mapping call. The
		// mapping's second element is taken as the COBOL line, and the Java line is used when
		// there is no mapping.
		int[] m = getSMAPSourcePath() == null ? null : CDIDebugModel.getReverseMappedLine(this);
		return m != null ? m[1] : javaFrame.getLineNumber();
	}

	@Override
	public String getName() throws DebugException {
		if (isCobolSource())
			return getDeclaringTypeName().replaceFirst(".*\\.", "").split("_Prc_")[0] + " line: " + getLineNumber();
		// A frame without a COBOL mapping is labelled with its Java method name and Java line.
		return javaFrame.getName() + " line: " + javaFrame.getLineNumber();
	}

	@Override
	public IThread getThread() {
		return thread;
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		// The raw Java variables are returned unwrapped; only getTopVariable wraps a variable in
		// CDIVariable.
		return javaFrame.getVariables();
	}

	@Override
	public boolean hasVariables() throws DebugException {
		return javaFrame.hasVariables();
	}

	@Override
	public int getCharStart() throws DebugException {
		// -1 for both character bounds tells the debug UI there is no character range, so it
		// positions by line number.
		return -1;
	}

	@Override
	public int getCharEnd() throws DebugException {
		return -1;
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// A request for the frame itself is answered with this frame, and a request for
		// ICobolDebugTarget with this frame's target. Every other type is left to DebugElement.
		if (adapter == ICobolStackFrame.class || adapter == CDIStackFrame.class)
			return adapter.cast(this);
		if (adapter == ICobolDebugTarget.class)
			return adapter.cast(getCDIDebugTarget());
		return super.getAdapter(adapter);
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers of the same Java frame are equal, whichever thread object created them.
		return o instanceof CDIStackFrame && ((CDIStackFrame) o).javaFrame.equals(javaFrame);
	}

	@Override
	public int hashCode() {
		return javaFrame.hashCode();
	}

	public boolean canStepInto() {
		// This and each capability and action below simply delegate to the thread, which itself
		// answers from the Java thread.
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}
}
