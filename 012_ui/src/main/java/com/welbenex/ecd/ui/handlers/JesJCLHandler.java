package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * JCL menu item handler. Gets the EBP server list from the preferences and
 * shows a dialog with the list and allows the user to select a server. The
 * selection from that dialog sets up the JES Server view.
 *
 */
public class JesJCLHandler extends AbstractHandler {

	public JesJCLHandler() {
	}

	/**
	 * Get the preferences list and send to a dialog to allow a user selection
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// Sort out all the entries in the preference store.
			IPreferenceStore prefs = CobolPlugin.getDefault().getPreferenceStore();
			ArrayList<String[]> ebpServerPrefs = new ArrayList<String[]>();
			String tempList = prefs.getString("EBPServerPrefsPage.List");
			if (!tempList.isEmpty()) {
				// Stored list format: entries separated by ", ", each shaped as "url=label: ...".
				// Only the url and the first ": " field, the label, are kept.
				String[] list = tempList.split(", ");
				for (String entry : list) {
					String[] mapping = entry.split("=(?=[^=]*: )", 2);
					// The url ends at the last '=' before the first ": "; entries without such an
					// '=' are skipped.
					if (mapping.length == 2) {
						String[] breakdown = mapping[1].split(": ", 4);
						ebpServerPrefs.add(new String[] { mapping[0], breakdown[0] });
					}
				}
			}
			// With no usable stored entries, a localhost server labelled DEFAULT is offered so the
			// dialog is never empty.
			if (ebpServerPrefs.size() == 0) {
				ebpServerPrefs.add(new String[] { "http://localhost:8080/ebp", "DEFAULT" });
			}
			// Show a dialog with the list of EBP servers to choose from.
			// The single return value identifies the selected server.
			String ebpServer = new EBPServerListDialog(Display.getCurrent().getActiveShell(), SWT.NULL)
					.open(ebpServerPrefs);
			if (ebpServer != null) {
				// ':' is replaced by '!' in the view secondary id. JclSubmitHandler does the same,
				// so both refer to the same view instance.
				String id = ebpServer.replace(':', '!');
				CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView", id,
						IWorkbenchPage.VIEW_ACTIVATE);
			}

		} catch (PartInitException e) {
			CobolPlugin.log(e);
			MessageDialog.openError(null, "COBOL IDE", "Failed to open JES Server view - see Error Log");
		}
		return null;
	}

}
