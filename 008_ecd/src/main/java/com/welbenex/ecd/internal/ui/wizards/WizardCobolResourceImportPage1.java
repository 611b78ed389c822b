package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceImportPage1;

// imports files from the file system into a project folder (the IDE's file system import page)
@SuppressWarnings("restriction")
public class WizardCobolResourceImportPage1 extends WizardFileSystemResourceImportPage1 {

   public WizardCobolResourceImportPage1(IWorkbench workbench, IStructuredSelection selection) {
      super(workbench, selection);
   }
}
