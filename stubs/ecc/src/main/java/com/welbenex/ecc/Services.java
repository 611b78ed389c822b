package com.welbenex.ecc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the cloud service that deploys a WAR to an instance, which cannot be had here: it copies the WAR into
 * the directory that the system property ecc.deploy.dir names (default: ecc-deploy under the user's home), in a
 * sub-directory named host_port.
 */
public class Services {

   public static void deployToInstance(String dns, int port, String warPath, IProgressMonitor monitor)
      throws InvocationTargetException {
      File dir = new File(System.getProperty("ecc.deploy.dir", System.getProperty("user.home") + "/ecc-deploy"), dns + "_" + port);
      try {
         Files.createDirectories(dir.toPath());
         if (monitor != null) monitor.subTask("Copying " + warPath + " to " + dir);
         Files.copy(new File(warPath).toPath(), new File(dir, new File(warPath).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
         throw new InvocationTargetException(e);
      }
   }
}
