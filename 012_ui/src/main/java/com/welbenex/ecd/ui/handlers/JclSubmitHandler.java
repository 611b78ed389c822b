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
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * JCL Submit command handler. Combines the EBP server settings to create a
 * submit url and a basic authorization token, then posts the JCL deck to the
 * server. The settings used are the server url, the server label, the user id
 * and the user password.
 *
 */
public class JclSubmitHandler extends AbstractHandler {

	String[] ebpServerSettings;

	public JclSubmitHandler() {
	}

	/**
	 * Entry point for callers outside the command framework. The settings array is stored first
	 * because execute(ExecutionEvent) reads it and never gets it from the event.
	 */
	public void execute(String[] ebpsettings) {
		try {
			ebpServerSettings = ebpsettings;
			execute(new ExecutionEvent());
		} catch (ExecutionException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "JCL Submit", "JCL submit failed - see Error Log");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands
	 * .ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		String jclText = null;

		// Setup the EBP server connection
		setUpConnections();

		// Check the active window selection for the related Cobol Unit from where the
		// menu was selected
		ISelection sel = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();

		BufferedReader br;
		String ln;
		IStructuredSelection isel;

		// ///////////////////////////////////////////////////////////////////////
		// Build up the JCL text - read all the lines of the document
		// ///////////////////////////////////////////////////////////////////////
		if (sel instanceof IStructuredSelection) {
			// From the Project Explore, the deck is the text of the selected Units
			isel = (IStructuredSelection) sel;
			// The text of every selected file is added to jclText, so all of them are submitted
			// in one deck.
			Object[] selectedFiles = isel.toArray();
			int ix;
			IFile sourcefile;

			for (ix = 0; ix < selectedFiles.length; ix++) {
				sourcefile = (IFile) selectedFiles[ix];
				try {
					// The file is decoded with the platform default charset, not with the file's
					// own encoding.
					br = new BufferedReader(new InputStreamReader(sourcefile.getContents()));
					ln = "";
					String line;
					while ((line = br.readLine()) != null) {
						ln += line + "\n";
					}
					br.close();
					// The "deck=" prefix names the form field the server reads the JCL from.
					jclText = (jclText == null ? "deck=" : jclText) + ln;
				} catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Submit JCL", e.getMessage());
					return null;
				}
			}
		} else {
			// From the Cobol Editor
			IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			// This cast assumes the active editor is a text editor. With no editor open,
			// editorPart is null and the calls below throw.
			ITextEditor textEditor = (ITextEditor) editorPart;
			IDocumentProvider dp = textEditor.getDocumentProvider();
			IDocument doc = dp.getDocument(editorPart.getEditorInput());
			jclText = "deck=" + doc.get();
		}

