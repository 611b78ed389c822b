package com.welbenex.ecd.internal.ui.wizards;

// the new-project wizard's first page: the project's name and location (the IDE's page)
public class WizardNewProjectCreationPage extends org.eclipse.ui.dialogs.WizardNewProjectCreationPage {

   public WizardNewProjectCreationPage(String pageName) {
      super(pageName);
   }
}
