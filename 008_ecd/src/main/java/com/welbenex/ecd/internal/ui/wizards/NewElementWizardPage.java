package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.jface.operation.IRunnableWithProgress;

// a wizard page that shows a status (updateStatus, from JDT's page) and gives the runnable that does its work
public abstract class NewElementWizardPage extends org.eclipse.jdt.ui.wizards.NewElementWizardPage {

   public NewElementWizardPage(String name) {
      super(name);
   }

   /**
    * The page's work as a runnable that takes a progress monitor.
    */
   public abstract IRunnableWithProgress getRunnable();
}
