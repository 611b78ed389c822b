/*
 * Command handler that opens the COBOL capability wizard for the project in the current selection.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.wizards.CobolCapabilityWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

// opens the wizard that gives the selected project the COBOL folders and natures
public class AddCobolCapabilityHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		// A selection that is not structured ends the command without opening anything.
		if (!(sel instanceof IStructuredSelection)) return null;
		IProject project = Adapters.adapt(((IStructuredSelection) sel).getFirstElement(), IProject.class);
		// Adapters.adapt yields null when the first element neither is nor adapts to a project,
		// and then nothing opens.
		if (project == null) return null;
		CobolCapabilityWizard wizard = new CobolCapabilityWizard();
		// The wizard receives the whole selection and the project taken from its first element.
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) sel, project);
		new WizardDialog(HandlerUtil.getActiveShell(event), wizard).open();
		return null;
	}
}
