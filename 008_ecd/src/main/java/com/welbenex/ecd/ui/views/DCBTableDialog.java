package com.welbenex.ecd.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Where a table DCB (DCB entries kept in a database table) lives: JDBC URL, user, password and table, returned
 * as that String[] (null on Cancel). The last DCB looked up is kept in the preference STORE_DCB_LOOKUP.
 */
public class DCBTableDialog extends Dialog {

	public static final String STORE_DCB_LOOKUP = "DCBTableDialog.lastLookup";

	private String dataFolder;
	private String createSql;
	private String[] returnVal;

	public DCBTableDialog(Shell parent, int style) {
		super(parent, style);
	}

	/** The data folder whose data sets the table DCB describes. */
	public void setTableMode(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	/** The CREATE TABLE for a new table DCB, shown to the user; its column lists are not needed here. */
	public void setTableDCBCreate(String create, String cols, String pgcols) {
		createSql = create;
	}

	public Object open(String table) {
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Table DCB" + (dataFolder == null ? "" : " for " + dataFolder));
		shell.setLayout(new GridLayout(2, false));
		String[] labels = { "JDBC URL:", "User:", "Password:", "Table:" };
		Text[] fields = new Text[labels.length];
		for (int i = 0; i < labels.length; i++) {
			new Label(shell, SWT.NONE).setText(labels[i]);
			// The third field, the password, is masked.
			fields[i] = new Text(shell, SWT.BORDER | (i == 2 ? SWT.PASSWORD : 0));
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.widthHint = 320;
			fields[i].setLayoutData(gd);
		}
		// The table field starts with the given name; null gives an empty field.
		fields[3].setText(table == null ? "" : table);
		// The CREATE TABLE text shows only if setTableDCBCreate was called before open.
		if (createSql != null) {
			Text create = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
			create.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			create.setText(createSql);
		}
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		ok.addListener(SWT.Selection, e -> {
			// URL and table are trimmed; user and password are kept exactly as typed.
			returnVal = new String[] { fields[0].getText().trim(), fields[1].getText(), fields[2].getText(), fields[3].getText().trim() };
			shell.close();
		});
		// Cancel or the close box leaves returnVal as it was: null on a first open, else the
		// values of the last OK.
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// Blocks in its own event loop until the shell is disposed.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return returnVal;
	}

	public Object getReturnVal() {
		return returnVal;
	}
}
