/*
 * A folding source viewer that keeps its COBOL configuration for later lookup and reports the
 * fixed-format column bounds as constants.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Source viewer of the COBOL editor, with projection (folding) and the fixed-format column areas:
 * sequence 1-6, indicator 7, areas A and B 8-72, identification from 73. Columns are 1-based.
 */
public class CobolSourceViewer extends ProjectionViewer {

	private CobolSourceViewerConfiguration configuration;

	public CobolSourceViewer(Composite parent, IVerticalRuler ruler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
	}

	@Override
	public void configure(SourceViewerConfiguration config) {
		// Only a COBOL configuration is kept; after any other kind, or before configure, the
		// getter returns null.
		if (config instanceof CobolSourceViewerConfiguration)
			configuration = (CobolSourceViewerConfiguration) config;
		super.configure(config);
	}

	public CobolSourceViewerConfiguration getSourceViewerConfiguration() {
		return configuration;
	}

	public int getSequenceAreaStart() { return 1; }
	public int getSequenceAreaEnd() { return 6; }
	public int getIndicatorAreaStart() { return 7; }
	public int getIndicatorAreaEnd() { return 7; }
	/**
	 * Area A starts at column 8, and area B ends at column 72. Neither the end of A nor the start
	 * of B has a getter.
	 */
	public int getAreaAStart() { return 8; }
	public int getAreaBEnd() { return 72; }
	/**
	 * Anything from column 73 onward is identification, so text there is outside areas A and B.
	 */
	public int getIdentificationAreaStart() { return 73; }
}
