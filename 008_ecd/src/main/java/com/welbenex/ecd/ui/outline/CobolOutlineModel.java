/*
 * Builds and caches outline trees of CobolOutlineElement for COBOL source files from a map file
 * whose lines are a '#'-separated type code, name and line number, with one more field for COPY
 * entries. loadModel tracks a current parent for the open division, section or program and
 * attaches each entry under the nearest suitable ancestor found by getCobolParent. COPY entries
 * are queued and then placed by outputCopyStack. Two static maps shared by every caller hold each
 * file's top root and its load-time timestamp, which createModel and getModelFile read.
 */
package com.welbenex.ecd.ui.outline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CobolOutlineModel {
	/**
	 * Maps each source file to its top ROOT element; only loadModel fills it, always together with
	 * cachedTimeStamp.
	 */
	static HashMap<File, CobolOutlineElement> cachedOutlineModelMap = new HashMap<File, CobolOutlineElement>(0);
	/**
	 * Holds the source file's lastModified value at the time its tree was loaded; createModel
	 * compares against it to detect a stale tree.
	 */
	static HashMap<File, Long> cachedTimeStamp = new HashMap<File, Long>(0);
	static String indent = "    ";
	
	/**
	 * Create a Model tree from the CobOL parser output.
	 * 
	 * Two files are passed in because we need a cache name and
	 * an actual omap file that can be processed.
	 * Returns null (and drops the cached entry) if the cached model is out of date.
	 * 
	 * @param cobolFile
	 * @param omapFile
	 */
	static public CobolOutlineElement createModel(File cobolFile, File omapFile) {
		// On a miss, loadModel fills the cache; an unreadable or empty map file adds no entry, so
		// null comes back.
		if (!cachedOutlineModelMap.containsKey(cobolFile)) {
			loadModel(cobolFile, omapFile);
			return cachedOutlineModelMap.get(cobolFile);
		} else {
			// Make sure that we are not out of date for this model.
			if (cachedTimeStamp.get(cobolFile) == cobolFile.lastModified()) {
				return cachedOutlineModelMap.get(cobolFile);
			}
			// A stale tree is dropped, not rebuilt; the next call finds no entry and reloads from
			// the map file.
			cachedOutlineModelMap.remove(cobolFile);
			cachedTimeStamp.remove(cobolFile);
			return null;
		}
	}
	
	/**
	 * Get the CobolFile associated with the given element.
	 * @param element
	 */
	static public File getModelFile(CobolOutlineElement element) {
		for (Map.Entry<File, CobolOutlineElement> entry : cachedOutlineModelMap.entrySet()) {
			// Matching is by identity, so only the top ROOT currently cached is found; a nested
			// ROOT yields null.
			if (element == entry.getValue())
				return entry.getKey();
		}
		return null;
	}
	
	static public void removeAll() {
		cachedOutlineModelMap.clear();
		cachedTimeStamp.clear();
	}
		
	static public void remove(File cobolFile) {
		cachedOutlineModelMap.remove(cobolFile);
		cachedTimeStamp.remove(cobolFile);
	}

	static public void outputModel(File cobolFile) {
		indent = "    ";
		CobolOutlineElement root = cachedOutlineModelMap.get(cobolFile);
		if (root == null) {
			System.out.println("No info found");
		} else {
			printOutlineElement(root);
		}
	}
	
	static void getElementState(CobolOutlineElement cobolOutlineElement) {		
		if (cobolOutlineElement == null)
			return;
		if (cobolOutlineElement.hasChildren()) {
			for (int i = 0; i < cobolOutlineElement.children.size(); i++) {
				getElementState(cobolOutlineElement.children.get(i));
			}
		}
	}

	static void printOutlineElement(CobolOutlineElement cobolOutlineElement) {		
		if (cobolOutlineElement == null)
			return;
		System.out.println(indent + cobolOutlineElement.getType() + "="+ 
										cobolOutlineElement.getName() + "==>" + cobolOutlineElement.getLine());
		if (cobolOutlineElement.hasChildren()) {
			for (int i = 0; i < cobolOutlineElement.children.size(); i++) {
				// The indent grows before each child and shrinks after it, so the root prints at
				// four spaces, its children at eight and theirs at twelve.
				indent = indent + "    ";
				printOutlineElement(cobolOutlineElement.children.get(i));
				indent = indent.substring(4);
			}
		}
	}

	/**
	 * Load the Model from the file (requires a format known by the Cobol parser).  
	 * 
	 * @param cobolFile
	 * @param omapFile
	 */
	static boolean loadModel(File cobolFile, File omapFile) {
		// currentParent is where each later entry starts its search for a home; copyParent,
		// copyStack and copyCobolParent carry a run of COPY entries and the home chosen for each
		// line.
		CobolOutlineElement root = null;
		CobolOutlineElement cobolOutlineElement = null;
		CobolOutlineElement currentParent = null;
		CobolOutlineElement copyParent = null;
		ArrayList<CobolOutlineElement> copyStack = new ArrayList<CobolOutlineElement>();
		boolean copyMode = false;
		CobolOutlineElement copyCobolParent = null;
		try {
			Pattern splitter = Pattern.compile("#");
			BufferedReader fileIn = new BufferedReader(new FileReader(omapFile.getAbsolutePath()));
			String line;
			String tagType = "";
			String previousTagType = "init";
			while ((line = fileIn.readLine()) != null) {
				// token[1] and token[2] are read for most types and token[3] for CP. A short line
				// or a non-numeric line number throws, which ends the load with false, and any
				// tree built so far stays in the cache.
				String[] token = splitter.split(line);
				cobolOutlineElement = null;
				// Without an ID/PID line first, the root is named after the file.
				if (currentParent == null) {
					if ((token[0].equalsIgnoreCase("ID") || token[0].equalsIgnoreCase("PID"))) {
						;
					} else {
						root = new CobolOutlineElement(null, cobolFile.getName(), 0, "ROOT");
						cachedOutlineModelMap.put(cobolFile, root);
						cachedTimeStamp.put(cobolFile, cobolFile.lastModified());
						currentParent = root;
					}	
				}

				tagType =  token[0];
				
				// -- A PID not preceded by an ID is treated as an ID.
				if (tagType.equalsIgnoreCase("PID") && !previousTagType.equalsIgnoreCase("ID")) {
					tagType = "ID";
				}
				// The rewritten type is what gets remembered, so an ID followed by a PID keeps PID
				// and renames the program just opened, while a PID with no ID before it opens a
				// program itself.
				previousTagType = tagType;
				
				// End of program: climb to the nearest ROOT and make its parent current, closing a
				// nested program; the top ROOT has no parent, so it stays current.
				if (tagType.equals("EP")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("ROOT")), currentParent);
					currentParent = copyCobolParent.getParent();
					if (currentParent == null)
						currentParent = copyCobolParent;
				} else if (tagType.equals("ID")) {
					// The first ID creates the top ROOT named after the program, caches it with
					// the timestamp and adds an ID child; continue skips the copy flush and attach
					// steps.
					if (root == null) {
						root = new CobolOutlineElement(null, token[1], 0, "ROOT");
						cachedOutlineModelMap.put(cobolFile, root);
						cachedTimeStamp.put(cobolFile, cobolFile.lastModified());
						currentParent = root;						
						currentParent.addChild(new CobolOutlineElement(currentParent, token[1], Integer.valueOf(token[2]),
								token[0]));
						continue;
					} else {
						// A later ID opens a nested program. Only its home, the open PD or a ROOT,
						// is found here; the nested ROOT itself is built after the copy flush.
						copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("PD", "ROOT")), currentParent);
					}
				} else if (tagType.equals("PID")) {	
						currentParent.setName(token[1]);
				} else if (tagType.equals("CS") || tagType.equals("IO")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("ED", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]),
																	token[0]);
					currentParent = cobolOutlineElement;
				} else if (tagType.equals("SC") || tagType.equals("OC") || tagType.equals("SN")) {
						copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("CS", "ED", "ROOT")), currentParent);
						cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), 
																	token[0]);
				} else if (tagType.equals("FC")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("IO", "ED", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), 
																	token[0]);
					currentParent = cobolOutlineElement;
				} else if (tagType.equals("FCF")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("FC", "IO", "ED", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), token[0]);
				} else if (tagType.equals("FS")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("DD", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), token[0]);
					currentParent = cobolOutlineElement;
				} else if (tagType.equals("FSF")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("FS", "DD", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), token[0]);
				} else if (tagType.equals("DEC")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("PD", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), token[0]);
					currentParent = cobolOutlineElement;
				} else if (tagType.equals("EDEC")) {
					// Ending declaratives adds no element; it moves current back to PD, so later
					// paragraphs stop nesting under DEC.
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("PD", "ROOT")), currentParent);
					currentParent = copyCobolParent;
				} else if (tagType.equals("SEC") || tagType.equals("PARA") || tagType.equals("ENT")) {
					// Because DEC is searched before PD, sections and paragraphs inside
					// declaratives hang under DEC until EDEC.
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("DEC", "PD", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]),
															token[0]);
				} else if (tagType.equals("CP")) {
					// COPY entries are only queued here, with the nearest ROOT as their
					// provisional parent; copyParent records the current parent the run began
					// under.
					copyMode = true;
					copyParent = currentParent;
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("ROOT")), currentParent);
					// Build copyStack
					copyStack.add(new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]),
																	token[0], token[3]));
				} else if (tagType.equals("WRK") || tagType.equals("CNS") || tagType.equals("LNK") ||
								tagType.equals("LCL") || tagType.equals("SHR") || tagType.equals("CMN") ||
								tagType.equals("RPT") || tagType.equals("SCR")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("DD", "ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), token[0]);
					currentParent = cobolOutlineElement;
				} else if (tagType.equals("ED") || tagType.equals("DD") || tagType.equals("PD")) {
					copyCobolParent = getCobolParent(new HashSet<String>(Arrays.asList("ROOT")), currentParent);
					cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1],
										Integer.valueOf(token[2]), token[0]);
					currentParent = cobolOutlineElement;
				}
				
				// The first non-CP line places the queued copies before adding its own element, so
				// when both share a parent the copies come first. After an unrecognised tag,
				// copyCobolParent still holds the previous line's home.
				if (copyMode && !token[0].equalsIgnoreCase("CP")) {
					// unwind the copy stack
					outputCopyStack(copyCobolParent, copyParent, copyStack);
					copyStack.clear();
					copyMode = false;
				}
				
				if (tagType.equalsIgnoreCase("ID")) {
					if (root != null) {
						// The nested ROOT becomes current and gets its own ID child, so the
						// divisions that follow attach inside it.
						cobolOutlineElement = new CobolOutlineElement(copyCobolParent, token[1], Integer.valueOf(token[2]), "ROOT");
						copyCobolParent.addChild(cobolOutlineElement);
						currentParent = cobolOutlineElement;
						currentParent.addChild(new CobolOutlineElement(currentParent, token[1], Integer.valueOf(token[2]),
							token[0]));
					}
				} else if (cobolOutlineElement != null) {
					copyCobolParent.addChild(cobolOutlineElement);
				}
			}
			fileIn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}		
		// Copies still queued at end of file go under the top ROOT; a load ended by an exception
		// returns earlier and leaves them unattached.
		if (copyMode) {
			CobolOutlineElement newCopyParent = root;
			for (int i = 0; i < copyStack.size(); i++) {
				copyStack.get(i).setParent(newCopyParent);
				newCopyParent.addChild(copyStack.get(i));
			}
			copyStack.clear();
			copyMode = false;
		}
		return true;
	}

	/**
	 * Output the copy elements found in the unvisited copy stack.
	 * 
	 * @param cobolParent
	 * @param copyParent
	 * @param copyStack
	 */
	static void outputCopyStack(CobolOutlineElement cobolParent, CobolOutlineElement copyParent, 
														ArrayList<CobolOutlineElement> copyStack) {
		CobolOutlineElement tmpParent = getCobolParent(new HashSet<String>(Arrays.asList("ROOT")), cobolParent);
		// A run that began under the same element the next line attaches to stays there; otherwise
		// climb from that start to the first ancestor whose type is in cobolParent's ancestor
		// list. For example, copies inside WRK followed by LNK see "DD ROOT" and land under DD,
		// while copies followed by PD see "ROOT" and land under ROOT.
		if (copyParent != cobolParent) {
			String ancestorList = getAncestorList(cobolParent); 
			while (copyParent != null) {
				copyParent = copyParent.getParent();
				// This is a substring test on the space-joined codes; each list ends in ROOT, so
				// the climb stops at a ROOT at the latest.
				if (ancestorList.indexOf(copyParent.getType()) != -1) {
					tmpParent = copyParent;
					break;
				}
			}
		} else {
			tmpParent = copyParent;
		}
		for (int i = 0; i < copyStack.size(); i++) {
			copyStack.get(i).setParent(tmpParent);
			tmpParent.addChild(copyStack.get(i));
		}
	}
	
	/**
	 * Get a list for all the ancestors of this element
	 * 
	 * @param cobolParent
	 */
	static String getAncestorList(CobolOutlineElement cobolParent) {
		// Codes are joined with spaces from the element up to the nearest ROOT; for example, FC
		// under IO under ED under ROOT gives "FC IO ED ROOT".
		if (cobolParent.getType().equalsIgnoreCase("ROOT")) {
			return cobolParent.getType();
		}
		return cobolParent.getType() + " " + getAncestorList(cobolParent.getParent());
	}
	
	/**
	 * Walk up from the given element to the nearest one whose type is in
	 * the given set, stopping at a ROOT element.
	 * 
	 * @param types
	 * @param cobolParent
	 */
	static CobolOutlineElement getCobolParent(Set<String> types, CobolOutlineElement cobolParent) {
		// The starting element itself counts, and any ROOT ends the search even when types lacks
		// ROOT. With types {FS, DD, ROOT}, a current FS returns itself, while a current WRK under
		// DD returns DD.
		if (cobolParent.getType().equalsIgnoreCase("ROOT")) {
			return cobolParent;
		}
		if (types.contains(cobolParent.getType())) {
			return cobolParent;
		}
		return getCobolParent(types, cobolParent.getParent());
	}
}
