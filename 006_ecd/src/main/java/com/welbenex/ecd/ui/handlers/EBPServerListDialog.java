/*
 * Modal SWT dialog that lists servers and returns the line the user picks. open builds the shell,
 * then runs its own event loop until the shell is disposed, and finally returns result. result
 * stays null unless Return, a double-click or OK sets it from the current list selection. Escape
 * and Cancel only close the shell.
 */
package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class EBPServerListDialog extends Dialog {

	/**
	 * Null until a server is chosen, so a null return from open means the dialog was dismissed.
	 */
	protected String result=null;
	protected Shell shell;
	Button okBttn;
	/**
	 * Joins the two parts of each list entry. It is public so callers can split the returned
	 * string to get the parts back.
	 */
	public static String charSep = "===>";
	

	public EBPServerListDialog(Shell parent, int style) {
		super(parent, style);
		setText("EBP Server List");
	}

	public String open(ArrayList<String[]> servers) {
		createContents(servers);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// The dialog blocks here, dispatching events, until one of the listeners closes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}


	private void createContents(ArrayList<String[]> servers) {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX);
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setLayout( new GridLayout(1,false));
		
	    // Centres the dialog on the active shell. For example, an active shell at x=100 with width
	    // 1000 and a dialog 450 wide gives x = 100 + (1000 - 450) / 2 = 375.
	    Rectangle narrow = Display.getCurrent ().getActiveShell ().getBounds ();
	    Rectangle wide = shell.getBounds ();
	    int x = narrow.x + (narrow.width - wide.width) / 2;
	    int y = narrow.y + (narrow.height - wide.height) / 2;
	    shell.setLocation(new Point(x,y));		
		final List serverList = new List(shell,SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		serverList.addTraverseListener( new TraverseListener() {

			@Override
			public void keyTraversed(TraverseEvent e) {
				// Return accepts the selected entry and Escape cancels, both straight from the
				// list, without using the buttons.
				if( e.detail == SWT.TRAVERSE_RETURN ) {
					result = serverList.getSelection()[0];
					shell.close();
				} else if( e.detail == SWT.TRAVERSE_ESCAPE ) {
					shell.close();
				}
			}
			
		});
		serverList.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				result = serverList.getSelection()[0];	
				shell.close();
			}
			

			
		});
		serverList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1);
		composite.setLayoutData(gd_composite);
		okBttn = new Button(composite, SWT.NONE);
		okBttn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				result = serverList.getSelection()[0];
				shell.close();
			}

		});
		okBttn.setText("OK");
		Button bttnNewButton_1 = new Button(composite, SWT.NONE);
		bttnNewButton_1.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}

		});
		bttnNewButton_1.setText("Cancel");

		for( String[] server : servers ) {
			// Each entry shows element 1, the separator, then element 0. For example, {"h1",
			// "Prod"} shows as "Prod===>h1", and that whole string is what open returns.
			serverList.add( server[1] + charSep + server[0] );
		}
		// Preselects the first entry so Return or OK right after opening returns it.
		serverList.select(0);

	}
	
}
