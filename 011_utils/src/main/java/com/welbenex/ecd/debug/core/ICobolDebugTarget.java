package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.model.IDebugTarget;

/** The debug target of a COBOL program. */
public interface ICobolDebugTarget extends IDebugTarget {
}
