/*
 * Extends the Eclipse text editor for COBOL. The constructor sets up the viewer configuration and
 * a preference chain, createPartControl installs projection support so that folding works, and
 * doSetInput attaches a partitioner to any document that lacks one. The outline page is created on
 * the first adapter request and refreshed when the input changes and after each save. Folds added
 * by collapseCobolStatement are tracked in a list, so edits can drop them and collapseAllCode can
 * fold them again. A static map, shared by all editors and guarded by the class lock, caches debug
 * data-item info per SMAP path.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.outline.CobolOutlineContentProvider;
import com.welbenex.ecd.ui.outline.CobolOutlineElement;
import com.welbenex.ecd.ui.outline.CobolOutlineViewPage;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextHover;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The COBOL source editor: column-aware colouring, folding of statement scopes, the program outline
 * from the build's .omap file, and the lookups of paragraphs and copybooks its commands use.
 */
public class CobolEditor extends TextEditor {

	public static final String ID = "com.welbenex.ecd.ui.coboleditor"; //$NON-NLS-1$
	public static final String EDITOR_CONTEXT = "#CobolEditorContext"; //$NON-NLS-1$
	public static final String RULER_CONTEXT = "#CobolRulerContext"; //$NON-NLS-1$
	/**
	 * Each folder is tried with every extension in this order, using the upper-case and then the
	 * lower-case name; the empty entry matches a copybook that has no extension.
	 */
	private static final String[] COPY_EXTENSIONS = { "", ".cpy", ".cbl", ".cob", ".copy", ".CPY", ".CBL", ".COB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private ProjectionSupport projectionSupport;
	private final List<ProjectionAnnotation> foldAnnotations = new ArrayList<ProjectionAnnotation>();
	private CobolOutlineViewPage outlinePage;

	/** The data items of programs under debug, by SMAP file path. */
	private static final java.util.Map<String, com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo> smapInfos = new java.util.HashMap<String, com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo>();

	/** Reads the data items of the program that the SMAP file maps. */
	public static synchronized void createSmapVarInfo(String smapPath) {
		// A null path is ignored; otherwise any cached info for the path is replaced by a fresh
		// read.
		if (smapPath != null)
			smapInfos.put(smapPath, new com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo(smapPath));
	}

	public static synchronized void removeSmapVarInfo(String smapPath) {
		smapInfos.remove(smapPath);
	}

	/** The data items of the program that the SMAP file maps (read now if they were not), or null without an SMAP. */
	public static synchronized com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo getSmapProgInfo(String smapPath) {
		// computeIfAbsent reads the info only on the first request for a path, and later calls
		// reuse it until removeSmapVarInfo drops it.
		return smapPath == null ? null : smapInfos.computeIfAbsent(smapPath, com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo::new);
	}

	public CobolEditor() {
		setSourceViewerConfiguration(new CobolSourceViewerConfiguration(CobolPlugin.getDefault().getCobolTextTools(), this));
		// Keys are looked up in the COBOL plug-in's store first and then in the shared editor
		// store, so the plug-in's values win.
		setPreferenceStore(new ChainedPreferenceStore(new IPreferenceStore[] {
				CobolPlugin.getDefault().getPreferenceStore(), EditorsUI.getPreferenceStore() }));
		setEditorContextMenuId(EDITOR_CONTEXT);
		setRulerContextMenuId(RULER_CONTEXT);
	}

	@Override
	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { "com.welbenex.ecd.ui.cobolEditorScope" }); //$NON-NLS-1$
	}

	@Override
	protected boolean isTabsToSpacesConversionEnabled() {
		return CobolPlugin.getDefault().getPreferenceStore().getBoolean("CobolEditorPreferencePage.tabs_are_spaces"); //$NON-NLS-1$
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		// The annotation access and overview ruler are set up before the viewer is built because
		// the viewer receives that ruler.
		fAnnotationAccess = getAnnotationAccess();
		fOverviewRuler = createOverviewRuler(getSharedColors());
		ISourceViewer viewer = new CobolSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		// TOGGLE turns projection on only after the support is installed, so fold annotations can
		// be displayed.
		viewer.doOperation(ProjectionViewer.TOGGLE);
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		IDocument document = getDocumentProvider().getDocument(input);
		// A partitioner is created only when the document has none, so a document shared by
		// several editors is not connected twice.
		if (document != null && document.getDocumentPartitioner() == null) {
			IDocumentPartitioner partitioner = CobolPlugin.getDefault().getCobolTextTools().createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		// An existing outline page follows the new input; when there is none yet, getAdapter
		// passes it the input as it creates the page.
		if (outlinePage != null)
			outlinePage.setInput(getSourceFile());
	}

	@Override
	protected void editorSaved() {
		super.editorSaved();
		// The outline page is handed the file on disk rather than the buffer, so it is refreshed
		// after each save.
		if (outlinePage != null)
			outlinePage.setInput(getSourceFile());
	}

	@Override
	public <T> T getAdapter(Class<T> required) {
		if (IContentOutlinePage.class.equals(required)) {
			if (outlinePage == null) {
				outlinePage = new CobolOutlineViewPage(this);
				outlinePage.setInput(getSourceFile());
			}
			return required.cast(outlinePage);
		}
		if (projectionSupport != null) {
			// Projection support gets the first chance to answer adapter requests, and other types
			// fall through to the text editor.
			T adapter = projectionSupport.getAdapter(getSourceViewer(), required);
			if (adapter != null)
				return adapter;
		}
		return super.getAdapter(required);
	}

	/** The source in the file system, or null for an input that has none. */
	public File getSourceFile() {
		IEditorInput input = getEditorInput();
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			// A workspace file with no local file-system location gives null.
			return file.getLocation() == null ? null : file.getLocation().toFile();
		}
		// Only file: URIs become a File; inputs with other schemes give null.
		if (input instanceof IURIEditorInput && "file".equals(((IURIEditorInput) input).getURI().getScheme())) //$NON-NLS-1$
			return new File(((IURIEditorInput) input).getURI());
		return null;
	}

	private IDocument getDocument() {
		return getDocumentProvider().getDocument(getEditorInput());
	}

	public CobolCompletionProcessor getCompletionProcessor() {
		return ((CobolSourceViewerConfiguration) getSourceViewerConfiguration()).getCompletionProcessor();
	}

	private ProjectionAnnotationModel getProjectionModel() {
		return ((ProjectionViewer) getSourceViewer()).getProjectionAnnotationModel();
	}

	/** Folds the range as one collapsed region. */
	public void collapseCobolStatement(int offset, int length) {
		ProjectionAnnotationModel model = getProjectionModel();
		if (model == null)
			return;
		ProjectionAnnotation annotation = new ProjectionAnnotation(true);
		model.addAnnotation(annotation, new Position(offset, length));
		// Tracked so that later edits can find and drop this fold and collapseAllCode can reach
		// it.
		foldAnnotations.add(annotation);
	}

	/** Drops the folds that an edit touched. */
	public void clearDirtyCodeFoldRegions(DirtyRegion dirtyRegion) {
		final ProjectionAnnotationModel model = getProjectionModel();
		if (model == null)
			return;
		final List<ProjectionAnnotation> stale = new ArrayList<ProjectionAnnotation>();
		for (Iterator<ProjectionAnnotation> it = foldAnnotations.iterator(); it.hasNext();) {
			ProjectionAnnotation annotation = it.next();
			Position p = model.getPosition(annotation);
			// The edit range is widened to at least one character, so a pure deletion of length 0
			// still hits the fold around its offset; folds whose position is missing or deleted
			// are dropped as well.
			if (p == null || p.isDeleted() || p.overlapsWith(dirtyRegion.getOffset(), Math.max(1, dirtyRegion.getLength()))) {
				stale.add(annotation);
				it.remove();
			}
		}
		// The model is changed later on the display thread through asyncExec; the tracking list is
		// already updated, so later calls do not queue the same fold again.
		if (!stale.isEmpty() && getSite() != null)
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					model.modifyAnnotations(stale.toArray(new ProjectionAnnotation[0]), null, null);
				}
			});
	}

	public void expandAllCode() {
		getProjectionModel().expandAll(0, getDocument().getLength());
	}

	public void collapseAllCode() {
		ProjectionAnnotationModel model = getProjectionModel();
		// Only folds made by collapseCobolStatement that have not been dropped since are
		// collapsed.
		for (ProjectionAnnotation annotation : foldAnnotations)
			model.collapse(annotation);
	}

	/** The 1-based line where the paragraph or section of that name starts, or -1. */
	public int checkParaLine(String word) {
		IDocument document = getDocument();
		Pattern para = CobolTextHover.paragraphHeader(word);
		try {
			// Lines are scanned from the top and the first match wins, so a header on the fifth
			// line (index 4) gives 5.
			for (int i = 0; i < document.getNumberOfLines(); i++) {
				String line = document.get(document.getLineOffset(i), document.getLineLength(i));
				if (para.matcher(line).find())
					return i + 1;
			}
		} catch (BadLocationException e) {
		}
		return -1;
	}

	/**
	 * The absolute path of the copybook the word names: a copy element of this program's outline, else
	 * a file of that name (with or without a COBOL extension) beside the source, in the project's copylib
	 * folder or in a copylib folder beside the source; null if none.
	 */
	public String checkCopyFile(String upperWord) {
		File source = getSourceFile();
		if (source == null)
			return null;
		CobolOutlineElement root = CobolOutlineContentProvider.getModel(source);
		// A copy path recorded in the outline takes precedence over any file search.
		String path = root == null ? null : findCopyElement(root, upperWord);
		if (path != null)
			return path;
		File dir = source.getParentFile();
		File copylib = dir;
		if (getEditorInput() instanceof IFileEditorInput) {
			IProject project = ((IFileEditorInput) getEditorInput()).getFile().getProject();
			// The project's configured copylib folder replaces the source folder as the second
			// place searched when it has a local location.
			IPath location = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project)).getLocation();
			if (location != null)
				copylib = location.toFile();
		}
		File[] dirs = { dir, copylib, new File(dir, "copylib") }; //$NON-NLS-1$
		for (File d : dirs)
			for (String ext : COPY_EXTENSIONS)
				for (String name : new String[] { upperWord, upperWord.toLowerCase() }) {
					File f = new File(d, name + ext);
					// The source itself is skipped so that a program is not returned as its own
					// copybook.
					if (f.isFile() && !f.equals(source))
						return f.getAbsolutePath();
				}
		return null;
	}

	private static String findCopyElement(CobolOutlineElement element, String upperWord) {
		// A match needs type CP, a name equal ignoring case and a recorded path; the search is
		// depth-first, and the first hit in child order wins.
		if ("CP".equals(element.getType()) && element.getName().equalsIgnoreCase(upperWord) && element.getExtraInfo() != null) //$NON-NLS-1$
			return element.getExtraInfo();
		for (Object child : element.getChildren()) {
			String path = findCopyElement((CobolOutlineElement) child, upperWord);
			if (path != null)
				return path;
		}
		return null;
	}
}
