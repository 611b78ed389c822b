package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;

// a COBOL project as the property pages and wizards see it: the project with the COBOL nature
public interface ICobolProject extends IAdaptable {

   /**
    * The project that carries the COBOL nature.
    */
   IProject getProject();
}
