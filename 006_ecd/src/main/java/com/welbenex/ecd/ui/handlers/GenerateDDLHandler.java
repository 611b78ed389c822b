/*
 * Command handler that generates a DDL .sql file for each selected XFD file. execute reads the
 * column list from the first selected file and resets the key lists, then opens GenerateDDLWizard
 * with this handler and the DBMS names. If the wizard finishes with OK, every selected file goes
 * through generateDDL under a cancellable progress dialog. The wizard holds this handler, so the
 * DBMS, varchar flag, table name and key lists it can set through the setters are exactly what
 * generateDDL passes to XfdUtils.generateDDL. Per-file problems are shown in message boxes and
 * written to the plug-in log.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.ui.wizards.GenerateDDLWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Start the XFD Generate DDL dialog.
 * 
 *
 */
public class GenerateDDLHandler extends AbstractHandler implements IGenerateHandler {

	/**
	 * Passed to XfdUtils.Database.valueOf during generation, so it must name one of that enum's
	 * constants.
	 */
	private String dbms = "POSTGRES";
	private boolean useVarchar = false;
	private boolean isSelectingKeyColumns = false;
	private List<String> columnList;
	private List<String> primaryKeyList;
	private List<String> altKeyList;
	private String tblName = null;
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		if(sel instanceof IStructuredSelection){
			final int size = ((IStructuredSelection)sel).size();
			// Two iterators are taken: seli2 is used up reading the first file's columns, and seli
			// still starts at the first element for the generation loop.
			final Iterator seli = ((IStructuredSelection)sel).iterator();
			final Iterator seli2 = ((IStructuredSelection)sel).iterator();
			try {			
				// Turns the enum constants into a list of their names. Arrays.toString gives "[A,
				// B]", the regex removes the first and last characters to leave "A, B", and
				// splitting on ", " yields ["A", "B"].
				List<String> dbmsList = Arrays.asList(Arrays.toString(XfdUtils.Database.values()).replaceAll("^.|.$", "").split(", "));		
				// Columns come only from the first selected file. A null result is replaced with
				// an empty list so the wizard never gets null.
				List<String>colList = XfdUtils.generateColumnList(URIUtil.toPath(((IFile)seli2.next()).getLocationURI()).toPortableString());
				if(colList != null) {
					setColumnList(colList);
				} else {
					setColumnList(new ArrayList<String>());
				}
				// Each run starts with empty key lists rather than keeping any set on this
				// instance by an earlier run.
				setPrimaryKeyList(new ArrayList<String>());
				setAltKeyList(new ArrayList<String>());
				
				GenerateDDLWizard wizard = new GenerateDDLWizard(this, dbmsList);			
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
				dialog.setBlockOnOpen(true);
				if(dialog.open() == WizardDialog.OK) {
					WorkspaceModifyDelegatingOperation op = new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress(){
						// The monitor counts one unit per selected file. An InterruptedException
						// from a Cancel in the overwrite prompt stops the loop, and done is still
						// called.
						public void run(final IProgressMonitor monitor) {
							monitor.beginTask(LocaleMessages.XFD_Processing, size);
							while(seli.hasNext()) {
								IFile sel = (IFile) seli.next();
								try {
									generateDDL(sel, monitor);
								} catch (InterruptedException e) {
									break;
								}
								monitor.worked(1);
							}
							monitor.done();
						}
					});
					try {
						ProgressMonitorDialog pmDialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
						// fork=false runs the operation on the UI thread, which generateDDL needs
						// because it builds message boxes from Display.getCurrent().
						// cancelable=true lets the user stop it.
						pmDialog.run(false, true, op);
					} catch (InterruptedException e) {
						// canceled
					} catch (InvocationTargetException e) {
						Status stat = new Status(IStatus.ERROR, CobolCore.getPluginId(),
								1, CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
						CobolCore.getPlugin().getLog().log(stat);
					}
				}
			} catch (Exception e) {
				MessageBox mb = new MessageBox (Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage (e.getMessage());
				mb.open();
			}
		}
		return null;
	}

