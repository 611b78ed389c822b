/*
 * Shows a modal dialog for editing nine filter values for an EBP jobs list: ID, name, class, type,
 * user, state and three date-time stamps. open fills the fields from the caller's array, runs its
 * own event loop until the shell is disposed, and returns false only if Cancel was pressed. OK
 * saves all nine values in the same order, uppercased, and getFilters hands them back. Each
 * date-time field is checked for the yyyy-mm-ddThh:mm:ss shape when it loses focus, and turns red
 * if the check fails; the check only colours the text and never blocks OK.
 */
package com.welbenex.ecd.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EBPJobsFilter extends Dialog {

	/**
	 * Starts true and is cleared only by Cancel, so a dialog closed through OK returns true.
	 */
	protected boolean result = true;
	protected Shell shell;
	private Text idText;
	private Text nameText;
	private Text classText;
	private Text userText;
	
	/**
	 * These static fields are set when the class loads, using the current display, so the class
	 * must first be loaded on the UI thread.
	 */
	static Color warnColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	static Color normalColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	private Text submitText;
	private Text initText;
	private Text compText;
	private Shell pshell;
	private Combo stateCombo;
	private Combo typeCombo;
	/**
	 * Assigned only by the OK handler, so getFilters returns null until OK is pressed.
	 */
	private String[] filters;

	
	public EBPJobsFilter(Shell parent, int style) {
		super(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		setText("EBP Jobs Filter");
		pshell = parent;
	}

	/**
	 * filters must be non-null with at least nine entries, indexed in the same order that OK
	 * produces, so the array from getFilters can be passed straight back in.
	 */
	public boolean open(String[] filters) {
		createContents();
		shell.open();
		shell.layout();
		
		// The fields exist only after createContents has run, so they are filled after the shell
		// is built.
		idText.setText(filters[0]);
		nameText.setText(filters[1]);
		classText.setText(filters[2]);
		typeCombo.setText(filters[3]);
		userText.setText(filters[4]);
		stateCombo.setText(filters[5]);
		submitText.setText(filters[6]);
		initText.setText(filters[7]);
		compText.setText(filters[8]);
		
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The style is the one given to the super constructor, so the resize flag passed there
		// applies here.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(405, 377);
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));

        Rectangle pRect = pshell.getBounds();
        Rectangle aRect = shell.getBounds();
        // Centres on the parent shell; for example, a parent at x 0 with width 1000 and a shell of
        // width 405 gives (1000-405)/2 = 297.
        int locationX = (pRect.width-aRect.width)/2+pRect.x;
        int locationY = (pRect.height-aRect.height)/2+pRect.y;
        shell.setLocation(new Point(locationX, locationY));
		
        Group grpFilterFields = new Group(shell, SWT.NONE);
		grpFilterFields.setText("Filter Fields:");
		grpFilterFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		grpFilterFields.setLayout(new GridLayout(3, false));
		
		Label lblId = new Label(grpFilterFields, SWT.NONE);
		lblId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblId.setText("ID:");
		
		idText = new Text(grpFilterFields, SWT.BORDER);
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblName = new Label(grpFilterFields, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("NAME:");
		
		nameText = new Text(grpFilterFields, SWT.BORDER);
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblClass = new Label(grpFilterFields, SWT.NONE);
		lblClass.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblClass.setText("CLASS:");
		
		classText = new Text(grpFilterFields, SWT.BORDER);
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblType = new Label(grpFilterFields, SWT.NONE);
		lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblType.setText("TYPE:");
		
		// The combo style is NONE, so it is editable and a value outside the preset list can still
		// be typed and is kept by OK.
		typeCombo = new Combo(grpFilterFields, SWT.NONE);
		typeCombo.setItems(new String[] {"", "JCL", "JCS", "JEC", "COBOL", "JAVA", "PYTHON", "SCRIPT"});
		typeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblUser = new Label(grpFilterFields, SWT.NONE);
		lblUser.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUser.setText("USER:");
		
		userText = new Text(grpFilterFields, SWT.BORDER);
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblState = new Label(grpFilterFields, SWT.NONE);
		lblState.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblState.setText("STATE:");
		
		stateCombo = new Combo(grpFilterFields, SWT.NONE);
		stateCombo.setItems(new String[] {"", "ERROR", "QUEUED", "RUNNING", "TERMINATED", "FLUSHED", "CANCELED",
				                          "ABORTED", "HELD", "SUSPENDED", "LEAVE", "UNKNOWN"});
		stateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblSubmitted = new Label(grpFilterFields, SWT.NONE);
		lblSubmitted.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSubmitted.setText("SUBMITTED:");
		
		submitText = new Text(grpFilterFields, SWT.BORDER);
		// An empty field fails validateDateTime too, so clearing a date field and leaving it turns
		// it red.
		submitText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				
				if(validateDateTime(submitText.getText())) {
					submitText.setForeground(normalColor);
				} else {
					submitText.setForeground(warnColor);
				}
			}
		});
		submitText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblYyyymmhh = new Label(grpFilterFields, SWT.NONE);
		lblYyyymmhh.setText("yyyy-mm-ddThh:mm:ss");
		
		Label lblInitiated = new Label(grpFilterFields, SWT.NONE);
		lblInitiated.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInitiated.setText("INITIATED:");
		
		initText = new Text(grpFilterFields, SWT.BORDER);
		initText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				
				if(validateDateTime(initText.getText())) {
					initText.setForeground(normalColor);
				} else {
					initText.setForeground(warnColor);
				}
				
				
			}
		});
		initText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label label_1 = new Label(grpFilterFields, SWT.NONE);
		label_1.setText("yyyy-mm-ddThh:mm:ss");
		
		Label lblCompleted = new Label(grpFilterFields, SWT.NONE);
		lblCompleted.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCompleted.setText("COMPLETED:");
		
		compText = new Text(grpFilterFields, SWT.BORDER);
		compText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {

				if(validateDateTime(compText.getText())) {
					compText.setForeground(normalColor);
				} else {
					compText.setForeground(warnColor);
				}
			}
		});
		compText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label label_2 = new Label(grpFilterFields, SWT.NONE);
		label_2.setText("yyyy-mm-ddThh:mm:ss");
		new Label(grpFilterFields, SWT.NONE);
		
		Label lblNewLabel = new Label(grpFilterFields, SWT.NONE);
		lblNewLabel.setForeground(warnColor);
		new Label(grpFilterFields, SWT.NONE);
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(5, false));
		GridData gd_composite = new GridData(SWT.CENTER, SWT.TOP, false, false, 3, 1);
		gd_composite.heightHint = 35;
		composite.setLayoutData(gd_composite);
		
		// Empties every field but leaves the dialog open and result unchanged.
		Button clearBttn = new Button(composite, SWT.NONE);
		clearBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				idText.setText("");
				nameText.setText("");
				classText.setText("");
				typeCombo.setText("");
				userText.setText("");
				stateCombo.setText("");
				submitText.setText("");
				initText.setText("");
				compText.setText("");
			}
		});
		clearBttn.setText("Clear All");
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		Button cancelBttn = new Button(composite, SWT.NONE);
		cancelBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// filters is not touched here, so after Cancel getFilters still returns whatever
				// an earlier OK stored, or null.
				result = false;
				shell.close();
			}
		});
		cancelBttn.setText("Cancel");
		
		Button okBttn = new Button(composite, SWT.NONE);
		okBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every value is uppercased, so a typed "java" comes back as "JAVA" and matches
				// the preset item.
				filters = new String[]
						              { 
						              idText.getText().toUpperCase(),
						              nameText.getText().toUpperCase(),
						              classText.getText().toUpperCase(),
						              typeCombo.getText().toUpperCase(),
						              userText.getText().toUpperCase(),
						              stateCombo.getText().toUpperCase(),
						              submitText.getText().toUpperCase(),
						              initText.getText().toUpperCase(),
						              compText.getText().toUpperCase()
						              };
				shell.close();
			}
		});
		okBttn.setText("OK");
		
	}
	
	public String[] getFilters() {
		
		return filters;
	}
	
	// Checks for the yyyy-mm-ddThh:mm:ss form with numeric fields
	private boolean validateDateTime(String s) {

		// Traced on input "12:00": split("T") gives a single part, so it fails here; a string with
		// more than one "T" gives more than two parts and fails as well.
		String[] halves = s.split("T");
		if(halves.length != 2) return false;
		
		String[] dh = halves[0].split("-");
		String[] tm = halves[1].split(":");
		
		if(dh.length != 3) return false;
		if(tm.length != 3) return false;
		
		// The length checks come before parsing, so "1-2-3T4:5:6" fails on "4" being one character
		// long, even though every part is numeric.
		if(tm[0].length() != 2) return false;
		if(tm[1].length() != 2) return false;
		if(tm[2].length() != 2) return false;
		
		if(dh[0].length() != 4) return false;
		if(dh[1].length() != 2) return false;
		if(dh[2].length() != 2) return false;
		
		// Only numeric form is checked, with no range limits, so any two-digit month or hour that
		// parses is accepted.
		try {
			  int i = Integer.parseInt(tm[0]);
			  i = Integer.parseInt(tm[1]);
			  i = Integer.parseInt(tm[2]);
			  
			  i = Integer.parseInt(dh[0]);
			  i = Integer.parseInt(dh[1]);
			  i = Integer.parseInt(dh[2]);
			  
			} catch(NumberFormatException e) {
			  return false;
			}
		return true;
	}

}
