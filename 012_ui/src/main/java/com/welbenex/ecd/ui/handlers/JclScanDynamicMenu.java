/*
 * Builds the "Scan JCL" menu entry from the "EBPServerPrefsPage.List" preference and runs
 * JclScanHandler with the settings of the server chosen. Each server entry is parsed into a
 * five-element String array, stored as the item's data and handed to a new handler when the item
 * is selected. A single entry becomes one item whose data is under the key "menuData"; entries
 * separated by ", " become a cascade submenu whose items carry the array as their default data. An
 * empty preference yields one default entry. The two static listeners match those two storage
 * styles, so they are not interchangeable.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Arrays;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class JclScanDynamicMenu extends ContributionItem {
	
    public JclScanDynamicMenu() {
    }

    public JclScanDynamicMenu(String id) {
        super(id);
    }
    

    public void fill(Menu menu, int index) {
        MenuItem mi = new MenuItem(menu, SWT.CASCADE, index);
        mi.setText("Scan JCL");
        String serverList = CobolPlugin.getDefault().getPreferenceStore().getString("EBPServerPrefsPage.List");
        if (!serverList.isEmpty()) {

        	if (serverList.indexOf(", ") == -1) {
        		// The split happens at the '=' that has no other '=' before the next ": ", so a
        		// key containing '=' stays whole. For example, "a=b=PROD: 10000" splits into "a=b"
        		// and "PROD: 10000". An entry with no such '=' yields one element and gets no
        		// listener.
        		String[] tmp1 = serverList.split("=(?=[^=]*: )", 2);
        		if (tmp1.length == 2) { 
        			// With limit 4, fewer fields yield a shorter array; it is padded with null so
        			// that missing fields are defaulted below.
        			String[] tmp2 = Arrays.copyOf(tmp1[1].split(": ", 4), 4);
        			mi.setText("Scan JCL [" + tmp2[0] + "]   " + tmp1[0]);
        			// For "srv=PROD: 10000" the data is {"srv", "PROD", "10000", "", ""}.
        			// JclScanHandler uses slot 0 for the URL, slot 1 for the name, and slots 3 and
        			// 4 for the Basic-auth user and password.
        			mi.setData("menuData", new String[]{tmp1[0], tmp2[0], tmp2[1], tmp2[2]==null?"":tmp2[2], tmp2[3]==null?"":tmp2[3]});
        			mi.addSelectionListener(listener);
        		}
        	}
        	else {
        		Menu submenu = new Menu(menu);
        		mi.setMenu(submenu);
        		for (String m : serverList.split(", ")) {

        			// Entries that fail to split into two parts are skipped, so the submenu may
        			// have fewer items than entries.
        			String[] tmp1 = m.split("=(?=[^=]*: )", 2);

        			if(tmp1.length == 2) {
        				String[] tmp2 = Arrays.copyOf(tmp1[1].split(": ", 4), 4);
        				MenuItem subMenuItem = new MenuItem(submenu, SWT.NONE);
        				subMenuItem.setText("[" + tmp2[0] + "]   " + tmp1[0]);
        				subMenuItem.setData(new String[]{tmp1[0], tmp2[0], tmp2[1], tmp2[2]==null?"":tmp2[2], tmp2[3]==null?"":tmp2[3]});
        				subMenuItem.addSelectionListener(subMenuListener);
        			}
        		}
        	}
		
    	} else {
    		// Without saved servers the item gets a fixed entry in the same five-element shape,
    		// with empty credentials.
    		mi.setText("Scan JCL [DEFAULT]   http://localhost:8080/ebp");
  			mi.setData("menuData", new String[]{"http://localhost:8080/ebp", "DEFAULT", "10000", "", ""});
  			mi.addSelectionListener(listener);
        }
    }

    /**
     * Reads the array stored under "menuData" by the single-item and default cases of fill.
     */
    static final SelectionListener listener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
        	String [] str = (String[])((MenuItem) e.getSource()).getData("menuData");
        	new JclScanHandler().execute(str);
        }
    };

    // submenu items carry their settings as the item's default data
    static final SelectionListener subMenuListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
        	String [] str = (String[])((MenuItem) e.getSource()).getData();
        	new JclScanHandler().execute(str);
        }
    };
}
