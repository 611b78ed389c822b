package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Arrays;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Contributes the "Submit JCL" menu entry, built from the "EBPServerPrefsPage.List" preference
 * each time the menu is filled.
 */
public class JclSubmitDynamicMenu extends ContributionItem {

	 public JclSubmitDynamicMenu() {

	 }

	 public JclSubmitDynamicMenu(String id) {
	     super(id);
	 }

	 @Override
	 public void fill (final Menu menu, int index) {

	     final MenuItem m = new MenuItem(menu, SWT.CASCADE, index);
	     m.setText("Submit JCL");
	     
	     final IPreferenceStore all = CobolPlugin.getDefault().getPreferenceStore();
		 final String listOfServers = all.getString("EBPServerPrefsPage.List");
		 
		 // With no servers configured the item submits to a built-in default; the array layout is
		 // URL, name, a third setting, user, password, matching what JclSubmitHandler reads at
		 // indexes 0, 1, 3 and 4.
		 if (listOfServers.isEmpty())
		 {
			 m.setText("Submit JCL [DEFAULT]   http://localhost:8080/ebp");
		     m.setData("menuData", new String[]{"http://localhost:8080/ebp", "DEFAULT", "10000", "", ""});
		     
		     m.addSelectionListener(new SelectionAdapter()
		     {
		    	 public void widgetSelected(SelectionEvent selEvent) {
		    		 JclSubmitHandler submitHandler = new JclSubmitHandler();
		    		 String[] ebpServerSettings = (String[])m.getData("menuData");
		    		 submitHandler.execute(ebpServerSettings); 
		    	 }
		     });
			 return;
		 }
		 
		 
		 // No ", " separator means exactly one server entry, so it is attached directly to the
		 // item instead of a cascade submenu.
		 if (listOfServers.indexOf(", ") == -1)
		 {
			 String[] parts = listOfServers.split("=(?=[^=]*: )", 2);
			 if (parts.length == 2)
			 {
				 // Entry form is "url=name: x: user: password"; split with limit 4 keeps any
				 // further ": " inside the password. Fewer than four parts are padded with
				 // null so that missing fields are defaulted below.
				 String[] serverSettings = Arrays.copyOf(parts[1].split(": ", 4), 4);
				 m.setText("Submit JCL [" + serverSettings[0] + "]   " + parts[0]);
				 m.setData("menuData", new String[]{parts[0], serverSettings[0], serverSettings[1], serverSettings[2] == null ? "" : serverSettings[2], serverSettings[3] == null ? "" : serverSettings[3]});
				 
				 m.addSelectionListener(new SelectionAdapter()
				 {
					 @Override
					 public void widgetSelected(SelectionEvent selectionEvent) {
						 MenuItem menuItem = (MenuItem)selectionEvent.getSource();

						 String[] ebpServerSettings = (String[])menuItem.getData("menuData");
						 
						 JclSubmitHandler submitHandler = new JclSubmitHandler();
						 submitHandler.execute(ebpServerSettings);
					 }
				 });
			 }
			 // A single entry without a "=" before its first ": " leaves the item with no
			 // listener, so selecting it does nothing.
			 return;
		 }
		 
		 Menu menuServerNames = new Menu(menu);
		 m.setMenu(menuServerNames);
		
		 // Several servers become submenu items; the url of an entry ends at the last "=" before the
		 // first ": ", and an entry without such an "=" is skipped.
		 String serversList[] = listOfServers.split(", ");

		 for (String serverName:serversList)
		 {
			 String[] serverParts = serverName.split("=(?=[^=]*: )", 2);
			 if (serverParts.length != 2)
				 continue;
			 
			 String[] serverSettings = Arrays.copyOf(serverParts[1].split(": ", 4), 4);
			 MenuItem mb = new MenuItem(menuServerNames, SWT.NONE);
			 mb.setText("[" + serverSettings[0] + "]   " + serverParts[0]);
			 // Stored as the item's default data, not under "menuData"; the listener below must
			 // read it with getData() to match.
			 mb.setData(new String[]{serverParts[0], serverSettings[0], serverSettings[1], serverSettings[2] == null ? "" : serverSettings[2], serverSettings[3] == null ? "" : serverSettings[3]});
			 
			 mb.addSelectionListener(new SelectionAdapter(){
				   
	        	 public void widgetSelected(SelectionEvent selEvent) {
	        		 MenuItem menuItem = (MenuItem)selEvent.getSource();
	        		 
	        		 JclSubmitHandler submitHandler = new JclSubmitHandler();
                     String[] ebpServerSettings = (String[])menuItem.getData();
                     submitHandler.execute(ebpServerSettings); 
	        	 }
	         });
		 }

	 }
}
