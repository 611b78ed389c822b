/*
 * Sits between the JDT debug target and the IDE. Run-control and state queries go straight to the
 * JDT target. Every debug event of that target and its threads passes through handleDebugEvents
 * and is fired again with this target or a CDIThread as source. On the way, evaluation suspends
 * are dropped, steps are continued until the program leaves the starting COBOL line, and
 * breakpoint stops whose COBOL conditions fail are resumed. It also caches the SMAP file of each
 * generated class.
 */
package com.welbenex.ecd.internal.debug.core.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.utils.CobolParsers;

/**
 * The debug target of a COBOL program: it wraps the JDT target (which the launcher took out of the
 * launch), puts itself into the launch and fires the JDT target's events again with its own
 * threads as their sources. Calls the IDE makes into the program run under one lock.
 */
public class CDIDebugTarget extends DebugElement implements ICobolDebugTarget, IDebugEventSetListener {

	/** Marker attribute of a COBOL line breakpoint: the condition, in COBOL, that must hold to stop. */
	public static final String ATTR_CONDITION = "com.welbenex.ecd.debug.condition";

	private final JDIDebugTarget javaTarget;
	private final ILaunch launch;
	/**
	 * Holds one CDIThread per JDT thread, so step state kept on the wrapper lasts between events.
	 * thread() adds entries and a thread's terminate event removes them, both synchronized on this
	 * target.
	 */
	private final Map<IThread, CDIThread> threads = new HashMap<IThread, CDIThread>();
	/**
	 * Caches the SMAP lookup per fully qualified type name, failed lookups included.
	 */
	private final Map<String, String> smapPaths = new HashMap<String, String>();
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set when the JDT target reports its terminate event.
	 */
	private boolean ended;

	public CDIDebugTarget(JDIDebugTarget javaTarget, boolean resume, boolean isRemote) {
		super(null);
		this.javaTarget = javaTarget;
		this.launch = javaTarget.getLaunch();
		// Receives every debug event of the platform; handleDebugEvents keeps those of the wrapped
		// target and its threads.
		DebugPlugin.getDefault().addDebugEventListener(this);
		launch.addDebugTarget(this);
		fireCreationEvent();
	}

	@Override
	public CDIDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	public IJavaDebugTarget getJavaDebugTarget() {
		return javaTarget;
	}

	synchronized CDIThread thread(IThread javaThread) {
		return threads.computeIfAbsent(javaThread, t -> new CDIThread(this, (IJavaThread) t));
	}

	@Override
	public IThread[] getThreads() {
		// Keeps the JDT target's thread order. A JDT thread maps to the same wrapper for as long
		// as its map entry stays.
		IThread[] java = javaTarget.getThreads();
		IThread[] cobol = new IThread[java.length];
		for (int i = 0; i < java.length; i++)
			cobol[i] = thread(java[i]);
		return cobol;
	}

	@Override
	public boolean hasThreads() throws DebugException {
		return javaTarget.hasThreads();
	}

	@Override
	public String getName() {
		try {
			return "COBOL " + javaTarget.getName();
		} catch (DebugException e) {
			return "COBOL program";
		}
	}

	/** The SMAP file of a generated class: in the project's build intermediate folder, else beside its source; null when none. */
	public synchronized String getSMAPPath(String typeName) {
		// The project comes from the launch configuration's project attribute. For type a.b.Prog,
		// the file Prog.smap is looked for in the build intermediate folder, then through the Java
		// model by CDIDebugModel.getSMAPSourcePath. A missing or closed project, a failed search
		// or a CoreException is cached too, so later calls for that type return null without
		// searching again.
		return smapPaths.computeIfAbsent(typeName, name -> {
			try {
				String projectName = launch.getLaunchConfiguration() == null ? null
						: launch.getLaunchConfiguration().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
				IProject project = projectName == null ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				if (project == null || !project.isOpen())
					return "";
				IResource dir = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
				String file = name.substring(name.lastIndexOf('.') + 1) + ".smap";
				if (dir.getLocation() != null && dir.getLocation().append(file).toFile().isFile())
					return dir.getLocation().append(file).toOSString();
				IJavaProject jp = JavaCore.create(project);
				IType type = jp.exists() ? jp.findType(name) : null;
				String path = type == null || type.getCompilationUnit() == null ? null : CDIDebugModel.getSMAPSourcePath(type.getCompilationUnit());
				return path == null ? "" : path;
			} catch (CoreException e) {
				return "";
			}
		}).isEmpty() ? null : smapPaths.get(typeName);
	}

