/*
 * Turns each selected file into HTML pages, one for every map in every map set it holds, and
 * writes them into the project's resources folder. execute wraps a loop over the selection in a
 * workspace-modifying operation and runs it under a cancellable progress dialog, one unit of work
 * per file. generateHTML parses the file, builds the form bundle, asks before overwriting existing
 * pages and writes each form's display text. An InterruptedException, raised when the user picks
 * Cancel in the overwrite prompt, ends the whole batch; other errors only end the current file.
 */
package com.welbenex.ece.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.basic.model.BasicFormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;
import com.welbenex.etp.presentation.controller.bms.file.BMSMapSet;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormProducer;
import com.welbenex.ece.ui.UIPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for generating HTML representations of the BMS maps in a
 * BMS file. Shows a progress dialog while doing this.
 * 
 */
public class GenerateHTMLHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		  ISelection selection = HandlerUtil.getCurrentSelection(event);
	      
		  if (selection instanceof IStructuredSelection) {
	         // Get a list of files to be converted
	         final int size = ((IStructuredSelection)selection).size();
	         // Each selected element is treated as an IFile; next() casts it, so any other element
	         // type fails there.
	         final Iterator<IFile> selIterator = ((IStructuredSelection)selection).iterator();
	         
	         WorkspaceModifyDelegatingOperation op =
	            new WorkspaceModifyDelegatingOperation(
	                  new IRunnableWithProgress() {
	                   
	                     public void run(final IProgressMonitor monitor) {
	                        
	                        // Total work equals the number of selected files, matching the single
	                        // worked(1) per file below.
	                        monitor.beginTask(LocaleMessages.BMS_Processing,size);
	                        while (selIterator.hasNext()) {
	                           IFile selectedFile = selIterator.next();
	                           try {
									generateHTML(selectedFile,monitor);
									} catch (InterruptedException e) {
									// This just means the user aborted it
									break;
								}
	                           // This is reached even when generateHTML returned early after an
	                           // error, so the bar still advances for that file.
	                           monitor.worked(1);
	                        }
	                        monitor.done();
	                     }
	                  });
	            
	            try {
	               // With fork set to false the operation runs on the UI thread, which lets
	               // generateHTML open SWT MessageBoxes directly; true makes the dialog
	               // cancellable.
	               new ProgressMonitorDialog(UIPlugin.getActiveWorkbenchShell()).run(false, true, op);
	            } catch (InterruptedException e) {
				} catch (InvocationTargetException e) {
					// Exceptions thrown inside the operation arrive wrapped in
					// InvocationTargetException and are only logged here.
					UIPlugin.log(e);
				}
	   
	      }
		  return null;
	}

	/**
	 * Processes one file: creates the output folder if needed, then walks map sets and maps,
	 * writing one file per map. It throws InterruptedException only when the user answers Cancel.
	 */
	private void generateHTML(IFile selectedFile, IProgressMonitor monitor) throws InterruptedException {
		
		// Where to write the output file
		String resourcesFolder = CobolCore.getResourcesFolder(selectedFile.getProject());
		// The resources folder handle is always obtained; the folder is created below if it does
		// not yet exist in the workspace.
		IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path(resourcesFolder));
		// Declared outside the try so the outer finally can close the parsed file whatever path is
		// taken.
		BMSFile bmsFile = null;
		String bmsSetName=null;
		String bmsMapName=null;
		try {
			
			if (!folder.exists())
				folder.create(true, true, monitor);
			
			// Parse the mapset
			bmsFile = new BMSFile(selectedFile.getLocation().toOSString());
					
			// Set up the producer
			BasicFormSetBundleInfoProducer producer = new BasicFormSetBundleInfoProducer();
			HTMLFormProducer formProducer = new HTMLFormProducer(producer,null);
			
			// Process the map set
			FormSetBundleInfo formSetBundleInfo = bmsFile.getFormSetBundleInfo(producer);
			
			// It's possible that we have more than one map in the file. We need to generate
			// an HTML file for each one.
			
			Iterator<BMSMapSet> mapSetIterator = bmsFile.getBMSMapSets();
			while (mapSetIterator.hasNext()) {
				
				BMSMapSet currentMapSet = mapSetIterator.next();
				bmsSetName = currentMapSet.getName();
						
				monitor.subTask(bmsSetName);
				// The form set metadata is looked up by map set name, so every map in this set
				// shares it.
				FormSetInfo formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, bmsSetName);
				
				Iterator<BMSMap> formIterator = currentMapSet.getBMSMaps();
				while (formIterator.hasNext()) {
					
					BMSMap currentMap = formIterator.next();
					// Trimming keeps padding out of the file name, e.g. set "ABC" with map "M1  "
					// gives "ABC_M1.html".
					bmsMapName = currentMap.getName().trim();
					
					FormInfo formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, bmsMapName);
					
					PrintWriter printWriter = null;
					String htmlFileName = bmsSetName+"_"+bmsMapName+".html";
					monitor.subTask(htmlFileName);
								
					try {
		
						// The page is written through java.io at the folder's filesystem location,
						// not through the workspace API, which is why the refresh calls below are
						// needed.
						File htmlFile = new File(folder.getLocation().toFile(),htmlFileName);
						if (htmlFile.exists()) {
							MessageBox mb = new MessageBox(UIPlugin.getActiveWorkbenchShell(),SWT.YES|SWT.NO|SWT.CANCEL);
							mb.setText(LocaleMessages.BMS_OverwriteTitle);
							mb.setMessage(htmlFileName+" "+LocaleMessages.BMS_Overwrite);
							// Yes falls through and overwrites the file.
							int status = mb.open();
							// Answering No skips just this map; later maps in this file are
							// still generated. Cancel aborts the whole batch.
							if (status == SWT.NO)
								continue;
							else if (status == SWT.CANCEL)
								throw new InterruptedException();
						}
		
						// Create the display form
						printWriter = new PrintWriter(new BufferedWriter(new FileWriter(htmlFile.getAbsolutePath(), false)));
						
						// Form has to be partially initialized
						DisplayMapObject currentDisplayMap = DisplayMapObject.createDisplayMapObject(DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo, formSetInfo), formInfo);
						
						// The whole generated form is written as one println of its display text.
						printWriter.println(formProducer.createForm(formSetBundleInfo, formSetInfo, formInfo).getDisplayObject(false));

					} catch (InterruptedException e) {
						// Rethrown so the outer handler passes it up to the selection loop, which
						// stops processing.
						throw e;
					} catch (Exception e) {
						MessageBox mb = new MessageBox(UIPlugin.getActiveWorkbenchShell(),SWT.OK);
						mb.setText(LocaleMessages.BMS_ErrorTitle);
						mb.setMessage(LocaleMessages.BMS_ParseError);
						mb.open();
						UIPlugin.log(e);
						// Any other failure reports a parse error and returns, skipping the rest
						// of this file's maps; both finally blocks still run, closing the writer
						// and the parsed file and refreshing the folder.
						return;
					} finally {

						// Closing flushes the buffered writer; before that the file may be
						// incomplete on disk.
						if (printWriter != null)
							try { printWriter.close(); } catch (Exception eClose) {}
						try {
							// findMember returns null for a file the workspace does not yet know
							// about, so a newly created page is picked up by the folder refresh at
							// the end instead.
							IResource htmlResource = folder.findMember(htmlFileName);
							if (htmlResource != null)
								htmlResource.refreshLocal(IResource.DEPTH_ZERO, monitor);
						} catch (CoreException eResource) {
							UIPlugin.log(eResource);
						}
					}
				}
			}
	
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			MessageBox mb = new MessageBox(UIPlugin.getActiveWorkbenchShell(),SWT.OK);
			mb.setText(LocaleMessages.BMS_ErrorTitle);
			// Errors outside a single map, such as parsing or folder creation, also include the
			// exception message.
			mb.setMessage(LocaleMessages.BMS_ParseError+", msg='"+e.getMessage()+"'");
			mb.open();
			UIPlugin.log(e);
		} finally {
			if (bmsFile != null)
				try { bmsFile.close(); } catch (Exception eBMSClose) {}
			try {
				// A deep refresh makes every page written in this call visible in the workspace,
				// including ones findMember could not see.
				folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException eRefresh) {
				UIPlugin.log(eRefresh);
			}
		}
		
	}

}
