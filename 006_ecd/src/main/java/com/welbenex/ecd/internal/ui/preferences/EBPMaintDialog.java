/*
 * Shows a modal editor for one EBP server's settings and returns them as two strings. open fills
 * the widgets that createContents builds from a five-item array. It then runs its own event loop
 * until the shell is disposed. The OK handler validates the input and sets result before closing,
 * while Cancel or closing the window leaves result null. The refresh field accepts only digits
 * through a verify listener, and OK requires a value above 5000 ms and a non-blank url and name.
 */
package com.welbenex.ecd.internal.ui.preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EBPMaintDialog extends Dialog {

	/**
	 * Stays null unless OK passes validation, so it is what open returns when the dialog is
	 * cancelled or closed.
	 */
	protected String[] result = null;
	protected Shell   dlgShell ;
	private Text serverText;
	private Text serverName;
	private Text serverUser;
	private Text serverPass;
	private Text intervalText;
	
	/**
	 * Vetoes any insertion that holds a non-digit, so a paste with a single letter in it is
	 * refused entirely; deletions carry empty text, skip the loop and go through.
	 */
	final Listener numericVerifyListener = new Listener () {
		public void handleEvent (Event e) {
			String string = e.text;
			char [] chars = new char [string.length ()];
			string.getChars (0, chars.length, chars, 0);
			for (int i=0; i<chars.length; i++) {
				if (!('0' <= chars [i] && chars [i] <= '9')) {
					e.doit = false;
					return;
				}
			}
		}
	};
	
	
	/**
	 * Constructor 
	 * @param parentShell
	 * @param style
	 */
	public EBPMaintDialog(Shell parentShell, int style) {
		super(parentShell, style);
		setText("EBP Server Info");
	}

	/**
	 * Show the server settings dialog. The given array holds (in order):
	 *   0 - Server url
	 *   1 - Server name
	 *   2 - Refresh rate (ms)
	 *   3 - User
	 *   4 - Password
	 * Returns null when cancelled, otherwise a string array with:
	 *   0 - Server url
	 *   1 - "name: refresh: user: password"
	 */
	public String[] open(String[] existingSettings) {
		// The shell and text fields must exist before the values below can be set, so this call
		// has to come first.
		createContents();
		//initialize all values:
		serverText.setText(existingSettings[0]);
		serverName.setText(existingSettings[1]);
		// Replaces the "10000" that createContents put in the field, so the caller's value is what
		// the user sees.
		intervalText.setText(existingSettings[2]);
		serverUser.setText(existingSettings[3]);
		serverPass.setText(existingSettings[4]);
		// show the dialog
		dlgShell.open();
		dlgShell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller while dispatching UI events; the loop ends once the close done by
		// either button disposes the shell.
		while (!dlgShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create the contents of the dialog
	 */
	private void createContents() {
		dlgShell = new Shell(getParent(), getStyle());
		dlgShell.setSize(514, 198);
		dlgShell.setText(getText());
		dlgShell.setLayout(new GridLayout(2, false));
		
		// center the dialog over the active shell
		Rectangle monitorBounds = Display.getCurrent().getActiveShell().getBounds();
		Rectangle shellBounds = dlgShell.getBounds();
		int x = (monitorBounds.width - shellBounds.width)/2 + monitorBounds.x;
		int y = (monitorBounds.height - shellBounds.height)/2 + monitorBounds.y;
		Point centerLoc = new Point(x ,y);		
		dlgShell.setLocation(centerLoc);
		
		Label lblTableName = new Label(dlgShell, SWT.NONE);
		lblTableName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblTableName.setText("EBP Server Url:");
		
		serverText = new Text(dlgShell, SWT.BORDER);
		serverText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblServerName = new Label(dlgShell, SWT.NONE);
		lblServerName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblServerName.setText("EBP Server Name:");
		
		serverName = new Text(dlgShell, SWT.BORDER);
		GridData gd_serverName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_serverName.widthHint = 100;
		serverName.setLayoutData(gd_serverName);
		
		Label lblRefreshMs = new Label(dlgShell, SWT.NONE);
		lblRefreshMs.setAlignment(SWT.LEFT);
		GridData gd_lblRefreshMs = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblRefreshMs.widthHint = 52;
		lblRefreshMs.setLayoutData(gd_lblRefreshMs);
		lblRefreshMs.setText("Refresh:");
		
		// Holds the interval field and its hint at fixed bounds, outside the grid layout.
		Composite composite_2 = new Composite(dlgShell, SWT.NONE);
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		gd_composite_2.heightHint = 22;
		composite_2.setLayoutData(gd_composite_2);
		
		intervalText = new Text(composite_2, SWT.BORDER);
		intervalText.setBounds(0, 0, 76, 21);
		intervalText.addListener(SWT.Verify, numericVerifyListener);
		intervalText.setText("10000");
				
		Label lblMsEbpServerRefresh = new Label(composite_2, SWT.NONE);
		lblMsEbpServerRefresh.setBounds(79, 3, 288, 15);
		lblMsEbpServerRefresh.setText("ms  (EBP Server Refresh rate should be > 5000ms)");
		
		Label lblCharset = new Label(dlgShell, SWT.NONE);
		lblCharset.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblCharset.setText("EBP User:");
		
		serverUser = new Text(dlgShell, SWT.BORDER);
		serverUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblStartRowKey = new Label(dlgShell, SWT.NONE);
		lblStartRowKey.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblStartRowKey.setText("EBP Password:");
		
		serverPass = new Text(dlgShell, SWT.BORDER | SWT.PASSWORD);
		serverPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This empty label fills the first grid column, so the button bar lands in the second.
		new Label(dlgShell, SWT.NONE);
		
		Composite compositeBttnBar = new Composite(dlgShell, SWT.NONE);
		compositeBttnBar.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1);
		compositeBttnBar.setLayoutData(gd_composite);
		
		Button buttonOK = new Button(compositeBttnBar, SWT.NONE);
		buttonOK.setText("OK");
		buttonOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Url and name are checked after trimming, so whitespace alone counts as blank.
				if (!serverText.getText().trim().isEmpty() && !serverName.getText().trim().isEmpty()) {
					String refresh = intervalText.getText().trim();
					// An empty refresh becomes "0" so that parseInt does not get an empty string;
					// that value then fails the check below.
					if (refresh.isEmpty()) refresh = "0";
					// 5000 itself is rejected, so 5001 is the smallest value accepted.
					if (Integer.parseInt(refresh) <= 5000) {
						MessageDialog.openInformation(dlgShell, "EBP Server Info", "Refresh rate should be > 5000 ms");
						return;
					}
					// The second item joins name, refresh, user and password with ": ", e.g. "DV1:
					// 10000: : " when there is no user or password; the preference page splits it
					// back on that separator.
					result = new String[] {	serverText.getText().trim(), 
											serverName.getText().trim()+": "+refresh+": "+serverUser.getText().trim()+": "+serverPass.getText().trim()};
					// Closing disposes the shell, which ends the loop in open.
					dlgShell.close();
				} else {
					MessageDialog.openInformation(dlgShell, "EBP Server Info", "Server Url/Name cannot be blank");
				}
			}
		});
		buttonOK.setText("OK");

		Button buttonCancel = new Button(compositeBttnBar, SWT.NONE);
		buttonCancel.setText("Cancel");
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dlgShell.close();
			}
		});

	}
}
