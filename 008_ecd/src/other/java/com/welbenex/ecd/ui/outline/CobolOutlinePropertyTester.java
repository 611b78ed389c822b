/*
 * Evaluates two properties for expression-based enablement. isCopyElement holds for an outline
 * element of type CP. hasOutline holds for a workspace file that has a map file named after it
 * plus .omap, either in the project's build intermediate folder or beside the file itself. Any
 * other property gives false, and args and expectedValue are not read.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.core.CobolCore;

import java.io.File;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CobolOutlinePropertyTester extends PropertyTester {

	private static final Object OMAP_EXT = ".omap"; //$NON-NLS-1$
	public static final String PROPERTY_IS_COPYELEMENT = "isCopyElement";
	public static final String PROPERTY_HAS_OUTLINE = "hasOutline";


	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (property.equalsIgnoreCase(PROPERTY_IS_COPYELEMENT)) {
			if (receiver instanceof CobolOutlineElement &&
				((CobolOutlineElement)receiver).getType().equalsIgnoreCase("CP")) {
				return true;
			} else {
				return false;
			}
		}
		if (property.equalsIgnoreCase(PROPERTY_HAS_OUTLINE)) {
			if (receiver instanceof IFile) {
				IProject project = ((IFile)receiver).getProject();
				IResource folder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
				String path = URIUtil.toPath(folder.getLocationURI()).toOSString();
				// Get the file resource for the target from that folder
				File omapFile = new File(path + File.separatorChar + ((IFile)receiver).getName() + OMAP_EXT);
				if (omapFile.isFile() && omapFile.exists()) {
					return true;
				}
				// Also allow files not in a build directory
				omapFile = new File(URIUtil.toPath(((IFile)receiver).getLocationURI()).toOSString() + OMAP_EXT);
				if (omapFile.isFile() && omapFile.exists()) {
					return true;
				}
			}
		}
		return false;
	}

}
