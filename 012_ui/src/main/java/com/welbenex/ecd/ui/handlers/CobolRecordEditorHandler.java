/*
 * Opens the Record Editor view only after a license check passes. Each run of execute first reads
 * the Java version of the default VM and stops at an error box if it is not supported. Otherwise
 * it calls HCILicensing.LicenseCheck; when the result contains the code tested in
 * doInitialLicenseCheck, it shows a modal email and password dialog and repeats the check only if
 * the credentials are accepted. Non-OK messages appear in a modal box whose links launch through
 * Program. The dialogs share state through instance fields, and each runs its own event loop, so
 * every call blocks until its shell is disposed. The view opens only when LastLicenseCheck()
 * returns 1, under a new secondary id each time.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class CobolRecordEditorHandler extends AbstractHandler {

	/**
	 * Static, so it is shared by every instance of this handler. It is incremented before each
	 * showView, so the first view gets secondary id "...RecordEditorView1", the next "...2", and
	 * so on, and several editors can be open at once.
	 */
	static int viewcntr = 0;
	/**
	 * Written only by the OK and Cancel listeners and read after the dialog's event loop ends. It
	 * is an instance field, so a value from an earlier call persists until one of those listeners
	 * changes it.
	 */
	boolean gLicenseReturn = false;
	/**
	 * Set to null while the credential dialog runs; if it is still null afterwards,
	 * doInitialLicenseCheck returns without showing any message.
	 */
	String licenseCheckResult;
	String htmlResult = "";
	String strHeading = "";

	/**
	 * Blocks until OK or Cancel disposes the shell and returns gLicenseReturn. That is true only
	 * after getLicense reports success, and false on Cancel or when dispatching throws. Closing
	 * the window any other way leaves the field as it was.
	 */
	public final boolean getLoginCredentialsAndWriteLicenseFile() {
		Display display = Display.getDefault();
		Shell shlLicenseNotFound = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");
		shlLicenseNotFound.setLayout(new GridLayout(2, false));
		// compute where the login dialog starts so that it is centered
		Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
		Rectangle shellBounds = shlLicenseNotFound.getBounds();
		// For example, a 1920x1080 primary monitor and the 360x240 size set above give the
		// location (780, 420). The later pack() resizes the shell but does not move it.
		shlLicenseNotFound.setLocation((displayBounds.width - shellBounds.width) / 2,  // x
				(displayBounds.height - shellBounds.height) / 2); // y

		Label lblLicenseNotFoundMessage = new Label(shlLicenseNotFound, SWT.WRAP);
		// Spans both columns of the 2-column grid, so the message occupies the whole first row.
		GridData gd_lblNewLabel_12 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblNewLabel_12.heightHint = 90;
		lblLicenseNotFoundMessage.setLayoutData(gd_lblNewLabel_12);
		lblLicenseNotFoundMessage.setText("\nEnter the email address and password that you registered with\nand we will download it for you.");

		Label lblEmail = new Label(shlLicenseNotFound, SWT.NONE);
		lblEmail.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblEmail.setText("Email:");

		Text loginText = new Text(shlLicenseNotFound, SWT.BORDER);
		GridData gd_loginText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_loginText.widthHint = 200;
		loginText.setLayoutData(gd_loginText);

		Label lblPassword = new Label(shlLicenseNotFound, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password:");

		Text passText = new Text(shlLicenseNotFound, SWT.PASSWORD | SWT.BORDER);
		GridData gd_passText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_passText.widthHint = 200;
		passText.setLayoutData(gd_passText);
		// With the message in row one and the Email and Password pairs in rows two and three,
		// these three labels fill row four and the first cell of row five. That puts the button
		// composite in the right-hand cell of row five.
		new Label(shlLicenseNotFound, SWT.NONE); // spacer
		new Label(shlLicenseNotFound, SWT.NONE); // spacer
		new Label(shlLicenseNotFound, SWT.NONE); // spacer

		Composite composite_1 = new Composite(shlLicenseNotFound, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		GridData gd_composite_1 = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_composite_1.heightHint = 38;
		composite_1.setLayoutData(gd_composite_1);

		Button btnOk = new Button(composite_1, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The check is only for empty text, so whitespace-only input is passed on to
				// getLicense.
				if (loginText.getText().isEmpty() || passText.getText().isEmpty()) {
					MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank");
				} else {
					final String[] license = HCILicensing.getLicense(loginText.getText(), passText.getText());
					// Element 0 of the returned array holds the success flag as text; parseBoolean
					// gives true only for "true", ignoring case. Element 1 holds the message shown
					// on failure.
					final boolean result = Boolean.parseBoolean(license[0]);
					if (result == false) {
						// On failure the shell is not disposed, so the user can correct the input
						// and press OK again.
						showLicenseErrorMessageBox(license[1], "Invalid Credentials");
					} else {
						gLicenseReturn = result;
						shlLicenseNotFound.dispose();
					}
				}
			}
		});
		btnOk.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");

		Button btnCancel = new Button(composite_1, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				gLicenseReturn = false;
				shlLicenseNotFound.dispose();
			}
		});
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		// Makes Enter in either text field act as OK.
		shlLicenseNotFound.setDefaultButton(btnOk);
		shlLicenseNotFound.pack();

		shlLicenseNotFound.open();
		shlLicenseNotFound.layout();
		shlLicenseNotFound.getData();

		try {
			// Nested event loop: the caller stays here while the listeners above run, until one of
			// them disposes the shell.
			while (!shlLicenseNotFound.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (final Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
		return gLicenseReturn;
	}

	private void doInitialLicenseCheck() {
		// Falls back to the running JVM's specification version when the default VM cannot report
		// its own version.
		String v = System.getProperty("java.specification.version");
		IVMInstall vmDefault = JavaRuntime.getDefaultVMInstall();

		if (vmDefault instanceof IVMInstall2) {
			v = ((IVMInstall2) vmDefault).getJavaVersion();
			// Keeps only the major number, e.g. "17.0.8" becomes "17", which parses to 17.0 below.
			v = v.substring(0, v.indexOf('.'));
		}

		double jdk = Double.parseDouble(v);

		// An unsupported JDK ends the method here, before any license check is run.
		if (!HCILicensing.isJDKSupported(jdk)) {
			htmlResult = "Java version " + jdk + " is not supported. Heirloom plugin currently supports Java version 17.0 only!";
			strHeading = "Heirloom Elastic COBOL";
			showLicenseErrorMessageBox(htmlResult, strHeading);
			return;
		}

		licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 1, true);
		// Message and title are read right after the first check and are not refreshed after a
		// credential retry.
		final String lastMessage = HCILicensing.LastLicenseMessage();
		final String lastMessageTitle = HCILicensing.LastLicenseMessageTitle();

		// Only this result code triggers the credential dialog. The check is repeated only if the
		// dialog returns true; otherwise the result stays null and the method returns quietly.
		if (licenseCheckResult.indexOf("HCI103E") != -1) {
			licenseCheckResult = null;
			if (getLoginCredentialsAndWriteLicenseFile()) {
				licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 1, true);
			}
			if (licenseCheckResult == null) {
				return;
			}
		}

		// A non-empty check result takes priority and is shown as a "License Warning". Otherwise
		// the last message is shown under its own title. In either case the box is skipped when
		// the text is exactly "License OK".
		if ((licenseCheckResult.compareTo("") != 0) || (lastMessageTitle.compareTo("") != 0)) {
			if (licenseCheckResult.compareTo("") != 0) {
				htmlResult = licenseCheckResult;
				strHeading = "License Warning";
			} else {
				htmlResult = lastMessage;
				strHeading = lastMessageTitle;
			}
			if (!"License OK".equals(htmlResult)) {
				showLicenseErrorMessageBox(htmlResult, strHeading);
			}
		}

	}

	/**
	 * The parameters shadow the fields of the same names. The text is put into an SWT Link, so
	 * anchor tags in the message become clickable, and each click hands the link's text to
	 * Program.launch.
	 */
	private void showLicenseErrorMessageBox(String htmlResult, String strHeading) {
		Display display = Display.getDefault();
		Shell mainShell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mainShell.setText(strHeading);
		// In this 3-column grid the three labels fill row one and the link takes the first cell of
		// row two. The five later labels fill the rest of row two and all of row three, leaving
		// the OK button in row four.
		mainShell.setLayout(new GridLayout(3, false));
		mainShell.setSize(400, 300);

		Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
		Rectangle shellBounds = mainShell.getBounds();
		mainShell.setLocation((displayBounds.width - shellBounds.width) / 2,  // x
				(displayBounds.height - shellBounds.height) / 2); // y

		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space

		Link weblink = new Link(mainShell, SWT.NONE);
		weblink.setText(htmlResult);
		Rectangle clientArea = mainShell.getClientArea();
		weblink.setBounds(clientArea.x, clientArea.y, 400, 300);
		weblink.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Program.launch(event.text);
			} // handleEvent()
		}); // weblink.addListener()

		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space
		new Label(mainShell, SWT.NONE); // dummy label to take up space
		
		Button okButton = new Button(mainShell, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				mainShell.dispose();
			}
		});
		okButton.setFocus();
		mainShell.setDefaultButton(okButton);
		mainShell.pack();
		mainShell.open();
		mainShell.layout();
		// Blocks the caller until OK or the window close disposes the shell.
		while (!mainShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {
			doInitialLicenseCheck();
			if (HCILicensing.LastLicenseCheck() == 1) {
				viewcntr++;
				CobolPlugin.getActivePage()
						.showView("com.welbenex.ecd.ui.views.RecordEditorView", "com.welbenex.ecd.ui.views.RecordEditorView" + viewcntr, IWorkbenchPage.VIEW_ACTIVATE);
			}
		} catch (final PartInitException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "COBOL IDE", "Failed to open Record Editor view - see Error Log");
		}
		return null;
	}
}
