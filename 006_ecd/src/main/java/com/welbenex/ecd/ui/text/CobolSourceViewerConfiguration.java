/*
 * Sets up the COBOL editor's source viewer. Tab width and content-assist settings come from the
 * plugin preference store. Colouring uses one column-aware scanner for every partition type except
 * slash-star comments, which get a flat colour. A delayed reconciler drives a strategy bound to
 * the editor. The colour manager is shared by all instances and made on first use, and the
 * completion processor exists only after getContentAssistant has run.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.CobolColorManager;
import com.welbenex.ecd.internal.ui.text.cobol.CobolCodeScanner;
import com.welbenex.ecd.internal.ui.text.cobol.CobolEditorCodeScanner;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolContentAssistant;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Configuration of the COBOL source viewer: the partitioning of CobolTextTools, colouring by the
 * column-aware code scanner, the reconciler that drops stale folds, and content assist.
 */
public class CobolSourceViewerConfiguration extends SourceViewerConfiguration {

	/**
	 * Prefix of the preference keys read here, e.g. "CobolEditorPreferencePage.tab_width".
	 */
	private static final String EDITOR = "CobolEditorPreferencePage."; //$NON-NLS-1$
	/**
	 * Shared by every configuration and built on first use by getColorManager; this class does not
	 * dispose it.
	 */
	private static IColorManager colorManager;
	private final CobolTextTools textTools;
	private final ITextEditor editor;
	/**
	 * Replaced on each getContentAssistant call; null until the first one.
	 */
	private CobolCompletionProcessor completionProcessor;

	public CobolSourceViewerConfiguration(CobolTextTools textTools, ITextEditor editor) {
		this.textTools = textTools;
		this.editor = editor;
	}

	public CobolTextTools getTextTools() {
		return textTools;
	}

	/**
	 * Synchronized so two viewers configured at the same time cannot each create a manager.
	 */
	private static synchronized IColorManager getColorManager() {
		if (colorManager == null)
			colorManager = new CobolColorManager();
		return colorManager;
	}

	private IPreferenceStore store() {
		return CobolPlugin.getDefault().getPreferenceStore();
	}

	@Override
	public int getTabWidth(ISourceViewer sourceViewer) {
		int width = store().getInt(EDITOR + "tab_width"); //$NON-NLS-1$
		// An unset key reads as 0, so any value of 0 or below falls back to the framework's
		// default width.
		return width > 0 ? width : super.getTabWidth(sourceViewer);
	}

	/** The character that stands for a tab in the document, expanded to getTabWidth columns. */
	public char getTabChar() {
		return '\t';
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The default type comes first, then the four legal types, giving five entries; the copy
		// starts at slot 1 and copies length - 1 items to leave slot 0 in place.
		String[] types = new String[CobolTextTools.LEGAL_CONTENT_TYPES.length + 1];
		types[0] = IDocument.DEFAULT_CONTENT_TYPE;
		System.arraycopy(CobolTextTools.LEGAL_CONTENT_TYPES, 0, types, 1, types.length - 1);
		return types;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// The code scanner needs a CobolSourceViewer, so any other viewer gets a reconciler with
		// no damagers or repairers and is shown uncoloured.
		if (!(sourceViewer instanceof CobolSourceViewer))
			return reconciler;
		// One damager-repairer instance serves every type but the multi-line comment, so all those
		// partitions are coloured by the same code scanner.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
				new CobolCodeScanner(getColorManager(), (CobolSourceViewer) sourceViewer));
		for (String type : getConfiguredContentTypes(sourceViewer)) {
			if (CobolTextTools.COBOL_MULTI_LINE_COMMENT.equals(type))
				continue;
			reconciler.setDamager(dr, type);
			reconciler.setRepairer(dr, type);
		}
		// The comment scanner has no rules, so its default token covers the whole damaged region
		// with the "cbl_ml_comment" colour.
		RuleBasedScanner comment = new RuleBasedScanner();
		comment.setDefaultReturnToken(new Token(new TextAttribute(getColorManager().getColor("cbl_ml_comment")))); //$NON-NLS-1$
		DefaultDamagerRepairer ml = new DefaultDamagerRepairer(comment);
		reconciler.setDamager(ml, CobolTextTools.COBOL_MULTI_LINE_COMMENT);
		reconciler.setRepairer(ml, CobolTextTools.COBOL_MULTI_LINE_COMMENT);
		return reconciler;
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Reconciling needs both the COBOL editor and its viewer; returning null leaves this
		// viewer without a reconciler.
		if (!(editor instanceof CobolEditor) || !(sourceViewer instanceof CobolSourceViewer))
			return null;
		CobolReconcilingStrategy strategy = new CobolReconcilingStrategy();
		strategy.setEditor((CobolEditor) editor);
		strategy.setScanner(new CobolEditorCodeScanner((CobolSourceViewer) sourceViewer));
		// The true flag makes the reconciler incremental, passing changed regions to the strategy;
		// the delay waits 500 ms after the last edit before running it.
		MonoReconciler reconciler = new MonoReconciler(strategy, true);
		reconciler.setDelay(500);
		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		CobolContentAssistant assistant = new CobolContentAssistant();
		// A new processor replaces the stored one on every call, so getCompletionProcessor returns
		// the one from the latest assistant.
		completionProcessor = new CobolCompletionProcessor(editor);
		assistant.setContentAssistProcessor(completionProcessor, IDocument.DEFAULT_CONTENT_TYPE);
		// Auto activation and its delay in milliseconds are read once here, so a later preference
		// change reaches only assistants built after it.
		assistant.enableAutoActivation(store().getBoolean(EDITOR + "auto_enabled")); //$NON-NLS-1$
		assistant.setAutoActivationDelay(store().getInt(EDITOR + "auto_delay")); //$NON-NLS-1$
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

	/**
	 * Null until getContentAssistant has been called.
	 */
	public CobolCompletionProcessor getCompletionProcessor() {
		return completionProcessor;
	}
}
