/*
 * Supplies the tabs for a remote COBOL launch configuration: the JDT connection tab, source lookup
 * and the common tab, in that order, for every launch mode.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaConnectTab;

public class RemoteCobolApplicationTabGroup extends
		AbstractLaunchConfigurationTabGroup
{
	public RemoteCobolApplicationTabGroup()
	{
	}

	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
		new JavaConnectTab(),
		new SourceLookupTab(), new CommonTab() };
		setTabs(tabs);
	}

}
