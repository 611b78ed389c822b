/*
 * Renames generated Java members to camel-case names in the selected Java sources, using the Java
 * rename refactorings with reference updates. execute walks the structured selection inside a
 * workspace operation shown in a cancelable progress dialog, and passes each file to
 * refactorElasticSource. That method finds the type named after the file and its nested Wrk, Lnk
 * and Fil types, and maps chosen methods and all of those fields to new names through the two
 * strip helpers. It then calls refactor once per element. refactor skips names that are already
 * taken, then builds and performs the rename, and afterwards the matching file in the project's
 * resources folder is refreshed.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.refactoring.descriptors.RenameJavaElementDescriptor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Refactors elastic java.
 *
 */
public class RefactorJavaHandler extends AbstractHandler {
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The selection comes from the event; anything other than a structured selection makes the
        // command do nothing.
        ISelection objSel = HandlerUtil.getCurrentSelection(event);
        if (objSel instanceof IStructuredSelection) {
            // The size is read up front so the progress monitor gets one unit of work per selected
            // item.
            final int size = ((IStructuredSelection) objSel).size();
            final Iterator selIterator = ((IStructuredSelection) objSel).iterator();
            try {
                WorkspaceModifyDelegatingOperation wmd = new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress() {
                    public void run(IProgressMonitor progress) {
                        progress.beginTask(LocaleMessages.Refactor_Processing, size);
                        while (selIterator.hasNext()) {
                            IFile file = null;
                            Object obj = selIterator.next();
                            // A compilation unit is mapped to a workspace file through its
                            // resource's file-system location; any other item is cast straight to
                            // IFile.
                            if (obj instanceof ICompilationUnit) {
                                IResource resource = Platform.getAdapterManager().getAdapter(obj, IResource.class);
                                if (resource != null) {
                                    IPath path = resource.getLocation();
                                    file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
                                }
                            } else {
                                file = (IFile) obj;
                            }
                            try {
                                refactorElasticSource(file, progress);
                                // Refreshing at depth zero picks up the rewritten file itself.
                                file.refreshLocal(0, null);
                            } catch (InterruptedException ignore) {
                                // Handle Cancel
                                break;
                            } catch (CoreException ignore) {
                                // A workspace error, like a cancel, stops processing of all
                                // remaining items, not just this one.
                                break;
                            }
                            progress.worked(1);
                        }
                        progress.done();
                    }

                });
                try {
                    // Runs in the UI thread (fork false) with cancel enabled; an exception thrown
                    // out of the runnable arrives wrapped in InvocationTargetException and is
                    // logged to the plug-in log.
                    new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(false, true, wmd);
                } catch (InterruptedException ignore) {
                } catch (InvocationTargetException e) {
                    Status s = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                            CobolCore.getResourceString("RefactorJavaHandler.internal_error"), e);
                    CobolCore.getPlugin().getLog().log(s);
                }
            } catch (Exception e) {
                // Failures in building the operation or the dialog are shown to the user rather
                // than logged.
                MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
                mb.setMessage(e.getMessage());
                mb.open();
            }
        }
        return null;
    }

    private void refactorElasticSource(IFile file, IProgressMonitor progress) throws InterruptedException, JavaModelException {
        IProject proj = file.getProject();
        // The resources folder path is resolved as a workspace member and cast to a folder, which
        // the finally block then refreshes.
        String resrc = CobolCore.getResourcesFolder(proj);
        IFolder copylibFolder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(resrc);
        String srcName = file.getName();
        try {
            IJavaProject javaProject = JavaCore.create(proj);
            // The type name is the file name without its .java suffix, e.g. Pgm01.java gives
            // Pgm01, looked up across the whole Java project.
            String name = Paths.get(file.getName()).getFileName().toString().replaceFirst("\\.java$", "");
            IType type = javaProject.findType(name);
            // Keyed by element, so each method or field is renamed at most once.
            Map<IJavaElement, String> refElems = new HashMap<IJavaElement, String>();
            IMethod[] methods = type.getMethods();
            for (IMethod method : methods) {
                if (method.getElementName().startsWith("main_paragraph")) {
                    // Only methods starting with main_paragraph or an underscore are renamed.
                    // Upper-case _OF_ is lowered first because the camel-case pattern only matches
                    // lower-case segments, e.g. main_paragraph becomes mainParagraph.
                    refElems.put(method, stripCamelCaseMethod(method.getElementName().replaceAll("_OF_", "_of_")));
                } else if (method.getElementName().startsWith("_")) {
                    // The leading underscore is dropped before conversion, e.g. _1000_read_file
                    // becomes 1000ReadFile, and an underscore is put back when the result starts
                    // with a digit, giving _1000ReadFile, since a Java identifier cannot start
                    // with one.
                    String mtd = stripCamelCaseMethod(method.getElementName().substring(1).replaceAll("_OF_", "_of_"));
                    if (mtd.matches("^[0-9]+.*"))
                        mtd = "_" + mtd;
                    refElems.put(method, mtd);
                }
            }
            // All fields of the nested Wrk, Lnk and Fil types are renamed; a nested type that is
            // not found is skipped.
            IType wType = javaProject.findType(name + ".Wrk");
            if (wType != null) {
                IField[] fields = wType.getFields();
                for (IField field : fields) {
                    refElems.put(field, stripCamelCase(field.getElementName()));
                }
            }
            IType lType = javaProject.findType(name + ".Lnk");
            if (lType != null) {
                IField[] fields = lType.getFields();
                for (IField field : fields) {
                    refElems.put(field, stripCamelCase(field.getElementName()));
                }
            }
            IType fType = javaProject.findType(name + ".Fil");
            if (fType != null) {
                IField[] fields = fType.getFields();
                for (IField field : fields) {
                    refElems.put(field, stripCamelCase(field.getElementName()));
                }
            }
            Set<Entry<IJavaElement, String>> s = refElems.entrySet();
            // HashMap iteration order is not defined, so renames run in no fixed order, and each
            // one updates references before the next starts.
            for (Entry<IJavaElement, String> e : s) {
                IJavaElement key = e.getKey();
                String value = e.getValue();
                if (key instanceof IMethod) {
                    refactor("org.eclipse.jdt.ui.rename.method", key, value, progress);
                } else if (key instanceof IField) {
                    refactor("org.eclipse.jdt.ui.rename.field", key, value, progress);
                }
            }
        } catch (Exception ex) {
            // Any exception ends renaming for this file, even after some members were already
            // renamed. It is shown in a dialog and logged, and the selection loop then goes on to
            // the next item.
            MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
            mb.setText(LocaleMessages.Refactor_ErrorTitle);
            mb.setMessage(LocaleMessages.Refactor_ParseError + ", msg='" + ex.getMessage() + "'");
            mb.open();
            Status s = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                    CobolCore.getResourceString("RefactorJavaHandler.internal_error"), ex);
            CobolCore.getPlugin().getLog().log(s);
        } finally {
            // Both refreshes run even after a failure, each with its own catch, so a failure in
            // the first does not skip the second.
            try {
                // Looks for a resource with the source's own file name directly inside the
                // resources folder.
                IResource elastic = copylibFolder.findMember(srcName);
                if (elastic != null) {
                    elastic.refreshLocal(0, progress);
                }
            } catch (CoreException ce) {
                Status s = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                        CobolCore.getResourceString("RefactorJavaHandler.internal_error"), ce);
                CobolCore.getPlugin().getLog().log(s);
            }
            try {
                copylibFolder.refreshLocal(IResource.DEPTH_INFINITE, progress);
            } catch (CoreException ce2) {
                Status s = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                        CobolCore.getResourceString("RefactorJavaHandler.internal_error"), ce2);
                CobolCore.getPlugin().getLog().log(s);
            }
        }
    }

    private String stripCamelCase(String source) {
        // Each underscore followed by a lower-case letter and at least one more lower-case letter
        // or digit becomes that segment capitalised, e.g. ws_rec_count becomes wsRecCount. A
        // one-letter segment such as _a, and upper-case segments, stay as they are.
        Pattern pattern = Pattern.compile("_([a-z])([a-z0-9]+)");
        Matcher matcher = pattern.matcher(source);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, matcher.group(1).toUpperCase() + matcher.group(2));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String stripCamelCaseMethod(String source) {
        // Same conversion as stripCamelCase, applied to method names.
        Pattern pattern = Pattern.compile("_([a-z])([a-z0-9]+)");
        Matcher matcher = pattern.matcher(source);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, matcher.group(1).toUpperCase() + matcher.group(2));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private void refactor(String id, IJavaElement javaElement, String memberName, IProgressMonitor progress) throws CoreException {
        // A member whose new name is already taken in its type keeps its name, so that no two
        // members end up with the same name.
        IType owner = ((IMember) javaElement).getDeclaringType();
        // For methods the check uses the same parameter types, so an overload with a different
        // signature does not count as a clash.
        if (javaElement instanceof IField ? owner.getField(memberName).exists()
                : owner.getMethod(memberName, ((IMethod) javaElement).getParameterTypes()).exists()) {
            return;
        }
        // init descriptor
        RefactoringStatus status = new RefactoringStatus();
        // The id picks the rename contribution for methods or for fields; its descriptor is cast
        // to the Java rename descriptor.
        RenameJavaElementDescriptor descriptor = (RenameJavaElementDescriptor) RefactoringCore.getRefactoringContribution(id)
                .createDescriptor();
        descriptor.setFlags(589824);
        descriptor.setProject(javaElement.getJavaProject().getProject().getName());
        // References across the project are updated along with the declaration.
        descriptor.setUpdateReferences(true);
        descriptor.setJavaElement(javaElement);
        descriptor.setNewName(memberName);
        Refactoring refactoring = descriptor.createRefactoring(status);
        // perform refactoring
        refactoring.checkInitialConditions(progress);
        // The refactoring API expects both condition checks before createChange; the change is
        // then created and applied in one step.
        refactoring.checkFinalConditions(progress);
        refactoring.createChange(progress).perform(progress);
    }

}
