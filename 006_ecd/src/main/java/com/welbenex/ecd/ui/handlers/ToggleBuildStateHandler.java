/*
 * Toggles the COBOL build setup of each selected project by rewriting its build spec. For a
 * project without the COBOL builder, any Java builder and matching external tool entries are
 * removed, and the COBOL builder followed by the Java builder is put first. For a project that
 * already has it, both builders and those external tool entries are removed. Failures are printed,
 * and the loop goes on to the next project.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ToggleBuildStateHandler extends AbstractHandler {

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The selection comes from the active workbench window rather than from the event; items
        // that are not projects are ignored.
        final ISelection sel = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
        if (sel instanceof IStructuredSelection) {
            for (Object obj : ((IStructuredSelection) sel).toArray()) {
                if (obj instanceof IProject) {
                    IProject prj = (IProject) obj;
                    boolean removeIt = false;
                    try {
                        IProjectDescription desc = prj.getDescription();
                        ICommand[] buildSpec = desc.getBuildSpec();
                        // removeIt ends up true when the COBOL builder is absent, and in that case
                        // the builders are added, not removed.
                        removeIt = true;
                        for (ICommand command : buildSpec) {
                            if (command.getBuilderName().equals("com.welbenex.ecd.core.cobolbuilder")) {
                                removeIt = false;
                                break;
                            }
                        }
                        int bsRemove = 0;
                        // Entries to drop are set to null in place and counted, so the new array
                        // can be sized exactly.
                        for (int i = 0; i < buildSpec.length; i++) {
                            ICommand command = buildSpec[i];
                            if (command.getBuilderName().equals("org.eclipse.ui.externaltools.ExternalToolBuilder")) {
                                Map<String, String> args = command.getArguments();
                                String launchConfig = args.get("LaunchConfigHandle");
                                // External tool entries count only when their launch configuration
                                // handle points at one of the two builders' files under
                                // .externalToolBuilders.
                                if (args != null && launchConfig != null && (launchConfig.startsWith("<project>/.externalToolBuilders/com.welbenex.ecd.core.cobolbuilder") || launchConfig.startsWith("<project>/.externalToolBuilders/org.eclipse.jdt.core.javabuilder"))) {
                                    buildSpec[i] = null;
                                    bsRemove++;
                                }
                            } else if (command.getBuilderName().equals("com.welbenex.ecd.core.cobolbuilder") || command.getBuilderName().equals("org.eclipse.jdt.core.javabuilder")) {
                                // Also when turning on: a Java builder already there is dropped here and added
                                // again below, so the project never has two.
                                buildSpec[i] = null;
                                bsRemove++;
                            }
                        }
                        int idx = 0;
                        ICommand[] newSpecs;
                        if (removeIt) {
                            // Example: [javabuilder, X] gives removeIt true and one removal, so 2
                            // - 1 + 2 = 3 slots, filled as [cobolbuilder, javabuilder, X].
                            newSpecs = new ICommand[buildSpec.length - bsRemove + 2];
                            ICommand outputBuilder = desc.newCommand();
                            outputBuilder.setBuilderName("com.welbenex.ecd.core.cobolbuilder");
                            newSpecs[idx++] = outputBuilder;
                            ICommand inputBuilder = desc.newCommand();
                            inputBuilder.setBuilderName("org.eclipse.jdt.core.javabuilder");
                            newSpecs[idx++] = inputBuilder;
                        } else {
                            // Example: [javabuilder, cobolbuilder, X] gives removeIt false and two
                            // removals, leaving just [X].
                            newSpecs = new ICommand[buildSpec.length - bsRemove];
                        }
                        // Kept entries follow any added builders in their original order, skipping
                        // the nulled slots.
                        for (ICommand spec : buildSpec) {
                            if (spec == null) continue;
                            newSpecs[idx++] = spec;
                        }
                        desc.setBuildSpec(newSpecs);
                        // Nothing is written to the project until the new spec is complete.
                        prj.setDescription(desc, null);
                    } catch (CoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
}
