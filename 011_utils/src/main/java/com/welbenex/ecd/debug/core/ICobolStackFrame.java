package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.model.IStackFrame;

/** A stack frame of a COBOL program. */
public interface ICobolStackFrame extends IStackFrame {
	/** True when the frame's code is mapped to COBOL source by an SMAP. */
	boolean isCobolSource();
}
