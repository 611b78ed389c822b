/*
 * Drives the IDE from inside a running workbench on the UI thread. It adds two batch servers
 * through the preference page, creates a project with two decks, submits and scans them through
 * the dynamic menus, and reads the console and the JES server view. It then runs the server-view,
 * refresh, help and tools commands, recording each observation as a property. Modal dialogs are
 * handled by answerDialogs, a 200 ms timer loop, and waitFor keeps events flowing so that timer
 * can fire between steps. In every case the properties go to the file named by ebp.result, and
 * then the workbench closes.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage;
import com.welbenex.ecd.ui.handlers.EBPServerListDialog;
import com.welbenex.ecd.ui.handlers.JclScanDynamicMenu;
import com.welbenex.ecd.ui.handlers.JclSubmitDynamicMenu;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Runs in the workbench that EbpClientWorkbenchTest starts (a fragment of the UI bundle, started as
 * an org.eclipse.ui.startup extension): the user's steps against the batch server at the system
 * property ebp.url, with the dialogs answered from a timer. The results go to the properties file
 * ebp.result, then the workbench closes.
 */
public class EbpClientScenario implements IStartup {
	/**
	 * A minimal job deck with class A; the scenario derives a class B deck and a BILLING job from
	 * it by text replacement.
	 */
	static final String DECK = "//PAYROLL JOB (ACCT),'SMITH',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n//SYSIN DD *\nCARD\n/*\n";

	/**
	 * Observations keyed by name, read back by EbpClientWorkbenchTest.
	 */
	final Properties result = new Properties();
	/**
	 * Titles and label texts of the message dialogs the timer closed, in the order they were
	 * closed.
	 */
	final List<String> dialogs = new ArrayList<String>();
	Display display;
	IWorkbenchPage page;
	/**
	 * Rows still to type into the next server dialog. The timer uses the first row, then empties
	 * the array, so a later dialog with that title is left alone.
	 */
	String[][] answers = {};
	/**
	 * Shells already seen open on an earlier timer tick.
	 */
	final Set<Shell> seen = new HashSet<Shell>();

