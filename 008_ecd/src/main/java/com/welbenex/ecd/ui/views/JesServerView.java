package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.ui.handlers.EBPServerListDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The jobs of one EBP server (the listing of its "/jobs" service), refreshed at the server's
 * interval and on refreshJobsTree(). The secondary id is "name===>url" with ':' written as '!';
 * refresh interval, user and password come from the EBP server preference list by url.
 */
public class JesServerView extends ViewPart {

	public static final String ID = "com.welbenex.ecd.ui.views.JesServerView";
	static final String[] COLUMNS = {"ID", "NAME", "KIND", "CLASS", "STATE", "CC", "USER", "SUBMITTED"};
	// EBPJobsFilter field (id, name, class, type, user, state, submitted, initiated, completed) ->
	// listing column; the listing has no type, initiated or completed time
	static final int[] FILTER_COLUMN = {0, 1, 3, -1, 6, 4, 7, -1, -1};

	private String serverName;
	private String jesUrl;
	private String user = "";
	private String password = "";
	private int refreshMs = JESServerPrefsPage.refreshDefault;
	private String[] filters = {"", "", "", "", "", "", "", "", ""};
	Tree jobsTree;
	private List<String[]> jobs = new ArrayList<String[]>();

	@Override
	public void createPartControl(Composite parent) {
		String id = getViewSite().getSecondaryId();
		if (id != null && id.contains(EBPServerListDialog.charSep)) {
			String[] nameUrl = id.replace('!', ':').split(EBPServerListDialog.charSep, 2);
			serverName = nameUrl[0];
			jesUrl = nameUrl[1];
		} else {
			serverName = JESServerPrefsPage.serverNameDefault;
			jesUrl = JESServerPrefsPage.serverDefault;
		}
		// the stored entry of this url: "url=name: refresh: user: password"
		for (String entry : CobolPlugin.getDefault().getPreferenceStore().getString(JESServerPrefsPage.EBPSERVER_LIST).split(", ")) {
			String[] tok = entry.split("=(?=[^=]*: )", 2);
			if (tok.length == 2 && tok[0].equals(jesUrl)) {
				// At most four parts, so a ": " inside the password stays part of it.
				String[] settings = tok[1].split(": ", 4);
				try {
					// The interval is in milliseconds; a missing or non-numeric value keeps the
					// default.
					refreshMs = Integer.parseInt(settings[1].trim());
				} catch (RuntimeException e) {
					// keep the default interval
				}
				user = settings.length > 2 ? settings[2] : "";
				password = settings.length > 3 ? settings[3] : "";
			}
		}
		setPartName("JES Server [" + serverName + "]");
		setContentDescription(jesUrl);

		jobsTree = new Tree(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		jobsTree.setHeaderVisible(true);
		jobsTree.setLinesVisible(true);
		for (String c : COLUMNS) {
			TreeColumn col = new TreeColumn(jobsTree, SWT.NONE);
			col.setText(c);
			col.setWidth(c.equals("SUBMITTED") ? 180 : 90);
		}

		getViewSite().getActionBars().getToolBarManager().add(new Action("Filter...") {
			@Override
			public void run() {
				EBPJobsFilter dlg = new EBPJobsFilter(getSite().getShell(), 0);
				// New filters apply to the jobs already read, without a new request.
				if (dlg.open(filters) && dlg.getFilters() != null) {
					filters = dlg.getFilters();
					showJobs();
				}
			}
		});
		// Reads once now, then again every refreshMs.
		refreshJobsTree();
		scheduleRefresh();
	}

	private void scheduleRefresh() {
		// Each run schedules the next on the UI thread; a disposed tree ends the chain.
		jobsTree.getDisplay().timerExec(refreshMs, () -> {
			if (!jobsTree.isDisposed()) {
				refreshJobsTree();
				scheduleRefresh();
			}
		});
	}

	/**
	 * Reads the server's job listing in a background job and shows it.
	 */
	public void refreshJobsTree() {
		new Job("Refresh jobs of " + serverName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<String[]> read = new ArrayList<String[]>();
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(jesUrl + "/jobs").openConnection();
					// Basic authentication from the stored user and password; connect and read
					// each time out after 10 seconds.
					conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(user + ":" + password).getBytes(StandardCharsets.UTF_8)));
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = in.readLine()) != null) {
							// One job per non-blank line, split on single spaces into at most 8
							// fields, so the last field, SUBMITTED, keeps its spaces.
							if (!line.isBlank()) read.add(line.trim().split(" ", COLUMNS.length));
						}
					}
				} catch (Exception e) {
					error = e.toString();
				}
				final String message = error;
				// Skips the UI update once the view is closed; the tree is changed only on the UI
				// thread.
				if (jobsTree.isDisposed()) return Status.OK_STATUS;
				jobsTree.getDisplay().asyncExec(() -> {
					if (jobsTree.isDisposed()) return;
					// On failure the jobs shown before stay, and the error appears beside the url.
					if (message == null) jobs = read;
					setContentDescription(message == null ? jesUrl : jesUrl + "  " + message);
					showJobs();
				});
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Shows the jobs that pass the filters: a filter field matches the start of the job's field;
	 * a time matches the job's time and every later one.
	 */
	private void showJobs() {
		jobsTree.removeAll();
		for (String[] job : jobs) {
			boolean show = true;
			// Every active filter must pass; filters whose field has no listing column are
			// skipped.
			for (int f = 0; f < filters.length && show; f++) {
				int col = FILTER_COLUMN[f];
				if (col < 0 || filters[f].isEmpty()) continue;
				// A field the line lacks matches as empty; job fields are upper-cased, while
				// filters are compared as they are.
				String value = col < job.length ? job[col].toUpperCase() : "";
				// Column 7, SUBMITTED, passes when it is not less than the filter in string order;
				// the other columns need the filter as a prefix.
				show = col == 7 ? value.compareTo(filters[f]) >= 0 : value.startsWith(filters[f]);
			}
			if (show) new TreeItem(jobsTree, SWT.NONE).setText(job);
		}
	}

	public String getRestJESServerName() {
		return serverName;
	}

	public String getRestJesUrl() {
		return jesUrl;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Lets callers reach this view through getAdapter.
		if (adapter == JesServerView.class) return adapter.cast(this);
		return super.getAdapter(adapter);
	}

	@Override
	public void setFocus() {
		jobsTree.setFocus();
	}
}
