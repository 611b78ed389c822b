/*
 * Flags projects that have the COBOL nature but lack the COBOL builder or the Java builder in
 * their build spec, adding an overlay image and a " [Build Disabled]" suffix. The listener and
 * dispose methods do nothing, and isLabelProperty returns false, so property changes never ask for
 * this label to be redrawn.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.CobolPluginImages;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

public class ProjectLabelDecorator implements ILightweightLabelDecorator {

    @Override
    public void addListener(ILabelProviderListener listener) {}

    @Override
    public void dispose() {}

    @Override
    public boolean isLabelProperty(Object element, String property) { return false; }

    @Override
    public void removeListener(ILabelProviderListener listener) {}

    @Override
    public void decorate(Object element, IDecoration decoration) {
        // Files, folders and other non-project elements get no decoration.
        if (!(element instanceof IProject)) return;
        
        IProject project = (IProject) element;
        try {
            if (project.hasNature("com.welbenex.ecd.core.cobolnature")) {
                // Check if both the COBOL builder and the Java builder are present
                ICommand[] commands = project.getDescription().getBuildSpec();
                boolean hasCobolBuilder = false;
                boolean hasJavaBuilder = false;
                
                // Builder names are compared exactly; a repeated entry just sets the same flag
                // again.
                for (ICommand command : commands) {
                    if (command.getBuilderName().equals("com.welbenex.ecd.core.cobolbuilder")) {
                        hasCobolBuilder = true;
                    } else if (command.getBuilderName().equals("org.eclipse.jdt.core.javabuilder")) {
                        hasJavaBuilder = true;
                    }
                }
                
                // Either builder missing is enough: a COBOL builder with no Java builder still
                // gets the overlay.
                if (!hasCobolBuilder || !hasJavaBuilder) {
                    decoration.addOverlay(CobolPluginImages.DESC_NO_BUILD);
                    decoration.addSuffix(" [Build Disabled]");
                }
            }
        } catch (CoreException e) {
            // When the nature or description cannot be read, the trace is printed and no overlay
            // or suffix is added.
            e.printStackTrace();
        }
    }
}
