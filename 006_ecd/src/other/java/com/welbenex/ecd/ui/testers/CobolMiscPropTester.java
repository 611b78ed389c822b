package com.welbenex.ecd.ui.testers;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.Launch;

/**
 * Property tester for the Debug perspective / Process list ( Debug/Console) 
 * Used to verify whether the context is an ECD launch ( as opposed to another
 * type ). This will determine the actions available in the right click menu context,(enablement)
 *    
 */


public class CobolMiscPropTester extends PropertyTester {
	 public final static String PROPERTY_IS_COBOLLAUNCH = "isCobolLaunch"; //$NON-NLS-1$

   
	 /** (non-Javadoc)
	 * @see org.eclipse.core.expressions.PropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 * Evaluates the receiver to see if it is type ECD
	 */
	public boolean test(Object receiver, String property, Object[] args,
			 Object expectedValue) {  
		 if (property.equalsIgnoreCase(PROPERTY_IS_COBOLLAUNCH)) {
            if (receiver instanceof Launch){
          	    try {
          		    
         	   // Launches that are terminated or disconnected are not COBOL launches for menu
         	   // enablement.
         	   if(((Launch) receiver).isTerminated()||(((Launch) receiver).isDisconnected()))
         		  return false;
          		   	// Only launch configuration types whose name ends in "COBOL Application"
          		   	// count; getType can throw CoreException, which yields false.
          		   	if ( !(((Launch) receiver).getLaunchConfiguration().getType().getName().endsWith("COBOL Application")))
          		   	return false;
         	   
              return true;
           } catch (CoreException e) {
              e.printStackTrace();
           }
        }
         return false;
      }
    return false;
   }

}
