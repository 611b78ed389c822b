package com.welbenex.ecd.ui.contentassist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.Document;

import com.welbenex.ecd.core.CobolCore;

/**
 * The data items of a compiled program, read from the COBOL sources that its SMAP file names:
 * a tree of root, one node per program, one "section" node per source, and the data items.
 */
public class CobolSmapProgInfo {

	/**
	 * Unnamed holder of one program node; it stays empty when the SMAP file cannot be read.
	 */
	private final CobolVariableElement stack = new CobolVariableElement(null, "", -1);

	public CobolSmapProgInfo(String smapPath) {
		File smap = new File(smapPath);
		String text = read(smap);
		if (text == null)
			return;
		// Example: PAYROLL.smap gives the program PAYROLL.
		String program = smap.getName().replaceFirst("\\.smap$", "");
		CobolVariableElement pgm = new CobolVariableElement(stack, "[" + program + "]", 0);
		String[] lines = text.split("\r?\n");
		boolean files = false;
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.startsWith("*")) {
				// Only lines under a "*F" header are file entries; any other '*' line ends that
				// section.
				files = l.equals("*F");
				continue;
			}
			if (!files || l.isEmpty())
				continue;
			boolean withPath = l.startsWith("+");
			// An entry is "id name", or "+ id name" followed by a path line; the name is its
			// second word.
			String name = (withPath ? l.substring(1).trim() : l).split("\\s+", 2)[1];
			// Without a path line, the name is used as the path.
			String path = withPath && i + 1 < lines.length ? lines[++i].trim() : name;
			String source = read(locate(smap, name, path));
			// Each source's items go under a node named after the source, without that source's
			// own "[program]" root.
			if (source != null)
				copy(CobolCompletionProcessor.getVariables(new Document(source), program), new CobolVariableElement(pgm, name, 0));
		}
	}

	/**
	 * Rebuilds the subtree under new parents, keeping labels and levels.
	 */
	private static void copy(CobolVariableElement from, CobolVariableElement to) {
		for (CobolVariableElement c : from.getChildren())
			copy(c, new CobolVariableElement(to, c.getName(), c.getLevel()));
	}

	/** The source: by name in the project that holds the SMAP file, else at its path. */
	private static File locate(File smap, String name, String path) {
		for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(smap.getAbsolutePath()))) {
			IResource r = CobolCore.getCobolFileWithName(f.getProject(), name);
			if (r != null && r.getLocation() != null)
				return r.getLocation().toFile();
		}
		return new File(path);
	}

	private static String read(File f) {
		try {
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public CobolVariableElement getVariableStack() {
		return stack;
	}
}
