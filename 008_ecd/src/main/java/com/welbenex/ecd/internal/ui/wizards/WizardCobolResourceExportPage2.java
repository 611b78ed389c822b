/*
 * Lets the user pick a launch configuration and, optionally, ask for a cloud deploy to a host and
 * port. Every choice is written into the ArchivePackage given to the constructor. Each widget
 * change calls update, which recomputes the package fields and the page's error message and
 * completeness. update also derives the WAR path from the archive location already held by the
 * package. Host and port are loaded from the dialog settings when the page is built and saved back
 * only in finish.
 */
package com.welbenex.ecd.internal.ui.wizards;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

// the export's run configuration and the optional deploy of the archive (as a WAR) to a cloud instance
public class WizardCobolResourceExportPage2 extends WizardPage implements ICobolResourceWizardPage {

   private final ArchivePackage fPackage;
   private Combo runConfig;
   private Button deploy;
   private Text dns;
   private Text port;

   public WizardCobolResourceExportPage2(ArchivePackage archivePackage) {
      super("WizardCobolResourceExportPage2");
      fPackage = archivePackage;
      setTitle("Run Configuration and Deploy");
      setDescription("Choose the run configuration and whether to deploy the archive.");
   }

   public void createControl(Composite parent) {
      Composite c = new Composite(parent, SWT.NONE);
      c.setLayout(new GridLayout(2, false));
      new Label(c, SWT.LEFT).setText("Run configuration:");
      runConfig = new Combo(c, SWT.READ_ONLY);
      // The empty first entry, selected later, stands for no run configuration; each real entry
      // reads as type name, colon, configuration name.
      runConfig.add("");
      try {
         for (ILaunchConfiguration lc : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
            runConfig.add(lc.getType().getName() + ":" + lc.getName());
         }
      } catch (CoreException e) {
         // If the configurations cannot be listed, only the empty entry remains and the exception
         // message is shown on the page.
         setErrorMessage(e.getMessage());
      }
      deploy = new Button(c, SWT.CHECK);
      deploy.setText("Deploy the archive to a cloud instance");
      deploy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      new Label(c, SWT.LEFT).setText("Instance host:");
      dns = new Text(c, SWT.BORDER);
      new Label(c, SWT.LEFT).setText("Port:");
      port = new Text(c, SWT.BORDER);
      for (org.eclipse.swt.widgets.Control t : new org.eclipse.swt.widgets.Control[] { runConfig, dns, port }) {
         t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      }
      IDialogSettings settings = getDialogSettings();
      if (settings != null) {
         // Missing keys give empty fields rather than null text.
         dns.setText(settings.get("cloudDeployDNS") == null ? "" : settings.get("cloudDeployDNS"));
         port.setText(settings.get("cloudDeployPort") == null ? "" : settings.get("cloudDeployPort"));
      }
      runConfig.select(0);
      runConfig.addModifyListener(e -> update());
      deploy.addListener(SWT.Selection, e -> update());
      dns.addModifyListener(e -> update());
      port.addModifyListener(e -> update());
      // Run once before any event, so the package and the enabled state of host and port match the
      // starting widgets.
      update();
      setControl(c);
   }

   private void update() {
      fPackage.setRunConfig(runConfig.getText());
      fPackage.cloudDeploy = deploy.getSelection();
      dns.setEnabled(fPackage.cloudDeploy);
      port.setEnabled(fPackage.cloudDeploy);
      fPackage.cloudDeployDNS = dns.getText().trim();
      String error = null;
      try {
         // A blank port stores 0; an unparsable one leaves the previous cloudDeployPort unchanged
         // and records an error.
         fPackage.cloudDeployPort = port.getText().isBlank() ? 0 : Integer.parseInt(port.getText().trim());
      } catch (NumberFormatException e) {
         error = "The port must be a number";
      }
      // This check runs after the port check, so with deploy on, an empty host and a bad port, the
      // host message is the one shown.
      if (fPackage.cloudDeploy && fPackage.cloudDeployDNS.isEmpty()) error = "Enter the instance host";
      // Without an archive location the WAR is named export.war; for an archive /out/app.zip the
      // name is app, giving app.war in the JVM's temporary directory.
      String name = fPackage.getArchiveLocation() == null ? "export" : fPackage.getArchiveLocation().removeFileExtension().lastSegment();
      fPackage.cloudDeployWarLocation = new File(System.getProperty("java.io.tmpdir"), name + ".war").getPath();
      // Errors only count with deploy on: with it off, no message is shown and the page is
      // complete even for a bad port.
      setErrorMessage(fPackage.cloudDeploy ? error : null);
      setPageComplete(!fPackage.cloudDeploy || error == null);
   }

   /**
    * Stores the raw, untrimmed host and port text so the next opening of the page starts with
    * them.
    */
   public boolean finish() {
      IDialogSettings settings = getDialogSettings();
      if (settings != null) {
         settings.put("cloudDeployDNS", dns.getText());
         settings.put("cloudDeployPort", port.getText());
      }
      return true;
   }
}
