/*
 * run walks every workspace project, filters by scope, and hands each COBOL source or copy file's
 * local path and charset to search. search reads the file, expands tabs so that indexes match
 * fixed-format columns, and adds matches to a result that is created lazily and kept across runs.
 * Each run clears the result first.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Searches COBOL sources for a word (whole COBOL words, any case, outside comments, literals and the
 * sequence and identification areas). Scope 0 is the workspace, 1 the named projects, 2 the named
 * programs (workspace paths of sources).
 */
public class CobolReferenceQuery implements ISearchQuery {

	private final int scope;
	private final String word;
	/**
	 * Used only for the file name in the label.
	 */
	private final String srcPath;
	/**
	 * projects is read only for scope 1 and programs only for scope 2.
	 */
	private final HashSet<String> projects, programs;
	private final int tabWidth;
	private final boolean isParagraph;
	private final Pattern pattern;
	private CobolReferenceResults result;

	public CobolReferenceQuery(int scope, String word, String srcPath, HashSet<String> projects, HashSet<String> programs,
			int tabWidth, boolean isParagraph) {
		this.scope = scope;
		this.word = word;
		this.srcPath = srcPath;
		this.projects = projects;
		this.programs = programs;
		// A width of zero or less falls back to 4.
		this.tabWidth = tabWidth > 0 ? tabWidth : 4;
		this.isParagraph = isParagraph;
		// The lookarounds treat letters, digits, hyphen and underscore as part of a word, so CUST
		// is not found inside CUST-ID or MY-CUST. The word is quoted, so its characters match
		// literally.
		pattern = Pattern.compile("(?<![A-Za-z0-9_-])" + Pattern.quote(word) + "(?![A-Za-z0-9_-])", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The COBOL sources and copy files of an open project. */
	public static List<IFile> getCobolSources(IProject project) throws CoreException {
		final List<IFile> files = new ArrayList<IFile>();
		if (project.isOpen())
			project.accept(r -> {
				if (r instanceof IFile && (CobolCore.isCobolFile((IFile) r) || CobolCore.isCopyFile(r)))
					files.add((IFile) r);
				// Returning false stops the walk from entering dot-named resources. A file that
				// qualifies is still added, because it is checked before this return.
				return !r.getName().startsWith("."); //$NON-NLS-1$
			});
		return files;
	}

	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		getSearchResult();
		// Clearing the result lets a rerun start without the earlier matches.
		result.removeAll();
		try {
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (scope == 1 && !projects.contains(project.getName()))
					continue;
				for (IFile file : getCobolSources(project)) {
					// Cancellation is checked once per file.
					if (monitor != null && monitor.isCanceled())
						throw new OperationCanceledException();
					if (scope == 2 && !programs.contains(file.getFullPath().toString()))
						continue;
					// Files with no local file system location are skipped.
					if (file.getLocation() != null)
						search(project.getName(), file.getLocation().toFile(), Charset.forName(file.getCharset()));
				}
			}
		} catch (CoreException e) {
			// A CoreException ends the whole search with its status, and the matches found so far
			// stay in the result.
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	/** Adds the matches of one source of a project to the result. */
	public void search(String project, File file, Charset charset) {
		getSearchResult();
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), charset);
		} catch (IOException e) {
			CobolPlugin.log(e);
			return;
		}
		String name = file.getName();
		// The program name is the file name without its last extension. A name like ".cbl" is kept
		// whole, because its dot is at index 0.
		String program = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		FileElement fileElement = new FileElement(new ProgramElement(new ProjectElement(project), program), file.getAbsolutePath());
		for (int i = 0; i < lines.size(); i++) {
			String line = expandTabs(lines.get(i));
			// A '*' or '/' in column 7 (index 6) makes the whole line a comment.
			if (line.length() > 6 && (line.charAt(6) == '*' || line.charAt(6) == '/'))
				continue;
			// Columns 73 and beyond are cut off, so the identification area is never searched.
			String code = line.length() > 72 ? line.substring(0, 72) : line;
			int commentStart = code.indexOf("*>"); //$NON-NLS-1$
			Matcher m = pattern.matcher(code);
			LineElement lineElement = null;
			while (m.find()) {
				// Matches starting before column 8 fall in the sequence or indicator area. Those
				// after a floating "*>" are comments, and those inside a literal are skipped.
				if (m.start() < 7 || (commentStart >= 0 && m.start() > commentStart) || inString(code, m.start()))
					continue;
				// One LineElement, with a 1-based line number, is shared by all matches on that
				// line and is made only when a first match is found.
				if (lineElement == null)
					lineElement = new LineElement(fileElement, i + 1, line);
				result.addMatch(new CobolReferenceMatch(lineElement, m.start(), m.end() - m.start()));
			}
		}
	}

	/** True when the position lies inside a quoted literal of the code area. */
	private static boolean inString(String code, int pos) {
		// Scans from column 8 up to pos, opening on either quote and closing only on the same one.
		// In 'IT"S' the double quote is ignored, and a doubled '' closes and reopens, ending in
		// the same state.
		char quote = 0;
		for (int i = 7; i < pos; i++) {
			char c = code.charAt(i);
			if (quote == 0 && (c == '\'' || c == '"'))
				quote = c;
			else if (c == quote)
				quote = 0;
		}
		return quote != 0;
	}

	private String expandTabs(String line) {
		if (line.indexOf('\t') < 0)
			return line;
		StringBuilder b = new StringBuilder();
		for (char c : line.toCharArray()) {
			// Pads to the next multiple of the width with at least one space: with width 4,
			// "AB\tC" becomes "AB  C", and a tab at index 4 adds four spaces.
			if (c == '\t')
				do b.append(' '); while (b.length() % tabWidth != 0);
			else
				b.append(c);
		}
		return b.toString();
	}

	public String getLabel() {
		// The word is upper-cased with the root locale, and a null srcPath gives an empty file
		// name.
		return "'" + word.toUpperCase(Locale.ROOT) + "'" + (isParagraph ? " (paragraph)" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " from " + new File(srcPath == null ? "" : srcPath).getName(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	/**
	 * Both run and search call this first, so the result exists before they use it.
	 */
	public ISearchResult getSearchResult() {
		if (result == null)
			result = new CobolReferenceResults(this);
		return result;
	}
}
