/*
 * Holds the outcome of one references query for the search view, labelled with the query's own
 * label and the current match count.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPluginImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/** The result of a references search: matches keyed by their LineElement. */
public class CobolReferenceResults extends AbstractTextSearchResult {
	/**
	 * The query that produced these results; it gives the label prefix and is handed back by
	 * getQuery.
	 */
	private final CobolReferenceQuery query;

	public CobolReferenceResults(CobolReferenceQuery query) {
		this.query = query;
	}

	public String getLabel() {
		// The count is read on each call, so the label follows the matches added so far, e.g. a
		// query labelled X with three matches reads "X - 3 references".
		return query.getLabel() + " - " + getMatchCount() + " references"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getTooltip() {
		return getLabel();
	}

	public ImageDescriptor getImageDescriptor() {
		return CobolPluginImages.DESC_REFERENCE_LINEMATCH;
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public IEditorMatchAdapter getEditorMatchAdapter() {
		return null;
	}

	public IFileMatchAdapter getFileMatchAdapter() {
		return null;
	}
}
