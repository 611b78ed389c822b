package com.welbenex.ecd.debug.ui;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;

public class CobolSourceLookupDirector extends JavaSourceLookupDirector {

	/**
	 * COBOL stack frames resolve to the workspace source resource when its
	 * project is open (making sure the COBOL editor is associated with its
	 * extension), otherwise to the external source resource. Everything else is
	 * handled by the Java source lookup.
	 */
	@Override
	public Object getSourceElement(Object element) {

		if (element instanceof ICobolStackFrame) {

			ICobolStackFrame cobolFrame = (ICobolStackFrame) element;

			if (!cobolFrame.isCobolSource()) {
				return super.getSourceElement(element);
			}

			// Only COBOL-source frames reach this point; a null resource or a closed project falls
			// through to the external source resource.
			IResource resource = CDIDebugModel.getSourceResource((ICobolStackFrame) element);
			if (resource != null && resource.getProject().isOpen()) {

				IEditorDescriptor defaultEditor = PlatformUI.getWorkbench().getEditorRegistry()
						.getDefaultEditor(resource.getName());
				// The mapping is added only when the default editor for the file name is not the
				// COBOL editor, and only for names with an extension, so "PROG" with no extension
				// is returned unmapped.
				if ((defaultEditor == null
						|| !defaultEditor.getId().equalsIgnoreCase("com.welbenex.ecd.ui.coboleditor"))
						&& resource.getFileExtension() != null) {
					associateFileToEditor(resource.getFileExtension());
				}
				return resource;
			} else {
				return CDIDebugModel.getExternalSourceResource((ICobolStackFrame) element);
			}
		}
		return super.getSourceElement(element);
	}

	/**
	 * Maps the extension to the COBOL editor and appends the mapping to the registry's list. It
	 * returns without registering anything when setDefaultEditor cannot be found or invoked.
	 */
	private void associateFileToEditor(String extension) {

		String editorId = "com.welbenex.ecd.ui.coboleditor";
		EditorRegistry editorReg = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
		EditorDescriptor editor = (EditorDescriptor) editorReg.findEditor(editorId);

		final FileEditorMapping mapping = new FileEditorMapping(extension);
		mapping.addEditor(editor);

		// setDefaultEditor takes an IEditorDescriptor on newer platforms and an
		// EditorDescriptor on older ones, so it is looked up reflectively.
		boolean isNeonOrgreater = true;
		try {
			Method method = null;
			try {
				// Lookup tries the IEditorDescriptor signature first and falls back to the
				// EditorDescriptor one; the flag records which of the two was found.
				method = mapping.getClass().getMethod("setDefaultEditor", IEditorDescriptor.class);
			} catch (NoSuchMethodException e) {
				isNeonOrgreater = false;
				try {
					method = mapping.getClass().getMethod("setDefaultEditor", EditorDescriptor.class);
				} catch (NoSuchMethodException e1) {
					if (Display.getDefault().getActiveShell() != null)
						MessageDialog.openWarning(Display.getDefault().getActiveShell(), "File Mapping",
								"Unable to map file extension :" + extension);
					e1.printStackTrace();
					return;
				}
			}
			if(isNeonOrgreater)
				method.invoke(mapping, editor);
			else
				method.invoke(mapping, (EditorDescriptor) editor);
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}

		// Get the existing mappings
		IFileEditorMapping[] tmpfileEditorMapping = editorReg.getFileEditorMappings();
		// Get a new array containing the updated mappings
		final FileEditorMapping[] newMappings = new FileEditorMapping[tmpfileEditorMapping.length + 1];

		for (int i = 0; i < tmpfileEditorMapping.length; i++) {
			newMappings[i] = (FileEditorMapping) tmpfileEditorMapping[i];
		}

		newMappings[tmpfileEditorMapping.length] = mapping;

		// The editor registry must be updated from the UI thread
		Runnable runnable2 = new Runnable() {
			public void run() {
				editorReg.setFileEditorMappings(newMappings);
			}
		};
		// syncExec blocks until the registry has been updated, so the mapping is in place before
		// the resource is returned to the caller.
		Display.getDefault().syncExec(runnable2);

		return;

	}

}
