/*
 * Shows a modal SWT window with a status text supplied by the caller and lets the user pick how to
 * go on: retry with a table dcb from a history combo, edit table settings through DCBTableDialog,
 * or ask for a new table or file dcb entry. open builds the widgets, fills them from its arguments
 * and then runs its own event loop until a handler closes the shell. Each handler records its
 * outcome in result or one of the boolean flags. It also writes the chosen table dcb or file path
 * to the plugin preference store under DCBTableDialog.STORE_DCB_LOOKUP, and createContents reads
 * that key back to preselect the combo the next time.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DCBAttribLocatorDlg extends Dialog {

	/**
	 * Set only when a combo entry is picked or the modify dialog returns a value, so it stays null
	 * when the dialog ends through OK or Cancel.
	 */
	protected Object result;
	protected Shell dcbShell;
	
	Label warnLbl;
	Button tableBttn;
	Button localBttn;
	private Label lbl1;
	private Label lbl2;
	private Composite composite_1;
	private Combo tblDCBCombo;
	
	IPreferenceStore store;
	private Label lblfiledcb;
	String dataFolder;
	private Label lblStatus;

	static String DIALOG_TITLE = "DCB Attribute Locator";
	/**
	 * Each handler sets at most one of these flags before it closes the shell, so after open
	 * returns they tell which path ended the dialog.
	 */
	boolean isCancelled = false;
	boolean reTryTableDCB = false;
	boolean createTableDCBEntry = false;
	boolean createFileDCBEntry = false;
	
	/**
	 * These are passed unchanged to DCBTableDialog when modify is pressed, so setTableDCBCreate
	 * must be called before open or that dialog receives nulls.
	 */
	String createString;
	String colsString;
	String pgcolsString;

	public DCBAttribLocatorDlg(Shell parent, int style) {
		super(parent, 
			  SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
		setText(DIALOG_TITLE);
		
		store = CobolPlugin.getDefault().getPreferenceStore();

	}
	
	public void setTableDCBCreate(String createString, String colsString, String pgcolsString) {
		this.createString = createString;
		this.colsString = colsString;
		this.pgcolsString = pgcolsString;
	}

	/**
	 * Blocks until the shell is disposed, and file must not be null. If the file does not exist,
	 * lblfiledcb stays empty and dataFolder stays null, so OK with the file option stores an empty
	 * string and the modify dialog gets a null folder.
	 */
	public Object open(File file, String warnText, 
			           boolean enableTableDCB, String tableDCB) {
		
		createContents();
		warnLbl.setText(warnText);
		
		if(file.exists()) {
			lblfiledcb.setText(file.getAbsolutePath());
			dataFolder = file.getParentFile().getAbsolutePath();
		}
		
		// Forces the file option; the modify handler can enable the table option again once it
		// gets a value back.
		if(!enableTableDCB) {
			tableBttn.setEnabled(false);
			tableBttn.setSelection(false);
			localBttn.setSelection(true);
		}
		
		// Runs after createContents so that it can override the preselection made from the
		// history.
		tblDCBCombo.setText(tableDCB);
		
		dcbShell.open();
		dcbShell.layout();
		
        Display display = getParent().getDisplay();
        // Every closing handler calls dcbShell.close(), which disposes the shell and ends this
        // loop.
        while (!dcbShell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
		return result;
	}

	private void createContents() {
		
		dcbShell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER | SWT.RESIZE);
		dcbShell.setSize(628, 234);
		dcbShell.setText(DIALOG_TITLE);
		dcbShell.setLayout(new GridLayout(3, false));
		
		// center over the workbench window
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();       
        if (window != null) {
            Shell parent = window.getShell();
            Rectangle parentSize = parent.getBounds();

            Rectangle mySize = dcbShell.getBounds();

            int locationX, locationY;
            // Integer centring, for example a parent at x 100 with width 1000 and a shell of width
            // 628 gives (1000-628)/2+100 = 286. With no active workbench window the shell keeps
            // its default position.
            locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
            locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

            dcbShell.setLocation(new Point(locationX, locationY));
        }
		
		lblStatus = new Label(dcbShell, SWT.NONE);
		lblStatus.setText("Status:");
		
		warnLbl = new Label(dcbShell, SWT.WRAP);
		warnLbl.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 2));
		new Label(dcbShell, SWT.NONE);
		
		lbl1 = new Label(dcbShell, SWT.NONE);
		lbl1.setText("File dcb:");
		
		lblfiledcb = new Label(dcbShell, SWT.NONE);
		lblfiledcb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		
		lbl2 = new Label(dcbShell, SWT.NONE);
		lbl2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbl2.setText("Table dcb:");

		composite_1 = new Composite(dcbShell, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// The combo is read-only, so the user can only pick entries loaded from the history or
		// added by the modify handler.
		tblDCBCombo = new Combo(composite_1, SWT.READ_ONLY);
		tblDCBCombo.setToolTipText("Select a table dcb to check if the dcb entry exists within it");
		tblDCBCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
		        
				// Picking an entry ends the dialog at once as a retry, without waiting for OK.
				reTryTableDCB = true;
				result = tblDCBCombo.getText();
				store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, tblDCBCombo.getText());
				dcbShell.close();
			}
		});
		tblDCBCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button modifyBttn = new Button(composite_1, SWT.NONE);
		modifyBttn.setToolTipText("Modify Table dcb settings...");
		modifyBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				DCBTableDialog dbDlg = new DCBTableDialog(Display.getCurrent().getActiveShell(), 0);
				
				dbDlg.setTableMode(dataFolder);
				
				dbDlg.setTableDCBCreate(createString, colsString, pgcolsString);
				dbDlg.open("");
				
				// A null return leaves this dialog open with nothing changed.
				Object ret = dbDlg.getReturnVal();
				if(ret != null) {
					
					store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, 
							Arrays.toString((String[]) ret));		
					
					// Arrays.toString gives the bracketed form, so {"A","B"} becomes "[A, B]";
					// that leading "[" is what the history and preselect filters below test for.
					String arrayStr = Arrays.toString((String[]) ret);

					tableBttn.setEnabled(true);
						
					// Only add entries not already in the combo
					if(tblDCBCombo.indexOf(arrayStr) == -1) {
							
						// add to combo
						tblDCBCombo.add(arrayStr, 0);
							
						String hstry = 
								store.getString(DCBLookUpDialog.DCB_LOOKUP_HISTORY);
						// add to history, dropping the oldest entry once it holds 15
						String newHistory;
						String[] items = hstry.split(String.valueOf('\u001d'));
							
						if(items.length == 15) {
							String stripHstry = 
									hstry.substring(0, hstry.lastIndexOf(String.valueOf('\u001d')));
								
							newHistory = 
									arrayStr + String.valueOf('\u001d') + stripHstry;

						} else if (items.length == 0) {
								newHistory = arrayStr;
							} else {
							newHistory = 
									arrayStr + String.valueOf('\u001d') + hstry;
							}
							
						store.setValue(DCBLookUpDialog.DCB_LOOKUP_HISTORY, 
								newHistory);
					}
						
					tblDCBCombo.setText(arrayStr);
						
					reTryTableDCB = true;
					result = arrayStr;
					store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, arrayStr);					
					dcbShell.close();
				}

			}
		});
		modifyBttn.setText("modify...");
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		
		localBttn = new Button(dcbShell, SWT.RADIO);
		localBttn.setSelection(false);
		localBttn.setText("Create a file dcb entry");
		
		tableBttn = new Button(dcbShell, SWT.RADIO);
		tableBttn.setSelection(true);
		tableBttn.setText("Create a table dcb entry");
		
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		new Label(dcbShell, SWT.NONE);
		
		Composite composite = new Composite(dcbShell, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		Button okBttn = new Button(composite, SWT.NONE);
		okBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The table option needs at least one combo entry; without one the warning shows
				// and the dialog stays open.
				if(tableBttn.getSelection()
						&& tblDCBCombo.getItemCount() == 0) {
					MessageDialog.
						openWarning(dcbShell, DIALOG_TITLE, "DCBDB table selection required");
					return;
				}
				
				// The lookup key ends up holding either a bracketed table string or a plain file
				// path, and the "[" checks in createContents tell the two apart.
				if(tableBttn.getSelection()) {
					createTableDCBEntry = true;
					store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, tblDCBCombo.getText());
				} else {
					createFileDCBEntry = true;
					store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, lblfiledcb.getText()); 
				}
				dcbShell.close();
			}
		});
		okBttn.setText("OK");
		
		Button cancelBttn = new Button(composite, SWT.NONE);
		cancelBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				isCancelled = true;
				dcbShell.close();
			}
		});
		cancelBttn.setText("Cancel");
		

		// Populate combo
		String hstry = 
				store.getString(DCBLookUpDialog.DCB_LOOKUP_HISTORY);
		
		// Only bracketed entries are loaded, so any other history items stored under the shared
		// key are skipped.
		if(!hstry.isEmpty()) {
			String[] items = 
					hstry.split(String.valueOf('\u001d'));
			
			if(items != null && items.length > 0) {
				for(String item : items) {
					if(item.startsWith("[")) {  
						tblDCBCombo.add(item);
					}
				}	
			}
			
		}

		// preselect last used table dcb
		String lastUsedDCB = 
				store.getString(DCBTableDialog.STORE_DCB_LOOKUP);
		// getString gives an empty string for a missing key, which fails the "[" test and falls
		// through to selecting the first entry, if there is one.
		if(lastUsedDCB.startsWith("[")) {
			tblDCBCombo.setText(lastUsedDCB);
		} else if (tblDCBCombo.getItemCount() > 0) {
			tblDCBCombo.select(0);
		}
	}
	
	public Object getResult() {
		return result;
	}
}
