/*
 * Shows a COBOL program outline as a tree inside the workbench outline view. The page keeps the
 * last file passed to setInput and hands it to the tree viewer both in createControl and on later
 * setInput calls, so input may arrive before or after the control exists. Double-clicking a node
 * runs CobolOutlineOpenAction with the page's site and the viewer. Collapsing any node marks the
 * viewer with a "collapse" data flag. Selection, control and focus requests go straight to the
 * viewer, and are ignored or answered with null once there is no live control.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.io.File;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Handles display of program outline in a view.
 */
public class CobolOutlineViewPage extends Page implements IContentOutlinePage {

    private TreeViewer outlineTreeViewer;
    private ListenerList selectionChangedListeners = new ListenerList();
    /**
     * Last file given to setInput, kept so that createControl can apply it when setInput ran
     * before the viewer existed.
     */
    private File inputFile;
    /**
     * Kept so that dispose can detach the same collapse listener that createControl registered.
     */
    private ITreeViewerListener listener;

    public CobolOutlineViewPage(CobolEditor editor) {
        super();
    }

    @Override
    public void dispose() {
        // The viewer is null when createControl never ran, so the listener is only removed if it
        // was actually built.
        if (outlineTreeViewer != null) {
            outlineTreeViewer.removeTreeListener(listener);
        }

        super.dispose();
    }

    /**
     * Creates a tree viewer to display outline.
     * @param parent the composite the tree viewer is created in.
     */
    @Override
    public void createControl(Composite parent) {
        outlineTreeViewer = new TreeViewer(parent, 2836);
        outlineTreeViewer.setLabelProvider(new CobolOutlineLabelProvider());
        outlineTreeViewer.setContentProvider(new CobolOutlineContentProvider(true));
        // Uses whatever file setInput stored earlier, which is null if no file has been set yet.
        outlineTreeViewer.setInput(inputFile);
        outlineTreeViewer.addDoubleClickListener(e -> new CobolOutlineOpenAction(getSite().getPage(), outlineTreeViewer).run());

        // Flag the viewer once a tree node has been collapsed.
        listener = new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                // The flag is stored on the viewer under the key "collapse", where other code can
                // read it with getData, and it is never reset in this class.
                outlineTreeViewer.setData("collapse", true);
            }
        };

        outlineTreeViewer.addTreeListener(listener);
    }

    /**
     * Set the outline content using a file pointer. The program outline
     * is generated based on that file.
     */
    public void setInput(File inputFile) {
        this.inputFile = inputFile;
        // Before createControl, or after the control is disposed, only the field is updated, and
        // the file is applied when the control is next created.
        if (outlineTreeViewer != null && !outlineTreeViewer.getControl().isDisposed()) {
            outlineTreeViewer.setInput(inputFile);
        outlineTreeViewer.addDoubleClickListener(e -> new CobolOutlineOpenAction(getSite().getPage(), outlineTreeViewer).run());
        }
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionChangedListeners.add(listener);
    }

    @Override
    public ISelection getSelection() {
        // Returns null rather than an empty selection when there is no live viewer.
        if (outlineTreeViewer != null && !outlineTreeViewer.getControl().isDisposed()) {
            return outlineTreeViewer.getSelection();
        } else {
            return null;
        }
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionChangedListeners.remove(listener);
    }

    @Override
    public void setSelection(ISelection selection) {
        if (outlineTreeViewer != null && !outlineTreeViewer.getControl().isDisposed()) {
            outlineTreeViewer.setSelection(selection);
        }
    }

    @Override
    public Control getControl() {
        if (outlineTreeViewer != null && !outlineTreeViewer.getControl().isDisposed()) {
            return outlineTreeViewer.getControl();
        } else {
            return null;
        }
    }

    @Override
    public void setFocus() {
        // Focus requests are dropped silently until the control exists.
        if (outlineTreeViewer != null && !outlineTreeViewer.getControl().isDisposed()) {
            outlineTreeViewer.getControl().setFocus();
        }
    }
}
