/*
 * Lets the user pick at most one target DBMS from a checkbox table and set generation options,
 * storing each choice on the shared handler as it changes. The controls built depend on the
 * handler's type. A view handler also gets a tree of record layouts read from the handler's input
 * XFD XML file, a preview area, and a button that writes each checked layout to a temporary XFD
 * file, runs XfdUtils.generateView on it and appends the resulting SQL. A DDL handler gets a
 * key-column option and a table name override. Page completion and the Next button follow the
 * preview text for views, and the key-column option plus the wizard's second page for DDL.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.GenerateVDBViewHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class SelectDbmsPage extends WizardPage {

	/**
	 * Viewer over the DBMS names; ckbTable is its table, reached through the private accessors.
	 */
	private CheckboxTableViewer checkboxTableViewer;
	private Table ckbTable;

	/**
	 * DBMS names shown as table rows, in list order; the first one becomes the default choice.
	 */
	private List<String> content;
	private List<String> selected;

	/**
	 * The one checked DBMS row, or null once the user unchecks it; its text is the name handed to
	 * the handler and to XfdUtils.Database.valueOf.
	 */
	private TableItem checkedItem = null;
	private IGenerateHandler handler;

	private Text txtTblNameTextbox;
	/**
	 * Created only for a view handler; holds one root per top-level layout, with columns and
	 * redefinitions beneath it.
	 */
	private Tree ViewsTree;
	/**
	 * The VARCHAR option, whose state generateViewSql reads again on each run.
	 */
	private Button button;
	/**
	 * Null unless the handler is a view handler, hence the null checks in the DBMS listener.
	 */
	private Button matButton;
	private Text previewText;

	/**
	 * True only while the DDL key-column option is checked; it drives both canFlipToNextPage and
	 * isPageComplete.
	 */
	private boolean enableNext;
	private Button genButton;
	private Button appendButton;
	private Button keyButton;

	/**
	 * The page name doubles as its title; content must hold at least one entry, because
	 * createControl checks the first row.
	 */
	public SelectDbmsPage(String pageName, IGenerateHandler handler, List<String> content) {
		super(pageName);
		setTitle(pageName);
		setHandler(handler);
		setContent(content);
	}

	/**
	 * Lays the controls out on a six-column grid, choosing horizontal spans and blank filler
	 * labels so each control lands in its own row or beside its partner. For a view handler the
	 * DBMS table shares its row with the layout tree; the rows after it hold the options, the
	 * preview and its buttons, and for DDL the table name override.
	 */
	@Override
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.None);
		container.setLayout(new GridLayout(6, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label choice = new Label(container, SWT.None);
		choice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		choice.setText("DBMS");
		Label choice2 = new Label(container, SWT.None);
		choice2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		// The second header label only gets text for a view handler, where it sits over the layout
		// tree.
		if (this.handler instanceof GenerateVDBViewHandler) {
			choice2.setText("Input XFD record layouts:");
		}
		
		Composite container1 = new Composite(container, SWT.None);
		container1.setLayout(new GridLayout(1, false));
		// The DBMS table spans the whole row, except for a view handler, where it takes one cell
		// and the layout tree fills the other five.
		GridData g = new GridData(SWT.FILL, SWT.FILL, false, true, 6, 1);
		if (this.handler instanceof GenerateVDBViewHandler) {
			g = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		}
		container1.setLayoutData(g);

		checkboxTableViewer = CheckboxTableViewer.newCheckList(container1, SWT.BORDER | SWT.FULL_SELECTION);

		Table table = checkboxTableViewer.getTable();
		table.setLinesVisible(true);

		setCkbTable(checkboxTableViewer.getTable());

		checkboxTableViewer.setContentProvider(new ArrayContentProvider());
		// Each row shows its element's toString(); there is one column and no image.
		checkboxTableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				return element.toString();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});

		// The viewer gets an array made from the list, so later changes to content do not show in
		// the table.
		checkboxTableViewer.setInput(getContent().toArray());

		// The first row starts checked and its name goes straight to the handler, so a DBMS is set
		// even if the user never touches the table.
		checkedItem = checkboxTableViewer.getTable().getItem(0);
		checkedItem.setChecked(true);

		handler.setDbms(checkedItem.getText());

		// Registered on the raw table so event.detail can tell a box click (SWT.CHECK) from a
		// plain row selection.
		getCkbTable().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The table acts like a radio group, so at most one DBMS stays checked. Clicking
				// the checked row again unchecks it and leaves checkedItem null. A later call to
				// generateViewSql then asks for a DBMS to be checked and generates nothing.
				if (event.detail == SWT.CHECK) {
					if (checkedItem != null) {
						checkedItem.setChecked(false);
					}

					// SWT has already toggled the clicked row's box. A different row becomes the
					// new choice; clicking the current row drops the choice.
					if (checkedItem != (TableItem) event.item) {
						checkedItem = (TableItem) event.item;
						handler.setDbms(checkedItem.getText());

						// The materialized option is enabled for every DBMS except these two
						// names, compared ignoring case; for a DDL handler that box does not
						// exist.
						if (checkedItem.getText().equalsIgnoreCase("mysql") || checkedItem.getText().equalsIgnoreCase("mssql_server")) {
							if (matButton != null) {
								matButton.setEnabled(false);
							}
						} else {
							if (matButton != null) {
								matButton.setEnabled(true);
							}

						}
					} else {
						checkedItem = null;
					}
				}
			}
		});

		// Made here, right after the table, so the tree fills the five cells beside it.
		if (this.handler instanceof GenerateVDBViewHandler) {
			createViewTree(container);
		}

		button = new Button(container, SWT.CHECK);
		button.setText("Use VARCHAR for CHAR(PIC X)");
		GridData g1 = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		button.setLayoutData(g1);
		// the handler is kept from run to run: it takes the state the box shows, at the start and after each
		// toggle (by mouse or by keyboard)
		handler.setUseVarchar(false);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				handler.setUseVarchar(button.getSelection());
			}
		});

		// Blank label taking the five cells after the checkbox, so the next control starts a new
		// row.
		Label nullLb = new Label(container, SWT.None);
		nullLb.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));

		if (this.handler instanceof GenerateVDBViewHandler) {
			matButton = new Button(container, SWT.CHECK);
			matButton.setText("Generate materialized view");
			GridData g2 = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			matButton.setLayoutData(g2);

			Label nullLb1 = new Label(container, SWT.None);
			nullLb1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));

			matButton.addMouseListener(new MouseAdapter() {

				// mouseDown runs before the box toggles, so getSelection still gives the old state
				// and the handler is set to its opposite, the state the click leads to.
				public void mouseDown(MouseEvent e) {
					if (matButton.getSelection()) {
						((GenerateVDBViewHandler) handler).setGenerateMaterialized(false);
					} else {
						((GenerateVDBViewHandler) handler).setGenerateMaterialized(true);
					}
				}
			});
		}

		// DDL only: key columns are chosen on the wizard's second page, which this option unlocks.
		if (handler instanceof GenerateDDLHandler) {
			keyButton = new Button(container, SWT.CHECK);
			keyButton.setText("Select key columns");
			GridData gk = new GridData(SWT.FILL, SWT.FILL, true, false);
			gk.horizontalSpan = 6;
			keyButton.setLayoutData(gk);
			keyButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The selection here is the state after the toggle (by mouse or by keyboard).
					// Checked turns key selection on, enables Next, and marks the page incomplete
					// until the next page is complete.
					if (!keyButton.getSelection()) {
						((GenerateDDLHandler) handler).setSelectingKeyColumns(false);
						enableNext = false;
						SelectDbmsPage.this.setPageComplete(true);
						// updateButtons makes the container ask canFlipToNextPage and
						// isPageComplete again, so Next and Finish follow the new state.
						SelectDbmsPage.this.getWizard().getContainer().updateButtons();
					} else {
						((GenerateDDLHandler) handler).setSelectingKeyColumns(true);
						enableNext = true;
						SelectDbmsPage.this.setPageComplete(false);
						SelectDbmsPage.this.getWizard().getContainer().updateButtons();
					}
				}
			});
		}

		if (handler instanceof GenerateVDBViewHandler) {
			// A view page is incomplete until the preview holds SQL; the modify listener below
			// keeps this in step.
			setPageComplete(false);

			Label labelPreview = new Label(container, SWT.None);
			labelPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));
			labelPreview.setText("Create View SQL statements:");

			previewText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
			GridData gr = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
			gr.minimumHeight = 150;
			previewText.setLayoutData(gr);
			// Context menu on the preview; clearing it fires the modify listener and so marks the
			// page incomplete again.
			Menu mn = new Menu(previewText);
			previewText.setMenu(mn);
			MenuItem clearAll = new MenuItem(mn, SWT.NONE);
			clearAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					previewText.setText("");
				}
			});
			clearAll.setText("Clear All");
			
			previewText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Text made only of whitespace counts as empty.
					if(previewText.getText().trim().isEmpty()) {
						setPageComplete(false);
					} else {
						setPageComplete(true);
					}
				}
			});
			
			Label nullPreviewLb = new Label(container, SWT.None);
			nullPreviewLb.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

			genButton = new Button(container, SWT.NONE);
			genButton.setText("Generate View SQL");
			genButton.setToolTipText("Select Layout Fields and click to generate View SQL");
			GridData gw1 = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			genButton.setLayoutData(gw1);
			// Generation starts on mouse down rather than on a selection event.
			genButton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					generateViewSql();
				}
			});

			Label nullPreviewLb1 = new Label(container, SWT.None);
			nullPreviewLb1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

			// Read by generateViewSql: when checked, new SQL is added after the current preview
			// text instead of replacing it.
			appendButton = new Button(container, SWT.CHECK);
			appendButton.setText("Append");
			GridData fg1 = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			appendButton.setLayoutData(fg1);
			appendButton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
				}
			});

			Label nullPreviewLb2 = new Label(container, SWT.None);
			nullPreviewLb2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}

		if (handler instanceof GenerateDDLHandler) {
			Label top2 = new Label(container, SWT.None);
			top2.setText("Override XFD Table Name: ");
			// DDL only; its text is read through getTableName.
			txtTblNameTextbox = new Text(container, SWT.BORDER | SWT.SINGLE);
			txtTblNameTextbox.setToolTipText("Key in table name to use instead of name taken from $XFD");
			GridData gx = new GridData(SWT.FILL, SWT.FILL, true, false);
			gx.horizontalSpan = 5;
			txtTblNameTextbox.setLayoutData(gx);

		}

		setControl(container);

	}

	/**
	 * For each checked top-level layout, writes a small XFD document holding just its checked
	 * columns and runs XfdUtils.generateView on it with the chosen DBMS and options. The SQL is
	 * appended to the preview, and the whole preview text is handed to the handler. Each layout
	 * gets its own pair of temp files, deleted once its SQL has been read. Only a view handler
	 * creates the widgets used here.
	 */
	private void generateViewSql() {
		// With no DBMS checked there is nothing to pass to XfdUtils, so the user is told and the
		// preview stays as it is.
		if (checkedItem == null) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Generate View SQL", "Select a DBMS.");
			return;
		}
		if (!appendButton.getSelection()) {
			previewText.setText("");
		}

		// Only roots are tested here; processLayout handles the checks further down.
		for (TreeItem item : ViewsTree.getItems()) {
			if (item.getChecked()) {
				// A fresh UUID in each name keeps files from different layouts and runs apart in
				// the temp directory.
				String inputXfdFile = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd" + UUID.randomUUID() + ".xml";
				String outputSqlFile = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd" + UUID.randomUUID() + ".sql";

				File xfdFile = new File(inputXfdFile);
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(xfdFile);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
					bw.write("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
					// The root's text, possibly renamed with the inline editor, names both the
					// dataset and its single group.
					bw.write("<dataset name=\"" + item.getText() + "\" charset=\"\">\n");
					bw.write("<group name=\"" + item.getText() + "\" >\n");
					processLayout(item, bw);
					bw.write("</group>\n");
					bw.write("</dataset>\n");
					// Closed before generateView runs, so the file it reads holds all the buffered
					// text.
					bw.close();
					fos.close();

					// valueOf needs the row text to match an XfdUtils.Database constant exactly,
					// case included.
					XfdUtils.generateView(inputXfdFile, outputSqlFile, XfdUtils.Database.valueOf(checkedItem.getText()), button.getSelection(), matButton.getSelection(), null);

					String outputSql = new String(Files.readAllBytes(Paths.get(outputSqlFile)));
					// Redraw is paused so the two appends paint once.
					previewText.setRedraw(false);
					previewText.append(outputSql);
					previewText.append("\n\n");
					previewText.setRedraw(true);

					xfdFile.delete();
					File vdbSqlFile = new File(outputSqlFile);
					vdbSqlFile.delete();
				} catch (IOException e) {
					// The error is shown and the loop moves on to the next checked layout; the
					// handler still gets the preview text after it.
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Generate View SQL", e.getMessage());
				}
				((GenerateVDBViewHandler) handler).setCreateViewSql(previewText.getText());
			}
		}

	}

	/**
	 * Walks a tree item depth first, writing one column element per checked leaf. An unchecked
	 * item skips its whole subtree, and an item with children writes nothing of its own, so nested
	 * groups come out flat. Leaf data is the String[] that createViewTree stores in the order
	 * sqlType, length, piclen, place, offset.
	 */
	private void processLayout(TreeItem item, BufferedWriter bw) throws IOException {
		if (item.getChecked()) {
			if (item.getItemCount() > 0) {
				for (TreeItem treeItem : item.getItems()) {
					processLayout(treeItem, bw);
				}
			} else {
				String[] dataList = (String[]) item.getData();
				// The indexes follow that order: 4 is offset, 1 length, 2 piclen and 0 sqltype.
				bw.write("<column name=\"" + item.getText() + "\" offset=\"" + dataList[4] + "\" length=\"" + dataList[1] + "\" piclen=\"" + dataList[2] + "\" sqltype=\"" + dataList[0]);
				// place is optional in the source XFD and is only written when present.
				if (dataList[3] != null) {
					bw.write("\" place=\"" + dataList[3] + "\"/>\n");
				} else {
					bw.write("\"/>\n");
				}
			}
		}
	}

	/**
	 * Reads the XFD XML twice. The first pass records, in document order, one entry per group or
	 * column element: its group depth, its name, a kind (0 plain, 1 redefined, 2 redefining) and
	 * the name it redefines. The second pass reads the same elements again and uses those entries
	 * one by one to build the tree. The listeners and context menu added afterwards keep
	 * redefinitions consistent and allow renaming and bulk checking.
	 */
	private void createViewTree(Composite container) {
		setMessage("Generate SQL to create Views");

		ViewsTree = new Tree(container, SWT.CHECK | SWT.BORDER | SWT.SINGLE);
		ViewsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		ViewsTree.setToolTipText("Select layout/s and redefines if applicable, then click [Generate View SQL]");
		TreeColumn column = new TreeColumn(ViewsTree, SWT.NONE);
		column.setWidth(350);
		// The handler's input file, turned into a filesystem path for FileReader.
		String xfdFname = URIUtil.toPath(this.handler.getInputXmlFile().getLocationURI()).toPortableString();

		int groupCnt = 0;
		XMLStreamReader reader;
		TreeItem item = null;
		TreeItem parentItem = null;
		TreeItem subID = null;

		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are not resolved while reading the XFD.
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			reader = factory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFname)));
			ArrayList<Object[]> aList = new ArrayList<Object[]>();

			int groupLevel = 0;
			while (reader.hasNext()) {
				int event = reader.next();
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					String redefName;
					String xfdName;
					String colName = null;
					colName = null;
					redefName = null;
					// Only group and column elements get an entry; the second pass relies on this
					// to keep its listpos in step with aList.
					if (reader.getLocalName().equals("group") || reader.getLocalName().equals("column")) {
						boolean hasRedef = false;
						for (int i = 0; i < reader.getAttributeCount(); i++) {
							String attName = reader.getAttributeLocalName(i);
							if (attName.equals("name")) {
								colName = reader.getAttributeValue(i);
							} else if (attName.equals("redefines")) {

								hasRedef = true;
								redefName = reader.getAttributeValue(i);
								// Breaks only once both name and redefines are known; if redefines
								// comes first, the loop keeps going until it reaches name.
								if (colName != null)
									break;
							}
						}
						if (hasRedef) {
							xfdName = redefName;
							// Searching backwards finds the nearest earlier entry at the same
							// depth with the redefined name. Example: at depth 1, column A
							// followed by column B redefines A turns A's entry into {1, "A", 1,
							// "A"} and adds {1, "B", 2, "A"}.
							for (int j = aList.size() - 1; j >= 0; j--) {
								Object colData[] = aList.get(j);
								// check if there is redefines in this group
								// and the startlevel is the same as the group
								if ((((Integer) colData[0]).intValue() == groupLevel) && ((String) colData[1]).equals(xfdName)) {
									colData[2] = 1;
									colData[3] = xfdName;
									colData[1] = xfdName;
									aList.set(j, colData);
									break;
								}
							}

							//data[0]= groupLevel, data[1] = name (becomes xfdname if its a redefinednode), data[2]: 0 = no redefines, 1 = redefined item , 2 = redefining item data[3] = redefines name;
							Object[] d2 = { groupLevel, colName, 2, xfdName };
							aList.add(d2);
						} else {
							Object[] d2 = { groupLevel, colName, 0, redefName };
							aList.add(d2);
						}

						// Depth counts open groups, so elements directly inside a top-level group
						// are at depth 1.
						if (reader.getLocalName().equals("group")) {
							groupLevel++;
						}
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (reader.getLocalName().equals("group")) {
						groupLevel--;
					}
					break;
				}
			}
			reader.close();
			//create tree
			int r = 0;
			boolean hasRedefined = false;
			int numredefined = 0;
			for (int j = 0; j < aList.size(); j++) {
				Object colData[] = aList.get(j);
				if (((Integer) colData[2]).intValue() == 1) {
					numredefined++;
					if (numredefined > 1) {
						hasRedefined = true;
						break;
					}
				}
			}
			
			// Second pass over the same file: listpos indexes aList, and stack holds the entries
			// of redefinitions still open.
			reader = factory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFname)));
			int groupLvl = 0;
			Stack<Object[]> stack = new Stack<Object[]>();
			int listpos = 0;
			while (reader.hasNext()) {
				int event = reader.next();
				switch (event) {
				case XMLStreamConstants.END_ELEMENT:
					//check if there's still a redefine this should be 0 at end of every group
					if (reader.getLocalName().equals("group")) {
						if (stack.size() > 0) {
							Object[] nn = stack.lastElement();
							// A redefining group was pushed with the depth before groupLvl grew,
							// so it matches groupLvl - 1 when that group closes; item then climbs
							// back to the node that held the group.
							if (((Integer) nn[0]).intValue() == groupLvl - 1) {
								// done with this redefine so pop it
								stack.pop();
								if (reader.getLocalName().equals("group")) {
									item = item.getParentItem();
								}
							}
						}
						if (reader.getLocalName().equals("group")) {
							groupLvl--;
						}
					} else if (reader.getLocalName().equals("column")) {
						//check if last column in a redefined group dont change what's being used in the create table and in the vdbxml
						
						if (stack.size() > 0) {
							Object[] nn = stack.lastElement();
							// Columns are recorded at the current depth, so this match pops a
							// redefinition column as it closes.
							if (((Integer) nn[0]).intValue() == groupLvl) {
								// done with this redefine so pop it
								stack.pop();
							}
						}
					}
					break;
				case XMLStreamConstants.START_ELEMENT:

					String xfdName = null;
					String xfdTable = null;

					String sqlType = null;
					String length = null;
					String piclen = null;
					String place = null;
					String offset = null;
					String usage = null;

					String colName = null;
					if (reader.getLocalName().equals("group")) {
						// Each top-level group becomes a root, named by its name attribute or
						// "???" when it has none. Nested groups only get a node when they take
						// part in a redefinition, so columns of plain nested groups hang under the
						// nearest root or redefinition node.
						if (groupLvl == 0) {
							//make a header subtree in treeview
							stack.clear();
							String rootName = "";
							//grab the attributes of the group
							String xfdNameg = "???";
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								String attName = reader.getAttributeLocalName(i);
								if (attName.equals("name")) {
									xfdNameg = reader.getAttributeValue(i);
								} else if (attName.equals("sqltype")) {
									rootName = reader.getAttributeValue(i) + ",";
								} else if (attName.equals("length")) {
									rootName += reader.getAttributeValue(i) + ",";
								} else if (attName.equals("piclen")) {
									rootName += reader.getAttributeValue(i) + ",";
								} else if (attName.equals("place")) {
									rootName += reader.getAttributeValue(i) + ",";
								} else if (attName.equals("offset")) {
									rootName += reader.getAttributeValue(i) + ",";
								} else if (attName.equals("usage")) {
									rootName += reader.getAttributeValue(i);
								} else if (attName.equals("table")) {
									xfdTable = reader.getAttributeValue(i);
								}
							}

							item = new TreeItem(ViewsTree, SWT.NONE);
							// Roots start checked, so every layout is included until the user
							// unchecks it.
							item.setChecked(true);
							item.setText(xfdNameg);

						} else {
							// listpos counts every group and column start in the same order as the
							// first pass, so this is the element's own entry.
							Object[] data = aList.get(listpos);
							if (((Integer) data[2]).intValue() > 0) {
								//this is the start of a redefinition so push it on the stack
								stack.push(data);
								// The redefined item starts checked and each redefining one
								// unchecked, so by default a layout uses the original definition.
								// Both carry the redefined name under "redefines", which is how
								// the tree listener finds the alternatives.
								if (((Integer) data[2]).intValue() == 1) {
									subID = new TreeItem(item, SWT.NONE);
									subID.setChecked(true);
									subID.setText((String) data[1]);
									subID.setData("redefined", 1);
								} else {
									subID = new TreeItem(item, SWT.NONE);
									subID.setChecked(false);

									subID.setText((String) data[1] + " redefines " + (String) data[3]);

								}
								subID.setData("redefines", data[3]);
								// Later elements hang under this node until its group closes.
								item = subID;
							}
						}
						groupLvl++;
						// listpos moves on for every group, top-level ones included, to stay
						// aligned with aList.
						listpos++;
						break;
					} else if (reader.getLocalName().equals("column")) {
						//grab the attributes of the column
						for (int i = 0; i < reader.getAttributeCount(); i++) {
							String attName = reader.getAttributeLocalName(i);
							if (attName.equals("name")) {
								colName = reader.getAttributeValue(i);
							} else if (attName.equals("sqltype")) {
								sqlType = reader.getAttributeValue(i);
							} else if (attName.equals("length")) {
								length = reader.getAttributeValue(i);
							} else if (attName.equals("piclen")) {
								piclen = reader.getAttributeValue(i);
							} else if (attName.equals("place")) {
								place = reader.getAttributeValue(i);
							} else if (attName.equals("offset")) {
								offset = reader.getAttributeValue(i);
							} else if (attName.equals("usage")) {
								usage = reader.getAttributeValue(i);
							} else if (attName.equals("table")) {
								xfdTable = reader.getAttributeValue(i);
							}
						}
						//we have the attributes now can create the tree
						if (groupLvl == 0) {
							//make a header subtree in treeview
							stack.clear();
							// A column outside any group becomes a root of its own, with field
							// data so processLayout can write it.
							item = new TreeItem(ViewsTree, SWT.NONE);
							item.setChecked(true);
							item.setText(colName);
							item.setData(new String[] { sqlType, length, piclen, place, offset });
						} else {//we're not at the top
							TreeItem subItem = new TreeItem(item, SWT.NONE);

							Object[] data;
							data = aList.get(listpos);
							if (((Integer) data[2]).intValue() > 0) {
								//this is the start of a redefinition so push it on the stack
								stack.push(data);
								if (((Integer) data[2]).intValue() == 1) {
									subItem.setChecked(true);
									subItem.setText((String) data[1]);
									subItem.setData("redefined", 1);
								} else {

									subItem.setChecked(false);

									subItem.setText((String) data[1] + " redefines " + (String) data[3]);

								}
								subItem.setData("redefines", data[3]);
							} else {
								subItem.setChecked(true);
								subItem.setText(colName);
							}

							// Every nested column item keeps its field data, whatever its kind.
							subItem.setData(new String[] { sqlType, length, piclen, place, offset });

						}
						listpos++;
						break;
					}
				}
			}
		} catch (FactoryConfigurationError e) {
			// Parse errors are only printed; the tree keeps whatever was built before the error.
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps redefinitions exclusive within a parent. Checking an item that has "redefines"
		// unchecks each sibling sharing that value, and unchecking it is undone, so the user
		// switches alternatives only by checking another. Example: with A checked and "B redefines
		// A" unchecked, checking B unchecks A, and clicking B again leaves it checked.
		ViewsTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					TreeItem tmp = (TreeItem) event.item;
					Object redefines = tmp.getData("redefines");
					if (redefines != null) {
						String redef = (String) redefines;
						//unselect the other one
						TreeItem parent = tmp.getParentItem();
						if (((TreeItem) event.item).getChecked() == true) {
							TreeItem[] items = parent.getItems();
							for (int i = 0; i < items.length; i++) {
								TreeItem titem = items[i];
								//find the entry that redefines
								if (titem != tmp) {
									Object redefinedBy = titem.getData("redefines");
									if (redefinedBy != null && redef.equals((String) redefinedBy)) {
										titem.setChecked(false);
									}
								}
							}
						}

						//is this already selected if its a redefined just select it
						if (((TreeItem) event.item).getChecked() == false) {
							((TreeItem) event.item).setChecked(true);
						}
					}
				}
			}
		});
		
		// One editor is reused for every rename.
		final TreeEditor editor = new TreeEditor(ViewsTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// clicking a top-level layout opens an inline editor to rename it
		ViewsTree.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Left button only, and only on a root; nested items cannot be renamed.
				if (ViewsTree.getSelectionCount() != 0) {
					if (event.button == 1) {
						final TreeItem item = ViewsTree.getSelection()[0];
						if (item.getParentItem() != null) {
							return;
						}
						if (item == null) {
							return;
						}

						final String origText = item.getText();
						final Text editorText = new Text(ViewsTree, SWT.NONE);

						final Listener editListener = new Listener() {
							public void handleEvent(Event e) {
								switch (e.type) {
								// Leaving the field keeps the typed name, unless it is blank, in
								// which case the old name comes back.
								case SWT.FocusOut:
									if (editorText.getText().trim().isEmpty()) {
										item.setText(origText);
									} else {
										item.setText(editorText.getText());
									}
									editorText.dispose();
									break;
								case SWT.Traverse:
									switch (e.detail) {
									case SWT.TRAVERSE_RETURN:
									case SWT.TRAVERSE_TAB_PREVIOUS:
									case SWT.TRAVERSE_TAB_NEXT:
										item.setText(editorText.getText());
										// FALL THROUGH
									case SWT.TRAVERSE_ESCAPE:
										// Escape never copies the typed text, so the name stays as
										// it was; after Return or Tab, a blank entry is replaced
										// by the old name.
										if (editorText.getText().trim().isEmpty()) {
											item.setText(origText);
										}
										editorText.dispose();
										// Marks the key as handled so it is not also used to move
										// focus or close the wizard.
										e.doit = false;
									}
									break;
								}
							}
						};
						
						editorText.addListener(SWT.FocusOut, editListener);
						editorText.addListener(SWT.Traverse, editListener);
						editor.setEditor(editorText, item);
						// Starts with the current name selected, so typing replaces it.
						editorText.setText(item.getText());
						editorText.selectAll();
						editorText.setFocus();
						return;
					}
				}
			}
		});
		
		
		final Menu mn = new Menu(ViewsTree);
		ViewsTree.setMenu(mn);
		// These two change only the roots' checks; fields keep theirs.
		MenuItem selAll = new MenuItem(mn, SWT.NONE);
		selAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] kids = ViewsTree.getItems();
				for (int i = 0; i < kids.length; i++) {
					kids[i].setChecked(true);
				}
			}
		});
		selAll.setToolTipText("Select all layouts for this XFD");
		selAll.setText("Select All Layouts");

		MenuItem unselAll = new MenuItem(mn, SWT.NONE);
		unselAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] kids = ViewsTree.getItems();
				for (int i = 0; i < kids.length; i++) {
					kids[i].setChecked(false);
				}
			}
		});
		unselAll.setToolTipText("UnSelect all layouts for this XFD");
		unselAll.setText("UnSelect All Layouts");

		// The field-level items act on the selected node, which menuShown below only allows when
		// that node is a root.
		final MenuItem selAllFields = new MenuItem(mn, SWT.NONE);
		selAllFields.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selTreeNode = ViewsTree.getSelection();
				toggleAllFields(selTreeNode[0], true);
			}
		});
		selAllFields.setToolTipText("Select all fields in this layout. Redefined fields will be selected. ");
		selAllFields.setText("Select All Fields");

		final MenuItem unselAllFields = new MenuItem(mn, SWT.NONE);
		unselAllFields.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selTreeNode = ViewsTree.getSelection();
				toggleAllFields(selTreeNode[0], false);
			}
		});
		unselAllFields.setToolTipText("Unselect all fields in this layout. Redefined fields will be selected. ");
		unselAllFields.setText("UnSelect All Fields");

		final MenuItem selAllRedefined = new MenuItem(mn, SWT.NONE);
		selAllRedefined.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selTreeNode = ViewsTree.getSelection();
				selectAllRedefinedFields(selTreeNode[0]);
			}
		});
		selAllRedefined.setToolTipText("For all redefines within this layout ,select the redefined field");
		selAllRedefined.setText("Select All Redefined Fields");
		
		mn.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {

				if (ViewsTree.getSelectionCount() != 0) {
					TreeItem[] selTreeNode = ViewsTree.getSelection();
					if (selTreeNode[0].getParentItem() == null) {
						selAllFields.setEnabled(true);
						unselAllFields.setEnabled(true);
						selAllRedefined.setEnabled(true);
					} else {
						selAllFields.setEnabled(false);
						unselAllFields.setEnabled(false);
						selAllRedefined.setEnabled(false);
					}
				} else {
					selAllFields.setEnabled(false);
					unselAllFields.setEnabled(false);
					selAllRedefined.setEnabled(false);
				}

			}
		});
		
	}

	/**
	 * Post-order over the subtree, root included. Redefined items always end checked and
	 * redefining ones unchecked, whatever status is; only plain items and the root take status. So
	 * unselecting all fields also unchecks the root, and generateViewSql then skips that layout.
	 */
	private void toggleAllFields(TreeItem node, boolean status) {
		TreeItem[] kids = node.getItems();
		for (TreeItem itm : kids) {
			toggleAllFields(itm, status);
		}
		if (node.getData("redefined") != null) {// Have to select this one if it's redefined. It's the only one you can select then
			node.setChecked(true);
		} else if (node.getData("redefines") != null) {// Have to unselect this one unless it's top level and redefines nothing
			node.setChecked(false);
		} else {
			node.setChecked(status);
		}
	}

	/**
	 * Like toggleAllFields, but leaves plain items alone: only the redefinition choices are reset
	 * to the original definitions.
	 */
	private void selectAllRedefinedFields(TreeItem node) {
		TreeItem[] kids = node.getItems();
		for (TreeItem itm : kids) {
			selectAllRedefinedFields(itm);
		}
		if (node.getData("redefined") != null) {// Have to select this one if it's redefined. It's the only one you can select then
			node.setChecked(true);
		} else if (node.getData("redefines") != null) {// Unselect this one unless it's top level
			node.setChecked(false);
		}
	}

	/**
	 * Always returns the wizard's second page, so the wizard must have at least two pages.
	 */
	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPages()[1];
	}

	/**
	 * Next is enabled only while the DDL key-column option is checked; a view page never enables
	 * it.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return enableNext;
	}

	/**
	 * View pages use the flag that the preview listener sets. Otherwise the page is complete when
	 * key columns are off, and when they are on, only once the wizard's second page is complete.
	 */
	@Override
	public boolean isPageComplete() {
		if (this.handler instanceof GenerateVDBViewHandler) {
			return super.isPageComplete();
		}
		IWizardPage prevPage[] = this.getWizard().getPages();
		if (!enableNext) {
			return true;
		}
		if (enableNext && prevPage[1].isPageComplete()) {
			return true;
		}
		return false;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	/**
	 * Null when the user has cleared the DBMS choice.
	 */
	public TableItem getCheckedItem() {
		return checkedItem;
	}

	private Table getCkbTable() {
		return ckbTable;
	}

	private void setCkbTable(Table ckbTable) {
		this.ckbTable = ckbTable;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}

	public List<String> getSelected() {
		return selected;
	}

	public void setSelected(List<String> selected) {
		this.selected = selected;
	}

	private Text getTxtTblNameTextbox() {
		return txtTblNameTextbox;
	}

	private void setTxtTblNameTextbox(Text txtTblNameTextbox) {
		this.txtTblNameTextbox = txtTblNameTextbox;
	}

	/**
	 * Null for a view handler, which has no override box, and for blank input; otherwise the
	 * trimmed text.
	 */
	public String getTableName() {
		if (this.getTxtTblNameTextbox() != null) {
			String tableName = this.getTxtTblNameTextbox().getText().trim();
			if (tableName.length() > 0) {
				return tableName;
			} else {
				return null;
			}
		}
		return null;
	}
}
