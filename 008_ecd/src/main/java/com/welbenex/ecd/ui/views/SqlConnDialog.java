/*
 * Collects a JDBC driver class, URL, user and password in a modal shell and can try a connection
 * with them. OpenDialog builds the shell and runs its own event loop until the shell is disposed,
 * so it returns only after OK or closing. connect() loads the driver by name through the loader
 * given at construction and closes the connection it makes.
 */
package com.welbenex.ecd.ui.views;

import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The JDBC connection of a VDB/VSQL data set: driver class (loaded through the record editor's runtime class
 * loader), URL, user and password. After OK: driverInfo and connValues {url, user, password}.
 */
public class SqlConnDialog {

	String driverInfo;
	String[] connValues;
	Shell shell;
	Text driverText, urlText, userText, passText;
	private final URLClassLoader loader;
	private final boolean requireConnect;
	/**
	 * Only the OK button sets this; closing the shell any other way returns false and leaves
	 * driverInfo and connValues as they were.
	 */
	private boolean ok;

	/** requireConnect: OK closes only after the connection was made. */
	public SqlConnDialog(URLClassLoader loader, boolean requireConnect) {
		this.loader = loader;
		this.requireConnect = requireConnect;
	}

	public boolean OpenDialog() {
		Display display = Display.getCurrent();
		// APPLICATION_MODAL blocks the rest of the workbench while the loop below runs.
		shell = new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("VDB/VSQL Connection");
		shell.setLayout(new GridLayout(2, false));
		driverText = field("JDBC driver class:", SWT.BORDER);
		urlText = field("URL:", SWT.BORDER);
		userText = field("User:", SWT.BORDER);
		passText = field("Password:", SWT.BORDER | SWT.PASSWORD);
		Button test = new Button(shell, SWT.PUSH);
		test.setText("Test Connection");
		Button okBttn = new Button(shell, SWT.PUSH);
		okBttn.setText("OK");
		okBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		test.addListener(SWT.Selection, e -> {
			String err = connect();
			MessageDialog.openInformation(shell, shell.getText(), err == null ? "Connected" : err);
		});
		okBttn.addListener(SWT.Selection, e -> {
			// Without requireConnect, OK accepts the values untested.
			String err = requireConnect ? connect() : null;
			if (err != null) {
				MessageDialog.openError(shell, shell.getText(), err);
				return;
			}
			driverInfo = driverText.getText().trim();
			// The URL is trimmed, but user and password are kept as typed.
			connValues = new String[] { urlText.getText().trim(), userText.getText(), passText.getText() };
			ok = true;
			shell.close();
		});
		shell.setDefaultButton(okBttn);
		shell.pack();
		shell.open();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return ok;
	}

	private Text field(String label, int style) {
		new Label(shell, SWT.NONE).setText(label);
		Text t = new Text(shell, style);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A width hint of 320 pixels sets the text fields' preferred width for pack().
		gd.widthHint = 320;
		t.setLayoutData(gd);
		return t;
	}

	// null when a connection could be made, else the reason
	private String connect() {
		Properties p = new Properties();
		p.setProperty("user", userText.getText());
		p.setProperty("password", passText.getText());
		try (Connection c = ((Driver) Class.forName(driverText.getText().trim(), true, loader).getDeclaredConstructor().newInstance())
				.connect(urlText.getText().trim(), p)) {
			// A JDBC Driver returns null from connect for a URL it does not handle, rather than
			// throwing.
			return c == null ? "The driver does not take this URL" : null;
		} catch (Throwable t) {
			return t.toString();
		}
	}
}
