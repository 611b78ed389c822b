/*
 * Answers two properties for enablement expressions; property names match case-insensitively, and
 * any other property yields false. isCopyElement is true only for an outline element whose type is
 * "CP" in any letter case. hasOutline is true for an IFile when its folder is not on the content
 * provider's exclusion list, its project is open, and a file named after the source plus ".omap"
 * exists, first in the project's build intermediate folder and then beside the source file itself.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.core.CobolCore;

import java.io.File;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * @see org.eclipse.core.expressions.propertyTypes
 */
public class CobolOutlinePropertyTester extends PropertyTester {

	public static final String PROPERTY_IS_COPYELEMENT = "isCopyElement";
	public static final String PROPERTY_HAS_OUTLINE = "hasOutline";

	private final static Object OMAP_EXT = ".omap"; //$NON-NLS-1$

	/**
	 * @see org.eclipse.core.expressions.IPropertyTester#test(Object, String,
	 *      Object[], Object)
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {

		// Any receiver other than a CobolOutlineElement, including null, gives false here.
		if (property.equalsIgnoreCase(PROPERTY_IS_COPYELEMENT)) {
			if (receiver instanceof CobolOutlineElement) {
				if (((CobolOutlineElement) receiver).getType()
						.equalsIgnoreCase("CP")) //$NON-NLS-1$
					return true;
			}
			return false;
		}

		/**
		 * Check the exclusion list first, before the more expensive file
		 * checks.
		 */
		if (property.equalsIgnoreCase(PROPERTY_HAS_OUTLINE)) {
			// Receivers that are not workspace files never have an outline.
			if (receiver instanceof IFile) {
				IProject associatedProject = ((IFile) receiver).getProject();
				if (CobolOutlineContentProvider.getExclusionList() != null
						&& !CobolOutlineContentProvider.getExclusionList()
								.isEmpty()) {
					/*
					 * Check for the unique identifier of the project that this
					 * IFile resides in.
					 */
					String tempFilePath = ((IFile) receiver).getRawLocation()
							.makeAbsolute().toFile().getAbsolutePath();
					// Cuts the file name off the absolute location, e.g. "/ws/proj/src/a.cbl"
					// gives "/ws/proj/src" and the entry "proj::/ws/proj/src".
					String folderWithinProjectPath = tempFilePath.substring(0,
							tempFilePath.lastIndexOf(File.separatorChar));
					String listEntry = associatedProject.getName()
							+ "::" //$NON-NLS-1$
							+ folderWithinProjectPath;
					if (CobolOutlineContentProvider.getExclusionList().contains(
							listEntry))
						return false;
				}
				// Checked after the exclusion list, so an excluded folder returns false even when
				// its project is closed.
				if (!associatedProject.isOpen())
					return false;
				IResource folderRsrc = CobolCore.getFolderResource(
						associatedProject, CobolCore
								.getBuildIntermediateFolder(associatedProject));
				// For "a.cbl" this looks for "a.cbl.omap" inside the build intermediate folder
				// that CobolCore reports for the project.
				File tomapFile = new File(URIUtil.toPath(
						folderRsrc.getLocationURI()).toOSString()
						+ File.separatorChar + ((IFile) receiver).getName()
						+ OMAP_EXT); // $NON-NLS-1$
				if (tomapFile.isFile() && tomapFile.exists())
					return true;

				// Fallback: look for the .omap file next to the source file.
				tomapFile = new File(URIUtil.toPath(
						((IFile) receiver).getLocationURI()).toOSString()
						+ OMAP_EXT); // $NON-NLS-1$
				// isFile already implies exists, so either check alone gives the same answer.
				if (tomapFile.isFile() && tomapFile.exists())
					return true;
			}
			return false;
		}


		return false;
	}

}
