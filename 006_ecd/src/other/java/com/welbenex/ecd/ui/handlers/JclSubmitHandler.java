/*
 * Submits a JCL deck to a server over HTTP or HTTPS and shows the reply. The menu calls
 * execute(String[]), which stores the settings array (index 0 URL, 1 name, 3 user, 4 password) and
 * then runs the command execute. That method builds a "deck=" body from the selected files or the
 * active editor's text and POSTs it with basic authentication to the URL plus "/submit?". Each
 * response line is echoed to a shared console, and lines mentioning "error" are shown in a dialog.
 * Finally the JES server view for that server is opened and its job tree refreshed, while
 * isEnabled decides from the selection or editor text whether submitting is offered.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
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

public class JclSubmitHandler extends AbstractHandler
{
	/**
	 * Holds the settings passed to execute(String[]); the command execute reads it, so it must be
	 * set before that runs.
	 */
	String []ebpServerSettings;
	/**
	 * The empty ExecutionEvent is never read by the command execute; an ExecutionException is
	 * printed rather than passed on.
	 */
	public void execute(String[] strings) {
		try {
			ebpServerSettings = strings;
			this.execute(new ExecutionEvent());
		} catch (org.eclipse.core.commands.ExecutionException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException 
	{
		// Stays null until the first file is read, so only that file gets the "deck=" prefix.
		String jclProcedure = null;

		// The boolean result is not checked, so a setup failure only shows a dialog and the
		// submission still goes on.
		setUpConnections();
		
		ISelectionService s = CobolPlugin.getActiveWorkbenchWindow().getSelectionService();
		ISelection selection = s.getSelection();
		// A structured selection, such as resources in a navigator, is read file by file;
		// otherwise the active editor's document is sent.
		if ( selection instanceof IStructuredSelection )
		{
		    Object[] selArr = ((IStructuredSelection) selection).toArray();
		    for ( Object o : selArr )
		    {
		        // A selected element that is not a file is reported as an error. The text of every
		        // selected file is added to one deck.
		        if (!(o instanceof IFile))
		        {
		        	// Any non-file element aborts the whole submission, even when earlier files
		        	// were already read.
		        	MessageDialog.openError(Display.getCurrent().getActiveShell(), "Submit JCL", "The selection is not a file.");
		        	return null;
		        }
		        IFile selFile = (IFile) o;
		        
		        try 
		        {
		        	// Lines are re-joined with "\n", so original line endings become LF and a
		        	// final newline is always added; files "A" and "B" give "deck=A\nB\n".
		        	BufferedReader br = new BufferedReader(new InputStreamReader(selFile.getContents()));
			        String eachline;
			        String intputStream = "";
			        while ((eachline = br.readLine()) != null) 
			        {
			        	intputStream = intputStream + eachline + "\n";
			        }
			        br.close();
			        // Later files are appended directly after earlier ones with no separator
			        // beyond the trailing newline.
			        jclProcedure = (jclProcedure == null ? "deck=" : jclProcedure) + intputStream;
				} catch (Exception e1) {
					// Any read failure, including a CoreException from getContents, shows its
					// message and stops without sending.
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Submit JCL", e1.getMessage());
					return null;
				}

		    }
		}
		
		else
		{
			IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			// The cast relies on isEnabled, which without a structured selection only enables the
			// command for an ITextEditor.
			IDocument document = ((ITextEditor) activeEditor).getDocumentProvider().getDocument(activeEditor.getEditorInput());

			String inputStream = document.get();
			jclProcedure = "deck=" + inputStream;
		}
		
		try {
			String authHeader = null;
			String userPass;
			
			// User and password are joined with ':' for the HTTP Basic scheme, then Base64 encoded
			// below.
			userPass = ebpServerSettings[3] + ":" + ebpServerSettings[4];
			try {
				// UTF-8 is always supported by Java, so the default-charset fallback is not
				// reached in practice.
				authHeader = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				authHeader = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes());
			}
		
			String connectURL = ebpServerSettings[0]+"/submit?";
		    URL url = new URL(connectURL);
		    
		    //Get the existing Console View to which stream is connected
		    MessageConsole console = findConsole("EBP Server Console");
	        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	        String id = IConsoleConstants.ID_CONSOLE_VIEW;
	        // VIEW_CREATE creates the console view without bringing it forward; it is made visible
	        // below only when errors come back.
	        IConsoleView view = (IConsoleView) page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
	        view.display(console);
	        
	        MessageConsoleStream stream = console.newMessageStream();
	        InputStream is = null;
        
	        // The workspace encoding, or UTF-8, is named in the Content-Type header.
	        String transcodingCharSet = this.getWorkspaceCharset();
	        // The scheme is chosen by a plain "https" prefix test; both branches set the same
	        // headers, which must all be set before connect().
	        if (connectURL.startsWith("https")) 
		    {
				HttpsURLConnection loadSettingsConn = (HttpsURLConnection) url.openConnection();
					
				loadSettingsConn.setRequestProperty( "Authorization", authHeader );
				loadSettingsConn.setDoOutput(true);
				loadSettingsConn.setDoInput(true);
				loadSettingsConn.setRequestMethod("POST");
				// Connect and read each wait up to 30000 ms, that is 30 seconds.
				loadSettingsConn.setConnectTimeout(30000);
				loadSettingsConn.setReadTimeout(30000);
				
				loadSettingsConn.setRequestProperty("Content-Type", "text/plain; charset=" + transcodingCharSet + "");
		    	loadSettingsConn.setRequestProperty("Content-Length", String.valueOf(jclProcedure.length()));
		    	
				loadSettingsConn.connect();
				OutputStream os = loadSettingsConn.getOutputStream();
		    	os.write(jclProcedure.getBytes());
		    	os.flush();
		    
		    	is = loadSettingsConn.getInputStream();
		    }
		    else
		    {
		    	HttpURLConnection loadSettingsConn = (HttpURLConnection) url.openConnection();
				loadSettingsConn.setRequestProperty( "Authorization", authHeader );
				loadSettingsConn.setDoOutput(true);
				loadSettingsConn.setDoInput(true);
				loadSettingsConn.setRequestMethod("POST");
				loadSettingsConn.setConnectTimeout(30000);
				loadSettingsConn.setReadTimeout(30000);
				
				loadSettingsConn.setRequestProperty("Content-Type", "text/plain; charset=" + transcodingCharSet + "");
		    	loadSettingsConn.setRequestProperty("Content-Length", String.valueOf(jclProcedure.length()));
		    	
				loadSettingsConn.connect();
				OutputStream os = loadSettingsConn.getOutputStream();
		    	os.write(jclProcedure.getBytes());
		    	os.flush();
		    
		    	is = loadSettingsConn.getInputStream();
		    }
	        //at this point, stream and view are connected
	        
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        
	        String responseString = "";
	        String outputString = "";
	
	        boolean thereIsAnError = false;
	        
	        // Every reply line goes to the console; a line is collected only if it contains
	        // lowercase "error", because contains is case-sensitive.
	        while ((responseString = br.readLine()) != null) 
		    {
	        	//append the information passed from server to server-console
            	stream.println(responseString);
            	
            	if (responseString.contains("error") )
            	{
            		thereIsAnError = true;
            		outputString = outputString + responseString + "\n";
            	}
		    }
	        
	        // The dialog lists only the collected error lines; afterwards the console is shown and
	        // scroll lock is turned off.
	        if (thereIsAnError) 
	        {


	               MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	                       "JCL Submit Error",  
	                       outputString);
	               page.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
	               view.setScrollLock(false);

	        }
	        
		    
            CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView", (ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':','!'), IWorkbenchPage.VIEW_ACTIVATE);
            
            // The same id is looked up again so the new job appears after the view's job tree is
            // refreshed.
            IViewReference viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("com.welbenex.ecd.ui.views.JesServerView", (ebpServerSettings[1] + EBPServerListDialog.charSep + ebpServerSettings[0]).replace(':','!'));
            if (viewReference!=null)
            {
            	IViewPart viewPart = viewReference.getView(false);
            	if (viewPart != null)
            	{
            		JesServerView jesServerView = (JesServerView) viewPart.getAdapter(JesServerView.class);
            		jesServerView.refreshJobsTree();
            	}
            }
            
            // The reader is closed only on the success path.
            br.close();

		 }
	    catch (Exception ex)
	    {
	    	 String messageString = "JCL Exception error:\n" + ex.getMessage() + "\nSee http://support.vendor.example > Product Manuals > Elastic Batch Platform for more information.";
	    	 
	    	 // An IOException whose message contains "401" is reported as bad credentials instead
	    	 // of the generic text.
	    	 if (ex instanceof java.io.IOException)
	    	 {
	    		 if (ex.getMessage().contains("401"))
	    		 {
	    			 messageString = "Your User id or Password is not correct";
	    		 }
	    	 }
	    	 MessageDialog.openError(null, "JCL Submit", messageString);
	    	 ex.printStackTrace();
	    }
		return null;
	}
	
	/**
	 * Returns the workspace encoding when Java supports it, else UTF-8; an illegal charset name
	 * makes Charset.isSupported throw an IllegalArgumentException subtype, which also falls back
	 * to UTF-8.
	 */
	private String getWorkspaceCharset()
	{
		String defaultCharset = StandardCharsets.UTF_8.name();
		try {
			String workspaceCharset = ResourcesPlugin.getEncoding();
            if (Charset.isSupported(workspaceCharset))
            {
            	defaultCharset = workspaceCharset;
            }
		}
		catch (IllegalArgumentException iae)
		{
		}
		return defaultCharset;
	}
	
	/**
	 * Searches the registered consoles by name and returns the first match; otherwise it creates
	 * and registers one, so later submissions write to the same console.
	 */
	private MessageConsole findConsole(String name) {
	     ConsolePlugin plugin = ConsolePlugin.getDefault();
	     IConsoleManager conMan = plugin.getConsoleManager();
	     IConsole[] existing = conMan.getConsoles();
	     for (int i = 0; i < existing.length; i++)
	        if (name.equals(existing[i].getName()))
	           return (MessageConsole) existing[i];
	     //no console found, so create a new one
	     MessageConsole myConsole = new MessageConsole(name, null);
	     conMan.addConsoles(new IConsole[]{myConsole});
	     return myConsole;
	}

	
	/**
	 * Any structured selection enables the command, even one execute will reject; otherwise the
	 * active text editor must hold a JOB statement.
	 */
	@Override
	public boolean isEnabled()
	{
		ISelectionService s = CobolPlugin.getActiveWorkbenchWindow().getSelectionService();
		ISelection selection = s.getSelection();
		if ( selection instanceof IStructuredSelection )
		{
			return true;
		}
		
		IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (!(activeEditor instanceof ITextEditor))
		{
			return false;
		}
		IDocument document = ((ITextEditor) activeEditor).getDocumentProvider().getDocument(activeEditor.getEditorInput());
        int numberOfLines = document.getNumberOfLines();
        for (int i=0;i < numberOfLines;i++)
        {
        	try {
				// The line text includes its delimiter, so a trailing newline can supply the
				// whitespace after JOB.
				String currentLine = document.get(document.getLineOffset(i), document.getLineLength(i));
				// Do not do anything if this is a comment line.
				if (currentLine.startsWith("//*"))
				{
					continue;
				}
				// For "//MYJOB  JOB (ACCT)" the upper-cased split yields two parts and enables the
				// command; a last line ending exactly in "JOB" yields one.
				String[] parsedArray = currentLine.toUpperCase().split("\\s+JOB\\s+"); // Looking for the existence of the JOB keyword.
				if (parsedArray.length >= 2)
				{
					return true;
				}
        	} 
        	catch (BadLocationException e) 
			{
				// A bad line offset shows a dialog and disables the command.
				MessageDialog.openError(null, "JCL Handler Error", "BadLocationException occurred in menu handler for JCL:\n" + e.getMessage());
				e.printStackTrace();
				return false;
			}
        }
		
		return false;
	}
	
	/**
	 * SSLContext.getDefault throws when the platform cannot build its default TLS context; that
	 * case shows a dialog and returns false.
	 */
	private boolean setUpConnections()
	{
		try {
			// Make sure the platform's default TLS context is available for HTTPS connections
			SSLContext.getDefault();
		    return true;
	    }
        catch (Exception ex)
        {
  	    	MessageDialog.openError(null, "JCL Submit", "Exception occurred on connection setup:\n" + ex.getMessage());
        }
		return false;
	}

}