	@Override
	public void earlyStartup() {
		display = PlatformUI.getWorkbench().getDisplay();
		String url = System.getProperty("ebp.url");
		// The same server under another host name, so it is listed as a second, distinct entry.
		String other = url.replace("127.0.0.1", "localhost");
		display.syncExec(() -> {
			try {
				page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
				// The timer starts before any dialog can open.
				answerDialogs();
				// two servers through the preference page: the right password, and a wrong one
				PreferenceDialog prefs = PreferencesUtil.createPreferenceDialogOn(null, "com.welbenex.ecd.ui.preferences.JESServerPrefsPage", null, null);
				// Opening without blocking lets the code go on and press the page's buttons
				// itself.
				prefs.setBlockOnOpen(false);
				prefs.open();
				// Row order is URL, name, port, user, password, matching the first five text
				// fields of the server dialog.
				answers = new String[][] {{url, "GOOD", "6000", "bob", "secret"}};
				click(prefs.getShell(), find(prefs.getShell(), Button.class, "Add...."));
				answers = new String[][] {{other, "BAD", "6000", "bob", "wrong"}};
				click(prefs.getShell(), find(prefs.getShell(), Button.class, "Add...."));
				Table table = find(prefs.getShell(), Table.class, null);
				table.setSelection(0);
				click(find(prefs.getShell(), Button.class, "Delete"));
				prefs.close();
				result.setProperty("prefs.store", CobolPlugin.getDefault().getPreferenceStore().getString(JESServerPrefsPage.EBPSERVER_LIST));

				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("jcl");
				project.create(null);
				project.open(null);
				IFile payroll = project.getFile("payroll.jcl");
				payroll.create(new ByteArrayInputStream(DECK.getBytes(StandardCharsets.UTF_8)), true, null);
				IFile classB = project.getFile("classb.jcl");
				classB.create(new ByteArrayInputStream(DECK.replace("CLASS=A", "CLASS=B").getBytes(StandardCharsets.UTF_8)), true, null);

				// submit from the Project Explorer to the right server: console, then the job view
				menu(new JclSubmitDynamicMenu(), payroll, url);
				result.setProperty("submit.console", consoleText("submitted"));
				// The view's secondary id is the name, charSep and the URL, with every ':' turned
				// into '!'.
				IViewReference ref = page.findViewReference(JesServerView.ID, ("GOOD" + EBPServerListDialog.charSep + url).replace(':', '!'));
				JesServerView view = ref.getView(false).getAdapter(JesServerView.class);
				waitFor(() -> view.jobsTree.getItemCount() > 0);
				StringBuilder jobs = new StringBuilder();
				for (TreeItem item : view.jobsTree.getItems())
					for (int c = 0; c < JesServerView.COLUMNS.length; c++) jobs.append(item.getText(c)).append(c < 7 ? " " : "\n");
				result.setProperty("view.jobs", jobs.toString());
				result.setProperty("view.server", view.getRestJESServerName() + " " + view.getRestJesUrl());

				// Class B is not defined on the server, which gives the first recorded dialog; the
				// submit to the other entry, whose password is wrong, gives the second.
				menu(new JclSubmitDynamicMenu(), classB, url);
				menu(new JclScanDynamicMenu(), payroll, url);
				result.setProperty("scan.console", consoleText("scanned"));
				menu(new JclSubmitDynamicMenu(), payroll, other);
				result.setProperty("dialogs", String.join("\n--\n", dialogs));

				// the JES server command opens the view of the server picked in its list; the
				// refresh command (view toolbar) shows a job submitted since
				Shell window = page.getWorkbenchWindow().getShell();
				// The command runs against the workbench window, so that window is made active
				// first.
				window.forceActive();
				waitFor(() -> display.getActiveShell() == window);
				// Opens the server list; the timer selects the BAD entry there, so the active part
				// becomes that server's view.
				handlers.executeCommand("com.welbenex.ecd.ui.commands.jesServerView", null);
				result.setProperty("picked.view", page.getActivePart().getTitle());
				// The GOOD server's view is made active so the refresh command acts on it.
				page.activate(view);
				// BILLING is submitted straight over HTTP, so the view learns of it only through
				// the refresh.
				try (java.io.InputStream in = post(url, "deck=" + DECK.replace("PAYROLL", "BILLING"))) {
					result.setProperty("second.submit", new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				handlers.executeCommand("com.welbenex.ecd.ui.commands.jesRefresh", null);
				waitFor(() -> view.jobsTree.getItemCount() > 1);
				// The row count and the column-1 cell of the last row, expected to be "2 BILLING".
				result.setProperty("refreshed.jobs", view.jobsTree.getItemCount() + " " + view.jobsTree.getItem(view.jobsTree.getItemCount() - 1).getText(1));

				// the help command: the system browser, else an embedded browser, else a message
				dialogs.clear();
				handlers.executeCommand("com.welbenex.ecd.ui.commands.JesHelp", null);
				// Without browse support in Desktop, wait for a dialog; otherwise the condition is
				// true at once and nothing is waited for.
				waitFor(() -> !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) ? !dialogs.isEmpty() : true);
				result.setProperty("help", String.join("\n--\n", dialogs));

				// the tools command with the tool id of the shipped tools file
				ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
				handlers.executeCommand(ParameterizedCommand.generateCommand(
						commands.getCommand("com.welbenex.ecd.ui.commands.toolscommand"),
						Map.of("com.welbenex.ecd.ui.commands.toolscommand.param", "sysinfo")), null);
				// A relative path, so it resolves in the workbench's working directory. waitFor
				// gives up after 20 s, and an absent file then records an empty output.
				File sysinfo = new File("sysinfo.txt");
				waitFor(() -> sysinfo.length() > 0);
				result.setProperty("tool.output", sysinfo.isFile() ? Files.readString(sysinfo.toPath()) : "");
			} catch (Throwable e) {
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				result.setProperty("failure", trace.toString());
			}
			// The file is written and the workbench closed even after a failure, so the launching
			// test always ends and finds a result.
			try (FileOutputStream out = new FileOutputStream(System.getProperty("ebp.result"))) {
				result.store(out, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlatformUI.getWorkbench().close();
		});
	}

	/**
	 * Sends body as a POST (setDoOutput) to the server's /submit with Basic credentials for bob,
	 * and returns the response stream for the caller to close.
	 */
	static java.io.InputStream post(String url, String body) throws java.io.IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url + "/submit?").openConnection();
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)));
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return c.getInputStream();
	}

	/**
	 * Selects file in the Project Explorer and picks the menu item of the server at url that the
	 * dynamic menu fills in.
	 */
	void menu(org.eclipse.jface.action.ContributionItem dynamic, IFile file, String url) {
		IViewPart explorer = page.findView(IPageLayout.ID_PROJECT_EXPLORER);
		page.activate(explorer);
		((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(file));
		// The dynamic item fills a throwaway pop-up menu at index 0. Its first item's submenu
		// lists the servers, and every entry whose text ends with a space and the url is clicked.
		Menu menu = new Menu(page.getWorkbenchWindow().getShell(), SWT.POP_UP);
		dynamic.fill(menu, 0);
		for (MenuItem item : menu.getItem(0).getMenu().getItems())
			if (item.getText().endsWith(" " + url)) click(item);
		menu.dispose();
	}

	/**
	 * Waits up to 20 s for the EBP Server Console to contain part, then returns all of that
	 * console's text, earlier output included. Without that console it returns an empty string.
	 */
	String consoleText(String part) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().equals("EBP Server Console")) {
				MessageConsole mc = (MessageConsole) console;
				waitFor(() -> mc.getDocument().get().contains(part));
				return mc.getDocument().get();
			}
		}
		return "";
	}

	/**
	 * Answers the modal dialogs: the server dialog gets the next row of answers, a message
	 * dialog's text is kept, and the dialog is closed.
	 */
	void answerDialogs() {
		// Each run reschedules itself at its end, so the check repeats every 200 ms. Shells no
		// longer open are dropped from seen first, so the set does not grow.
		display.timerExec(200, () -> {
			seen.retainAll(List.of(display.getShells()));
			for (Shell shell : display.getShells()) {
				// a dialog is answered on the tick after it was first seen open, as a user would
				if (shell.isDisposed() || !shell.isVisible() || seen.add(shell)) continue;
				if (shell.getText().equals("EBP Server Info") && answers.length > 0) {
					List<Text> fields = findAll(shell, Text.class);
					// The first five text fields in depth-first order get the row, which is then
					// used up.
					for (int i = 0; i < 5; i++) fields.get(i).setText(answers[0][i]);
					answers = new String[0][];
					click(find(shell, Button.class, "OK"));
				} else if (shell.getText().equals("EBP Server List")) {
					org.eclipse.swt.widgets.List servers = find(shell, org.eclipse.swt.widgets.List.class, null);
					for (int i = 0; i < servers.getItemCount(); i++)
						if (servers.getItem(i).startsWith("BAD" + EBPServerListDialog.charSep)) servers.setSelection(i);
					click(find(shell, Button.class, "OK"));
				} else if (shell.getText().startsWith("JCL ") || shell.getText().startsWith("EBP ") && shell.getText().contains("Help")) {
					StringBuilder text = new StringBuilder(shell.getText());
					for (Label label : findAll(shell, Label.class)) text.append("\n").append(label.getText());
					dialogs.add(text.toString());
					shell.close();
				}
			}
			answerDialogs();
		});
	}

	/**
	 * Pumps events until done is true or 20 s pass, and returns silently on timeout. When no event
	 * is pending, an empty 50 ms timer makes sure sleep wakes up to check again.
	 */
	void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) display.timerExec(50, () -> { });
			display.sleep();
		}
	}

	/** The user's click on a button of shell makes it the active shell, as the dialogs expect. */
	void click(Shell shell, Button button) {
		shell.forceActive();
		waitFor(() -> display.getActiveShell() == shell);
		click(button);
	}

	/**
	 * Sends a Selection event straight to the listeners, without moving focus or changing the
	 * widget's state.
	 */
	static void click(org.eclipse.swt.widgets.Widget w) {
		w.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * With null text, the first control of the type in depth-first order is returned; with text,
	 * only buttons whose label equals it match. Throws when nothing matches.
	 */
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (T c : findAll(parent, type))
			if (text == null || (c instanceof Button && ((Button) c).getText().equals(text))) return c;
		throw new IllegalStateException(type.getSimpleName() + " " + text + " not found");
	}

	/**
	 * Collects matching descendants depth-first, each control before its own children.
	 */
	static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) all.add(type.cast(c));
			if (c instanceof Composite) all.addAll(findAll((Composite) c, type));
		}
		return all;
	}
}
