/*
 * Shows COBOL reference search results as a tree of project, program, file and matched line. Three
 * maps hold each node's sorted children; insert fills them, walking up from a line to its project
 * and optionally adding nodes to the viewer. The content provider reads only these maps, and
 * setting new input clears them and rebuilds them from every element of the result. The label
 * provider prints line numbers and highlights each match, and showMatch opens the file in the
 * COBOL editor and selects the matched line. configureTreeViewer must run first, because insert
 * and clear use the viewer it stores.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * {@link CobolRefResultPage} implementation for Text References Search
 */

@SuppressWarnings("restriction")
public class CobolRefResultPage extends AbstractTextSearchViewPage {

	private TreeViewer fTreeViewer;
	/**
	 * Set by the content provider's inputChanged; elementsChanged and the label provider read
	 * match counts and matches from it.
	 */
	CobolReferenceResults cobolRR;

	ITreeContentProvider fContentProvider;
	ILabelProvider fLabelProvider;

	IStructuredContentProvider tcontentProvider;

	/**
	 * A TreeSet keeps children in their natural order and ignores an element that compares equal
	 * to one already present, so each node appears once under its parent.
	 */
	private Map<ProjectElement, SortedSet> projectChildrenMap = new HashMap<ProjectElement, SortedSet>();
	private Map<ProgramElement, SortedSet> programChildrenMap = new HashMap<ProgramElement, SortedSet>();
	private Map<FileElement, SortedSet> fileChildrenMap = new HashMap<FileElement, SortedSet>();

	private final static Object[] EMPTY_ARRAY = new Object[0];
	/**
	 * Display.getCurrent() is null off the UI thread, so this class has to be first loaded on the
	 * UI thread.
	 */
	static Color backGray = Display.getCurrent().getSystemColor(15);
	/**
	 * Created once per class and shared by every row of every page instance.
	 */
	private static Image lineImg = CobolPluginImages.DESC_REFERENCE_LINEMATCH
			.createImage();
	private static Image fileImg = CobolPluginImages.DESC_REFERENCE_FILEMATCH
			.createImage();
	private static Image progImg = CobolPluginImages.DESC_REFERENCE_PROGMATCH
			.createImage();
	private static Image projImg = CobolPluginImages.DESC_REFERENCE_PROJMATCH
			.createImage();

	/**
	 * Create a new {@link CobolRefResultPage}
	 */
	public CobolRefResultPage() {
		// Tree layout only, which is why configureTableViewer does nothing.
		super(AbstractTextSearchViewPage.FLAG_LAYOUT_TREE);
	}

	/*
	 * @see AbstractTextSearchViewPage#canRemoveMatchesWith(ISelection)
	 */
	@Override
	protected boolean canRemoveMatchesWith(ISelection selection) {
		// Returning false keeps the view's remove-match actions unavailable for any selection.
		return false;
	}

