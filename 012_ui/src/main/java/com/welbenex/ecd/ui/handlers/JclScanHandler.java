/*
 * Sends JCL decks to a server's submit endpoint with scanning on, echoes each reply to the "EBP
 * Server Console", and then opens and refreshes the JesServerView for that server. Menu code calls
 * execute(String[]), which stores the server settings in a field before delegating to
 * execute(ExecutionEvent); that overload reads slots 0, 1, 3 and 4 of the field and ignores the
 * event. The decks come either from every file in a structured selection or from the whole
 * document in the active text editor. isEnabled follows the same split, checking the editor text
 * for a JOB statement.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.texteditor.ITextEditor;

public class JclScanHandler extends AbstractHandler {
	
	/**
	 * Set only by execute(String[]); execute(ExecutionEvent) reads it for the URL, the server name
	 * and the credentials.
	 */
	String[] ebpServerSettings;

	public void execute(String[] str) {
		try {
			ebpServerSettings = str;
			// A fresh ExecutionEvent is passed only to satisfy the signature; its contents are not
			// read.
			execute(new ExecutionEvent());
		} catch (ExecutionException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "JCL Scan", "JCL scan failed - see Error Log");
		}
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Each element is one request body, prefixed with "deck=".
		ArrayList<String> strList = new ArrayList<String>();
		
		if (!setUpConnections())
			return null;
		
		final ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection) {
			final Object[] objs = ((IStructuredSelection) selection).toArray();
			for (Object obj : objs) {
				// Each selected element is cast to IFile; one that is not a file makes the cast
				// throw. The catch below then shows the message and abandons the whole scan.
				final IFile ifile = (IFile) obj;
				try {
					BufferedReader bin = new BufferedReader(new InputStreamReader(ifile.getContents()));
					String pbText = "";
					String line;
				    while ((line = bin.readLine()) != null) {
				    	// Lines are rejoined with '\n', so CRLF endings become LF and a trailing
				    	// newline is added: "A\r\nB" becomes "A\nB\n".
				    	pbText += (line + "\n");
				    }
					bin.close();
					strList.add("deck=" + pbText);
				}	
				catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Scan JCL", e.getMessage());
					return null;
				}
			}
		} else {
			final IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			IDocument doc = ((ITextEditor) editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
			strList.add("deck=" + doc.get());
		}

		try {
			String userPassword = ebpServerSettings[3] + ":" + ebpServerSettings[4];
			String encoding;
			try {
				// Basic authentication encodes "user:password" as Base64 of its UTF-8 bytes,
				// falling back to the platform default bytes.
				encoding = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				encoding = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes());
			}
			// Built once and reused for every deck, so all decks go to the same server.
			String submitURL = ebpServerSettings[0] + "/submit?scan=YES";
			URL url = new URL(submitURL);
			MessageConsole console = findConsole("EBP Server Console");
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			String id = IConsoleConstants.ID_CONSOLE_VIEW;
			IConsoleView view = (IConsoleView) page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
			view.display(console);
			MessageConsoleStream conStream = console.newMessageStream();
			BufferedReader in = null;
			String charsetName = getWorkspaceCharset();
			boolean showJcl = true;
			// 1-based position of the current deck; comparing it with strList.size() tells whether
			// more decks remain.
			int cntr = 0;
			for (String deck : strList) {
				cntr++;
				// The scheme picks the HTTPS or HTTP connection class. Both branches set the same
				// headers and 30-second connect and read timeouts, and each deck gets its own
				// connection.
				if (submitURL.startsWith("https")) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
					httpsConn.setRequestProperty("Authorization", encoding);
					httpsConn.setDoOutput(true);
				    httpsConn.setDoInput(true);
					httpsConn.setRequestMethod("POST");
					httpsConn.setConnectTimeout(30000); 
				    httpsConn.setReadTimeout(30000); 
				    httpsConn.setRequestProperty("Content-Type", "text/plain; charset=" + charsetName);
				    httpsConn.setRequestProperty("Content-Length", String.valueOf(deck.length()));
				    httpsConn.connect();
				    OutputStream os = httpsConn.getOutputStream();
				    os.write(deck.getBytes());
				    os.flush();
				    in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
				} else {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Authorization", encoding);
					conn.setDoOutput(true);
				    conn.setDoInput(true);
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(30000); 
				    conn.setReadTimeout(30000); 
				    conn.setRequestProperty("Content-Type", "text/plain; charset=" + charsetName);
				    conn.setRequestProperty("Content-Length", String.valueOf(deck.length()));
				    conn.connect();
				    OutputStream os = conn.getOutputStream();
				    os.write(deck.getBytes());
				    os.flush();
				    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				}

				
			    String line;
			    String error_msg = "";
			    boolean errFound = false;
			    
			    // Every reply line is echoed to the console. Lines containing lowercase "error",
			    // case-sensitive, are also collected for the dialog below.
			    while ((line = in.readLine()) != null) {
			    	conStream.println(line);
			    	if (line.contains("error")) {
			    		error_msg += (line + "\n");
			    		errFound = true;
			    	}
				}

		        
				if(errFound) {
					// While more decks remain, answering yes ends the scan at once. For the last
					// deck the errors appear in a plain error dialog instead.
					if (cntr < strList.size()) {
						if(MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "JCL Scan Error",
								(error_msg + "\nCancel further scans?"))) {
							return null;
						}
					} else {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "JCL Scan Error", error_msg);
					}
					
					page.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
					view.setScrollLock(false);
				}

				// showJcl is never changed, so the jobs view is shown after every deck. Secondary
				// view ids may not contain ':', so the name, the separator and the URL are joined
				// and each ':' becomes '!'. For example, name "PROD" with URL "srv:8080" gives
				// "PROD" + charSep + "srv!8080".
				if (showJcl) {
					CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView", 
							(ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':', '!'), 
							IWorkbenchPage.VIEW_ACTIVATE);
				}
				
				IViewReference ref = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("com.welbenex.ecd.ui.views.JesServerView", 
						(ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':', '!'));
				if (ref != null) {
					// getView(false) returns null for a view that has not been created yet, and
					// then no refresh is done.
					IViewPart view1 = ref.getView(false);
					if (view1 != null) {
						view1.getAdapter(JesServerView.class).refreshJobsTree();
					}
				}
				in.close();
			}
		}
		catch (Exception e) {
			// Any failure ends the remaining decks. An IOException whose message contains "401"
			// gets a credentials message instead of the generic one.
			String errMsg = "JCL Exception error:" + "\n" + e.getMessage() + "\n" + "See http://support.example > Product Manuals > Elastic Batch Platform for more information.";
			if (e instanceof IOException ) {
				if (e.getMessage().contains("401")) {
					errMsg = "Your User id or Password is not correct";
				}
			}
    		MessageDialog.openError(null, "JCL Scan", errMsg);
    		CobolPlugin.log(e);
		}
		return null;
	}
	
	/**
	 * Returns the workspace encoding when the JVM supports it, and "UTF-8" otherwise. An illegal
	 * charset name makes isSupported throw IllegalArgumentException, which also yields "UTF-8".
	 */
	private String getWorkspaceCharset() {
	    String defaultCharset = StandardCharsets.UTF_8.name();
	    try {
	        String currentCharset = ResourcesPlugin.getEncoding();
	        if (Charset.isSupported(currentCharset)) {
	            return currentCharset;
	        } else {
	            return defaultCharset;
	        }
	    } catch (IllegalArgumentException e) {
	        return defaultCharset;
	    }
	}
	
	/**
	 * Returns the first console with this name, creating and registering one only when none
	 * exists, so repeated scans write to the same console.
	 */
	private MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
	    for (int i = 0; i < existing.length; i++)
		        if (name.equals(existing[i].getName()))
		            return (MessageConsole) existing[i];
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[]{myConsole});
		return myConsole;
		}
	
		
	public boolean isEnabled() {
		final ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection) { // selected the file in the workspace view
			return true;
		}
		
		// Get the active editor part, if it's an open editor...
		final IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		IDocument doc = ((ITextEditor) editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
		final int lineCount = doc.getNumberOfLines();
		int offset, length;
		try {
			for (int line = 0; line < lineCount; line++) {
			     offset = doc.getLineOffset(line);
			     length = doc.getLineLength(line);
			     String midStr = doc.get(offset, length).toUpperCase();
			     if (midStr.startsWith("//*"))
			    	 continue;
			     String[] parts = midStr.split("\\s+JOB\\s+");
			     if (parts.length < 2)
			    	 continue;
			     return true;
			}
			
		} catch (BadLocationException e) {
    		// A BadLocationException is shown, logged and treated as disabled.
    		MessageDialog.openError(null, "JCL Handler Error", "BadLocationException occurred in menu handler for JCL:\n" +  e.getMessage());
    		CobolPlugin.log(e);
    		return false;
		}
		return false;
	}
	
	/**
	 * Returning false here would make execute stop before reading the selection.
	 */
	private boolean setUpConnections() {
		return true;
	}
}
