/*
 * Answers the isCobolCopyFile property test that decides whether the copylib context menu item is
 * enabled. It looks at the active editor rather than at the receiver. It reports true only when
 * that editor shows a workspace file that CobolCore accepts as COBOL and whose file-system path
 * contains "copylib".
 */
package com.welbenex.ecd.ui.testers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

public class CobolExtensionsTester extends PropertyTester {

	public static final String PROPERTY_IS_COPYFILE = "isCobolCopyFile";

	/**
	 * Constructor for CobolExtensionsTester 
	 */
	public CobolExtensionsTester() {
		super();
	}

	/**
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
	 *      java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {

		/*
		 * Called HERE to determine if the copylib context menu item will be enabled
		 * or disabled/removed.
		 */
		if (property.equalsIgnoreCase(PROPERTY_IS_COPYFILE)) {

			// The cast assumes the active editor is a CobolEditor, and any other editor type
			// raises ClassCastException.
			CobolEditor activeEditor   = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if(activeEditor.getEditorInput() instanceof IFileEditorInput){
				IFileEditorInput ife = (IFileEditorInput)activeEditor.getEditorInput();				
				if(CobolCore.isCobolFile(ife.getFile()) 
						&& URIUtil.toPath(ife.getFile().getLocationURI()).toOSString().contains("copylib")){
					return true;
				} else
					return false;
			} else {
				return false;
			}
		}
		// Any other property name, compared ignoring case, yields false.
		return false;
	}

}
