package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaVariable;

/** A variable of a COBOL frame, over the Java variable of the generated program. */
public interface ICobolVariable extends IVariable {
	/**
	 * The JDT variable of the generated program behind this COBOL variable.
	 */
	IJavaVariable getJavaVariable();
}
