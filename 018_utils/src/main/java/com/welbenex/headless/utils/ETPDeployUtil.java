/*
 * Runs as an Eclipse headless application that exports one workspace project to an archive file.
 * start reads the command-line arguments and checks them in order: project, destination, compress
 * switch, optional license folder, then the project's settings file. Each accepted value goes into
 * an ArchivePackage. ArchiveExportOperation then runs in batch mode and the workspace is saved.
 * Any failed check prints a message and returns 1 before the export starts.
 */
package com.welbenex.headless.utils;

import com.welbenex.ece.internal.ui.wizards.ArchiveExportOperation;
import com.welbenex.ece.internal.ui.wizards.ArchivePackage;
import com.welbenex.ece.internal.ui.wizards.JarWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

@SuppressWarnings("restriction")
public class ETPDeployUtil implements IApplication
{
	JarWriter fEarWarWriter = null;
	String lineSep = System.getProperty("line.separator", "\n");
	static String MANIFEST_FILENAME = "META-INF/MANIFEST.MF";
	List<IPath> jreLibraryPaths;
	/**
	 * Set by start to the project's deployment settings resource, and null until start reaches
	 * that lookup.
	 */
	IResource settingsFile;

	    @SuppressWarnings("unused")
		public Object start(IApplicationContext context) throws Exception 
	    {
	      // Arguments left after the Eclipse options arrive under the application.args key, in the
	      // order project, destination, compress switch, license folder.
	      String[] arguments = (String[]) context.getArguments().get("application.args");

	      String settingsFileName="project."+"etp_deploy_settings";
	      ArchivePackage archivePackage = new ArchivePackage();
	      // Fewer than three arguments prints usage and ends with exit code 1 without exporting; a fourth
	      // argument is optional.
	      if (arguments.length < 3)
	      {
	        System.out.println("Error:Invalid num of arguments:"+Arrays.toString(arguments));
	        System.out.println("Use the following format:");
	        System.out.println("...eclipse_install_dir/eclipsec  -application ide_headless_utils.etpdeploy  -nosplash -data \"[workspace]\" [project] [destination] [compress] [license]");
	        System.out.println("where");
	        System.out.println("[workspace] - path to the workspace that contains the etp project. Recommended that this be provided in quotes");
	        System.out.println("[project] - the etp project name");
	        System.out.println("[compress] - A integer switch 1/0 indicating whether compression should occur");
	        System.out.println("[license] - An optional path indicating the deployment license location wher the elasticcobol.properties is located.");
	        return 1;
	      }
	      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	      IProject project = root.getProject(arguments[0]);
	      // getProject returns a handle even for a name that does not exist, so isAccessible is
	      // what rejects missing or closed projects.
	      if ( (project == null) || (!project.isAccessible())) {
	        System.out.println("Error:Project not Found:"+arguments[0]);
	        return 1;
	      }
	      archivePackage.setArchiveETPProject(project);

	      IPath path = Path.fromOSString(arguments[1]);
	      // A path that does not exist yet is accepted, so out/app.ear with no such file passes;
	      // only a directory or an existing read-only file is refused.
	      if (   (path.toFile().isDirectory())
	          || ( (path.toFile().exists()) && ( !path.toFile().canWrite() )
	             )
	         )
	      {
	        System.out.println("Error:Invalid destination=>"+arguments[1]+
	                           "\n Target File should be not be a directory and be writable if it already exists");
	        return 1;
	      }
	      archivePackage.setArchiveLocation(path);

	      // Only the exact string 1 turns compression on; 0, true or any other value leaves it
	      // off.
	      if (arguments[2].equals("1"))
	        archivePackage.setCompressArchive(true);
	      else
	        archivePackage.setCompressArchive(false);

	      // The check above lets an existing writable file through, and this flag lets the export
	      // replace it without a warning.
	      archivePackage.setOverwriteExistingArchiveWithoutWarning(true);

	      //CHECK FOR LICENSE
	      if (arguments.length == 4)
	      {
	        // The fixed file name is appended to the folder and made absolute against the working
	        // directory, so lic becomes <working dir>/lic/elasticcobol.properties; this runs only
	        // with exactly four arguments.
	        String deployLicense= arguments[3]+'/' + "elasticcobol.properties";
	        IPath licensePath = new Path(new File(deployLicense).getAbsolutePath());
	        if (!new File(licensePath.toString()).exists())
	        {
				System.out.println("Deployment license, elasticcobol.properties, not found at specified location.");
				return 1;
	        }
			archivePackage.setLicenseLocation(licensePath);
	      }

	      // Resolved relative to the project root, and only after the license check, so a missing
	      // license is reported first.
	      settingsFile = project.findMember(settingsFileName);
	      if (settingsFile == null)
	      {
	        System.out.println("Unable to locate deployment settings file:"+settingsFileName);
	        return 1;
	      }
	      archivePackage.setLogErrors(false);
	      archivePackage.setLogInfo(false);
	      archivePackage.setLogWarnings(false);
	      new ArchiveExportOperation(archivePackage).runBatch();

	      // Save the workspace because some resources may have been created as a result
	      // of the export
	      root.getWorkspace().save(true, null);

	      // Reached only when the export and the save finish without throwing.
	      return null;
	    }

	    public void stop()
	    {
	    }
}
