/*
 * Shows a data set's records in an Eclipse view and converts them into another data set or a JDBC
 * table. Opening a data set reads the whole file into records. It splits them by the format that
 * the DCB reports, through reflection on a class loaded from the runtime jars. It then builds
 * order, a list of row positions sorted by primary key for indexed sets, which fill, show, the
 * searches and the conversion all index through. Toolbar actions run on the UI thread.
 * beginTransForm copies records on a background thread and reports counts back through
 * Display.asyncExec.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Record editor: shows the records of a data set as its DCB (the runtime's DCB class, loaded from the runtime
 * jar) describes them: fixed records of LRECL bytes (RECFM F...), variable ones behind a 4-byte RDW (RECFM V...),
 * or lines (LINESEQUENTIAL, or no record length). An INDEXED data set is shown in order of its primary key.
 * Records are found by key (or record number), or by text or hex anywhere; a data set converts into another data
 * set or, through the VDB or VSQL protocol, into a table. The runtime's jars (and JDBC drivers) come from the system
 * property com.welbenex.ecd.runtime (paths), else the jars in $ELASTIC_COBOL_CORE/elastic_cobol/lib.
 */
public class RecordEditorView extends ViewPart {

	public static final String ID = "com.welbenex.ecd.ui.views.RecordEditorView";
	/**
	 * This Java charset name is used both to ask the DCB isCharset and to decode. The DCB is also
	 * asked with the hyphenated spelling.
	 */
	public static String CHARSET_IBM1047 = "IBM1047";
	/**
	 * This class is loaded by name through runtimeLoader, not linked at compile time, so every DCB
	 * call below goes through reflection.
	 */
	static final String DCB_CLASS = "com.welbenex.ecs.isamsql.DCB";

	/**
	 * openDataset sets these for each data set: searchAllOnly is true when the set is indexed but
	 * no key offset or length is reported, and dcbIsIbm1047 picks the decode charset.
	 */
	boolean dcbIsIndexed, searchAllOnly, dcbIsIbm1047;
	/**
	 * The conversion thread reads this between records; volatile makes a write from another thread
	 * visible to that loop.
	 */
	volatile boolean stopConversionJob;

	/**
	 * dcbClass() creates this once; beginTransForm also loads JDBC drivers through it.
	 */
	URLClassLoader runtimeLoader;
	Class<?> dcbClass;
	String dsnName, dsnPath;
	/**
	 * Both charsets used here are single-byte, so one char stands for one byte, which show relies
	 * on when it maps byte offsets to text positions.
	 */
	Charset charset = Charset.forName("ISO-8859-1");
	/**
	 * Records are kept in file order; order holds indices into this list, so table row r shows
	 * records.get(order[r]).
	 */
	final List<byte[]> records = new ArrayList<byte[]>();
	Integer[] order = new Integer[0];
	/**
	 * This is {offset, length} of the first key of an indexed data set, or null when no key is
	 * usable; key() and the Key column depend on it.
	 */
	int[] keyPos;
	Table table;
	StyledText detail;
	Label status;
	/**
	 * One-element holders handed to the DCB and Transform dialogs; being arrays, a value a dialog
	 * stores there stays in this view for its next opening.
	 */
	final Point[] dcbSize = new Point[1], transformSize = new Point[1];
	/**
	 * createPartControl reads this after init; when it is false, only the empty table and detail
	 * area are built.
	 */
	boolean licensed = true;

