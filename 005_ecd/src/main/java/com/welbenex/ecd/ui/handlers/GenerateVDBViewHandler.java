/*
 * Runs as an Eclipse command on a selected file by opening the DDL wizard with this object as its
 * IGenerateHandler, so the wizard pages read and set the DBMS, the VARCHAR choice, the table name
 * and finally the SQL text through the setters. When the dialog closes with OK and the SQL is not
 * blank, execute writes that SQL as UTF-8. Only the SQL and the input file are reset on each run;
 * the other choices keep their earlier values for as long as this instance lives.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.ui.wizards.GenerateDDLWizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Generates CREATE VIEW SQL for layouts (and redefines) of the selected XFD file: the wizard's DBMS page shows
 * the layouts and previews the SQL, which goes to &lt;name&gt;_view.sql in the project's resources folder.
 */
public class GenerateVDBViewHandler extends AbstractHandler implements IGenerateHandler {

	private String dbms = "POSTGRES";
	private boolean useVarchar = false;
	private boolean generateMaterialized = false;
	private String tblName = null;
	private String createViewSql = "";
	private IFile inputXmlFile;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		// Nothing happens unless the selection is structured and its first element is a workspace
		// file.
		if (!(sel instanceof IStructuredSelection) || !(((IStructuredSelection) sel).getFirstElement() instanceof IFile))
			return null;
		inputXmlFile = (IFile) ((IStructuredSelection) sel).getFirstElement();
		// Cleared so that SQL left from an earlier run is not written when the wizard sets none.
		createViewSql = "";
		List<String> dbmsList = new ArrayList<String>();
		for (XfdUtils.Database db : XfdUtils.Database.values())
			dbmsList.add(db.name());
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), new GenerateDDLWizard(this, dbmsList));
		if (dialog.open() == WizardDialog.OK && !createViewSql.trim().isEmpty()) {
			try {
				// Only the last extension is replaced: orders.xfd.xml becomes orders.xfd_view.sql,
				// and a name without a dot just gets the suffix.
				String name = inputXmlFile.getName().replaceFirst("\\.[^.]*$", "") + "_view.sql";
				IContainer folder = inputXmlFile.getParent();
				String resources = CobolCore.getResourcesFolder(inputXmlFile.getProject());
				// The resources path is resolved against the workspace root; when it names no
				// existing folder or project, the file is written beside the input.
				if (resources != null && ResourcesPlugin.getWorkspace().getRoot().findMember(resources) instanceof IContainer)
					folder = (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember(resources);
				IFile out = folder.getFile(new Path(name));
				ByteArrayInputStream in = new ByteArrayInputStream(createViewSql.getBytes(StandardCharsets.UTF_8));
				// An existing file is overwritten with force and with local history kept.
				if (out.exists())
					out.setContents(in, true, true, null);
				else
					out.create(in, true, null);
			} catch (Exception e) {
				// Any failure is logged and shown in a dialog, and the command still returns null.
				CobolCore.log(e);
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Generate View SQL", e.getMessage());
			}
		}
		return null;
	}

	public void setGenerateMaterialized(boolean b) {
		generateMaterialized = b;
	}

	public void setCreateViewSql(String sql) {
		createViewSql = sql;
	}

	public String getDbms() {
		return dbms;
	}

	public void setDbms(String db) {
		dbms = db;
	}

	public boolean isUseVarchar() {
		return useVarchar;
	}

	public void setUseVarchar(boolean use) {
		useVarchar = use;
	}

	public String getTableName() {
		return tblName;
	}

	public void setTableName(String tn) {
		tblName = tn;
	}

	public IFile getInputXmlFile() {
		return inputXmlFile;
	}
}
