/*
 * Generates an SQL DDL file for each selected file into the project's resources folder, using
 * XfdUtils. execute loads the column list from the first selected file into the handler and resets
 * both key lists. It then passes the handler to GenerateDDLWizard, which writes the options back
 * through the setters. After OK, a workspace operation runs under a progress dialog and calls
 * generateDDL for each selected file with those same shared options. generateDDL asks before
 * overwriting, runs the generation, and refreshes the workspace so the output becomes visible.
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
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

public class GenerateDDLHandler extends AbstractHandler implements
		IGenerateHandler {

	/**
	 * Must name an XfdUtils.Database constant, because generateDDL converts it with valueOf; an
	 * unknown name throws inside that method's try and is shown as a parse error.
	 */
	private String dbms = "POSTGRES";
	private boolean useVarchar = false;
	private boolean isSelectingKeyColumns = false;
	private List<String> columnList;
	private List<String> primaryKeyList;
	private List<String> altKeyList;
	
	/**
	 * Stays null until the wizard sets it, and is passed to XfdUtils unchanged.
	 */
	private String tblName = null;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection currentSelection = HandlerUtil
				.getCurrentSelection(event);
		if (currentSelection instanceof IStructuredSelection) {
			// The selection size becomes the total work for the progress monitor.
			final int size = ((IStructuredSelection) currentSelection).size();
			final Iterator selIterator = ((IStructuredSelection) currentSelection)
					.iterator();
			// A second iterator is needed because this one is advanced to read the first file,
			// while selIterator must still reach every file.
			final Iterator fileIterator = ((IStructuredSelection) currentSelection)
					.iterator();
			try {

				// Arrays.toString gives text like "[A, B]"; the regex removes the first and last
				// characters and split yields the list A, B.
				List<String> dbmsList = Arrays.asList(Arrays
						.toString(XfdUtils.Database.values())
						.replaceAll("^.|.$", "").split(", "));

				// Columns are taken from the first selected file.
				//
				IFile cobFile = (IFile) fileIterator.next();
				// A null result is replaced by an empty list, so the wizard always gets a non-null
				// column list.
				List<String> xfdColumnList = XfdUtils.generateColumnList(URIUtil
						.toPath(cobFile.getLocationURI()).toPortableString());
				
				// Invoke wizard
				//
				if (xfdColumnList != null) {
					setColumnList(xfdColumnList);
				} else {
					setColumnList(new ArrayList<String>());
				}

				// Fresh key lists each run, so earlier choices do not carry into the wizard.
				setPrimaryKeyList(new ArrayList<String>());
				setAltKeyList(new ArrayList<String>());

				GenerateDDLWizard wiz = new GenerateDDLWizard(this, dbmsList);
				final WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wiz);
				dialog.setBlockOnOpen(true);
				// Files are generated only when the wizard closes with OK.
				if (dialog.open() == Window.OK) {
					WorkspaceModifyDelegatingOperation op = 
							new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor) {
									// One work unit per file, matching size.
									monitor.beginTask(LocaleMessages.XFD_Processing, size);
									while (selIterator.hasNext()) {
										IFile file = (IFile) selIterator.next();
										try {
											generateDDL(file, monitor);
										} catch (InterruptedException irx) {
											break;
										}
										monitor.worked(1);
									}
									monitor.done();
								}
							});
					try {
						// With fork false the operation runs on the UI thread, where the message
						// boxes in generateDDL must be created; true makes it cancelable.
						new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(false, true, op);
					} catch (InterruptedException e) {
					} catch (InvocationTargetException e) {
						// Failures thrown out of the runnable are logged to the plug-in log.
						Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1, 
								CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
						CobolCore.getPlugin().getLog().log(status);								
					}
				}

			} catch (Exception ex) {
				// Any setup failure, such as a selection item that is not an IFile, is shown in an
				// error box.
				MessageBox msgBox = new MessageBox(Display.getCurrent()
						.getActiveShell(), SWT.ICON_ERROR);
				msgBox.setMessage(ex.getMessage());
				msgBox.open();
			}
		}

		return null;
	}

	/**
	 * Writes to the resources folder under the base name plus "_ddl.sql", where the base name
	 * drops the last four characters, e.g. PAYROLL.cbl gives PAYROLL_ddl.sql.
	 */
	private void generateDDL(IFile cobFile, IProgressMonitor monitor) throws InterruptedException {
		IFolder resourcesFolder;
		String resourcesFolderPath = CobolCore.getResourcesFolder(cobFile.getProject());
		resourcesFolder = (IFolder)ResourcesPlugin.getWorkspace().getRoot().findMember(resourcesFolderPath);
		String cobFileName = cobFile.getName();
		String baseName = cobFileName.substring(0, cobFileName.length()-4);
		String ddlName = baseName  + "_ddl.sql";
		File ddlFile = new File(URIUtil.toPath(resourcesFolder.getLocationURI()).toFile(), ddlName);
		// YES overwrites, NO skips only this file, and CANCEL throws InterruptedException to stop
		// the loop in execute.
		if (ddlFile.exists()) {
			MessageBox msgBox = new MessageBox(new Shell(Display.getCurrent()),
					SWT.YES | SWT.NO | SWT.CANCEL );
			msgBox.setText(LocaleMessages.XFD_OverwriteTitle);
			msgBox.setMessage(ddlName + " " + LocaleMessages.XFD_Overwrite);
			int dialogValue = msgBox.open();
			if (dialogValue == SWT.NO) {
				return;
			} else if (dialogValue == SWT.CANCEL) {
				throw new InterruptedException();
			} 
		}

		String tmp2 = URIUtil.toPath(cobFile.getLocationURI()).toPortableString();					
		// Absolute filesystem path of the DDL target.
		String xfdName = ddlFile.getAbsolutePath();
		try {
			XfdUtils.generateDDL(tmp2, xfdName, XfdUtils.Database.valueOf(getDbms()), isUseVarchar(), getPrimaryKeyList(), getAltKeyList(), getTableName());
		} catch(Exception aex) {
			MessageBox msgBox = new MessageBox(new Shell(Display.getCurrent()),
					SWT.OK );
			msgBox.setText(LocaleMessages.XFD_ErrorTitle);
			msgBox.setMessage(LocaleMessages.XFD_ParseError + ", msg='" + aex.getMessage() + "'");
			msgBox.open(); // No recovery needed
			Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1, 
					CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), aex);
			CobolCore.getPlugin().getLog().log(status);								
		} finally {
			// Refreshes run whether or not generation failed, so the workspace sees any new or
			// partly written file; refresh errors are only logged.
			try {
				IResource xfd = resourcesFolder.findMember(ddlName);
				if (xfd != null)
					xfd.refreshLocal(IResource.DEPTH_ZERO, monitor);
			} catch (CoreException ce) {
				Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1, 
						CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), ce);
				CobolCore.getPlugin().getLog().log(status);								
			}
			try {
				// A deep refresh of the whole folder follows the single-file refresh.
				resourcesFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException ce) {
				Status status = new Status(Status.ERROR, CobolCore.getPluginId(), 1, 
						CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), ce);
				CobolCore.getPlugin().getLog().log(status);								
			}
		}
	}

	/**
	 * @return the dbms
	 */
	public String getDbms() {
		return dbms;
	}

	/**
	 * @param dbms
	 *            the dbms to set
	 */
	public void setDbms(String dbms) {
		this.dbms = dbms;
	}

	/**
	 * @return the useVarchar
	 */
	public boolean isUseVarchar() {
		return useVarchar;
	}

	/**
	 * @param useVarchar
	 *            the useVarchar to set
	 */
	public void setUseVarchar(boolean useVarchar) {
		this.useVarchar = useVarchar;
	}
	
	/**
	 * @return the table name
	 */
	public String getTableName() {
		return tblName;
	}

	/**
	 * @param tblName
	 *            the tableName to set
	 */
	public void setTableName(String tblName) {
		this.tblName = tblName;
	}
	
	/**
	 * @return the primaryKeyList
	 */
	public List<String> getPrimaryKeyList() {
		return primaryKeyList;
	}

	/**
	 * @param primaryKeyList
	 *            the primaryKeyList to set
	 */
	public void setPrimaryKeyList(List<String> primaryKeyList) {
		this.primaryKeyList = primaryKeyList;
	}
	
	/**
	 * @return the altKeyList
	 */
	public List<String> getAltKeyList() {
		return altKeyList;
	}

	/**
	 * @param altKeyList
	 *            the altKeyList to set
	 */
	public void setAltKeyList(List<String> altKeyList) {
		this.altKeyList = altKeyList;
	}
	
	/**
	 * @return the isSelectingKeyColumns
	 */
	public boolean isSelectingKeyColumns() {
		return isSelectingKeyColumns;
	}

	/**
	 * @param isSelectingKeyColumns
	 *            the isSelectingKeyColumns to set
	 */
	public void setSelectingKeyColumns(boolean isSelectingKeyColumns) {
		this.isSelectingKeyColumns = isSelectingKeyColumns;
	}	

	/**
	 * @return the columnList
	 */
	public List<String> getColumnList() {
		return columnList;
	}

	/**
	 * @param columnList
	 *            the columnList to set
	 */
	public void setColumnList(List<String> columnList) {
		this.columnList = columnList;
	}	
}
