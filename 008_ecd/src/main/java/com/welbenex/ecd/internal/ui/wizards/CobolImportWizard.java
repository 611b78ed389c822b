/*
 * Import wizard with a single page that does the work; performFinish just returns that page's
 * finish result. The constructor attaches a CobolImportWizard dialog-settings section and creates
 * it on first use. init must store the workbench and selection before addPages builds the page
 * from them.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CobolImportWizard extends Wizard implements IImportWizard {

	private static final String PREFIX = "CobolImportWizard"; //$NON-NLS-1$
	private static final String TITLE = PREFIX + ".title"; //$NON-NLS-1$

	private static final String PGM = "CobolImportWizard";//$NON-NLS-1$

	private IWorkbench workbench;
	private IStructuredSelection selection;

	private WizardCobolResourceImportPage1 mainPage;

	public CobolImportWizard() {

		IDialogSettings workbenchSettings =
			((AbstractUIPlugin) CobolPlugin.getDefault())
			.getDialogSettings();
        IDialogSettings wizardSettings =
            workbenchSettings.getSection(PREFIX);
        // Unlike the export wizard, the section is created right away, so dialog settings are set
        // from construction on.
        if (wizardSettings == null)
            wizardSettings = workbenchSettings.addNewSection(PREFIX);

        this.setDialogSettings(wizardSettings); 
	}

	/*
	 * @see Wizard#addPages
	 */
	public void addPages() {
		super.addPages();
		mainPage = new WizardCobolResourceImportPage1(workbench, selection);
		addPage(mainPage);
	}

	/**
	 * Initializes this creation wizard using the passed workbench and object
	 * selection.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		setWindowTitle(CobolPlugin.getResourceString(TITLE));
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_IMPORT_WIZ);

		// Lets the container show progress for operations that the page runs.
		setNeedsProgressMonitor(true);		
	}

	/*
	 * @see Wizard#performFinish
	 */
	public boolean performFinish() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM+ ".performFinish(): ");
		// A false result from the page keeps the wizard open.
		return mainPage.finish();
	}
}
