/*
 * Opens a fixed help page for the batch server in the system's default browser through
 * java.awt.Desktop. If that browse call throws an I/O or unsupported-operation error, it falls
 * back to an embedded SWT Browser in its own modal shell. When no native browser engine can be
 * created either, an error dialog explains how to make one available. A malformed address gets its
 * own error dialog, and the command returns null in every case.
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

public class JesHelpHandler extends AbstractHandler{
    public Object execute(ExecutionEvent event) throws ExecutionException {
    	final String url = "https://support.example/entries/21663048-Elastic-Batch-Platform";
    	 
    	try {
    		// When desktop integration is unavailable this block is skipped and no page is shown;
    		// the fallback below runs only when browse throws.
    		if (Desktop.isDesktopSupported()){
    	    Desktop.getDesktop().browse(new URI(url));
    		}
    	} 
    	catch (IOException | UnsupportedOperationException ioe) {
    		// The shell is application-modal, so the application's other windows are blocked until
    		// the help shell is closed.
    		Shell shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
    		shell.setSize(750, 500);
    		shell.setText("EBP Server Help");
    		GridLayout glayout = new GridLayout(1, false);
    		shell.setLayout(glayout);
    		// The Browser constructor throws SWTError when no native browser engine can be loaded,
    		// which is why the widget is built inside its own try.
    		try{
    			Browser browser = new Browser(shell, SWT.NONE);
    			browser.setUrl(url);
    			// Filling and grabbing space in both directions lets the browser grow with the 750
    			// by 500 shell when it is resized.
    			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    			shell.open();
    		}
    		catch(SWTError swte) {
    			MessageDialog.openError(Display.getCurrent().getActiveShell(), "EBP Help", "A supported native browser must be installed.\n"+
    		"If a supported WebKitGTK and/or XULRunner is installed then it should be found automatically at runtime with no additional effort. For other native Mozilla-based browsers:\n" +
    		"1)Set the environment variable MOZILLA_FIVE_HOME to the native browser's installation folder.\n  e.g. setenv MOZILLA_FIVE_HOME /usr/lib/mozilla\n" +
    		"2)Set the environmnent variable LD_LIBRARY_PATH to include MOZILLA_FIVE_HOME.\n  e.g. setenv LD_LIBRARY_PATH ${MOZILLA_FIVE_HOME}:${LD_LIBRARY_PATH}");

    		}
    	}
    catch (URISyntaxException e) {
    // The address is appended to the message so the user can see what failed to parse.
    MessageDialog.openError(Display.getCurrent().getActiveShell(), "EBP Help", e.getMessage()+"\n"+url);
    }		
    	return null;
    }

}
