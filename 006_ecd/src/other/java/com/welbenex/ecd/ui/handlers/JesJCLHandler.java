/*
 * Lets the user pick a configured server and opens a JES server view for it. The handler parses
 * the "EBPServerPrefsPage.List" preference, whose ", "-separated entries have the form "url=name:
 * ...", into {url, name} pairs. When no entry parses, it adds a localhost DEFAULT entry. The pairs
 * go to EBPServerListDialog, and the dialog's result, with ':' turned into '!', becomes the view's
 * secondary id.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class JesJCLHandler  extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		try {
			//OK - let's get the ebp server list info:
			final IPreferenceStore all = CobolPlugin.getDefault().getPreferenceStore();
			ArrayList<String[]> listOfServers = new ArrayList<String[]>();
			String serverListString = all.getString("EBPServerPrefsPage.List");
			if (!serverListString.isEmpty())//something has been set
			{
				String serversList[] = serverListString.split(", ");
				for (String serverName:serversList)
				{
					String[] serverParts = serverName.split("=(?=[^=]*: )", 2);
					if (serverParts.length != 2)
						continue;
					
					String[] serverSettings = serverParts[1].split(": ", 4);
					String viewTitle = serverSettings[0];
					String viewURL = serverParts[0];
					listOfServers.add(new String[]{viewURL, viewTitle});
				}
			}
			
			if (listOfServers.size() == 0)
			{
				listOfServers.add(new String[]{"http://localhost:8080/ebp", "DEFAULT"});
			}
			
			String selRes = null;
			
			EBPServerListDialog selectDialog = new EBPServerListDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
			selRes = selectDialog.open(listOfServers);
			// A null result means the dialog was closed without a choice, so no view is opened.
			if (selRes == null)
			{
				return null;
			}

			// Applies the same ':' to '!' replacement that JclSubmitHandler and JesRefreshHandler
			// use when building the view's secondary id.
			selRes = selRes.replace(':','!');
			CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView",     
	        		selRes, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();
		}

		return null;
	}

}
