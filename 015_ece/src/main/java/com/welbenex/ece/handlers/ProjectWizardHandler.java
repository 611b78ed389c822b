/*
 * Opens the new-project wizard in a modal dialog. The wizard is first initialised with the
 * workbench and the current selection; a selection that is not structured is passed as null. The
 * dialog is created before its shell title is set, and the method returns null.
 */
package com.welbenex.ece.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ece.internal.ui.wizards.CreateProjectWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.handlers.HandlerUtil;

public class ProjectWizardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
        Object selection = null;
        
        CreateProjectWizard wizard = new CreateProjectWizard();
        if (wizard instanceof IWorkbenchWizard) {
            IStructuredSelection structuredSelection = null;
            
            // Convert the selection to a structured selection
            ISelection isel = HandlerUtil.getCurrentSelection(event);
            if (isel instanceof IStructuredSelection)
                structuredSelection = (IStructuredSelection)isel;

            ((IWorkbenchWizard)wizard).init(CobolPlugin.getDefault().getWorkbench(), structuredSelection);
        }
        
        WizardDialog dialog = new WizardDialog(CobolPlugin.getActiveWorkbenchShell(),
                (IWizard) wizard);
        // create() must come first; the shell used for the title does not exist until then.
        dialog.create();
        dialog.getShell().setText(LocaleMessages.CobolToolBarWizardHandler_New);
        dialog.open();
        // selection is never assigned, so the handler returns null.
        return selection;
	}

}