	// the workbench makes the view through here on every route (the Record Editor command, Show View, Quick Access,
	// a restored page): the view works only when the command's licence check passes (tests of the view make it
	// themselves through init(site))
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// Only a last result of 1 counts as licensed; any other value leaves the view without
		// toolbar actions.
		HCILicensing.LicenseCheck("hpaas-dmt-sdk", 1, true);
		licensed = HCILicensing.LastLicenseCheck() == 1;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		status = new Label(parent, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		status.setText("No data set: Open... chooses one from a DCB catalog");
		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// SINGLE selection: show and the searches select one row at a time.
		table = new Table(sash, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String col : new String[] { "#", "Key", "Record" })
			new TableColumn(table, SWT.NONE).setText(col);
		// The selection index is a row in view order, which show maps through order to a record.
		table.addListener(SWT.Selection, e -> show(table.getSelectionIndex(), 0, 0));
		detail = new StyledText(sash, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		detail.setFont(parent.getDisplay().getSystemFont());
		// The table gets three quarters of the height, and the text/hex detail gets one quarter.
		sash.setWeights(new int[] { 3, 1 });
		// The widgets exist even without a licence, because setFocus needs table; only the actions
		// are left out.
		if (!licensed) {
			status.setText("Not licensed: Window > COBOL Record Editor checks the licence");
			return;
		}

		// Each action is wrapped by action(), so a RuntimeException from it opens an error dialog
		// instead of reaching the workbench.
		IToolBarManager bar = getViewSite().getActionBars().getToolBarManager();
		bar.add(action("Open...", () -> {
			DCBLookUpDialog dlg = new DCBLookUpDialog(getSite().getShell(), SWT.NONE);
			if (dlg.OpenDialog())
				openDataset(dlg.dsnName, dlg.dsnPath);
		}));
		bar.add(action("Search...", () -> {
			// Search, DCB and Transform do nothing until a data set is open; Transform also needs
			// dcbClass, which opening sets.
			if (dsnName != null)
				new SearchRecordDialog(this).OpenDialog();
		}));
		bar.add(action("DCB...", () -> {
			// The data set is reopened only when editDCB reports an entry, so an edited format or
			// key takes effect in the table.
			if (dsnName != null && editDCB())
				openDataset(dsnName, dsnPath);
		}));
		bar.add(action("Transform...", () -> {
			if (dsnName != null)
				new TransformDialog(getSite().getShell(), SWT.NONE, dcbClass, runtimeLoader).openDialog(this, dsnName, dsnPath, transformSize);
		}));
	}

	/**
	 * Checked exceptions cannot leave a Runnable, so catching RuntimeException covers what the
	 * lambdas throw; the action's text becomes the dialog message.
	 */
	private Action action(String text, Runnable run) {
		return new Action(text) {
			public void run() {
				try {
					run.run();
				} catch (RuntimeException e) {
					ECErrorDialog.openError("Record Editor", text, e);
				}
			}
		};
	}

	@Override
	public void setFocus() {
		table.setFocus();
	}

	// the runtime's class loader and its DCB class
	Class<?> dcbClass() throws Exception {
		// This is built once, so later calls and runtimeLoader keep the first result even if the
		// property or variable changes.
		if (dcbClass == null) {
			List<URL> urls = new ArrayList<URL>();
			String paths = System.getProperty("com.welbenex.ecd.runtime");
			if (paths != null) {
				// The property is read like a class path: entries are split on the platform
				// separator, e.g. a.jar:b.jar on Unix.
				for (String p : paths.split(File.pathSeparator))
					urls.add(new File(p).toURI().toURL());
			} else {
				IPath home = JavaCore.getClasspathVariable("ELASTIC_COBOL_CORE");
				// When the variable is unset, or the lib directory is missing so that listFiles
				// returns null, the loader gets no URLs.
				File[] jars = home == null ? null : home.append("elastic_cobol/lib").toFile().listFiles((d, n) -> n.endsWith(".jar"));
				for (File jar : jars == null ? new File[0] : jars)
					urls.add(jar.toURI().toURL());
			}
			// Runtime classes resolve java.sql types through the shared JDK loaders, which lets
			// beginTransForm cast a driver loaded here to Driver.
			runtimeLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
			dcbClass = runtimeLoader.loadClass(DCB_CLASS);
		}
		return dcbClass;
	}

	Object dcb(String name, String path) throws Exception {
		// Calls the DCB(String, String, boolean) constructor reflectively, with name, path and
		// false.
		return dcbClass().getConstructor(String.class, String.class, boolean.class).newInstance(name, path, false);
	}

	static Object get(Object dcb, String method) throws Exception {
		// Invokes a public no-argument method by name; a failure inside it comes back as
		// InvocationTargetException and reaches the caller's catch.
		return dcb.getClass().getMethod(method).invoke(dcb);
	}

	// the DCB editor for the data set, spun until it closes; true when an entry exists afterwards
	boolean editDCB() {
		try {
			DCBEditorDialog dlg = new DCBEditorDialog(dcbClass());
			if (dlg.dcbShell == null)
				return false;
			dlg.OpenDialog(dsnName, dsnPath, dcbSize);
			// A nested event loop keeps this method blocked, while the UI stays live, until the
			// editor shell is disposed; only then is the entry checked.
			Display display = dlg.dcbShell.getDisplay();
			while (!dlg.dcbShell.isDisposed())
				if (!display.readAndDispatch())
					display.sleep();
			// The static DCB.exists(name, path) decides the result, so cancelling the editor still
			// returns true if an entry was already there.
			return (Boolean) dcbClass.getMethod("exists", String.class, String.class).invoke(null, dsnName, dsnPath);
		} catch (Exception e) {
			ECErrorDialog.openError("Record Editor", "DCB", e);
			return false;
		}
	}

	/** Reads the data set's records as its DCB describes them; without a DCB entry, asks where to create one. */
	public void openDataset(String name, String path) {
		try {
			dsnName = name;
			dsnPath = path;
			// Without a DCB entry, the user may create one in the locator dialog and then edit it;
			// refusing either step returns before any records are read.
			if (!(Boolean) dcbClass().getMethod("exists", String.class, String.class).invoke(null, name, path)) {
				DCBAttribLocatorDlg loc = new DCBAttribLocatorDlg(getSite().getShell(), SWT.NONE);
				loc.open(new File(path), "No DCB entry for " + name, false, "");
				if (!loc.createFileDCBEntry || !editDCB())
					return;
			}
			Object dcb = dcb(name, path);
			// The DCB is asked with both spellings of the charset name, and either one selects
			// IBM1047 decoding.
			dcbIsIbm1047 = (Boolean) dcb.getClass().getMethod("isCharset", String.class).invoke(dcb, "IBM-1047")
					|| (Boolean) dcb.getClass().getMethod("isCharset", String.class).invoke(dcb, CHARSET_IBM1047);
			charset = Charset.forName(dcbIsIbm1047 ? CHARSET_IBM1047 : "ISO-8859-1");
			records.clear();
			// The whole file is read into memory at once; changes to the file show only after it
			// is reopened.
			records.addAll(readRecords(dcb, Files.readAllBytes(new File(path).toPath())));
			dcbIsIndexed = (Boolean) get(dcb, "isIndexed");
			Integer[] off = (Integer[]) get(dcb, "getKeyOffset"), len = (Integer[]) get(dcb, "getKeyLength");
			// Only the first key is used: e.g. offsets {0, 8} and lengths {10, 4} give keyPos {0,
			// 10}.
			keyPos = dcbIsIndexed && off != null && len != null && off.length > 0 ? new int[] { off[0], len[0] } : null;
			searchAllOnly = dcbIsIndexed && keyPos == null;
			// order starts as 0..n-1; for a keyed set it is then sorted by key bytes, and
			// Arrays.sort on objects is stable, so equal keys keep file order.
			order = new Integer[records.size()];
			for (int i = 0; i < order.length; i++)
				order[i] = i;
			if (keyPos != null)
				Arrays.sort(order, (a, b) -> compare(key(records.get(a)), key(records.get(b))));
			fill();
			// The status line shows the record count, orientation, record format and the charset
			// chosen above.
			status.setText(name + " (" + path + "): " + records.size() + " records, " + get(dcb, "getOrientation") + " " + get(dcb, "getRecordFormat") + " " + charset);
		} catch (Exception e) {
			// Any failure, such as an unreadable file or a DCB method the runtime lacks, is
			// reported with its stack trace.
			ECErrorDialog.openError("Record Editor", "Open " + name, e);
		}
	}

	// fixed records of LRECL (or the maximum) bytes, RDW-prefixed variable records, or lines
	static List<byte[]> readRecords(Object dcb, byte[] data) throws Exception {
		// Records are copies of the file's bytes, so the returned list does not share arrays with
		// data.
		List<byte[]> recs = new ArrayList<byte[]>();
		Object fmt = get(dcb, "getRecordFormat"), orient = get(dcb, "getOrientation");
		Integer lrecl = (Integer) get(dcb, "getLrecl");
		if (lrecl == null)
			lrecl = (Integer) get(dcb, "getRecordMaximum");
		String recfm = fmt == null ? "" : fmt.toString();
		// When the record format starts with V, each record follows a 4-byte RDW whose first two
		// bytes are a big-endian length that counts the RDW itself; the other two RDW bytes are
		// skipped.
		if (recfm.startsWith("V")) {
			// A trailing fragment shorter than 4 bytes is dropped.
			for (int i = 0; i + 4 <= data.length;) {
				// E.g. an RDW of 00 0A 00 00 gives l = 10, so bytes i+4..i+9 are the 6 data bytes
				// and the next RDW starts at i+10.
				int l = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
				// A length under 4 counts as 4, which gives an empty record and keeps i advancing;
				// a length past the end of data is cut at the end.
				recs.add(Arrays.copyOfRange(data, i + 4, Math.min(data.length, i + Math.max(l, 4))));
				i += Math.max(l, 4);
			}
		} else if (lrecl != null && lrecl > 0 && !"LINESEQUENTIAL".equals(String.valueOf(orient))) {
			for (int i = 0; i < data.length; i += lrecl)
				recs.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + lrecl)));
		} else {
			// Lines are split on LF, and a CR before the LF is removed. A final line without LF
			// becomes a record only if it is not empty, so a file ending in LF gets no extra empty
			// record and an empty file gets none.
			int start = 0;
			for (int i = 0; i <= data.length; i++) {
				if (i == data.length ? i > start : data[i] == '\n') {
					int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
					recs.add(Arrays.copyOfRange(data, start, end));
					start = i + 1;
				}
			}
		}
		return recs;
	}

	byte[] key(byte[] rec) {
		// The key is clipped to the record: with keyPos {4, 6}, a 7-byte record gives bytes 4..6
		// and a 3-byte record gives an empty key. Callers need keyPos to be set.
		return Arrays.copyOfRange(rec, Math.min(rec.length, keyPos[0]), Math.min(rec.length, keyPos[0] + keyPos[1]));
	}

	static int compare(byte[] a, byte[] b) {
		// Bytes compare as unsigned 0..255, so 0xC1 sorts after 0x41, and a key that is a prefix
		// of a longer key sorts first.
		return Arrays.compareUnsigned(a, b);
	}

	String text(byte[] rec) {
		// Control characters, which Character.isISOControl finds in 0x00-0x1F and 0x7F-0x9F, show
		// as '.'. This keeps one char per byte, so columns and the highlight in show line up.
		char[] c = new String(rec, charset).toCharArray();
		for (int i = 0; i < c.length; i++)
			if (Character.isISOControl(c[i]))
				c[i] = '.';
		return new String(c);
	}

	void fill() {
		// Rebuilds every row from order. The # column is the 1-based record number in file order,
		// not the row number, so in an indexed set it runs out of sequence.
		table.removeAll();
		for (int row = 0; row < order.length; row++) {
			byte[] rec = records.get(order[row]);
			new TableItem(table, SWT.NONE).setText(new String[] { String.valueOf(order[row] + 1), keyPos == null ? "" : text(key(rec)), text(rec) });
		}
		// Columns are packed after all rows exist so that the widths fit the longest text.
		for (TableColumn c : table.getColumns())
			c.pack();
	}

	// selects a row and shows its record as text and hex, the found bytes marked
	void show(int row, int at, int length) {
		// Ignores rows outside the table, such as -1 from a selection event with nothing selected.
		if (row < 0 || row >= order.length)
			return;
		table.setSelection(row);
		table.showSelection();
		byte[] rec = records.get(order[row]);
		StringBuilder hex = new StringBuilder();
		// Hex uses two upper-case digits per byte, e.g. the bytes C1 0A give C10A.
		for (byte b : rec)
			hex.append(String.format("%02X", b & 0xff));
		detail.setText(text(rec) + "\n" + hex);
		if (length > 0) {
			// The text position at matches the byte at, because decoding keeps one char per byte.
			// The hex copy starts after the text and its newline, at rec.length + 1, with two
			// chars per byte. E.g. a 10-byte record with a 2-byte match at 3 marks text 3..4 and
			// hex from 17, length 4.
			detail.setStyleRanges(new StyleRange[] { new StyleRange(at, length, null, detail.getDisplay().getSystemColor(SWT.COLOR_YELLOW)),
					new StyleRange(rec.length + 1 + 2 * at, 2 * length, null, detail.getDisplay().getSystemColor(SWT.COLOR_YELLOW)) });
		}
		status.setText(dsnName + ": record " + (order[row] + 1) + (length > 0 ? ", found at offset " + at : ""));
	}

	/**
	 * Finds pattern in the records (in view order) after fromOffset (a position over all records, as returned
	 * before), or from the first record when reset; range {begin, length} limits where in a record it may lie.
	 * Returns the match's position, or -1.
	 */
	public int doSearchAll(byte[] pattern, boolean isString, boolean reset, int fromOffset, int[] range) {
		// An empty pattern would match everywhere, so -1 is returned at once.
		if (pattern == null || pattern.length == 0)
			return -1;
		// Positions count bytes over all records in view order, and base is the position of the
		// current record's first byte. Resuming at fromOffset + 1 finds the next match after the
		// last one.
		int from = reset || fromOffset < 0 ? 0 : fromOffset + 1, base = 0;
		for (int row = 0; row < order.length; row++) {
			byte[] rec = records.get(order[row]);
			int lo = range == null ? 0 : range[0], hi = range == null ? rec.length : Math.min(rec.length, range[0] + range[1]);
			// E.g. with records of 10 and 8 bytes and a previous result of 12, from is 13, and the
			// second record (base 10) is scanned from byte 3. For earlier records from - base is
			// negative, so lo rules. A range of {5, 3} scans only bytes 5..7.
			for (int i = Math.max(lo, from - base); i + pattern.length <= hi; i++) {
				if (Arrays.equals(rec, i, i + pattern.length, pattern, 0, pattern.length)) {
					show(row, i, pattern.length);
					// The value returned here is what a later call passes back as fromOffset.
					return base + i;
				}
			}
			base += rec.length;
		}
		status.setText((isString ? "Text" : "Hex value") + " not found");
		return -1;
	}

	/**
	 * Shows the first record whose key (its leading bytes, as long as key) is &gt;= key; without a key, the record
	 * of that number. quiet: no message when there is none.
	 */
	public void doSearchByKey(String key, boolean quiet) {
		int found = -1;
		if (keyPos != null) {
			// The typed key is encoded in the data set's charset so that it compares with the raw
			// key bytes.
			byte[] k = key.getBytes(charset);
			for (int row = 0; row < order.length && found < 0; row++) {
				byte[] rk = key(records.get(order[row]));
				// Each record key is cut to the typed key's length, and rows are in key order, so
				// the first row at or above the typed key is the lower bound. E.g. typing AB with
				// keys AA, ABC, ABX finds ABC.
				if (compare(Arrays.copyOf(rk, Math.min(rk.length, k.length)), k) >= 0)
					found = row;
			}
		} else if (key.matches("[0-9]+") && Long.parseLong(key) <= order.length) {
			found = Math.max(0, Integer.parseInt(key) - 1);
		}
		// When quiet is set, a miss goes to the status line instead of a dialog.
		if (found >= 0)
			show(found, 0, 0);
		else if (!quiet)
			MessageDialog.openInformation(getSite().getShell(), "Record Editor Search", "No record at or after " + key);
		else
			status.setText("No record at or after " + key);
	}

	/**
	 * Converts records recFrom..recTo (1-based; all when both are 0, the first recFrom when recTo is 0) into the
	 * output data set as its saved DCB describes it, or into a table (protocol VDB or VSQL) over the connection
	 * {url, user, password} with the JDBC driver class driverInfo. Runs in the background; false when it cannot start.
	 */
	public boolean beginTransForm(Label read, Label written, Label dups, Button start, Button stop, Button exit, String driverInfo,
			String[] sqlConnValues, String outDsName, String outDsPath, int recFrom, int recTo, PrintWriter log) {
		// The display is taken from the caller's label; the worker thread uses it only through
		// asyncExec.
		Display display = read.getDisplay();
		try {
			Object out = dcb(outDsName, outDsPath);
			String protocol = String.valueOf(get(out, "getProtocol"));
			// A protocol containing VDB: or VSQL: sends records to a table over JDBC; any other
			// protocol writes the file at outDsPath.
			boolean sql = protocol.contains("VDB:") || protocol.contains("VSQL:");
			if (sql && (sqlConnValues == null || driverInfo == null || driverInfo.isEmpty())) {
				MessageDialog.openError(read.getShell(), "Record Editor Transform", "No VDB/VSQL connection: choose one with VDB/VSQL Conn...");
				return false;
			}
			// The range is turned into rows [first, last). Both 0 gives all rows. recFrom 5 with
			// recTo 0 gives rows 0..4. recFrom 3 with recTo 7 gives rows 2..6. Rows follow view
			// order.
			int first = recTo == 0 ? 0 : recFrom - 1, last = recTo == 0 ? (recFrom > 0 ? recFrom : order.length) : recTo;
			Integer[] offs = (Integer[]) get(out, "getKeyOffset"), lens = (Integer[]) get(out, "getKeyLength");
			// Only the output's first key is used, as in openDataset.
			int[] outKey = (Boolean) get(out, "isIndexed") && offs != null && lens != null && offs.length > 0 ? new int[] { offs[0], lens[0] } : null;
			Charset outCharset = Charset.forName((Boolean) out.getClass().getMethod("isCharset", String.class).invoke(out, "IBM-1047")
					|| (Boolean) out.getClass().getMethod("isCharset", String.class).invoke(out, CHARSET_IBM1047) ? CHARSET_IBM1047 : "ISO-8859-1");
			Integer lrecl = (Integer) get(out, "getLrecl");
			if (lrecl == null)
				lrecl = (Integer) get(out, "getRecordMaximum");
			// With no LRECL and no maximum, reclen is 0, which forces line output below.
			final int reclen = lrecl == null ? 0 : lrecl;
			String recfm = String.valueOf(get(out, "getRecordFormat"));
			boolean lines = "LINESEQUENTIAL".equals(String.valueOf(get(out, "getOrientation"))) || reclen == 0;
			Connection conn = null;
			if (sql) {
				Properties p = new Properties();
				p.setProperty("user", sqlConnValues[1]);
				p.setProperty("password", sqlConnValues[2]);
				// The driver is loaded through runtimeLoader, and the connection is made before
				// any thread starts, so a failure here returns false.
				conn = ((Driver) Class.forName(driverInfo, true, runtimeLoader).getDeclaredConstructor().newInstance()).connect(sqlConnValues[0], p);
			}
			final Connection c = conn;
			// Reset before the thread starts, so an earlier stop does not end this run at once.
			stopConversionJob = false;
			new Thread(() -> {
				int nRead = 0, nWritten = 0, nDups = 0;
				String error = null;
				// For SQL output no file is opened; try-with-resources accepts the null resource
				// and does not close it.
				try (OutputStream os = sql ? null : new BufferedOutputStream(new FileOutputStream(outDsPath))) {
					PreparedStatement ins = null;
					if (c != null) {
						// The table name is the output DSN with every character other than a
						// letter, digit or underscore made '_', e.g. MY.DATA.SET becomes
						// MY_DATA_SET.
						String t = outDsName.replaceAll("[^A-Za-z0-9_]", "_");
						// REC_DATA's width is the largest of reclen and every source record
						// length, and at least 1.
						int width = reclen;
						for (byte[] r : records)
							width = Math.max(width, r.length);
						try (Statement st = c.createStatement()) {
							// The table is created if absent and then emptied, so each run
							// replaces earlier contents.
							st.execute("CREATE TABLE IF NOT EXISTS " + t + " (" + (outKey != null ? "REC_KEY VARCHAR(" + outKey[1] + ")" : "REC_NUM INTEGER")
									+ " NOT NULL PRIMARY KEY, REC_DATA VARCHAR(" + Math.max(width, 1) + "))");
							st.execute("DELETE FROM " + t);
						}
						ins = c.prepareStatement("INSERT INTO " + t + " VALUES (?, ?)");
					}
					List<byte[]> recs = new ArrayList<byte[]>();
					// Records are decoded with the view's charset and re-encoded in the output's;
					// the whole range is collected before anything is written, and a stop during
					// collection lowers nRead.
					for (int row = first; row < Math.min(last, order.length) && !stopConversionJob; row++)
						recs.add(new String(records.get(order[row]), charset).getBytes(outCharset));
					nRead = recs.size();
					// Sorting by output key puts duplicates next to each other. List.sort is
					// stable, so of equal keys the first in view order is written and the later
					// ones are counted as duplicates.
					if (outKey != null)
						recs.sort((a, b) -> compare(keyOf(a, outKey), keyOf(b, outKey)));
					Set<String> keys = new HashSet<String>();
					for (byte[] rec : recs) {
						if (stopConversionJob)
							break;
						// Keys are compared as strings in the output charset; duplicates are
						// logged and skipped, not written.
						if (outKey != null && !keys.add(new String(keyOf(rec, outKey), outCharset))) {
							nDups++;
							if (log != null)
								log.println("Duplicate key, record not written: " + new String(rec, outCharset));
							continue;
						}
						if (ins != null) {
							// Column 1 holds the key text, or without a key the 1-based count of
							// written records.
							ins.setObject(1, outKey != null ? new String(keyOf(rec, outKey), outCharset) : (Object) Integer.valueOf(nWritten + 1));
							ins.setString(2, new String(rec, outCharset));
							ins.executeUpdate();
						} else if (lines) {
							os.write(rec);
							os.write('\n');
						} else if (recfm.startsWith("V")) {
							// The RDW holds the length including its own 4 bytes, big-endian, then
							// two zero bytes; e.g. a 6-byte record gets 00 0A 00 00. Only the low
							// 16 bits of the length are kept.
							os.write(new byte[] { (byte) ((rec.length + 4) >> 8), (byte) (rec.length + 4), 0, 0 });
							os.write(rec);
						} else {
							// Fixed records are cut or padded to reclen with the output charset's
							// space byte; e.g. LRECL 8 and ABC give ABC plus five spaces.
							byte[] fixed = Arrays.copyOf(rec, reclen);
							Arrays.fill(fixed, Math.min(rec.length, reclen), reclen, " ".getBytes(outCharset)[0]);
							os.write(fixed);
						}
						nWritten++;
						// Progress reaches the labels every 100 written records, and once more
						// after the loop.
						if (nWritten % 100 == 0)
							update(display, read, written, dups, nRead, nWritten, nDups);
					}
				} catch (Exception e) {
					// Only the message is kept; the UI thread shows it after the last update.
					error = e.toString();
				} finally {
					// The connection is closed in every outcome, and a close failure is ignored so
					// that the summary still runs.
					try {
						if (c != null)
							c.close();
					} catch (Exception e) {
					}
				}
				if (log != null) {
					log.println((error != null ? "Conversion failed: " + error : stopConversionJob ? "Conversion stopped" : "Conversion done") + ": " + nRead
							+ " read, " + nWritten + " written, " + nDups + " duplicates");
					// The log is closed here, so the caller's PrintWriter is finished once the run
					// ends.
					log.close();
				}
				update(display, read, written, dups, nRead, nWritten, nDups);
				final String err = error;
				// Buttons are reset on the UI thread; if the dialog was closed first, the disposed
				// check skips all of it.
				display.asyncExec(() -> {
					if (!start.isDisposed()) {
						start.setEnabled(true);
						stop.setEnabled(false);
						exit.setEnabled(true);
						if (err != null)
							MessageDialog.openError(start.getShell(), "Record Editor Transform", err);
					}
				});
			}, "Record Editor Transform").start();
			// true means only that the thread started, not that the conversion succeeded.
			return true;
		} catch (Exception e) {
			ECErrorDialog.openError("Record Editor Transform", "Start", e);
			return false;
		}
	}

	static byte[] keyOf(byte[] rec, int[] key) {
		// Same clipping as key(), but for an explicit key instead of the view's keyPos.
		return Arrays.copyOfRange(rec, Math.min(rec.length, key[0]), Math.min(rec.length, key[0] + key[1]));
	}

	static void update(Display display, Label read, Label written, Label dups, int r, int w, int d) {
		// The counts are captured by the lambda. A disposed read label skips all three labels.
		display.asyncExec(() -> {
			if (!read.isDisposed()) {
				read.setText(String.valueOf(r));
				written.setText(String.valueOf(w));
				dups.setText(String.valueOf(d));
			}
		});
	}
}
