/*
 * Wraps a JDT Java thread for the COBOL debug model. While the thread is suspended, getStackFrames
 * rebuilds the frame list on each call, reusing wrappers whose Java frame is the very same object.
 * It shows only frames whose class has an SMAP, or every frame when none has. A step records the
 * starting COBOL line, the Java stack depth and the step kind in package-visible fields, then
 * issues one Java step through step(kind). resume clears the recorded line.
 */
package com.welbenex.ecd.internal.debug.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/**
 * A thread of the program. Its frames are those of classes with an SMAP (all frames when there
 * is none); a step runs Java steps until the COBOL line changes.
 */
public class CDIThread extends DebugElement implements IThread {

	private final CDIDebugTarget target;
	private final IJavaThread javaThread;
	/**
	 * Holds the wrappers built by the last getStackFrames call for every Java frame, COBOL or not.
	 * The list is only touched inside that synchronized method.
	 */
	private final List<CDIStackFrame> frames = new ArrayList<CDIStackFrame>();
	/** While stepping: the COBOL line and the frame count the step started from, the kind of step. */
	int stepLine = -1, stepDepth, stepKind;
	/** Set while the target steps again within a COBOL line (its resume is not shown). */
	boolean restep;

	/**
	 * Reports the restep flag, which startStep resets to false at the start of each step.
	 */
	boolean isInternalStep() {
		return restep;
	}

	CDIThread(CDIDebugTarget target, IJavaThread javaThread) {
		super(target);
		this.target = target;
		this.javaThread = javaThread;
	}

	public IJavaThread getJavaThread() {
		return javaThread;
	}

	public CDIDebugTarget getCDIDebugTarget() {
		return target;
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	@Override
	public synchronized IStackFrame[] getStackFrames() throws DebugException {
		// A running thread has no frames to show. The cached wrappers are left untouched until the
		// next suspension.
		if (!javaThread.isSuspended())
			return new IStackFrame[0];
		List<CDIStackFrame> all = new ArrayList<CDIStackFrame>(), cobol = new ArrayList<CDIStackFrame>();
		for (IStackFrame f : javaThread.getStackFrames()) {
			CDIStackFrame frame = null;
			// Matching is by identity, so a new Java frame object gets a new wrapper even if it is
			// equal to an old one.
			for (CDIStackFrame old : frames)
				if (old.getJavaStackFrame() == f)
					frame = old;
			if (frame == null)
				frame = new CDIStackFrame(this, (IJavaStackFrame) f);
			all.add(frame);
			if (frame.getSMAPSourcePath() != null)
				cobol.add(frame);
		}
		// The cache is replaced wholesale, which drops wrappers of frames that have since
		// returned.
		frames.clear();
		frames.addAll(all);
		// For example, with three Java frames where only the middle class has an SMAP, one frame
		// is returned; with no SMAP at all, all three are returned.
		return (cobol.isEmpty() ? all : cobol).toArray(new IStackFrame[0]);
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		return isSuspended();
	}

	@Override
	public CDIStackFrame getTopStackFrame() throws DebugException {
		IStackFrame[] f = getStackFrames();
		// The top is the first shown frame, so it is the innermost COBOL frame rather than
		// necessarily the innermost Java frame.
		return f.length == 0 ? null : (CDIStackFrame) f[0];
	}

	@Override
	public int getPriority() throws DebugException {
		return javaThread.getPriority();
	}

	@Override
	public String getName() throws DebugException {
		return javaThread.getName();
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		return javaThread.getBreakpoints();
	}

	public boolean canResume() {
		return javaThread.canResume();
	}

	public boolean canSuspend() {
		return javaThread.canSuspend();
	}

	public boolean isSuspended() {
		return javaThread.isSuspended();
	}

	public void resume() throws DebugException {
		// Clearing stepLine ends any recorded COBOL step, so isStepping falls back to the Java
		// thread's state.
		stepLine = -1;
		javaThread.resume();
	}

	public void suspend() throws DebugException {
		javaThread.suspend();
	}

	public boolean canStepInto() {
		return javaThread.canStepInto();
	}

	public boolean canStepOver() {
		return javaThread.canStepOver();
	}

	public boolean canStepReturn() {
		return javaThread.canStepReturn();
	}

	public boolean isStepping() {
		// A recorded step line keeps the thread reported as stepping, even between the single Java
		// steps.
		return stepLine != -1 || javaThread.isStepping();
	}

	private void startStep(int kind) throws DebugException {
		CDIStackFrame top = getTopStackFrame();
		// With no frame to show, the start line is 0. Otherwise it is the top frame's COBOL line
		// when one is mapped.
		stepLine = top == null ? 0 : top.getLineNumber();
		// The depth counts every Java frame, not just the filtered COBOL ones.
		stepDepth = javaThread.getStackFrames().length;
		stepKind = kind;
		restep = false;
		step(kind);
	}

	void step(int kind) throws DebugException {
		// Kind 1 steps into and kind 3 steps return. Kind 2, and any other value, steps over.
		if (kind == 1)
			javaThread.stepInto();
		else if (kind == 3)
			javaThread.stepReturn();
		else
			javaThread.stepOver();
	}

	public void stepInto() throws DebugException {
		startStep(1);
	}

	public void stepOver() throws DebugException {
		startStep(2);
	}

	public void stepReturn() throws DebugException {
		startStep(3);
	}

	public boolean canTerminate() {
		return javaThread.canTerminate();
	}

	public boolean isTerminated() {
		return javaThread.isTerminated();
	}

	public void terminate() throws DebugException {
		javaThread.terminate();
	}
}
