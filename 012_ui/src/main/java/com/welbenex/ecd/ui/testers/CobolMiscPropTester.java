package com.welbenex.ecd.ui.testers;

import com.welbenex.ecd.core.CobolCore;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.Launch;

/**
 * Property tester for launches. This tester is used for the property value
 * isCobolLaunch, which is true for a running launch of a COBOL Application
 * configuration.
 * 
 */
public class CobolMiscPropTester extends PropertyTester {

	public static final String PROPERTY_IS_COBOLLAUNCH = "isCobolLaunch";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
	 * java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	@Override
	public boolean test(Object element, String property, Object[] args, Object expectedValue) {
		if (property.equalsIgnoreCase(PROPERTY_IS_COBOLLAUNCH) && element instanceof Launch) {
			try {
				// A terminated or disconnected launch is never a running COBOL launch, so its
				// configuration type is not looked up.
				if (((Launch) element).isTerminated() || ((Launch) element).isDisconnected()) {
					return false;
				}
				String launchConfigurationType = ((Launch) element).getLaunchConfiguration().getType().getName();
				// Uses a suffix match on the configuration type's display name, so any type whose
				// name ends in "COBOL Application" qualifies.
				if (launchConfigurationType.endsWith("COBOL Application")) {
					return true;
				}
				return false;
			} catch (CoreException ce) {
				// A failure reading the configuration is logged as a warning and treated as false,
				// so the tester itself never throws.
				CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(),
						"CobolMiscPropTester: error testing launch configuration type", ce));
				return false;
			}

		}
		return false;
	}
}
