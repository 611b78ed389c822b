/*
 * Wraps a JDT Java variable so that it belongs to the COBOL debug model's target; name, type name,
 * value and change state are read from the wrapped variable. supportsValueModification and both
 * verifyValue methods answer false for every input.
 */
package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/** A variable of a COBOL frame; the frame's top variable holds the generated program object. */
public class CDIVariable extends DebugElement implements ICobolVariable {

	private final IJavaVariable javaVariable;

	/**
	 * The target passed in becomes the debug element's target. The Java variable is stored as
	 * given, without a null check.
	 */
	public CDIVariable(CDIDebugTarget target, IJavaVariable javaVariable) {
		super(target);
		this.javaVariable = javaVariable;
	}

	@Override
	public IJavaVariable getJavaVariable() {
		return javaVariable;
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	@Override
	public IValue getValue() throws DebugException {
		// Returns the Java model's value object itself, so its children are Java variables, not
		// CDIVariable wrappers.
		return javaVariable.getValue();
	}

	@Override
	public String getName() throws DebugException {
		return javaVariable.getName();
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return javaVariable.getReferenceTypeName();
	}

	@Override
	public boolean hasValueChanged() throws DebugException {
		return javaVariable.hasValueChanged();
	}

	@Override
	public void setValue(String expression) throws DebugException {
		javaVariable.setValue(expression);
	}

	@Override
	public void setValue(IValue value) throws DebugException {
		javaVariable.setValue(value);
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}
}
