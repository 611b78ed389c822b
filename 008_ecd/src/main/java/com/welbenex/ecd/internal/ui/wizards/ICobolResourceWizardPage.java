package com.welbenex.ecd.internal.ui.wizards;

// a page of the COBOL export wizard, told when the wizard finished (to keep its settings)
public interface ICobolResourceWizardPage {

   /**
    * True lets the wizard go on finishing; both pages here only save their settings.
    */
   boolean finish();
}