	/*
	 * @see AbstractTextSearchViewPage#showMatch(Match,int,int,boolean)
	 */
	@Override
	protected void showMatch(Match match, int currentOffset, int currentLength,
			boolean activate) throws PartInitException {

		// A match is only opened when the view asks for activation; otherwise nothing happens.
		if (!activate)
			return;

		if (match instanceof CobolReferenceMatch) {
			CobolReferenceMatch cbMatch = (CobolReferenceMatch) match;
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();

			LineElement lineElement = (LineElement)cbMatch.getElement();
			
			// getFileForLocation returns null for a path outside the workspace, and the else
			// branch then opens the file from the local file system by URI.
			Path path = new Path(lineElement.getFileElement().getFilePath());
			IFile alfile = ResourcesPlugin.getWorkspace().getRoot()
					.getFileForLocation(path);

			// Open editor window on the selection
			try {
				IEditorPart editor = null;
				if (alfile != null) {
					// IFile resource found -- open via this resource
					editor = IDE
							.openEditor(
									page,
									alfile,
									"com.welbenex.ecd.ui.coboleditor"); //$NON-NLS-1$
				} else {
					// No matching IFile resource found -- open via file store
					IFileStore fileStore = EFS.getLocalFileSystem().getStore(
							path);
					editor = IDE
							.openEditor(
									page,
									fileStore.toURI(),
									"com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
				}

				// Any other editor that opens the file is left as it is, and no line is selected.
				if (editor != null && (editor instanceof CobolEditor)) {

					CobolEditor cobolEditor = (CobolEditor) editor;

					IRegion line = null;
					try {
						// lineNo counts from 1 and document lines from 0, so lineNo 12 selects
						// line index 11; a line past the end throws BadLocationException, which
						// leaves the editor open without a selection.
						line = cobolEditor.getDocumentProvider()
								.getDocument(cobolEditor.getEditorInput())
								.getLineInformation(lineElement.lineNo - 1);
						if (line != null)
							cobolEditor.selectAndReveal(line.getOffset(), line
									.getLength());
					} catch (BadLocationException e) {
					}
				}
			} catch (PartInitException pie) {
			}
		}
	}

	@Override
	protected void elementsChanged(Object[] objects) {

		// Only LineElements that still have at least one match are inserted, and their tree nodes
		// are added right away.
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof LineElement)
				if (cobolRR.getMatchCount(objects[i]) > 0)
					insert((LineElement) objects[i], true);
		}
	}

	/**
	 * Replays every element of the result into the maps; a null result leaves them empty.
	 */
	void initialize(AbstractTextSearchResult result) {
		if (result != null) {
			Object[] elements = result.getElements();
			elementsChanged(elements);
		}
	}

	/**
	 * Records a matched line together with its file, program and project in
	 * the child maps, optionally adding the new nodes to the tree view.
	 * 
	 * @param lineElement
	 *            the matched line
	 * @param addNodes
	 *            whether the nodes should be added to the tree view
	 * 
	 */

	@SuppressWarnings("unchecked")
	private void insert(LineElement lineElement, boolean addNodes) {

		FileElement fileElement = lineElement.getFileElement();
		ProgramElement prgElement = fileElement.getProgram();
		ProjectElement prjElement = prgElement.getProject();
		
		SortedSet elements = null;
		// A project seen for the first time gets an empty child set and, when nodes are added, a
		// top-level node under the result input.
		if (projectChildrenMap.containsKey(prjElement))
			elements = projectChildrenMap.get(prjElement);
		else {
			elements = new TreeSet<ProgramElement>();
			projectChildrenMap.put(prjElement, elements);
			if (addNodes)
				fTreeViewer.add(cobolRR, prjElement);
		}
		
		
		// add is false when the program is already listed, so the existing project node is
		// refreshed instead of a duplicate being added; the file and line levels below follow the
		// same pattern.
		if( elements.add(prgElement)){
			if (addNodes)fTreeViewer.add(prjElement, prgElement);
		}
		else
			if (addNodes)fTreeViewer.refresh(prjElement);
		
		SortedSet children = null;		
		if (programChildrenMap.containsKey(prgElement))				
			children = programChildrenMap.get(prgElement);		
		else {
			children = new TreeSet<FileElement>();
			programChildrenMap.put(prgElement, children);
		}	
		
					
		if(children.add(fileElement)){
			if (addNodes)fTreeViewer.add(prgElement, fileElement);
		}
		else
			if (addNodes)fTreeViewer.refresh(prgElement);
		
		
		children = null;	
		if (fileChildrenMap.containsKey(fileElement))				
			children = fileChildrenMap.get(fileElement);		
		else {
			children = new TreeSet<LineElement>();
			fileChildrenMap.put(fileElement, children);
		}	
		
					
		if(children.add(lineElement)){
			if (addNodes)fTreeViewer.add(fileElement, lineElement);
		}
		else
			if (addNodes)fTreeViewer.refresh(fileElement);
		
		
	}

	/*
	 * @see AbstractTextSearchViewPage#clear()
	 */
	protected void clear() {
		// Empties both the model maps and the viewer, so later inserts start a fresh tree.
		projectChildrenMap.clear();
		programChildrenMap.clear();
		fileChildrenMap.clear();
		fTreeViewer.getTree().removeAll();
	}

	protected void configureTreeViewer(TreeViewer viewer) {

		this.fTreeViewer = viewer;

		// The provider is built once and reused if the viewer is configured again.
		if (fContentProvider == null) {

			fContentProvider = new ITreeContentProvider() {

				public void dispose() {

				}

				public void inputChanged(Viewer viewer, Object oldInput,
						Object newInput) {

					cobolRR = (CobolReferenceResults) newInput;

					// Fresh maps stop nodes from a previous input showing up under the new one.
					projectChildrenMap = new HashMap<ProjectElement, SortedSet>();

					programChildrenMap = new HashMap<ProgramElement, SortedSet>();

					fileChildrenMap = new HashMap<FileElement, SortedSet>();
					initialize(cobolRR);
				}

				 @SuppressWarnings("unchecked")
				public Object[] getElements(Object inputElement) {
					// keySet is never null, and HashMap order is unspecified, so top-level
					// projects are not sorted.
					Set elements = projectChildrenMap.keySet();
					if (elements == null)
						return EMPTY_ARRAY;
					return elements.toArray();
				}

				/*
				 * @see ITreeContentProvider#hasChildren(Object)
				 */
				public boolean hasChildren(Object element) {
					// Every non-line node reports children without checking the maps; getChildren
					// returns an empty array when none are stored.
					if (element instanceof LineElement)
						return false;
					return true;
				}

				public Object[] getChildren(Object parentElement) {

					Set elements = null;
					if (parentElement instanceof LineElement)
						return EMPTY_ARRAY;
					else if (parentElement instanceof FileElement)
						elements = fileChildrenMap.get(parentElement);
					else if (parentElement instanceof ProgramElement)
						elements = programChildrenMap.get(parentElement);

					else if (parentElement instanceof ProjectElement)
						elements = projectChildrenMap.get(parentElement);

					if (elements == null || elements.isEmpty())
						return EMPTY_ARRAY;
					return elements.toArray();
				}

				// Follows the same line, file, program, project chain that insert walks, so the
				// tree can reveal any node.
				public Object getParent(Object element) {
					if (element instanceof LineElement)
						return ((LineElement) element).getFileElement();
					else if (element instanceof FileElement)
						return ((FileElement) element).getProgram();
					else if (element instanceof ProgramElement)
						return ((ProgramElement) element).getProject();
					else if (element instanceof ProjectElement)
						return null;
					return null;
				}

			};
		}
		viewer.setContentProvider(fContentProvider);
		viewer.setLabelProvider(new ViewLabelProvider());
	
	}

	protected void configureTableViewer(TableViewer viewer) {
	}

	class ViewLabelProvider extends StyledCellLabelProvider {
		
		/*
		 * @see StyledCellLabelProvider#update(ViewerCell)
		 */
		public void update(ViewerCell cell) {

			StyledString string = new StyledString();
			
			Object element = cell.getElement();

			if (element instanceof LineElement) {

				// For lineNo 42 the prefix becomes "42: ", which is put in front of the line text.
				String lineRef = String.valueOf(((LineElement) element).lineNo);
				lineRef = lineRef + ": "; //$NON-NLS-1$

				List<StyleRange> ranges = new ArrayList<StyleRange>();
				Match matches[] = cobolRR.getMatches(element);
				for (Match m : matches) {
					
					CobolReferenceMatch match = (CobolReferenceMatch) m;					
					// match.start is an offset within the line contents, so it is shifted by the
					// prefix length: with "42: " (4 characters) and start 8, the highlight begins
					// at 12.
					int nameIndex = lineRef.length();

					// A null foreground keeps the default text color; only the background marks
					// the match.
					StyleRange styleRange = new StyleRange(match.start	+ nameIndex, match.length, null, backGray);												
					ranges.add(styleRange);
				}

				cell.setStyleRanges(ranges.toArray(new StyleRange[0]));

				string.append(lineRef +((LineElement) element).getLineContents());				
				cell.setImage(lineImg);

			} else if (element instanceof FileElement) {
				
				string.append(((FileElement) element).getFilePath());
				cell.setImage(fileImg);
			} else if (element instanceof ProgramElement) {

				string.append(((ProgramElement) element).getProgram());
				cell.setImage(progImg);
			} else if (element instanceof ProjectElement) {

				string.append( ((ProjectElement) element).getProject());
				cell.setImage(projImg);

			}
			cell.setText(string.toString());
			// The superclass paints the text with the style ranges set above, so it has to run
			// after both are set.
			super.update(cell);
		}
	}

}
