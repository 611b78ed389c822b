/*
 * Submits JCL to a job server over HTTP or HTTPS and shows the reply in a message console. execute
 * builds a body starting with "deck=", taken either from every selected file joined in selection
 * order, or from the whole document of the active editor when the selection is not structured. It
 * posts that body to the preference-held server address with "/submit?" appended and prints each
 * reply line to the console. It then asks the JES server view, if open, to refresh its job list.
 * isEnabled accepts any structured selection, or an editor document with a non-comment line
 * holding JOB between whitespace.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.texteditor.ITextEditor;

public class JclSubmitHandler extends AbstractHandler {
	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String reqData = null;
		// Installs the default HTTPS socket factory before any connection opens. Its boolean
		// result is ignored, so after a setup error the dialog shows and submission continues.
		setUpConnections();
		ISelection currentSelection = CobolPlugin.getActiveWorkbenchWindow()
				.getSelectionService().getSelection();

		if (currentSelection instanceof IStructuredSelection) {
			Object[] selections = ((IStructuredSelection) currentSelection)
					.toArray();

			// The contents of every selected file are joined into one deck and sent together.
			for (Object item : selections) {
				// Selected items that are not files are skipped.
				if (!(item instanceof IFile))
					continue;
				IFile f = (IFile) item;
				BufferedReader reader;
				try {
					reader = new BufferedReader(new InputStreamReader(
							f.getContents()));
					String s = "";
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops the line terminator, so each line is re-ended with "\n"
						// whatever the file used.
						s += line + "\n";
					}
					reader.close();
					// Only the first file gets the "deck=" prefix and later contents follow
					// directly, e.g. two files holding X and Y give "deck=X\nY\n".
					reqData = (reqData == null ? "deck=" : reqData) + s;
				} catch (Exception e) {
					// A read failure on any file abandons the whole submission, including files
					// already read.
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), "Submit JCL", e.getMessage());
					return null;
				}
			}
		} else {
			IEditorPart editor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			// With no structured selection, the active editor is cast to ITextEditor and its full
			// document becomes the deck.
			ITextEditor textEditor = (ITextEditor) editor;
			IDocument doc = textEditor.getDocumentProvider().getDocument(
					editor.getEditorInput());
			String deck = doc.get();
			reqData = "deck=" + deck;
		}

		try {
			IPreferenceStore store = CobolPlugin.getDefault()
					.getPreferenceStore();
			String server_url = store
					.getString("JESServerPrefsPage.JesServer")
					+ "/submit?";

			URL url = new URL(server_url);

			// EBP console view.
			MessageConsole myConsole = findConsole("EBP Server Console");
			IConsoleView view = (IConsoleView) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			view.display(myConsole);
			MessageConsoleStream out = myConsole.newMessageStream();

			OutputStream os = null;
			BufferedReader br = null;
			// Only the scheme prefix picks the branch. Both set the same POST options, 30-second
			// connect and read timeouts, and a Content-Length taken from reqData.length().
			if (server_url.startsWith("https")) {
				HttpsURLConnection connection = null;
				connection = (HttpsURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Content-Type", "text/plain");
				connection.setRequestProperty("Content-Length",
						String.valueOf(reqData.length()));
				connection.connect();
				os = connection.getOutputStream();
				os.write(reqData.getBytes());
				os.flush();
				br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
			} else {
				HttpURLConnection connection = null;
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Content-Type", "text/plain");
				connection.setRequestProperty("Content-Length",
						String.valueOf(reqData.length()));
				connection.connect();
				os = connection.getOutputStream();
				os.write(reqData.getBytes());
				os.flush();
				br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
			}

			String output;
			// Lines are printed as they arrive until the server closes the stream or a read times
			// out.
			while ((output = br.readLine()) != null) {
				out.println(output);
			}

			// Refresh Server jobs list.
			IViewPart jesViewPart = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.findView("com.welbenex.ecd.ui.views.JesServerView");

			// The job list is refreshed only after the whole reply has been read, and only if the
			// view is open on the active page.
			if (jesViewPart != null) {
				JesServerView jesServerView = (JesServerView) jesViewPart
						.getAdapter(JesServerView.class);
				jesServerView.refreshJobsTree();
			}
			br.close();
		} catch (Exception e) {
			// Any failure from the preference lookup to reading the reply ends here; the dialog
			// has no parent shell.
			MessageDialog.openError(
					null,
					"JCL Submit",
					"JCL Exception error:\n"
							+ e.getMessage()
							+ "\nSee http://support.vendor.example > Product Manuals > Elastic Batch Platform for more information.");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Matching by exact name reuses one console across submissions; a new one is created and
	 * registered only when none matches.
	 */
	private MessageConsole findConsole(String name) {
		IConsoleManager conMan = ConsolePlugin.getDefault()
				.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

		public boolean isEnabled() {
		ISelection currentSelection = CobolPlugin.getActiveWorkbenchWindow()
				.getSelectionService().getSelection();
		// Any structured selection enables the command without looking at its contents; otherwise
		// the active editor's lines are scanned.
		if (currentSelection instanceof IStructuredSelection)
			return true;

		IEditorPart editor = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		ITextEditor textEditor = (ITextEditor) editor;
		IDocument doc = textEditor.getDocumentProvider().getDocument(
				editor.getEditorInput());
		int nLineNum = doc.getNumberOfLines();
		int nLen;
		try {
			for (int n = 0; n < nLineNum; n++) {
				nLen = doc.getLineOffset(n);
				String line = doc.get(nLen, doc.getLineLength(n));
				if (!line.startsWith("//*")) {
					String[] tmpStr = line.toUpperCase().split("\\s+JOB\\s+");
					if (tmpStr.length >= 2)
						return true;
				}
			}
		} catch (BadLocationException e) {
			MessageDialog.openError(null, "JCL Handler Error",
					"BadLocationException occurred in menu handler for JCL:\n"
							+ e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	private boolean setUpConnections() {
		try {
			// The context passes null for both manager arrays, leaving them to the installed
			// providers, with a fresh SecureRandom. Its factory becomes the default for every
			// later HttpsURLConnection in the JVM.
			SSLContext sslcontext = SSLContext.getInstance("SSL");

			sslcontext.init(null, // Key Manager
					null, // Trust Manager - platform default trust
							// mgr
					new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext
					.getSocketFactory());
			return true;
		} catch (Exception e) {
			MessageDialog.openError(null, "JCL Submit",
					"Exception occurred on connection setup:\n"
							+ e.getMessage());
		}

		return false;
	}

}