	public void setStepFiltersEnabled(boolean enabled) {
		javaTarget.setStepFiltersEnabled(enabled);
	}

	public void setStepThruFilters(boolean thru) {
		javaTarget.setStepThruFilters(thru);
	}

	public boolean hasProgramEnded() {
		// The program counts as ended once the terminate event was seen, or when the JDT target is
		// terminated or disconnected.
		return ended || javaTarget.isTerminated() || javaTarget.isDisconnected();
	}

	public boolean canIDESendMessage() {
		// A method call into the program must run in a suspended thread, so at least one thread
		// has to be suspended.
		if (hasProgramEnded())
			return false;
		for (IThread t : getThreads())
			if (t.isSuspended())
				return true;
		return false;
	}

	public IJavaValue newValue(String value) {
		return javaTarget.newValue(value);
	}

	public IJavaValue newValue(int value) {
		return javaTarget.newValue(value);
	}

	public Lock getDebugLockObj() {
		return lock;
	}

	public void lockInfo(String caller) {
		// isLocked is true while any thread holds the lock, the caller included, because the lock
		// is reentrant; so "(waits)" does not always mean the caller will block.
		if (CobolCore.debugMode)
			CobolCore.debug("CDIDebugTarget lock: " + caller + (lock.isLocked() ? " (waits)" : ""));
	}

	/** Calls selector on receiver in the frame's thread, under the debug lock. */
	public IJavaValue sendMessageIDE(String callerTag, CDIStackFrame frame, IJavaObject receiver, String selector, String signature,
			IJavaValue[] args) throws DebugException {
		lockInfo(callerTag);
		// The lock is held for the whole call, so IDE calls through this method run one at a time,
		// as do other callers that take getDebugLockObj.
		lock.lock();
		try {
			return receiver.sendMessage(selector, signature, args, frame.getCobolThread().getJavaThread(), false);
		} finally {
			lock.unlock();
		}
	}

