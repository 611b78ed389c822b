/*
 * Opens a help page, chosen by command id, in the system browser. If Desktop is unavailable or
 * browse throws IOException, the page opens instead in a modal resizable shell holding an embedded
 * SWT Browser. If no native browser can be created, an error dialog gives setup instructions. A
 * malformed URL is reported in a dialog together with the URL text.
 */
package com.welbenex.ecd.ui.handlers;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ECHelpHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		final String DefaultUrl = "http://vendor.example/elasticcobol/";
		// Used for any command id other than the two checked below.
		String url = DefaultUrl; // default
		
		if (event.getCommand().getId().equals("com.welbenex.ecd.ui.commands.RecordEditorHelp")) {
			url = "https://support.example/entries/107950673-How-to-utilize-the-COBOL-Record-Editor";			
		} else if (event.getCommand().getId().equals("com.welbenex.ecd.ui.commands.JesHelp")) {
			url = "https://support.example/entries/21663048-Elastic-Batch-Platform";
		}

		try {
			// When Desktop is not supported the embedded browser below is used.
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				// Routes the unsupported case into the same embedded-browser fallback as an IO
				// failure.
				throw new UnsupportedOperationException();
			}
		} catch (IOException | UnsupportedOperationException x) {
			// fall back to an embedded browser
			Shell shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.TITLE
					| SWT.CLOSE | SWT.RESIZE);
			// Initial size in pixels, 750 wide by 500 high.
			shell.setSize(750, 500);
			// A title is set only for these two ids; otherwise the shell has none.
			if (event.getCommand().getId().equals("com.welbenex.ecd.ui.views.RecordEditorView")) {
				shell.setText("RecordEditor Help");
			} else if (event.getCommand().getId().equals("com.welbenex.ecd.ui.views.JesServerView")) {
				shell.setText("EBP Server Help");
			}
				shell.setLayout(new GridLayout(1, false));
				try {

					// Creating the Browser throws SWTError when no native browser is usable, which
					// leads to the instructions dialog.
					Browser browser = new Browser(shell, SWT.NONE);
					browser.setUrl(url);
					browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
							true, 1, 1));
					// open does not block, so execute returns while the help shell stays up.
					shell.open();

				} catch (SWTError swtError) {

			        MessageDialog.openError(Display.getCurrent().getActiveShell(), "EBP Help", 
			        		"A supported native browser must be installed.\n" + 
			        		"If a supported WebKitGTK and/or XULRunner is installed then it should be found automatically at runtime with no additional effort. For other native Mozilla-based browsers:\n" +
			        		"1)Set the environment variable MOZILLA_FIVE_HOME to the native browser's installation folder.\n" +
			        		"  e.g. setenv MOZILLA_FIVE_HOME /usr/lib/mozilla\n" +
			        		"2)Set the environmnent variable LD_LIBRARY_PATH to include MOZILLA_FIVE_HOME.\n" +
			        		"  e.g. setenv LD_LIBRARY_PATH ${MOZILLA_FIVE_HOME}:${LD_LIBRARY_PATH}");
				}
			} catch (URISyntaxException e) {
		        // Reached when new URI rejects the URL string.
		        MessageDialog.openError(Display.getCurrent().getActiveShell(), "EBP Help", e.getMessage() + "\n" +url);
			}
		return null;
	}
}
