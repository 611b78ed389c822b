/*
 * Keeps a list of EBP servers in the plugin preference store, shown as a table and mirrored in a
 * map keyed by url. createContents reads the stored string, splits it into entries and fills both
 * the map and the table. Add and Edit open EBPMaintDialog, and Delete removes the selected rows.
 * Each of these writes the whole map back to the store at once, so performOk has nothing left to
 * save. The map holds the full settings, including the real password, while the table shows the
 * password masked, so Edit reads the password from the map.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.handlers.EBPServerListDialog;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * The preference page content is stored for the user as follows:
 *   - each EBP server is stored as "url=name: refresh: user: password"
 *   - servers are concatenated with ", " 
 *   E.g.  url1=DV1: 5000: user: password, url2=DV2: 5000: username: password
 *  
 */
public class JESServerPrefsPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	// preference page attributes
	public final static String               serverDefault = "http://localhost:8080/ebp" ;
	public final static String           serverNameDefault = "DEFAULT" ;
	public final static int                refreshDefault = 10000 ;
	public final static String                 PREF_NAME = "EBPServerPrefsPage";
	public final static String              EBPSERVER_LIST = PREF_NAME+".List";
	
	public final static String      EBP_TITLE = "EBP Server Settings";
	
	private Table serverTable;
	// settings per EBP server:   url -> name: refresh: user: pass
	private HashMap<String, String> ebpServerSettings = new HashMap<String, String>(1);
	
	
	/**
	 * use the plugin preference store
	 */
	public JESServerPrefsPage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
		// Changes are written as soon as a button acts, so Restore Defaults and Apply are not
		// offered.
		noDefaultAndApplyButton();
	}

	public void init(IWorkbench workbench) {
		// do nothing
	}

	public static void initDefaults(IPreferenceStore store) {
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		
	}

	@Override
	protected void performApply() {
		performOk();
	}

	/*
	 * settings are already stored by the add/edit/delete buttons
	 */
	@Override
	public boolean performOk() {
		return true;
	}

	/**
	 *  widget to store JES server preferences
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite  comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		
		serverTable = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		serverTable.setLayoutData(gd_table);
		serverTable.setHeaderVisible(true);
		serverTable.setLinesVisible(true);

		TableColumn tblclmnUrl = new TableColumn(serverTable, SWT.NONE);
		tblclmnUrl.setWidth(200);
		tblclmnUrl.setText("Url");

		TableColumn tblclmnName = new TableColumn(serverTable, SWT.NONE);
		tblclmnName.setWidth(80);
		tblclmnName.setText("Name");
		
		TableColumn tblclmnRefresh = new TableColumn(serverTable, SWT.NONE);
		tblclmnRefresh.setWidth(80);
		tblclmnRefresh.setText("Refresh(ms)");
		
		TableColumn tblclmnUser = new TableColumn(serverTable, SWT.NONE);
		tblclmnUser.setWidth(100);
		tblclmnUser.setText("User");
		
		TableColumn tblclmnPass = new TableColumn(serverTable, SWT.NONE);
		tblclmnPass.setWidth(80);
		tblclmnPass.setText("Password");

		Composite bttnBar = new Composite(comp, SWT.NONE);
		bttnBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		bttnBar.setLayout(new RowLayout(SWT.VERTICAL));
		
		// button to add an EBP server
		Button addBttn = new Button(bttnBar, SWT.NONE);
		addBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	    		EBPMaintDialog dlg = new EBPMaintDialog(Display.getCurrent().getActiveShell(),
	    				 SWT.NONE);
	    		// A new server starts from the default url, name and refresh, with no user or
	    		// password.
	    		String []               newSettings = new String[] {serverDefault, serverNameDefault, "10000", "", ""};
	    		String result[] = dlg.open(newSettings);
	    		if (result != null) {
	    			ebpServerSettings.put(result[0], result[1]);
	    			// With a limit of 4, trailing empty strings are kept, so "DV1: 10000: : "
	    			// gives four items, the last two of them empty.
	    			String name[] = result[1].split(": ",4);
	    			TableItem item = new TableItem(serverTable, SWT.NONE);
	    			item.setText(0, result[0]);
	    			item.setText(1, name[0]);
	    			item.setText(2, name[1]);
	    			item.setText(3, name[2]);
	    			item.setText(4, mask(name[3]));
	    			//Update the preference store
	    			String buf = ebpServerSettings.toString();
	    			getPreferenceStore().setValue(EBPSERVER_LIST, buf.substring(1,buf.length()-1));
	    		}
			}
		});
		addBttn.setText("Add....");

		// button to edit the selected EBP server
		Button editBttn = new Button(bttnBar, SWT.NONE);
		editBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
    			TableItem[] tableItems = serverTable.getSelection();
    			// Exactly one row must be selected, since the dialog edits a single server.
    			if (tableItems.length != 1) {
    				MessageDialog.openInformation(getShell(),
   	    					 EBP_TITLE,
   	    					 "Select one row to edit");
    				return;
    			}
	    		EBPMaintDialog dlg = new EBPMaintDialog(Display.getCurrent().getActiveShell(),
	    				 SWT.NONE);
	    		String []               newSettings = new String[] {tableItems[0].getText(0),
	    				 											 tableItems[0].getText(1),
	    				                                             tableItems[0].getText(2),
	    				                                             tableItems[0].getText(3),
	    				                                             password(tableItems[0].getText(0))};
	    		String result[] = dlg.open(newSettings);
	    		if (result != null) {
	    			// close the open server view of the edited server
	    	       	IViewReference ivr = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(
	        				"com.welbenex.ecd.ui.views.JesServerView",
	        				(tableItems[0].getText(1) + EBPServerListDialog.charSep + tableItems[0].getText(0)).replace(':','!'));
	    			if (ivr != null) {
	    			  	IViewPart ivp = ivr.getView(false);
	    			  	PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(ivp);
	    			}
	    			
	    			// When the url changes, the old key is dropped so the map does not keep the
	    			// server twice.
	    			if (!tableItems[0].getText(0).equalsIgnoreCase(result[0]))
	    				ebpServerSettings.remove(tableItems[0].getText(0));
	    			ebpServerSettings.put(result[0], result[1]);
	    			String name[] = result[1].split(": ",4);
	    			tableItems[0].setText(0, result[0]);
	    			tableItems[0].setText(1, name[0]);
	    			tableItems[0].setText(2, name[1]);
	    			tableItems[0].setText(3, name[2]);
	    			tableItems[0].setText(4, mask(name[3]));
	    			//Update the preference store
	    			String buf = ebpServerSettings.toString();
	    			getPreferenceStore().setValue(EBPSERVER_LIST, buf.substring(1,buf.length()-1));
	    		}
			}
		});
		editBttn.setText("Edit....");

		// button to delete the selected EBP servers
		Button deleteBttn = new Button(bttnBar, SWT.NONE);
		deleteBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
    			TableItem[] tableItems = serverTable.getSelection();
    			if (tableItems.length == 0) {
    				MessageDialog.openInformation(getShell(),
   	    					 EBP_TITLE,
   	    					 "Select one or more rows to delete");
    				return;
    			} 

    			// Each selected row closes its server view, leaves the map and is disposed; the
    			// store is rewritten after every row.
    			for (TableItem item : tableItems) {
    		       	IViewReference ivr = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(
	        				"com.welbenex.ecd.ui.views.JesServerView",
	        				(item.getText(1) + EBPServerListDialog.charSep + item.getText(0)).replace(':','!'));
	    			if (ivr != null) {
	    			  	IViewPart ivp = ivr.getView(false);
	    			  	PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(ivp);
	    			}

    				ebpServerSettings.remove(item.getText(0));
	    			//Update the preference store
	    			String buf = ebpServerSettings.toString();
	    			getPreferenceStore().setValue(EBPSERVER_LIST, buf.substring(1,buf.length()-1));
    				item.dispose();
    			}
			}
		});
		deleteBttn.setText("Delete");

		// initialize the servers array
		String buf = getPreferenceStore().getString(EBPSERVER_LIST);
		// With nothing stored, one default server with an empty user and password is shown; it is
		// held only in the map until a button writes the store.
		if (buf.isEmpty()) buf = serverDefault+"="+serverNameDefault+": "+refreshDefault+": : ";
		for (String s :buf.split(", ")) {
			// The url ends at the last '=' before the first ": ", so a url or value may hold '='.
			String[] tok = s.split("=(?=[^=]*: )", 2);
			// A piece with no '=' before a ": " does not split in two and is skipped.
			if (tok.length==2) {
				ebpServerSettings.put(tok[0], tok[1]);
				// An entry with fewer than four settings shows the missing ones empty.
				String name[] = Arrays.copyOf(tok[1].split(": ",4), 4);
				TableItem item = new TableItem(serverTable, SWT.NONE);
				item.setText(0, tok[0]);
				item.setText(1, name[0]);
				item.setText(2, name[1] == null ? "" : name[1]);
				item.setText(3, name[2] == null ? "" : name[2]);
				item.setText(4, name[3] == null ? "" : mask(name[3]));
			}
		}			
		

		return null ;
	} 

	/** The table shows a password as asterisks, so it is not read off the screen. */
	private static String mask(String password) {
		// An empty password stays empty, so the table still shows when none is set.
		return password.isEmpty() ? "" : "********";
	}

	/** The stored password of the server with this url. */
	private String password(String url) {
		// Pads the result to four items, so an entry stored with fewer settings yields an empty
		// password rather than an index error.
		String[] settings = Arrays.copyOf(ebpServerSettings.get(url).split(": ", 4), 4);
		return settings[3] == null ? "" : settings[3];
	}
}