		String wholeString;
		try {
			// ///////////////////
			// Create the authorization token for the EBP server
			// ///////////////////
			String authStringEnc;
			// Settings index 3 is the user id and index 4 the password, so the array must hold at
			// least five entries. Their "id:password" pair becomes the Basic token.
			String wholeStr = ebpServerSettings[3] + ":" + ebpServerSettings[4];
			try {
				authStringEnc = "Basic " + Base64.getEncoder().encodeToString(wholeStr.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				// Falls back to the platform default encoding only if UTF-8 is reported
				// unsupported, so the token bytes can differ between machines in that case.
				authStringEnc = "Basic " + Base64.getEncoder().encodeToString(wholeStr.getBytes());
			}

			// ///////////////////
			// Create URL and writer console
			// ///////////////////
			wholeString = ebpServerSettings[0] + "/submit" + "?";
			URL url = new URL(wholeString);
			MessageConsole ebpConsole = findConsole("EBP Server Console");
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			String id = IConsoleConstants.ID_CONSOLE_VIEW;
			IConsoleView view = (IConsoleView) page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
			view.display(ebpConsole);
			MessageConsoleStream outStream = ebpConsole.newMessageStream();
			HttpURLConnection ec = null;
			HttpsURLConnection hc = null;

			// ///////////////////
			// Open the connection to the EBP server
			// ///////////////////
			String wscs = getWorkspaceCharset();
			// The https branch and the plain branch set the same request properties. Keep the two
			// in step when changing either one.
			if (wholeString.startsWith("https")) {
				hc = (HttpsURLConnection) url.openConnection();
				// Set up the authorized POST request
				hc.setRequestProperty("Authorization", authStringEnc);
				hc.setDoOutput(true);
				hc.setDoInput(true);
				hc.setRequestMethod("POST");
				hc.setConnectTimeout(30000);
				hc.setReadTimeout(30000);
				hc.setRequestProperty("Content-Type", "text/plain; charset=" + wscs);
				// Content-Length counts chars, but the body is sent as default-charset bytes. The
				// two match only when every char encodes to one byte.
				hc.setRequestProperty("Content-Length", String.valueOf(jclText.length()));
				hc.connect();
				// Send the JCL Deck to the EBP Server
				OutputStream wr = hc.getOutputStream();
				wr.write(jclText.getBytes());
				wr.flush();
				// Get the response after the JCL Deck is sent to the EBP server
				br = new BufferedReader(new InputStreamReader(hc.getInputStream()));
			} else {
				ec = (HttpURLConnection) url.openConnection();
				// Set up the authorized POST request
				ec.setRequestProperty("Authorization", authStringEnc);
				ec.setDoOutput(true);
				ec.setDoInput(true);
				ec.setRequestMethod("POST");
				ec.setConnectTimeout(30000);
				ec.setReadTimeout(30000);
				ec.setRequestProperty("Content-Type", "text/plain; charset=" + wscs);
				ec.setRequestProperty("Content-Length", String.valueOf(jclText.length()));
				ec.connect();

				// Send the JCL Deck to the EBP Server
				OutputStream wr = ec.getOutputStream();
				wr.write(jclText.getBytes());
				wr.flush();

				// Get the response after the JCL Deck is sent to the EBP server
				br = new BufferedReader(new InputStreamReader(ec.getInputStream()));
			}

			// ///////////////////
			// Format the response to the console
			// ///////////////////
			String line;
			String errText = "";
			boolean errorsfound = false;
			// Collect the response lines that report errors
			while ((line = br.readLine()) != null) {
				outStream.println(line);
				if (line.contains("error")) {
					errText = errText + line + "\n";
					errorsfound = true;
				}
			}

			// ///////////////////
			// Show the errors in a dialog
			// ///////////////////
			if (errorsfound) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"JCL Submit Error", errText);
				page.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
				view.setScrollLock(false);
			}
			// The jES Server Tree View is opened.
			CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView",
					(ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':', '!'),
					IWorkbenchPage.VIEW_ACTIVATE);
			// Refresh the jobs tree of the server view

			final IViewReference ref = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findViewReference("com.welbenex.ecd.ui.views.JesServerView", // view
																							// id
							(ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':',
									'!')); // Secondary
											// id
			if (ref != null) {
				IViewPart theView = ref.getView(false);
				if (theView != null) {
					JesServerView jv = theView.getAdapter(JesServerView.class);
					// The adapter result is used without a null check.
					jv.refreshJobsTree();
				}
			}
			br.close();
		} catch (Exception e) {
			wholeString = "JCL Exception error:\n" + e.getMessage() + "\nSee "
					+ "http://support.product.example > Product Manuals > Elastic Batch Platform for more information.";
			// A 401 status surfaces as an IOException whose message contains "401". It is reported
			// as a credential problem instead of the generic text.
			if (e instanceof IOException && e.getMessage().contains("401")) {
				wholeString = "Your User id or Password is not correct";
			}
			MessageDialog.openError(null, "JCL Submit", wholeString);
			CobolPlugin.log(e);
		}
		return null;
	}

	/**
	 * Returns the workspace encoding if the JVM supports it, otherwise UTF-8. The result only
	 * labels the Content-Type header and does not change the bytes sent.
	 */
	private String getWorkspaceCharset() {
		String def = StandardCharsets.UTF_8.name();
		try {
			String result = ResourcesPlugin.getEncoding();
			if (Charset.isSupported(result)) {
				return result;
			}
		} catch (IllegalArgumentException eIllegal) {
			// illegal charset name, fall back to the default charset
		}
		return def;
	}

	/**
	 * Reuses the console with this name if one exists, so repeated submits append to a single
	 * console.
	 */
	private MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	/**
	 * A structured selection always enables the command. Otherwise the active editor's text is
	 * scanned for a JOB card.
	 */
	public boolean isEnabled() {
		// Check the active window selection for the related Cobol Unit from where the
		// menu was selected
		ISelection sel = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (sel instanceof IStructuredSelection) {
			return true;
		}

		// ///////////////////////////////////////////////////////////////////////////
		// Disable the JCL submit menu if this does not contain a valid JOB card
		// ///////////////////////////////////////////////////////////////////////////
		IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor();
		ITextEditor textEditor = (ITextEditor) editorPart;
		IDocumentProvider dp = textEditor.getDocumentProvider();
		IDocument doc = dp.getDocument(editorPart.getEditorInput());

		int lines = doc.getNumberOfLines();
		for (int i = 0; i < lines; i++) {
			try {
				String linetxt;
				linetxt = doc.get(doc.getLineOffset(i), doc.getLineLength(i));
				// Continue looking for the next JOB card if the line is a comment line
				if (linetxt.startsWith("//*"))
					continue;
				// A match needs whitespace on both sides of JOB, so "//MYJOB JOB (ACCT)" matches
				// but a line ending in "JOB" does not.
				if (linetxt.toUpperCase().split("\\s+JOB\\s+").length >= 2)
					return true;
			} catch (BadLocationException e) {
				MessageDialog.openError(null, "JCL Handler Error",
						"BadLocationException occurred in menu handler for JCL:\n" + e.getMessage());
				CobolPlugin.log(e);
				return false;
			}
		}
		return false;
	}

	private boolean setUpConnections() {
		return true;
	}

}
