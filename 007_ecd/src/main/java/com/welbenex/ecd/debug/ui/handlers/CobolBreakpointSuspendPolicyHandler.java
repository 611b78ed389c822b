/*
 * Toggles the suspend policy of the COBOL breakpoint found in the current structured selection
 * between the values 1 and 2. isEnabled stores the first such breakpoint for execute to use. Once
 * updateElement has supplied the menu element, isEnabled also relabels it from the breakpoint's
 * current policy.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Handler to configure Breakpoint suspend policy.
 * 
 *
 */

public class CobolBreakpointSuspendPolicyHandler extends AbstractHandler implements IElementUpdater
{
	private ICobolBreakpoint breakpt;
	private UIElement uiElement;

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		try
		{
			// Only the value 1 goes to 2; any other value, including 2, is set to 1, so repeated
			// runs alternate.
			if(breakpt.getSuspendPolicy() == 1)
			{
				breakpt.setSuspendPolicy(2);
			}
			else
			{
				breakpt.setSuspendPolicy(1);
			}
		} catch (CoreException e)
		{
		      // A failure to read or write the policy is reported to the user in an error dialog
		      // rather than rethrown.
		      ExceptionHandler.handleException(  e, CDIDebugUIPlugin.getActiveWorkbenchShell(), LocaleMessages.CobolBreakpointSuspendPolicyHandler_BreakpointConfig, LocaleMessages.CobolBreakpointSuspendPolicyHandler_BreakpointExceptions);

		}
		return null;
	}
	

	public boolean isEnabled()
	{
		ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if(selection instanceof IStructuredSelection) 
		{
			for (Object element : ((IStructuredSelection)selection).toArray())
			{
				if(element instanceof ICobolBreakpoint)
				{
					breakpt = (ICobolBreakpoint)element;
					try {
		        			if (uiElement != null)
		        			{
		        				// Policy 1 selects the thread label and every other value the VM
		        				// label; the text is set during isEnabled, so it reflects the
		        				// policy as of the last evaluation.
		        				if(breakpt.getSuspendPolicy() == 1)
		        				{
		        					uiElement.setText(LocaleMessages.CobolBreakpointSuspendPolicyHandler_SuspendThread);
		        				}
		        				else
		        				{
		        					uiElement.setText(LocaleMessages.CobolBreakpointSuspendPolicyHandler_SuspendVM);
		        				}
		        			}
					} catch (CoreException e) { e.printStackTrace(); }
					// The handler is enabled as soon as one COBOL breakpoint is selected, even if
					// the label update failed.
					return true;
				}
			}
		}

		return false;
	}

	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		uiElement = element;
	}
}
