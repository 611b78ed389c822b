package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This is a custom viewer configuration for the description field in the breakpoint view. It defines a custom
 * font for the detailed description, taken from the text font set in the preference store.
 *
 */
public class DetailsViewerConfiguration extends CobolSourceViewerConfiguration {
	
	private Font fFont;
	
	public DetailsViewerConfiguration() {
		// CobolTextTools is used for syntax highlighting
		super(CobolPlugin.getDefault().getCobolTextTools(), null);
	}
	
	/**
	 * With a document loaded, redraw is suspended and the selection and top line restored, because
	 * changing the font reflows the text and would otherwise lose the scroll position and flash.
	 */
	private void setFont(ISourceViewer sourceViewer, Font font) {
		if (sourceViewer.getDocument() != null) {
			Point selection= sourceViewer.getSelectedRange();
			int topIndex= sourceViewer.getTopIndex();
			StyledText styledText= sourceViewer.getTextWidget();
			
			Control control= styledText;
			if (sourceViewer instanceof ITextViewerExtension) {
				ITextViewerExtension extension= (ITextViewerExtension) sourceViewer;
				control= extension.getControl();
			}
			
			control.setRedraw(false);

			styledText.setFont(font);

			sourceViewer.setSelectedRange(selection.x, selection.y);
			sourceViewer.setTopIndex(topIndex);
			if (control instanceof Composite) {
				Composite composite= (Composite) control;
				composite.layout(true);
			}
			control.setRedraw(true);
		} else {
			StyledText styledText= sourceViewer.getTextWidget();
			styledText.setFont(font);
		}

	}
	
	private void initializeViewerFont(ISourceViewer viewer) {
		IPreferenceStore store = CobolPlugin.getDefault ().getPreferenceStore ();
		if (store != null) {
			FontData data = null;
			// A user-set text font from the plugin store wins; otherwise the store's default for
			// that key is used.
			if(store.contains(JFaceResources.TEXT_FONT) && !store.isDefault(JFaceResources.TEXT_FONT)) {
				data = PreferenceConverter.getFontData(store, JFaceResources.TEXT_FONT);
			} else {
				data = PreferenceConverter.getDefaultFontData(store, JFaceResources.TEXT_FONT);
			}
			if (data != null) {
				// The new font is applied before the old one is disposed, so the widget never
				// holds a disposed font; this configuration owns fFont.
				Font font = new Font(viewer.getTextWidget().getDisplay(), data);
				setFont(viewer, font);
				if (fFont != null) {
					fFont.dispose();
				}
				fFont = font;
				return;
			}			
		}
		// Fallback when no preference store or font data exists; the shared JFace text font is not
		// owned here and is never disposed.
		setFont(viewer, JFaceResources.getTextFont());
	}
	
	/** 
	 * Returns the COBOL presentation reconciler only for a CobolSourceViewer. Any other source viewer
	 * just gets its font initialized and no presentation reconciler.
	 */
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		// Non-COBOL viewers, such as the breakpoint detail field, get no syntax colouring; this
		// call is used as the hook to set their font.
		if (sourceViewer instanceof CobolSourceViewer) {
			return super.getPresentationReconciler(sourceViewer);
		} else {
			this.initializeViewerFont(sourceViewer);
			return null;
		}
	}
}
