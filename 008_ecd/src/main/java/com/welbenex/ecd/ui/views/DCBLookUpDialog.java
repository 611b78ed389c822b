/*
 * A modal SWT dialog that runs its own event loop. OpenDialog builds the shell and fills the
 * folder combo from the stored history. Each folder change reloads the list of data set names from
 * that folder's catalog. OK records the chosen name and its path, moves the folder to the front of
 * the history and closes the shell. The loop then ends and OpenDialog returns whether OK got that
 * far. dsnName and dsnPath are only set on a successful choice.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses a data set from the DCB catalog (.dcb.properties) of a folder; the folders used last are kept in the
 * preference DCB_LOOKUP_HISTORY (entries separated by 0x1D, newest first, the same key that keeps table DCBs).
 */
public class DCBLookUpDialog extends Dialog {

	public static final String DCB_LOOKUP_HISTORY = "DCBLookUpDialog.history";
	static final String SEP = String.valueOf('\u001d');

	String dsnName;
	String dsnPath;
	Shell shell;
	Combo folderCombo;
	org.eclipse.swt.widgets.List dsnList;
	/**
	 * Stays false on Cancel or when the window is closed, so OpenDialog then returns false.
	 */
	private boolean chosen;

	public DCBLookUpDialog(Shell parent, int style) {
		super(parent, style);
		setText("DCB Lookup");
	}

	/** Blocks until closed; true when a data set was chosen (dsnName, dsnPath = its file in the folder). */
	public boolean OpenDialog() {
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));
		new Label(shell, SWT.NONE).setText("Folder:");
		folderCombo = new Combo(shell, SWT.DROP_DOWN);
		folderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// History entries that start with [ are not offered as folders.
		for (String h : store.getString(DCB_LOOKUP_HISTORY).split(SEP))
			if (!h.isEmpty() && !h.startsWith("["))
				folderCombo.add(h);
		Button browse = new Button(shell, SWT.PUSH);
		browse.setText("Browse...");
		dsnList = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.heightHint = 200;
		gd.widthHint = 420;
		dsnList.setLayoutData(gd);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");

		// Every change of the folder text, including one made by Browse, refills the list.
		folderCombo.addListener(SWT.Modify, e -> list());
		browse.addListener(SWT.Selection, e -> {
			DirectoryDialog dd = new DirectoryDialog(shell);
			dd.setFilterPath(folderCombo.getText());
			String dir = dd.open();
			if (dir != null)
				folderCombo.setText(dir);
		});
		ok.addListener(SWT.Selection, e -> {
			// OK with no data set selected does nothing and leaves the dialog open.
			if (dsnList.getSelectionCount() == 0)
				return;
			// The folder is made absolute against the working directory, so the history stores
			// absolute paths.
			String folder = new File(folderCombo.getText().trim()).getAbsolutePath();
			dsnName = dsnList.getSelection()[0];
			dsnPath = new File(folder, dsnName).getPath();
			List<String> history = new ArrayList<String>();
			history.add(folder);
			// The chosen folder goes first and earlier entries follow without repeating it, up to
			// 15 in all; entries starting with [ are kept here.
			for (String h : store.getString(DCB_LOOKUP_HISTORY).split(SEP))
				if (!h.isEmpty() && !h.equals(folder) && history.size() < 15)
					history.add(h);
			store.setValue(DCB_LOOKUP_HISTORY, String.join(SEP, history));
			chosen = true;
			shell.close();
		});
		// Double-click or Enter on a list entry acts as OK.
		dsnList.addListener(SWT.DefaultSelection, e -> ok.notifyListeners(SWT.Selection, e));
		cancel.addListener(SWT.Selection, e -> shell.close());
		if (folderCombo.getItemCount() > 0)
			folderCombo.select(0);
		// Filled explicitly here, whether or not selecting the history entry raised a Modify
		// event.
		list();
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// Handles events until the shell is disposed by OK, Cancel or closing the window.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return chosen;
	}

	// the data set names of the folder's catalog
	private void list() {
		dsnList.removeAll();
		Properties catalog = new Properties();
		// A missing or unreadable .dcb.properties in the typed folder leaves the list empty.
		try (InputStream in = new FileInputStream(new File(folderCombo.getText().trim(), ".dcb.properties"))) {
			catalog.load(in);
		} catch (Exception e) {
			return;
		}
		// Only the catalog's keys are shown, sorted; their values are not read here.
		for (String name : new TreeSet<String>(catalog.stringPropertyNames()))
			dsnList.add(name);
	}
}