	/** The launch's watchpoint set in the program: the static DataWatchPoint.launchSet. */
	public IJavaObject getWatchpointSet() throws DebugException {
		// Searches only the types loaded in the VM. It gives null when the class is not loaded or
		// when no loaded type has the static field.
		IJavaType[] types = javaTarget.getJavaTypes("com.welbenex.debug.DataWatchPoint");
		if (types == null)
			return null;
		for (IJavaType t : types) {
			IJavaFieldVariable f = ((IJavaClassType) t).getField("launchSet");
			if (f != null)
				return (IJavaObject) f.getValue();
		}
		return null;
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent e : events) {
			Object source = e.getSource();
			try {
				// Only suspend, resume and change events of the target itself are fired again. Its
				// terminate event also marks the program ended and stops this listener, and other
				// kinds of event are dropped.
				if (source == javaTarget) {
					if (e.getKind() == DebugEvent.TERMINATE) {
						ended = true;
						fireTerminateEvent();
						DebugPlugin.getDefault().removeDebugEventListener(this);
					} else if (e.getKind() == DebugEvent.SUSPEND || e.getKind() == DebugEvent.RESUME || e.getKind() == DebugEvent.CHANGE)
						fireEvent(new DebugEvent(this, e.getKind(), e.getDetail()));
				} else if (source instanceof IJavaThread && ((IJavaThread) source).getDebugTarget() == javaTarget)
					threadEvent(thread((IThread) source), e);
			} catch (DebugException ex) {
				// A failure in one event is logged, and the remaining events are still handled.
				CDIDebugPlugin.getDefault().getLog().log(ex.getStatus());
			}
		}
	}

	private void threadEvent(CDIThread t, DebugEvent e) throws DebugException {
		// Suspends and resumes caused by evaluations, such as calls made through sendMessageIDE,
		// are not passed on, so the IDE does not see the thread stop and start for them.
		if (e.isEvaluation())
			return;
		IJavaThread jt = t.getJavaThread();
		switch (e.getKind()) {
		case DebugEvent.SUSPEND:
			if (t.stepLine != -1 && e.getDetail() == DebugEvent.STEP_END) {
				CDIStackFrame top = new CDIStackFrame(t, (org.eclipse.jdt.debug.core.IJavaStackFrame) jt.getTopStackFrame());
				int depth = jt.getStackFrames().length;
				if (!top.isCobolSource()) {
					if (depth > 1) {
						t.restep = true;
						jt.stepReturn();
						return;
					}
				} else if (top.getLineNumber() == t.stepLine && depth == t.stepDepth) {
					t.restep = true;
					t.step(t.stepKind == 3 ? 2 : t.stepKind);
					return;
				}
				t.stepLine = -1;
			} else if (e.getDetail() == DebugEvent.BREAKPOINT && !conditionHolds(t)) {
				jt.resume();
				return;
			}
			t.fireEvent(new DebugEvent(t, DebugEvent.SUSPEND, e.getDetail()));
			break;
		case DebugEvent.RESUME:
			// A resume that is not a step, such as a plain resume while a step is pending, cancels
			// the pending step.
			if (t.stepLine != -1 && e.getDetail() != DebugEvent.STEP_INTO && e.getDetail() != DebugEvent.STEP_OVER
					&& e.getDetail() != DebugEvent.STEP_RETURN)
				t.stepLine = -1;
			// While a step is pending, resumes that the thread marks as internal are hidden, so
			// the IDE sees one step from start to end.
			if (!(t.stepLine != -1 && t.isInternalStep()))
				t.fireEvent(new DebugEvent(t, DebugEvent.RESUME, e.getDetail()));
			break;
		case DebugEvent.CREATE:
		case DebugEvent.TERMINATE:
		case DebugEvent.CHANGE:
			t.fireEvent(new DebugEvent(t, e.getKind(), e.getDetail()));
			if (e.getKind() == DebugEvent.TERMINATE)
				synchronized (this) {
					threads.remove(jt);
				}
			break;
		}
	}

	/** False only when every COBOL breakpoint the thread stopped at has a condition and none holds. */
	private boolean conditionHolds(CDIThread t) throws DebugException {
		// A condition is evaluated against the top frame's this object by
		// CobolParsers.parseConditionalBreak; with no this object, it does not count as holding. A
		// linked breakpoint with a blank condition ends the check at once with true. When no
		// linked COBOL breakpoint is found, any stays false and the result is true, so Java
		// breakpoints with no COBOL breakpoint still stop.
		boolean any = false;
		for (IBreakpoint jbp : t.getJavaThread().getBreakpoints()) {
			for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(getModelIdentifier())) {
				if (!(bp instanceof CobolLineBreakpoint) || ((CobolLineBreakpoint) bp).getJavaLineBreakpoint() != jbp)
					continue;
				String condition = bp.getMarker().getAttribute(ATTR_CONDITION, "");
				if (condition.trim().isEmpty())
					return true;
				any = true;
				CDIStackFrame top = t.getTopStackFrame();
				IJavaObject program = top == null ? null : top.getJavaStackFrame().getThis();
				if (program != null && CobolParsers.parseConditionalBreak(this, condition, t.getJavaThread(), program))
					return true;
			}
		}
		return !any;
	}

	@Override
	public IProcess getProcess() {
		return javaTarget.getProcess();
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// COBOL breakpoints are not installed in this target; the program stops at their linked
		// Java breakpoints in the JDT target.
		return false;
	}

	@Override
	public boolean canTerminate() {
		return javaTarget.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return javaTarget.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		javaTarget.terminate();
	}

	@Override
	public boolean canResume() {
		return javaTarget.canResume();
	}

	@Override
	public boolean canSuspend() {
		return javaTarget.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return javaTarget.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		javaTarget.resume();
	}

	@Override
	public void suspend() throws DebugException {
		javaTarget.suspend();
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return javaTarget.canDisconnect();
	}

	@Override
	public void disconnect() throws DebugException {
		javaTarget.disconnect();
	}

	@Override
	public boolean isDisconnected() {
		return javaTarget.isDisconnected();
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}
}
