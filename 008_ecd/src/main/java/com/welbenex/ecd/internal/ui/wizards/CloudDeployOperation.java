/*
 * Runs the cloud deployment of an already built archive as a progress-reporting operation: it
 * passes the DNS name, port and archive path held in the shared ArchivePackage to
 * Services.deployToInstance, then deletes the local archive file.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecc.Services;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CloudDeployOperation implements IRunnableWithProgress {

	private ArchivePackage fArchivePackage;

	public CloudDeployOperation(ArchivePackage archivePackage) {
		fArchivePackage = archivePackage;
	}

	public void run(IProgressMonitor mon) throws InvocationTargetException, InterruptedException {
		File warOptFile = new File(fArchivePackage.cloudDeployWarLocation);
		// The monitor may be null, so the progress calls made here are guarded; the task is sized
		// at 50 units.
		if (mon != null) {
			mon.beginTask("Deploying to Cloud", 50);
			mon.subTask("Connecting to Server");
		}
		Services.deployToInstance(fArchivePackage.cloudDeployDNS,
				fArchivePackage.cloudDeployPort,
				fArchivePackage.cloudDeployWarLocation,
				mon);
		warOptFile.delete();
		if (mon != null)
			mon.done();
	}

}