	/**
	 * Generate the .sql DDL file for the given file
	 * @param file
	 * @param monitor
	 * @throws InterruptedException 
	 */
	private void generateDDL(IFile file, IProgressMonitor monitor) throws InterruptedException {
		// The destination is the project's resources folder, looked up in the workspace root and
		// cast to IFolder.
		String resourceDirName = CobolCore.getResourcesFolder(file.getProject());
		IResource obj = ResourcesPlugin.getWorkspace().getRoot().findMember(resourceDirName);
		IFolder destinationFolder = (IFolder) obj;
		String fileName = file.getName();
		// Drops the last four characters of the name and adds "_ddl.sql". For example, "cust.xml"
		// becomes "cust_ddl.sql".
		String ddlFileName = fileName.substring(0, fileName.length() - 4) + "_ddl.sql";
		File ddlSqlFile = new File(URIUtil.toPath(destinationFolder.getLocationURI()).toFile(), ddlFileName);
		// Overwrite existing SQL file?
		if(ddlSqlFile.exists()) {
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(LocaleMessages.XFD_OverwriteTitle);
			mb.setMessage(ddlFileName + " " + LocaleMessages.XFD_Overwrite);
			// Yes goes on to overwrite the file. No skips only this file. Cancel throws
			// InterruptedException, which ends the loop over all selected files.
			int overwrite = mb.open();
			if(overwrite == SWT.NO)
				return;
			if(overwrite == SWT.CANCEL)
				throw new InterruptedException();
		}
		String xmlFilePath = URIUtil.toPath(file.getLocationURI()).toPortableString();	
		String ddlFilePath = ddlSqlFile.getAbsolutePath();
		try {
			// The selected DBMS name is resolved with valueOf inside the try, so an unknown name
			// lands in the catch below along with any generation error.
			XfdUtils.generateDDL(xmlFilePath, ddlFilePath, XfdUtils.Database.valueOf(getDbms()), isUseVarchar(), getPrimaryKeyList(), getAltKeyList(), getTableName());
		} catch (Exception ex) {            	
			MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
			mb.setText(LocaleMessages.XFD_ErrorTitle);
			mb.setMessage(LocaleMessages.XFD_ParseError + ", msg='" + ex.getMessage() + "'");
			mb.open();
			Status stat = new Status(IStatus.ERROR, CobolCore.getPluginId(),
					1, CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), ex);
			CobolCore.getPlugin().getLog().log(stat);
			
		} finally {
			// Refresh DDL - it may be found by refreshing just the file, but refresh folder as well just in case
			try {
				// The refreshes in the finally block run whether or not generation succeeded, so
				// the workspace picks up any file that was written. First the file itself is
				// refreshed at depth zero, then the whole folder. Each refresh failure is logged
				// on its own, so the second refresh still runs if the first fails.
				IResource ddlFileEntry = destinationFolder.findMember(ddlFileName);
				if(ddlFileEntry != null)
					ddlFileEntry.refreshLocal(IResource.DEPTH_ZERO, monitor);
			} catch (CoreException e) {
				Status stat = new Status(IStatus.ERROR, CobolCore.getPluginId(),
						1, CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
				CobolCore.getPlugin().getLog().log(stat);
			}
			// Refresh the destination folder as well
			try {
				destinationFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
				Status stat = new Status(IStatus.ERROR, CobolCore.getPluginId(),
						1, CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
				CobolCore.getPlugin().getLog().log(stat);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#getDbms()
	 */
	public String getDbms() {
		return dbms ;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#setDbms(java.lang.String)
	 */
	public void setDbms(String db) {
		dbms=db;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#isUseVarchar()
	 */
	public boolean isUseVarchar() {
		return useVarchar;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#setUseVarchar(boolean)
	 */
	public void setUseVarchar(boolean use) {
		useVarchar = use;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#getTableName()
	 */
	public String getTableName() {
		return tblName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#setTableName(java.lang.String)
	 */
	public void setTableName(String tn) {
		tblName = tn;
	}

	public List<String> getPrimaryKeyList() {
		return primaryKeyList;
	}

	public void setPrimaryKeyList(List<String> pkl) {
		this.primaryKeyList = pkl;
	}

	public List<String> getAltKeyList() {
		return altKeyList;
	}

	public void setAltKeyList(List<String> akl) {
		this.altKeyList = akl;
	}

	public boolean isSelectingKeyColumns() {
		return isSelectingKeyColumns;
	}

	public void setSelectingKeyColumns(boolean b) {
		isSelectingKeyColumns = b;
	}

	public List<String> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<String> cl) {
		this.columnList = cl;
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecd.ui.handlers.IGenerateHandler#getInputXmlFile()
	 */
	public IFile getInputXmlFile() {
		// Always returns null.
		return null;
	}

}
