package com.welbenex.ecd.debug.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

/**
 * Line mapping between COBOL sources and their generated Java through the program's SMAP file
 * (JSR-045: <code>*F</code> file section, <code>*L</code> lines
 * <code>InputStartLine[#FileId][,RepeatCount]:OutputStartLine[,OutputLineIncrement]</code>), kept
 * in the SMAP directory (the project's build intermediate folder) as <code>&lt;class&gt;.smap</code>.
 */
public class CDIDebugModel {

	/** The SMAP's files: [id, name, path]. */
	public static List<String[]> parseFiles(String smap) {
		List<String[]> files = new ArrayList<String[]>();
		// Splitting on \r?\n accepts both Unix and Windows line endings.
		String[] lines = smap.split("\r?\n");
		boolean inFiles = false;
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim();
			// Any line starting with "*" opens a section. Only "*F" turns file parsing on, so
			// entries under "*L" and other sections are skipped.
			if (l.startsWith("*")) {
				inFiles = l.equals("*F");
				continue;
			}
			if (!inFiles || l.isEmpty())
				continue;
			// A "+" line has the form "+ id name", and the line after it holds the path. Without
			// "+", the name is used as the path.
			boolean withPath = l.startsWith("+");
			// The line splits into at most two parts, so a name may contain spaces. Each file line
			// must hold an id and a name.
			String[] f = (withPath ? l.substring(1).trim() : l).split("\\s+", 2);
			// Example: "+ 1 A.cbl" followed by "/src/A.cbl" gives [1, A.cbl, /src/A.cbl]. If "+"
			// is on the last line, the path falls back to the name.
			String path = withPath && i + 1 < lines.length ? lines[++i].trim() : f[1];
			files.add(new String[] { f[0], f[1], path });
		}
		return files;
	}

	/** The SMAP's line entries: [fileId, inputStart, repeatCount, outputStart, outputIncrement]. */
	public static List<int[]> parseLines(String smap) {
		List<int[]> entries = new ArrayList<int[]>();
		boolean inLines = false;
		// The file id carries over from entry to entry until a "#" sets a new one, and it starts
		// at 0.
		int fileId = 0;
		for (String line : smap.split("\r?\n")) {
			String l = line.trim();
			if (l.startsWith("*")) {
				inLines = l.equals("*L");
				continue;
			}
			if (!inLines || l.isEmpty())
				continue;
			// Every entry needs a ":". A malformed number makes parseInt throw
			// NumberFormatException.
			String[] io = l.split(":");
			String in = io[0], out = io[1];
			int repeat = 1, incr = 1;
			// The repeat count is cut off before the "#" is read. Example: "12#2,3:40,2" gives [2,
			// 12, 3, 40, 2].
			if (in.contains(",")) {
				repeat = Integer.parseInt(in.substring(in.indexOf(',') + 1));
				in = in.substring(0, in.indexOf(','));
			}
			if (in.contains("#")) {
				fileId = Integer.parseInt(in.substring(in.indexOf('#') + 1));
				in = in.substring(0, in.indexOf('#'));
			}
			if (out.contains(",")) {
				incr = Integer.parseInt(out.substring(out.indexOf(',') + 1));
				out = out.substring(0, out.indexOf(','));
			}
			entries.add(new int[] { fileId, Integer.parseInt(in), repeat, Integer.parseInt(out), incr });
		}
		return entries;
	}

	/** The entry that holds COBOL line cobolLine of the file named cobolName, or null. */
	public static int[] mapLine(String smap, String cobolName, int cobolLine) {
		int fileId = -1;
		// Files match by SMAP name or by the file name of their path, ignoring case, and the last
		// match wins. If nothing matches, fileId stays -1 and the result is null.
		for (String[] f : parseFiles(smap))
			if (f[1].equalsIgnoreCase(cobolName) || new File(f[2]).getName().equalsIgnoreCase(cobolName))
				fileId = Integer.parseInt(f[0]);
		// Only the input range [start, start + repeat) is tested. The raw entry is returned, not a
		// computed Java line.
		for (int[] e : parseLines(smap))
			if (e[0] == fileId && cobolLine >= e[1] && cobolLine < e[1] + e[2])
				return e;
		return null;
	}

	/** [fileId, COBOL line, repeatCount, Java line, outputIncrement] of a Java line, or null when it is not mapped. */
	public static int[] reverseMapLine(String smap, int javaLine) {
		for (int[] e : parseLines(smap)) {
			int incr = Math.max(e[4], 1);
			if (javaLine >= e[3] && javaLine < e[3] + e[2] * incr)
				return new int[] { e[0], e[1] + (javaLine - e[3]) / incr, e[2], javaLine, e[4] };
		}
		return null;
	}

	static String read(String path) {
		try {
			// ISO-8859-1 maps each byte to one char, so offsets counted in the text are byte
			// offsets. A null path or any IOException gives null.
			return path == null ? null : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return null;
		}
	}

	/** The SMAP line entry of a COBOL line in the generated unit, or null (see the class comment). */
	public static int[] getMappedLine(IResource cobolFile, ICompilationUnit unit, int cobolLine) {
		String smap = read(getSMAPSourcePath(unit));
		return smap == null ? null : mapLine(smap, cobolFile.getName(), cobolLine);
	}

	/** File path of the unit's SMAP, or null when it was not compiled for debugging. */
	public static String getSMAPSourcePath(ICompilationUnit unit) {
		IType type = unit.findPrimaryType();
		// The name comes from the primary type, or else from the unit name without ".java".
		String name = (type != null ? type.getElementName() : unit.getElementName().replaceFirst("\\.java$", "")) + ".smap";
		IProject project = unit.getJavaProject().getProject();
		IResource dir = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
		// The build intermediate folder is searched first, then the unit's own folder. The first
		// existing file wins.
		for (IResource d : new IResource[] { dir, unit.getResource() == null ? null : unit.getResource().getParent() }) {
			if (d instanceof IContainer && d.getLocation() != null) {
				File f = d.getLocation().append(name).toFile();
				if (f.isFile())
					return f.getPath();
			}
		}
		return null;
	}

	/** The COBOL breakpoint on the COBOL line that the Java breakpoint's line maps to. */
	public static ICobolLineBreakpoint createLineBreakpoint(IResource cobolFile, IJavaLineBreakpoint javaBreakpoint) throws CoreException {
		int line = javaBreakpoint.getLineNumber();
		for (ICompilationUnit unit : CobolCore.getJavaElements(cobolFile, false)) {
			// Only the unit holding the Java breakpoint's marker is used. If no SMAP maps the
			// line, the COBOL breakpoint keeps the Java line number.
			if (!unit.getResource().equals(javaBreakpoint.getMarker().getResource()))
				continue;
			String smap = read(getSMAPSourcePath(unit));
			int[] m = smap == null ? null : reverseMapLine(smap, line);
			if (m != null) {
				line = m[1];
				break;
			}
		}
		return new CobolLineBreakpoint(cobolFile, line, javaBreakpoint);
	}

	/** The SMAP file entry [id, name, path] of the frame's current COBOL line. */
	static String[] sourceEntry(CDIStackFrame frame) {
		String smap = read(frame.getSMAPSourcePath());
		int[] m = smap == null ? null : reverseMapLine(smap, frame.getJavaLineNumber());
		if (m == null)
			return null;
		for (String[] f : parseFiles(smap))
			if (Integer.parseInt(f[0]) == m[0])
				return f;
		return null;
	}

	/** The workspace COBOL file of the frame's current line, or null. */
	public static IResource getSourceResource(ICobolStackFrame frame) {
		if (!(frame instanceof CDIStackFrame))
			return null;
		String[] f = sourceEntry((CDIStackFrame) frame);
		String smapPath = ((CDIStackFrame) frame).getSMAPSourcePath();
		if (f == null || smapPath == null)
			return null;
		// The COBOL file is looked up by its SMAP name in each project that holds the SMAP file.
		// Only after that is the workspace file at the SMAP's path tried.
		for (IFile smapFile : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(smapPath))) {
			IResource r = CobolCore.getCobolFileWithName(smapFile.getProject(), f[1]);
			if (r != null)
				return r;
		}
		// The first workspace file at that location is returned.
		for (IFile r : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(new File(f[2]).getAbsolutePath())))
			return r;
		return null;
	}

	/** The COBOL source of the frame's current line outside the workspace (by the SMAP's path), or null. */
	public static Object getExternalSourceResource(ICobolStackFrame frame) {
		String[] f = frame instanceof CDIStackFrame ? sourceEntry((CDIStackFrame) frame) : null;
		return f != null && new File(f[2]).isFile() ? new LocalFileStorage(new File(f[2])) : null;
	}

	/**
	 * The frame's statement: [0] file id, [1] COBOL line, [2] repeat count, [3] Java line, [4] Java
	 * lines per COBOL line, [6] offset of the COBOL line in its source, [8] end offset (-1: the end
	 * of the source); null when the frame's line is not mapped.
	 */
	public static int[] getReverseMappedLine(CDIStackFrame frame) {
		String smap = read(frame.getSMAPSourcePath());
		int[] m = smap == null ? null : reverseMapLine(smap, frame.getJavaLineNumber());
		if (m == null)
			return null;
		int offset = 0;
		IResource res = getSourceResource(frame);
		String text = res == null || res.getLocation() == null ? null : read(res.getLocation().toOSString());
		if (text != null)
			for (int l = 1; l < m[1] && offset >= 0; l++)
				offset = text.indexOf('\n', offset) + 1;
		// Slots 5 and 7 are always 0.
		return new int[] { m[0], m[1], m[2], m[3], m[4], 0, Math.max(offset, 0), 0, -1 };
	}
}
