/*
 * Opens one of four COBOL creation wizards in a dialog, chosen by a command parameter. A wizard
 * that is an IWorkbenchWizard is first given the workbench and the current selection. The
 * selection is passed only when it is structured and is null otherwise. The wizard is then shown
 * in a WizardDialog with a localized title.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.wizards.CreateProjectWizard;
import com.welbenex.ecd.internal.ui.wizards.NewCobolCopyfileCreationWizard;
import com.welbenex.ecd.internal.ui.wizards.NewCobolProgramCreationWizard;
import com.welbenex.ecd.internal.ui.wizards.NewJCLCreationWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.handlers.HandlerUtil;

public class CobolToolBarWizardHandler extends AbstractHandler {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// equals is called on this value directly, so the parameter must be present.
		String param = event.getParameter("com.welbenex.ecd.ui.commands.cobolwizards.param");

		Object wizard = null;
		if (param.equals("newCopyFile")){
			wizard = new NewCobolCopyfileCreationWizard();
		}else if (param.equals("newCobolProgram")){
			wizard = new NewCobolProgramCreationWizard();
		}else if(param.equals("newCobolProject")){
			wizard = new CreateProjectWizard();
		}else if(param.equals("newJCL")){
			wizard = new NewJCLCreationWizard();
		}

		if (wizard instanceof IWorkbenchWizard) {
			// Stays null for a selection that is not structured, such as a text selection.
			IStructuredSelection selection = null;
			ISelection sel = HandlerUtil.getCurrentSelection(event);
			if (sel instanceof IStructuredSelection) {
				selection = (IStructuredSelection) sel;
			}
	
			((IWorkbenchWizard) wizard).init(CobolPlugin.getDefault()
					.getWorkbench(), selection);
		}
	
		Shell shell = CobolPlugin.getActiveWorkbenchShell();
		final WizardDialog dialog = new WizardDialog(shell, (IWizard) wizard);
		// create builds the dialog's shell, so the title can be set only after this call and
		// before open.
		dialog.create();
	
		dialog.getShell().setText(LocaleMessages.CobolToolBarWizardHandler_New);
	
		// The return code of open is ignored; execute always returns null.
		dialog.open();

		return null;
	}
}
