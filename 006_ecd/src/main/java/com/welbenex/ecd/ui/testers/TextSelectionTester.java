package com.welbenex.ecd.ui.testers;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.text.ITextSelection;

/**
 * Property tester for the COBOL editor so as to suppport command enablement and
 * disablement for items in the Text Editor menus.  
 */


public class TextSelectionTester extends PropertyTester {
	private final static String NonEmptyProperty= "nonEmpty"; //$NON-NLS-1$

	/**
	 * A selection counts as non-empty when its length is non-zero, whatever its offset.
	 */
	public boolean	nonEmpty(final ITextSelection selection) {
		return 	(selection.getLength() != 0);
	}
	/** (non-Javadoc)
	 * @see org.eclipse.core.expressions.PropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(final Object receiver, final String property, final Object[] args,  final Object expectedValue) {
		
		if(receiver instanceof ITextSelection)
		{
			// The property name match is case-sensitive, unlike the other testers.
			if (NonEmptyProperty.equals(property))
				return nonEmpty((ITextSelection)receiver);
		}
		return false;
	}

}
