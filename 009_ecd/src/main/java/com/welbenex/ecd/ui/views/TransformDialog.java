/*
 * Builds a modal SWT window that converts the dataset open in a RecordEditorView into a new output
 * dataset. The form edits the output's data control block (orientation, record format, primary and
 * alternate keys, record length limits, charset and protocol) and holds the run options. The DCB
 * class arrives at construction, and every DCB call goes through Method handles looked up there by
 * reflection; the live DCB instance is kept in _DCBObject. openDialog creates that instance for
 * the input dataset and loadDCBToUI copies it into the widgets. Start validates the form, writes
 * name and path, runs saveUIToDCB, saves and unlocks the DCB, then passes the counters and buttons
 * to editorView.beginTransForm. loadDCBToUI must run before saveUIToDCB, because only it sets
 * lastProtocol.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public  class TransformDialog extends Dialog {

	/**
	 * Protocol found in the loaded DCB, or "" when none matched. saveUIToDCB removes it before
	 * adding the combo's current choice, so a changed combo replaces the protocol rather than
	 * adding a second one.
	 */
	private String lastProtocol=null;
	/**
	 * Progress labels for records read, written and duplicates written; each starts at "0" and is
	 * handed to beginTransForm when Start runs.
	 */
	Label readLabel;
	Label writeLabel;
	Label lblDupslabel;
	Button exitBttn;
	Button startBttn;
	private Button logBttn;
	private Text logText;
	private Button logBrowseBttn;
	/**
	 * Set by openDialog. Start calls beginTransForm on it, and Stop sets its stopConversionJob
	 * flag.
	 */
	RecordEditorView editorView ;
	private Button connBttn;


	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Button allRadioBttn;
	private Button btnStop;
	private Text datalocText;
	private Text datanameText;
	private Text countText;
	private Text fromText;
	private Text toText;
	/**
	 * Static, so every instance shares this slot and each construction replaces the widget it
	 * points to; the same holds for recMax.
	 */
	private static Text recMin;
	private static Text recMax ;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText; 
	/**
	 * Position of the last mouse-down in keyTree. The selection listener tests it against cell
	 * bounds to learn which column was clicked, because the Selection event carries only the row.
	 */
	int xcursor =0 ;
	int ycursor = 0;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	/**
	 * Button of the last mouse-down in keyTree; inline editing opens only for button 1.
	 */
	int mouseButton = 0;
	/**
	 * Array passed in by openDialog's caller. Exit writes the shell's current size into element 0,
	 * and the next openDialog call reads it back to size the window.
	 */
	private Point dcbEditSize[];
	/**
	 * Connection values from SqlConnDialog. Element 0 is shown under the connection button, and
	 * the array goes to beginTransForm with driverInfo; it stays null if the dialog is never
	 * confirmed.
	 */
	String[] sqlconnValues ;
	java.lang.String driverInfo = "";
	Label vdbvsqldesc;
	/**
	 * With All, both stay 0. Count stores the count here with recTo 0, e.g. Count 500 gives
	 * recFrom 500 and recTo 0. Range stores both ends, e.g. 10 to 20 gives 10 and 20.
	 */
	int recFrom;
	int recTo;
	/**
	 * Input dataset from openDialog; Start refuses an output location string equal to inDsnPath.
	 */
	String inDsnName;
	String inDsnPath;

	/**
	 * Orientation choices. INDEXED shows the key tree, NUMBERED shows the key length field, and
	 * the rest hide both (see the orientation listener).
	 */
	private static final String[] ORIENTATION_VALUES =
		new String[] { "INDEXED", "NONINDEXED", "LINEAR",
			"NUMBERED", "LINESEQUENTIAL" };
	/**
	 * Each entry starts with its format code followed by a space. saveUIToDCB keeps the text
	 * before the first space, and loadDCBToUI finds the entry by code plus space, so "F " matches
	 * "F - Fixed" but not "FB - Fixed block".
	 */
	private static final String[] RECFORMAT_VALUES =
		new String[] { "F - Fixed", "V - Variable", "U - Unknown",
			"FB - Fixed block", "VB - Variable block",
			"FBS - Fixed Block Spanned",  "VBS - Variable Block Spanned", 
			"FBA - Fixed Block ASA", "VBA - Variable Block ASA" };


	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	/**
	 * The two charsets offered by charsetCombo; ASCII_CHARSET is preselected and is also the
	 * fallback when the DCB has none.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "IBM-1047";
	/**
	 * The window actually shown; the inherited Dialog only supplies the parent whose display runs
	 * the event loop.
	 */
	Shell dcbShell ;
	/**
	 * DCB class supplied by the caller. Its String, String, boolean constructor is looked up only
	 * when an instance is needed, in openDialog and in the load button.
	 */
	Class <?> dcbClass = null;
	/**
	 * Current DCB instance. It is null until openDialog or the load button creates one, and it is
	 * replaced on each load.
	 */
	Object _DCBObject;
	/**
	 * Resolved once in the constructor. Each name and parameter type must match a public method of
	 * dcbClass, or the constructor stops before building any widget.
	 */
	java.lang.reflect.Method _DCB_unlockDCB;
	java.lang.reflect.Method _DCB_getDatasetName;
	java.lang.reflect.Method _DCB_exists;
	java.lang.reflect.Method _DCB_toStringArray;
	java.lang.reflect.Method _DCB_getAltKeyOffsets;
	java.lang.reflect.Method _DCB_getAltKeyLengths;
	java.lang.reflect.Method _DCB_getAltKeyDuplicates;
	java.lang.reflect.Method _DCB_getAltKeyGroups;
	java.lang.reflect.Method _DCB_getCharset;
	java.lang.reflect.Method _DCB_isIndexed;
	java.lang.reflect.Method _DCB_isNumbered;
	java.lang.reflect.Method _DCB_isCharset;
	java.lang.reflect.Method _DCB_getKeyOffset;
	java.lang.reflect.Method _DCB_getKeyLength;
	java.lang.reflect.Method _DCB_getLrecl;
	java.lang.reflect.Method _DCB_deleteDCB;
	java.lang.reflect.Method _DCB_saveDCB;
	java.lang.reflect.Method _DCB_getOrientation;
	java.lang.reflect.Method _DCB_getRecordMinimum;
	java.lang.reflect.Method _DCB_getRecordMaximum;
	java.lang.reflect.Method _DCB_getRecordFormat;
	java.lang.reflect.Method _DCB_getProtocol;
	java.lang.reflect.Method _DCB_setOrientation;
	java.lang.reflect.Method _DCB_setRecordFormat;
	java.lang.reflect.Method _DCB_setKeyOffset;
	java.lang.reflect.Method _DCB_setKeyLength;
	java.lang.reflect.Method _DCB_setAltKeyOffsets;
	java.lang.reflect.Method _DCB_setAltKeyLengths;
	java.lang.reflect.Method _DCB_setAltKeyDuplicates;
	java.lang.reflect.Method _DCB_setAltKeyGroups;
	java.lang.reflect.Method _DCB_setRecordMinimum;
	java.lang.reflect.Method _DCB_setRecordMaximum;
	java.lang.reflect.Method _DCB_removeProtocol;
	java.lang.reflect.Method _DCB_addProtocol;
	java.lang.reflect.Method _DCB_setCharset;
	java.lang.reflect.Method _DCB_setDatasetName;
	java.lang.reflect.Method _DCB_setDatasetNamePath;
	/**
	 * Passed to SqlConnDialog when the connection button is used.
	 */
	URLClassLoader editorClassLoader;


	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public TransformDialog(Shell parent, int style, Class<?> dcbClass, URLClassLoader urlClassLoader) {
		super(parent, style);
		

		// Stored before the lookups so they are set even if a lookup fails below.
		editorClassLoader = urlClassLoader;
		this.dcbClass = dcbClass;
		
		// Any missing method makes the constructor show the error and return before any widget is
		// built, which leaves dcbShell null.
		try {
			_DCB_unlockDCB = this.dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = this.dcbClass.getMethod("getDatasetName");
			_DCB_exists = this.dcbClass.getMethod("exists", String.class, String.class);
			_DCB_toStringArray = this.dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = this.dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = this.dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = this.dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = this.dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = this.dcbClass.getMethod("getCharset");
			_DCB_isIndexed = this.dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = this.dcbClass.getMethod("isNumbered");
			_DCB_isCharset = this.dcbClass.getMethod("isCharset", String.class);
			_DCB_getKeyOffset = this.dcbClass.getMethod("getKeyOffset");
			_DCB_getKeyLength = this.dcbClass.getMethod("getKeyLength");
			_DCB_getLrecl = this.dcbClass.getMethod("getLrecl");
			_DCB_deleteDCB = this.dcbClass.getMethod("deleteDCB");
			_DCB_saveDCB = this.dcbClass.getMethod("saveDCB");
			_DCB_getOrientation = this.dcbClass.getMethod("getOrientation");
			_DCB_getRecordMinimum = this.dcbClass.getMethod("getRecordMinimum");
			_DCB_getRecordMaximum = this.dcbClass.getMethod("getRecordMaximum");
			_DCB_getRecordFormat = this.dcbClass.getMethod("getRecordFormat");
			_DCB_getProtocol = this.dcbClass.getMethod("getProtocol");
			_DCB_setOrientation = this.dcbClass.getMethod("setOrientation", String.class);
			_DCB_setRecordFormat = this.dcbClass.getMethod("setRecordFormat", String.class);
			// The key setters take boxed Integer[] and Boolean[] arrays, so values must be built
			// as wrapper arrays and not as int[] or boolean[].
			_DCB_setKeyOffset = this.dcbClass.getMethod("setKeyOffset",Integer[].class);
			_DCB_setKeyLength = this.dcbClass.getMethod("setKeyLength",Integer[].class);
			_DCB_setAltKeyOffsets = this.dcbClass.getMethod("setAltKeyOffsets", Integer[].class);
			_DCB_setAltKeyLengths = this.dcbClass.getMethod("setAltKeyLengths", Integer[].class);
			_DCB_setAltKeyDuplicates = this.dcbClass.getMethod("setAltKeyDuplicates", Boolean[].class);
			_DCB_setAltKeyGroups = this.dcbClass.getMethod("setAltKeyGroups",Integer[].class);
			_DCB_setRecordMinimum = this.dcbClass.getMethod("setRecordMinimum",Integer.class);
			_DCB_setRecordMaximum = this.dcbClass.getMethod("setRecordMaximum",Integer.class);
			_DCB_removeProtocol = this.dcbClass.getMethod("removeProtocol", String.class);
			_DCB_addProtocol = this.dcbClass.getMethod("addProtocol", String.class);
			_DCB_setCharset = this.dcbClass.getMethod("setCharset", String.class);
			_DCB_setDatasetName = this.dcbClass.getMethod("setDatasetName", String.class);
			_DCB_setDatasetNamePath = this.dcbClass.getMethod("setDatasetNamePath", String.class);
		} catch (Exception e1) {
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e1 );
			return;
		}

		// The form lives in its own application-modal shell on the current display; FillLayout
		// lets the single wrapper composite fill it.
		dcbShell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE );
		dcbShell.setLayout(new FillLayout());

		dcbShell.setText("Transform Data");
		Composite wrapperComposite = new Composite(dcbShell, SWT.NONE);
		wrapperComposite.setLayout(new GridLayout(1, false));
		
		// Four-column grid filled in creation order. The key tree spans two columns and five rows,
		// and the bare new Label calls fill empty cells, so adding or moving a widget shifts every
		// cell after it.
		Group dcddatArea = new Group(wrapperComposite, SWT.NONE);
		dcddatArea.setLayout(new GridLayout(4, false));
		GridData grdDCDArea = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1);
		grdDCDArea.widthHint = 800;
		grdDCDArea.heightHint = 200;
		dcddatArea.setLayoutData(grdDCDArea);
		dcddatArea.setText("Output Data Control Block");
		
		Label lblOrientation = new Label(dcddatArea, SWT.NONE);
		lblOrientation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrientation.setText("Orientation:");
		
		orientationCmb = new Combo(dcddatArea, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData grdCmbOrient = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		grdCmbOrient.heightHint = 15;
		grdCmbOrient.widthHint = 158;
		orientationCmb.setLayoutData(grdCmbOrient);

		orientationCmb.setItems(ORIENTATION_VALUES);
		// Rejects an insertion whose text contains any non-digit, e.g. "12a" is refused whole.
		// Deletions carry empty text and always pass. In SWT, Verify also fires for setText, so
		// programmatic values must be digits too.
		final Listener numericVerifyListener = new Listener() {
			public void handleEvent(Event e) {
				/* A masked edit text field -- only Integers allowed */
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		// Accepts only y, Y, n or N. Lowercase input is later uppercased when the edit is
		// committed.
		final Listener yesnoVerifyListener = new Listener() {
			public void handleEvent(Event e) {
				/* A masked edit text field -- only Y or N allowed */
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if(chars[i] != 'y' && chars[i] != 'Y' && chars[i] != 'n'  && chars[i] != 'N') {
						e.doit = false;
						return;
					}

				}
			}
		};
		
		final Label lblKeyinfo = new Label(dcddatArea, SWT.NONE);
		lblKeyinfo.setText("Key Info:");
		
		// Empty cell placeholder that keeps the grid aligned.
		new Label(dcddatArea, SWT.NONE);
		Label lblRecordformat = new Label(dcddatArea, SWT.NONE);
		lblRecordformat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		lblRecordformat.setText("Record Format:");
		
		recFormatCmb = new Combo(dcddatArea, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);
		
		// Holds two fixed roots. Primary children are [offset,length] rows. Alternate children are
		// either single keys [offset,length,dup] or "Composite" nodes whose parts share the
		// composite's duplicates flag. Column 0 holds a summary that is rebuilt after each edit.
		keyTree = new Tree(dcddatArea, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData grdKeyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 5);
		grdKeyTree.widthHint = 300;
		keyTree.setLayoutData(grdKeyTree);
		
		// Listeners test identity against these two fields to tell roots from keys, so the roots
		// are never deleted or edited.
		primaryItem = new TreeItem(keyTree, 0);
		primaryItem.setText("Primary");
		alternateItem = new TreeItem(keyTree, 0);
		alternateItem.setText("Alternate") ;
		
		
		// Right-click menu for the key tree; menuShown enables items to match the current
		// selection.
		final Menu keyPopupMenu = new Menu(keyTree);
		keyTree.setMenu(keyPopupMenu);

		MenuItem addKeyMenu = new MenuItem(keyPopupMenu, SWT.NONE);
		addKeyMenu.setText("Add");
		MenuItem deleteKeyMenu = new MenuItem(keyPopupMenu, SWT.NONE);
		deleteKeyMenu.setText("Delete");
		MenuItem addCompKeyMenu = new MenuItem(keyPopupMenu, SWT.NONE);
		addCompKeyMenu.setText("Add Composite");
		MenuItem expandAllMenu = new MenuItem(keyPopupMenu, SWT.NONE);
		expandAllMenu.setText("Expand All");
		MenuItem collapseAllMenu = new MenuItem(keyPopupMenu, SWT.NONE);
		collapseAllMenu.setText("Collapse All");


		TreeColumn column1 = new TreeColumn(keyTree, SWT.NONE);
		column1.setWidth(130);
		column1.setText("Key");
		TreeColumn column2 = new TreeColumn(keyTree, SWT.NONE);
		column2.setWidth(50);
		column2.setText("Offset");
		TreeColumn column3 = new TreeColumn(keyTree, SWT.NONE);
		column3.setWidth(53);
		column3.setText("Length");
		TreeColumn column4 = new TreeColumn(keyTree, SWT.NONE);
		column4.setWidth(105);
		column4.setText("Duplicates");
		
		// Delete is offered only for entries below the two fixed roots, and Add Composite only on
		// Alternate or its direct children. With nothing selected both stay disabled.
		keyPopupMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
			
				// Both items are reset first so that enablement from an earlier opening does not
				// carry over.
				deleteKeyMenu.setEnabled(false);	
				addCompKeyMenu.setEnabled(false);


				TreeItem parent;
				TreeItem[] items = keyTree.getSelection();
				if(items.length == 0)
					return;
				parent = items[0];
				if((parent != primaryItem)&&(parent != alternateItem)){
					deleteKeyMenu.setEnabled(true);	
				} 
				if( ( parent == alternateItem)||(parent.getParentItem() ==alternateItem)){
					addCompKeyMenu.setEnabled(true);	
				}

			} 
		}); 

		// Inserts a default key near the selection. On a root it is appended last; on a row it
		// goes right after that row under the same parent. A row inside a composite therefore gets
		// a new part in the same composite.
		addKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) { 
				TreeItem parent = keyTree.getSelection()[0];
				TreeItem newParent = null;

				int pos = 0;
				if(parent == primaryItem) {
					newParent = primaryItem;
					pos =primaryItem.getItemCount();
				} else if(parent.getParentItem() == primaryItem) {
					newParent = primaryItem;
					pos = newParent.indexOf(parent) + 1;
				} else if(parent == alternateItem) {
					newParent = alternateItem;
					pos =alternateItem.getItemCount();
				} else if(parent.getParentItem() == alternateItem) {
					newParent = alternateItem;
					pos = newParent.indexOf(parent) + 1;
				} else  {
					// Only composite parts reach here, since every other row is a root or a direct
					// child of one; the new part goes right after the selected part.
					newParent = parent.getParentItem();
					pos = newParent.indexOf(parent) + 1;

				}


				TreeItem newItem = new TreeItem(newParent, 0, pos);

				// Defaults are offset 0 and length 1, the same values the cell editor restores
				// when a field is cleared. Only direct children of Alternate get a fourth
				// Duplicates cell, N.
				if( newParent ==alternateItem ) { 
					newItem.setText(new String[] { "[0,1,N]", "0", "1", "N" });
				} else {
					newItem.setText(new String[] { "[0,1]","0", "1" });
				}
				keyTree.showItem(newItem);

			}
		});

	
		// Runs only when menuShown enabled it, i.e. on Alternate or one of its direct children. It
		// inserts a Composite node with duplicates N and one default part, so a new composite
		// never starts empty.
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem parent;
				TreeItem[] items = keyTree.getSelection();

				parent = items[0];
				TreeItem newParent = null;

				int pos = 0;

				if(parent == alternateItem ){
					newParent = alternateItem;
					pos = alternateItem.getItemCount();
				} else if (parent.getParentItem() ==alternateItem){
					newParent = alternateItem;
					pos = newParent.indexOf(parent) + 1;

				}
				TreeItem newItem = new TreeItem(newParent, 0, pos);
				newItem.setText("Composite");
				newItem.setText(3, "N");
				// The first part of the new composite: three cells with no duplicates flag, since
				// the composite holds it.
				newItem = new TreeItem(newItem, 0);
				newItem.setText(new String[] { "[0,1]","0", "1" });
				keyTree.showItem(newItem);

			}
		});

		// Direct children of a root, including whole composites, are removed outright. For a
		// composite part, the composite itself is removed when this part is its only child, so no
		// empty composite is left.
		deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem parent;
				TreeItem[] items = keyTree.getSelection();
				parent = items[0];
				TreeItem parentItem = null;
				

				parentItem = parent.getParentItem();
				if((parentItem ==  primaryItem) || (parentItem ==  alternateItem))
					parent.dispose();
				else {
					// getItemCount() - 1 == 0 means the selected part is the composite's last
					// remaining child; e.g. with one part the composite goes, with two only the
					// part goes.
					if( (parentItem.getItemCount() -1)== 0) {
						parentItem.dispose();
					}
					else{
						parent.dispose();
					}

				} 

			} 
		});
		// Only roots that have children are passed on; setTreeState then recurses into every
		// nested level.
		expandAllMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				for (TreeItem item : keyTree.getItems()) {
					if(item.getItemCount() > 0)
						setTreeState(item, true);
				}
			}
		});
		// Mirror of Expand All, collapsing from the deepest level upward.
		collapseAllMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				for (TreeItem item : keyTree.getItems()) {
					if(item.getItemCount() > 0)
						setTreeState(item, false);
				}	
			}
		});

		// One TreeEditor is reused for every edit; each edit creates a fresh Text and places it
		// over the clicked cell.
		TreeEditor editor = new TreeEditor(keyTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		keyTree.addMouseListener(new MouseListener() { 

			public void mouseDoubleClick(MouseEvent arg0) {
			}

			// Records position and button for the Selection listener, which cannot get either from
			// its own event.
			public void mouseDown(MouseEvent e) {
				TransformDialog.this.xcursor = e.x;
				TransformDialog.this.ycursor = e.y;
				TransformDialog.this.mouseButton = e.button;

			}

			public void mouseUp(MouseEvent e1) { 
			}

		});


		// Opens an inline editor on the clicked cell of a key row, after filtering out the cells
		// that are not editable.
		keyTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {

				// Only button 1 opens an editor, so selecting a row with the right button to open
				// the menu does not start an edit.
				if(TransformDialog.this.mouseButton != 1 )
					return;


				// Identify the selected row
				final TreeItem item = (TreeItem) e.item;
				final int column;
				int column1 = 1;


				if (item == null) 
					return;

				// Roots have no values to edit.
				if(item == primaryItem || item == alternateItem) 
					return;


				// Column 0 is the summary built from the other columns, so it is never edited
				// directly.
				if(item.getBounds(0).contains(TransformDialog.this.xcursor , TransformDialog.this.ycursor)) 
					return;

				// Duplicates is editable only on direct children of Alternate (single keys and
				// composites); primary rows and composite parts carry no flag.
				if(item.getBounds(3).contains(TransformDialog.this.xcursor , TransformDialog.this.ycursor) ) {
					if(item.getParentItem() != alternateItem)
						return;
				}

				// A click outside columns 1 and 2 is treated as column 3; the guard above has
				// already ruled out column 3 where it is not allowed.
				if(item.getBounds(1).contains(TransformDialog.this.xcursor , TransformDialog.this.ycursor) ) 
					column1 = 1;
				else if(item.getBounds(2).contains(TransformDialog.this.xcursor , TransformDialog.this.ycursor) ) 
					column1 = 2;
				else
					column1 = 3;

				// A row with children under Alternate is a composite, whose offset and length
				// cells are empty, so only its Duplicates cell may be edited.
				if(item.getItemCount() > 0) {

					if(item.getParentItem() == alternateItem)  {
						if(column1 != 3)
							return;
					}
				} 

				// A new Text is made for each edit and disposed when the edit ends, so two edits
				// never share one widget.
				TransformDialog.this.editorText = new Text(keyTree, SWT.NONE);
				// Final copy so the inner listener can read the column.
				column = column1;

				Listener textListener = new Listener() {
					public void handleEvent(final Event e) {
						switch (e.type) {
						// Commits on focus loss. Empty or "0" becomes the column default: offset
						// 0, length 1, duplicates N. So a length cleared or set to 0 is stored as
						// 1, and a length can never be 0.
						case SWT.FocusOut:
							if(TransformDialog.this.editorText.getText().isEmpty() ||  TransformDialog.this.editorText.getText().equals("0"))	{
								if(column==1) 
									item.setText(column,"0");
								else if (column == 2)
									item.setText(column, "1");
								else
									item.setText(column, "N");
							} else {

								// Uppercasing turns y into Y, the only value saveUIToDCB treats as
								// true.
								item.setText(column, TransformDialog.this.editorText.getText().toUpperCase());
							}
							TransformDialog.this.editorText.dispose(); 
							// Rebuilds the summary. Single alternate keys show three values, e.g.
							// offset 4, length 8, dup Y gives "[4,8,Y]". Composites keep
							// "Composite", and primary rows and composite parts show
							// [offset,length].
							if(item.getParentItem() == alternateItem) {
								if(item.getItemCount() == 0)
									item.setText( 0, "["+item.getText(1) + "," + item.getText(2) + "," + item.getText(3)+  "]") ;
							}else 
								item.setText( 0, "["+item.getText(1) + "," + item.getText(2) +  "]") ;

							break;
						// Return writes the typed text and falls into the Escape branch. Escape
						// keeps the old cell value unless the editor text is empty or "0", in
						// which case it writes the column default.
						case SWT.Traverse:
							switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
								item.setText(column, TransformDialog.this.editorText.getText().toUpperCase());
								// FALL THROUGH
							case SWT.TRAVERSE_ESCAPE:
								if(TransformDialog.this.editorText.getText().isEmpty() ||  TransformDialog.this.editorText.getText().equals("0")) {
									if(column==1)
										item.setText( column, "0");
									else if (column == 2)
										item.setText( column, "1");
									else
										item.setText( column, "N");
								}
								TransformDialog.this.editorText.dispose();
								// Cancels the traversal so that Return or Escape only ends the
								// edit and is not passed on to the window.
								e.doit = false; 
								if(item.getParentItem() == alternateItem) {
									if(item.getItemCount() == 0)
										item.setText( 0, "["+item.getText(1) + "," + item.getText(2) + "," + item.getText(3)+ "]") ;
								} else 
									item.setText( 0, "["+item.getText(1) + "," + item.getText(2) +"]") ;
								break;
							}
							break;
						}
					}
				};

				TransformDialog.this.editorText.addListener(SWT.FocusOut, textListener);
				TransformDialog.this.editorText.addListener(SWT.Traverse, textListener);

				// Offset and length take digits only. Duplicates is limited to one Y or N
				// character.
				if(column != 3) 
					TransformDialog.this.editorText.addListener(SWT.Verify, numericVerifyListener);	
				else {
					TransformDialog.this.editorText.setTextLimit(1);
					TransformDialog.this.editorText.addListener(SWT.Verify, yesnoVerifyListener);
				}

				// The editor starts with the cell's current text, fully selected, so typing
				// replaces it.
				editor.setEditor(TransformDialog.this.editorText, item, column);
				TransformDialog.this.editorText.setText(item.getText(column));
				TransformDialog.this.editorText.selectAll();
				TransformDialog.this.editorText.setFocus();

			}
		});



		// Record minimum; it is enabled or disabled by the record format listener and by
		// loadDCBToUI.
		Label lblRecmin = new Label(dcddatArea, SWT.NONE);
		GridData gd_lblRecmin = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblRecmin.heightHint = 17;
		lblRecmin.setLayoutData(gd_lblRecmin);
		lblRecmin.setText("Rec Min:");
		
		recMin = new Text(dcddatArea, SWT.BORDER);
		GridData gd_text_2 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_text_2.heightHint = 13;
		gd_text_2.widthHint = 46;
		recMin.setLayoutData(gd_text_2);
		recMin.addListener(SWT.Verify, numericVerifyListener);
		
		Label lblRecmax = new Label(dcddatArea, SWT.NONE);
		GridData gd_lblRecmax = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_lblRecmax.heightHint = 13;
		lblRecmax.setLayoutData(gd_lblRecmax);
		lblRecmax.setText("Rec Max:");
		
		// Record maximum; its digit filter is attached near the end of the constructor.
		recMax  = new Text(dcddatArea, SWT.BORDER);
		GridData gd_text_3 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_text_3.widthHint = 46;
		gd_text_3.heightHint = 13;
		recMax 	.setLayoutData(gd_text_3);
		

		final Label lblKeyLen = new Label(dcddatArea, SWT.NONE);
		GridData gd_lblKeyLen = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		lblKeyLen.setLayoutData(gd_lblKeyLen);
		lblKeyLen.setText("Key Len:");
		
		// Key length for NUMBERED datasets, shown only while NUMBERED is selected.
		lenText = new Text(dcddatArea, SWT.BORDER);
		GridData gd_text_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text_1.widthHint = 46;
		lenText.setLayoutData(gd_text_1);
		lenText.addListener(SWT.Verify, numericVerifyListener);
		
		Label lblCharset = new Label(dcddatArea, SWT.NONE);
		lblCharset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCharset.setText("Charset:");
		
		// Read-only combo preset to ASCII_CHARSET; saveUIToDCB writes its text unchanged.
		charsetCombo = new Combo(dcddatArea, SWT.READ_ONLY);
		charsetCombo.setItems(new String[]{ASCII_CHARSET, IBM_CHARSET});
		GridData gd_charsetCmb = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		charsetCombo.setLayoutData(gd_charsetCmb);
		charsetCombo.setText(ASCII_CHARSET);
		
		Label lblProtocol = new Label(dcddatArea, SWT.NONE);
		lblProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblProtocol.setText("Protocol:");
		
		// The empty entry means no protocol. loadDCBToUI picks an entry by searching the DCB's
		// protocol string, and saveUIToDCB adds the chosen one.
		protocolCombo = new Combo(dcddatArea, SWT.READ_ONLY);		
		protocolCombo.setItems(new String[] {"" , "EC", "MF", "MF3", "MF8", "CISAM", "DISAM","EISAM", "AS400" , "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB"});
		GridData gd_protocolCmb = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		protocolCombo.setLayoutData(gd_protocolCmb);
		
		Button dcdFileLoadBtn = new Button(dcddatArea, SWT.NONE);
		// Replaces the current DCB with one picked in DCBLookUpDialog. The old instance is
		// unlocked before the lookup and again after it, then a new instance is built for the
		// chosen name and path, loaded into the form and unlocked.
		dcdFileLoadBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DCBLookUpDialog dcbLookUpDialog = new DCBLookUpDialog(new Shell(), SWT.NONE);
				try {
					if(_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);
					if(dcbLookUpDialog.OpenDialog()) {
						if(_DCBObject != null)
							_DCB_unlockDCB.invoke(_DCBObject);
						Constructor <?> dcbConst =  dcbClass.getConstructor(String.class, String.class, boolean.class);
						_DCBObject = dcbConst.newInstance(dcbLookUpDialog.dsnName, dcbLookUpDialog.dsnPath, true);

						datanameText.setText(dcbLookUpDialog.dsnName);
						// Setting the location fires its modify listener, which overwrites the
						// name just set with the uppercased last segment of the path.
						datalocText.setText(dcbLookUpDialog.dsnPath);
						loadDCBToUI();
						_DCB_unlockDCB.invoke(_DCBObject);
					}
				} catch (InvocationTargetException e1) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", e1.getTargetException() );
				} catch (Exception e3) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", e3 );
				}
			}
		});
		dcdFileLoadBtn.setText("Load DCB Info...");
		// Empty cells that complete the last grid row.
		new Label(dcddatArea, SWT.NONE);
		new Label(dcddatArea, SWT.NONE);
		
		// Second area. The wrapper has one column, so it sits below the DCB group; a two-column
		// grid with no margins or spacing holds the run options.
		Composite rightComposite = new Composite(wrapperComposite, SWT.NONE );
		GridLayout cmpGrid = new GridLayout(2, false);
		cmpGrid.marginWidth = 0;
		cmpGrid.marginHeight = 0;
		cmpGrid.verticalSpacing = 0;
		cmpGrid.horizontalSpacing = 0;
		rightComposite.setLayout(cmpGrid);
		GridData grdRightComposite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		grdRightComposite.widthHint = 428;
		rightComposite.setLayoutData(grdRightComposite);
		
		Composite composite2 = new Composite(rightComposite, SWT.NONE);
		composite2.setLayout(new GridLayout(6, false));
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
		
		new Label(composite2, SWT.NONE);
		Label lblDatafilename = new Label(composite2, SWT.NONE);
		lblDatafilename.setText("Datafile Name:");
		
		// Read-only; its value always comes from the location listener or from code.
		datanameText = new Text(composite2, SWT.BORDER);
		GridData gd_datanameText = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_datanameText.widthHint = 105;
		datanameText.setLayoutData(gd_datanameText);
		datanameText.setEditable(false);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		
		Label lblDatafilelocation = new Label(composite2, SWT.NONE);
		lblDatafilelocation.setText("Datafile Location:");
		
		datalocText = new Text(composite2, SWT.BORDER);
		GridData gd_datalocText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_datalocText.widthHint = 376;
		datalocText.setLayoutData(gd_datalocText);
		// Derives the dataset name from the location: the text after the last '/', or after the
		// last '\' when there is no '/', uppercased. E.g. "/data/out/cust.dat" gives "CUST.DAT",
		// and "abc" gives "ABC".
		datalocText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int pos = TransformDialog.this.datalocText.getText().lastIndexOf('/');
				if(pos == -1)
					pos = TransformDialog.this.datalocText.getText().lastIndexOf('\\');
				if( pos == -1) 
					TransformDialog.this.datanameText.setText(TransformDialog.this.datalocText.getText().toUpperCase());
				else 
					TransformDialog.this.datanameText.setText(TransformDialog.this.datalocText.getText().substring(pos + 1).toUpperCase());
			}
		});
		Button fileOpenBtn = new Button(composite2, SWT.NONE);
		fileOpenBtn.setText("...");
		// Opens a file chooser prefilled with the current location. Cancel returns null and leaves
		// the location unchanged.
		fileOpenBtn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				FileDialog dialog = new FileDialog (Display.getCurrent().getActiveShell(),SWT.OPEN );
				dialog.setText ("Select Data File");
				dialog.setFilterPath (null);
				dialog.setFilterExtensions (new String [] {"*.*"});
				dialog.setFileName (TransformDialog.this.datalocText.getText());
				final String name = dialog.open ();
				if (name != null && !name.isEmpty()) {
					TransformDialog.this.datalocText.setText (name);
				}
			}
		});
		
		new Label(composite2, SWT.NONE);
		connBttn = new Button(composite2, SWT.NONE);
		connBttn.setText("VDB/VSQL Conn...");
		new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
		
		vdbvsqldesc = new Label(composite2, SWT.WRAP);
		GridData gd_vdbvsqldesc = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 3);
		gd_vdbvsqldesc.verticalIndent = 4;
		vdbvsqldesc.setLayoutData(gd_vdbvsqldesc);

		// Opens SqlConnDialog with the editor's class loader. On confirm, it keeps the connection
		// values and driver info for beginTransForm and shows driver info plus the first value.
		connBttn.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event e) {
				SqlConnDialog dlg = new SqlConnDialog(editorClassLoader, false);
				if (dlg.OpenDialog()) {
					sqlconnValues = dlg.connValues;
					driverInfo = dlg.driverInfo;
					vdbvsqldesc.setText(driverInfo + "\n" + sqlconnValues[0]);
				}
			}
			
		});
		
		new Label(composite2, SWT.NONE);
		
		// Spacer spanning all six columns.
		Label lblSeparatingSache = new Label(composite2, SWT.NONE);
		GridData gd_lblSeparatingSache = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		gd_lblSeparatingSache.heightHint = 31;
		lblSeparatingSache.setLayoutData(gd_lblSeparatingSache);
		new Label(composite2, SWT.NONE);
		
		Label lblNewLabel_2 = new Label(composite2, SWT.NONE);
		lblNewLabel_2.setText("Records to Convert:");
		// Each radio enables only its own input fields. All is preselected at the end of the
		// constructor, and countText, fromText and toText start disabled.
		allRadioBttn = new Button(composite2, SWT.RADIO);
		allRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		allRadioBttn.setText("All");
		GridData gd_allRadioBttn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_allRadioBttn);
		
		
		
		GridData gd_label_10 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_10);
		
		countRadioBttn = new Button(composite2, SWT.RADIO);
		countRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(true);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		countRadioBttn.setText("Count");
		countText = new Text(composite2, SWT.BORDER);
		countText.setEnabled(false);
		countText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		GridData gd_label_8 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_8);
		
		GridData gd_label_5 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_5);
		rangeRadioBttn = new Button(composite2, SWT.RADIO);
		rangeRadioBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(false);
				fromText.setEnabled(true);
				toText.setEnabled(true);
			}
		});
		rangeRadioBttn.setText("Range");
		
		// Row holding the range's from field, a "to" label and the to field.
		Composite composite = new Composite(composite2, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		
		fromText = new Text(composite, SWT.BORDER);
		fromText.setEnabled(false);
		
		Label label_2 = new Label(composite, SWT.NONE);
		label_2.setText("  to  ");
		label_2.setAlignment(SWT.CENTER);
		
		toText = new Text(composite, SWT.BORDER);
		toText.setEnabled(false);
		
		GridData gd_label_6 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_6);
		new Label(composite2, SWT.NONE);
		
		// Counters handed to beginTransForm together with the buttons.
		Label recReadlblNewLabel_3 = new Label(composite2, SWT.NONE);
		recReadlblNewLabel_3.setText("Records read:");
		readLabel = new Label(composite2, SWT.NONE);
		readLabel.setText("0");
		GridData gd_readLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		readLabel.setLayoutData(gd_readLabel);
		
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		
		Label lblRecWriteRec = new Label(composite2, SWT.NONE);
		lblRecWriteRec.setText("Records written:");
		writeLabel = new Label(composite2, SWT.NONE);
		writeLabel.setText("0");
		GridData gd_writeLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		writeLabel.setLayoutData(gd_writeLabel);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		
		Label lblRecWriteDups = new Label(composite2, SWT.NONE);
		lblRecWriteDups.setText("Duplicates written:");
		lblDupslabel = new Label(composite2, SWT.NONE);
		lblDupslabel.setText("0");
		GridData gd_lblDupslabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		lblDupslabel.setLayoutData(gd_lblDupslabel);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		new Label(composite2, SWT.NONE);
		
		// Shows the log path and its browse button only while checked; Start requires a path
		// whenever this is checked.
		logBttn = new Button(composite2, SWT.CHECK);
		logBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(TransformDialog.this.logBttn.getSelection()) {
					TransformDialog.this.logText.setVisible(true);
					TransformDialog.this.logBrowseBttn.setVisible(true);	
				} else {
					TransformDialog.this.logText.setVisible(false);
					TransformDialog.this.logBrowseBttn.setVisible(false);	

				}
			}
		});
		logBttn.setText("Log file:");
		
		// Read-only, so the log path can only come from the browse button.
		logText = new Text(composite2,  SWT.BORDER | SWT.READ_ONLY);
		logText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		logText.setVisible(false);
		
		logBrowseBttn = new Button(composite2, SWT.NONE);
		logBrowseBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog (Display.getCurrent().getActiveShell(),SWT.OPEN );
				dialog.setText ("Select log File");
				dialog.setFilterPath (null);
				dialog.setFilterExtensions (new String [] {"*.*"});
				// Suggests a log name built from the output dataset name plus "_logfile".
				dialog.setFileName (TransformDialog.this.datanameText.getText() + "_logfile");
				final String name = dialog.open ();
				if (name != null && !name.isEmpty()) {
					TransformDialog.this.logText.setText (name);
				}
			}
		});
		logBrowseBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		logBrowseBttn.setText("...");
		logBrowseBttn.setVisible(false);
		new Label(composite2, SWT.NONE);
		
		GridData gd_label_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_1);
		
		new Label(composite2, SWT.NONE);
		startBttn = new Button(composite2, SWT.NONE);
		startBttn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
		startBttn.setText("Start");
		// Validates in order and returns at the first failure before touching the DCB; only then
		// does it save the DCB and start the conversion.
		startBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if(TransformDialog.this.logBttn.getSelection() && TransformDialog.this.logText.getText().isEmpty()){
					MessageDialog.openError(null, TRANSFORM_TITLE,"Log file not specified");
					return;
				}

				// Reset on every Start so that All passes 0 and 0 even after an earlier Count or
				// Range run.
				TransformDialog.this.recTo = 0;
				TransformDialog.this.recFrom = 0;
				PrintWriter logWriter = null;

				if(TransformDialog.this.countRadioBttn.getSelection()) {
					// The count is stored in recFrom and must be non-empty and non-zero; the
					// assignment happens inside the condition.
					if (TransformDialog.this.countText.getText().isEmpty() || (TransformDialog.this.recFrom=Integer.valueOf(TransformDialog.this.countText.getText()))==0){
						MessageDialog.openError(null, TRANSFORM_TITLE,"Invalid count value");
						return;
					}
				}
				// From must be strictly below to, e.g. 5 to 5 is refused and 5 to 9 stores 5 and
				// 9; both fields are assigned inside the condition.
				if(TransformDialog.this.rangeRadioBttn.getSelection()) {
					if(TransformDialog.this.fromText.getText().isEmpty() || TransformDialog.this.toText.getText().isEmpty() 
							|| ((TransformDialog.this.recFrom = Integer.valueOf( TransformDialog.this.fromText.getText()))>=(TransformDialog.this.recTo = Integer.valueOf(TransformDialog.this.toText.getText())))) {
						MessageDialog.openError(null, TRANSFORM_TITLE,"Invalid range value");
						return;
					}
				}

				if(TransformDialog.this.datanameText.getText().isEmpty()){
					MessageDialog.openError(null, TRANSFORM_TITLE,"Invalid output dataset name");
					return;
				}
				if(TransformDialog.this.datalocText.getText().isEmpty()){
					MessageDialog.openError(null, TRANSFORM_TITLE,"Invalid output dataset location");
					return;
				}
				
				// Exact string comparison with the input path from openDialog.
				if(TransformDialog.this.datalocText.getText().equals(TransformDialog.this.inDsnPath)) {
					MessageDialog.openError(null, TRANSFORM_TITLE,"Input/Output file names match");
					return;
				}
				
				// A "VDB:" or "VSQL:" prefix selects that protocol and strips the text up to the
				// first colon, e.g. "VDB:custdb" becomes location "custdb". The setText fires the
				// location listener, so the name becomes "CUSTDB".
				if(TransformDialog.this.datalocText.getText().startsWith("VDB:")) {
					TransformDialog.this.protocolCombo.setText("VDB");
					String val = TransformDialog.this.datalocText.getText();
					int pos = val.indexOf(':'); 
					val = val.substring(pos+1);
					TransformDialog.this.datalocText.setText(val);
				} else if(TransformDialog.this.datalocText.getText().startsWith("VSQL:")) {
					TransformDialog.this.protocolCombo.setText("VSQL");
					String val = TransformDialog.this.datalocText.getText();
					int pos = val.indexOf(':'); 
					val = val.substring(pos+1);
					TransformDialog.this.datalocText.setText(val);
				}
				
				// The tree is visible only for INDEXED, so a primary key is required only then;
				// alternate keys stay optional.
				if(TransformDialog.this.keyTree.isVisible() && TransformDialog.this.primaryItem.getItemCount() == 0) {
					MessageDialog.openError(null, TRANSFORM_TITLE,"Primary key not specified");
					return;
				}

				// lenText is visible only for NUMBERED, where a non-zero key length is required.
				if(TransformDialog.this.lenText.isVisible() && (TransformDialog.this.lenText.getText().isEmpty() || Integer.parseInt(TransformDialog.this.lenText.getText())==0)) {
					MessageDialog.openError(null, TRANSFORM_TITLE,"Relative key value not specified");
					return;
				}

				// The minimum is enabled for V formats, or when the load left it enabled, and is
				// then required.
				if(recMin.isVisible() && recMin.isEnabled()&& TransformDialog.recMin.getText().isEmpty()) {
					MessageDialog.openError(null, TRANSFORM_TITLE,"Minimum record length not specified");
					return;
				}

				try {

					// Buttons are switched before any DCB work so that Start cannot be pressed
					// twice while a run is starting.
					btnStop.setEnabled(true);
					startBttn.setEnabled(false);
					exitBttn.setEnabled(false);
				
					// Name and path are set before saving so that the saved DCB describes the
					// output dataset and not the input.
					_DCB_setDatasetName.invoke(_DCBObject, TransformDialog.this.datanameText.getText());
					_DCB_setDatasetNamePath.invoke(_DCBObject,TransformDialog.this.datalocText.getText());
				

					saveUIToDCB();
					
					// Saved and unlocked before the conversion starts.
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);

					if(TransformDialog.this.logBttn.getSelection()) {
						// Opens the log file named in logText for writing in ISO-8859-1.
						logWriter = new PrintWriter(TransformDialog.this.logText.getText(), "ISO-8859-1");
					}
					
					// On false, buttons are restored and the log gets a failure line and is
					// closed. On true, nothing is reset here, and the writer stays with
					// beginTransForm.
					if(!TransformDialog.this.editorView.beginTransForm(readLabel, writeLabel, lblDupslabel, startBttn, btnStop, exitBttn, driverInfo, sqlconnValues, TransformDialog.this.datanameText.getText(), TransformDialog.this.datalocText.getText(), recFrom, recTo, logWriter)) {
						btnStop.setEnabled(false);
						startBttn.setEnabled(true);
						exitBttn.setEnabled(true);
						if(logWriter != null) {
							logWriter.println("Conversion failed:");
							logWriter.close();
						}
					}

				} catch (InvocationTargetException e1) {
					// Shows the DCB's own exception and re-enables Start and Exit.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e1.getTargetException());
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				} catch (Exception e1) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e1 );
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				} 


			}
		});
		
		btnStop = new Button(composite2, SWT.NONE);
		btnStop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only raises stopConversionJob on the editor view; it neither waits nor changes
				// any button here.
				TransformDialog.this.editorView.stopConversionJob = true;
			}
		});
		GridData gd_btnStop = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);

		btnStop.setLayoutData(gd_btnStop);
		btnStop.setText("Stop");
		btnStop.setEnabled(false);

		GridData gd_label_3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		new Label(composite2, SWT.NONE).setLayoutData(gd_label_3);
		
		exitBttn = new Button(composite2, SWT.NONE);
		GridData gd_exitBttn = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		gd_exitBttn.widthHint = 50;
		exitBttn.setLayoutData(gd_exitBttn);
		exitBttn.setText("Exit");

		// Digit filters are attached here, after every text field exists.
		countText.addListener(SWT.Verify, numericVerifyListener);
		fromText.addListener(SWT.Verify, numericVerifyListener);
		toText.addListener(SWT.Verify, numericVerifyListener);
		TransformDialog.recMax .addListener(SWT.Verify, numericVerifyListener);
		// Writes the shell size back into the caller's array, unlocks the DCB and closes the
		// shell, which ends the event loop in openDialog.
		exitBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				if(TransformDialog.this.dcbEditSize != null)
					TransformDialog.this.dcbEditSize[0] = dcbShell.getSize();

				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e1) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", e1 );
				}
				
				dcbShell.close();
			}
		});


		// Every RECFORMAT_VALUES entry starts with F, V or U, so each choice lands in one branch.
		// F disables the minimum only, V enables both, and U disables both.
		recFormatCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(TransformDialog.this.recFormatCmb.getText().startsWith("F")) {
					recMin.setEnabled(false);
					TransformDialog.recMax .setEnabled(true);
				} else if( TransformDialog.this.recFormatCmb.getText().startsWith("V") ) {
					recMin.setEnabled(true);
					TransformDialog.recMax .setEnabled(true);
				} else if(TransformDialog.this.recFormatCmb.getText().startsWith("U") ) {
					recMin.setEnabled(false);
					TransformDialog.recMax .setEnabled(false);
				}
			}
		});    


		// The visibility set here decides both the Start checks and which key data saveUIToDCB
		// writes. NUMBERED also resets the key length to "1".
		orientationCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(TransformDialog.this.orientationCmb.getText().equals("INDEXED")){

					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					TransformDialog.this.lenText.setVisible(false);
				}
				else if(TransformDialog.this.orientationCmb.getText().equals("NUMBERED")) {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					TransformDialog.this.lenText.setVisible(true);
					TransformDialog.this.lenText.setText("1");

				} else {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					TransformDialog.this.lenText.setVisible(false);
				}
			}
		});    


		// setSelection fires no selection event; the count and range fields are already disabled,
		// so the form stays consistent.
		allRadioBttn.setSelection(true);


	}

	/**
	 * Copies the widgets into _DCBObject through the reflected setters. Key sections are written
	 * according to which widgets are visible, so the orientation listener's visibility choices
	 * decide what is saved. Numeric fields go through parseInt/valueOf, so an empty offset or length
	 * text throws NumberFormatException, which the caller reports; an empty max is saved as null.
	 */
	private void saveUIToDCB() throws Exception {
		Object saveLengths[] = null;
		Object saveOffsets[] = null;
		Object altLengths[] = null;
		Object altoffsets[] = null;
		Object altKeyGroups[] = null;
		Object altKeyDuplicates[] = null;

		// split(" ")[0] keeps the code, e.g. "FB - Fixed block" gives "FB"; orientation values
		// have no spaces and pass through unchanged.
		_DCB_setOrientation.invoke(_DCBObject, TransformDialog.this.orientationCmb.getText().split(" ")[0]);
		_DCB_setRecordFormat.invoke(_DCBObject,TransformDialog.this.recFormatCmb.getText().split(" ")[0]);


		// INDEXED: one offset and length per primary row, in tree order. E.g. rows [0,4] and
		// [10,2] give offsets {0,10} and lengths {4,2}.
		if(TransformDialog.this.keyTree.isVisible()){
			saveOffsets = new Integer[TransformDialog.this.primaryItem.getItemCount()];
			saveLengths = new Integer[TransformDialog.this.primaryItem.getItemCount()];

			int pos = 0;
			for (TreeItem subItem : TransformDialog.this.primaryItem.getItems()){
				((Integer[])saveOffsets)[pos] = Integer.parseInt(subItem.getText(1));
				((Integer[])saveLengths)[pos] = Integer.parseInt(subItem.getText(2));
				pos++;
			}

			// The array is wrapped in Object[] so that invoke passes it as one argument instead of
			// spreading it as the varargs list.
			_DCB_setKeyOffset.invoke(_DCBObject, new Object[] {(Integer[])saveOffsets});
			_DCB_setKeyLength.invoke(_DCBObject, new Object[] {(Integer[])saveLengths});
		}
		else if(TransformDialog.this.lenText.isVisible()){
			// The (Object) cast makes the null array one null argument rather than a null argument
			// list.
			_DCB_setKeyOffset.invoke(_DCBObject, (Object)saveOffsets);
			_DCB_setKeyLength.invoke(_DCBObject, new Object[] {new Integer[] {Integer.valueOf(TransformDialog.this.lenText.getText())}});
		} else { 
			_DCB_setKeyOffset.invoke(_DCBObject, (Object)saveOffsets);
			_DCB_setKeyLength.invoke(_DCBObject, (Object)saveLengths);
		}


		// ALT KEYS
		if(TransformDialog.this.keyTree.isVisible() && TransformDialog.this.alternateItem.getItemCount() > 0){

			// Counts flat entries: each single key adds one and each composite adds its parts.
			// E.g. one single plus a two-part composite gives 3.
			int numKeys = 0;
			for (TreeItem subItem : TransformDialog.this.alternateItem.getItems()){

				if(subItem.getItemCount() > 0) {
					numKeys += subItem.getItemCount();
				} else
					numKeys ++;
			}

			altoffsets = new Integer[numKeys];
			altLengths = new Integer[numKeys];
			altKeyDuplicates = new Boolean[numKeys];
			altKeyGroups = new Integer[numKeys];

			// Singles get group -1 and their own flag. Composite parts get the composite's index
			// (from 0) and its flag. E.g. single (2,3,Y), composite N {(0,4),(8,2)}, composite Y
			// {(20,1)} give offsets {2,0,8,20}, groups {-1,0,0,1}, dups {true,false,false,true}.
			int pos = 0;
			int groupNum  = 0;
			for (TreeItem subItem : TransformDialog.this.alternateItem.getItems()){
				if(subItem.getItemCount() == 0) {
					((Integer[])altoffsets)[pos] = Integer.valueOf(subItem.getText(1));
					((Integer[])altLengths)[pos] = Integer.valueOf(subItem.getText(2));
					((Boolean[])altKeyDuplicates)[pos] = subItem.getText(3).equals("Y");
					((Integer[])altKeyGroups)[pos] = -1;
					pos++;
				} else {
					// Read once from the composite row and applied to every part.
					boolean duplicates = subItem.getText(3).equals("Y");
					for (TreeItem comsubItem : subItem.getItems()){
						((Integer[])altoffsets)[pos] = Integer.valueOf(comsubItem.getText(1));
						((Integer[])altLengths)[pos] = Integer.valueOf(comsubItem.getText(2));
						((Boolean[])altKeyDuplicates)[pos] = duplicates;
						((Integer[])altKeyGroups)[pos] = groupNum;
						pos++;
					}
					groupNum++;
				}
			}

			_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] {(Integer[])altoffsets});
			_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] {(Integer[])altLengths});
			_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] {(Boolean[])altKeyDuplicates});
			_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] {(Integer[])altKeyGroups});
		} 
		else
		{
			_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object)altoffsets);
			_DCB_setAltKeyLengths.invoke(_DCBObject, (Object)altLengths);
			_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object)altKeyDuplicates);
			_DCB_setAltKeyGroups.invoke(_DCBObject, (Object)altKeyGroups);
		}

		// The minimum is saved only while enabled; F or U formats, or a load that found none, save
		// null.
		if(recMin.isEnabled())
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
		else
			_DCB_setRecordMinimum.invoke(_DCBObject, (Integer)null);
		// An empty maximum is saved as null.
		if(TransformDialog.recMax .getText().isEmpty())
			_DCB_setRecordMaximum.invoke(_DCBObject, (Integer)null);
		else
			_DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(TransformDialog.recMax .getText()));

		// lastProtocol must already be set by loadDCBToUI; the loaded protocol is removed before
		// the combo's choice is added.
		if(!lastProtocol.isEmpty())	
			_DCB_removeProtocol.invoke(_DCBObject, lastProtocol);		 
		if(!TransformDialog.this.protocolCombo.getText().isEmpty())
			_DCB_addProtocol.invoke(_DCBObject, TransformDialog.this.protocolCombo.getText());

		// The charset combo is read-only, so its text is always one of the two offered names.
		_DCB_setCharset.invoke(_DCBObject,TransformDialog.this.charsetCombo.getText());
		
	}

	/**
	 * Depth-first: children that have children are handled first, then current itself, so every
	 * level below current ends in the same state; leaves are untouched.
	 */
	private void setTreeState(TreeItem current, boolean expanded) {
		for (TreeItem subItem : current.getItems()){
			if(subItem.getItemCount() > 0) {
				setTreeState(subItem, expanded);
			}
		}
		current.setExpanded(expanded);
	}

	/**
	 * Opens the shell without loading a DCB or setting editorView, and blocks until the shell is
	 * disposed.
	 */
	public void openDialog2() {

		dcbShell.open();
		dcbShell.pack();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {		
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Stores the input dataset and editor view, rejects a blank name or path, and sizes the shell
	 * from dcbBounds[0] or by packing. It then builds a DCB for the input dataset, loads it into
	 * the form, and blocks in the event loop until the shell closes.
	 */
	public void openDialog(RecordEditorView editorView, String dsnName, String dsnPath, Point[] dcbBounds) {


		inDsnName = dsnName;
		inDsnPath = dsnPath;
		 this.editorView  =editorView;

		// Returns before opening the shell, so nothing is shown.
		if(dsnName == null || dsnPath == null || dsnName.isEmpty() || dsnPath.isEmpty()){
			MessageDialog.openError(null, TRANSFORM_TITLE,"Dataset name/path cannot be blank");
			return;
		}
		
		dcbShell.open();
		if(dcbBounds[0] == null)
			dcbShell.pack();
		else
			dcbShell.setSize(dcbBounds[0]);
		// The caller's array is kept so Exit can write the final size into element 0.
		this.dcbEditSize = dcbBounds;
		try {
			// The constructor is looked up only here, so a missing constructor shows up when the
			// dialog opens.
			Constructor <?> dcbConst =  dcbClass.getConstructor(String.class, String.class, boolean.class);
			_DCBObject = dcbConst.newInstance(dsnName, dsnPath, true);
			datanameText.setText(dsnName);
			// Fires the location listener, which sets the name to the uppercased last path
			// segment.
			datalocText.setText(dsnPath);
			loadDCBToUI();
			_DCB_unlockDCB.invoke(_DCBObject);
		} catch (Exception e) {
			// On failure the error is shown but the shell stays open, and _DCBObject may still be
			// null.
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", e );
		}

		// Blocks until Exit or closing the window disposes the shell.
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {		
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return ;
	}

	/**
	 * Fills the form from _DCBObject: orientation, keys, record limits, record format, protocol
	 * and charset, in that order.
	 */
	private void loadDCBToUI() throws Exception {

		TreeItem newParent = null;

		// Children are cleared but the roots kept, so repeated loads do not pile up keys.
		primaryItem.removeAll();
		alternateItem.removeAll();

		// A read-only Combo's setText takes effect only for text equal to an item. The change
		// fires the orientation listener, which sets visibility and for NUMBERED writes "1" into
		// lenText; the loaded length below then replaces it.
		if(_DCB_getOrientation.invoke(_DCBObject) != null)
			orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
		if((boolean)_DCB_isIndexed.invoke(_DCBObject)) {
			Object offsets = _DCB_getKeyOffset.invoke(_DCBObject);
			Object lengths = _DCB_getKeyLength.invoke(_DCBObject);
			if( offsets != null && lengths != null) {
				Integer[] saveOffsets = (Integer[])offsets;
				Integer[] saveLengths = (Integer[])lengths;
				// lengths is read at the same index as offsets, so the two arrays are expected to
				// have equal length.
				for(int i=0; i<saveOffsets.length; i++) {
					TreeItem item = new TreeItem(primaryItem, 0);
					item.setText(new String[] {"[" + saveOffsets[i] + "," + saveLengths[i] + 
							"]" ,saveOffsets[i].toString(), saveLengths[i].toString()});
				}
			}

			Object altoffsets = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] saveAltoffsets = null;

			if(altoffsets != null) 
				saveAltoffsets = (Integer[])altoffsets;

			if( altoffsets != null && saveAltoffsets.length > 0) {
				Integer[] altLengths = (Integer[])_DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] altDuplicates = (Boolean[])_DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] altGroups = (Integer[])_DCB_getAltKeyGroups.invoke(_DCBObject);
				newParent = alternateItem;
				TreeItem item;

				// Rebuilds composites from group numbers: -1 goes straight under Alternate, and a
				// change of group starts a new Composite whose flag comes from its first part.
				// E.g. groups {-1,0,0,1} give a single, a two-part composite and a one-part
				// composite.
				int lastGroup = -1;
				for(int i=0; i<saveAltoffsets.length; i++) {
					// Only consecutive equal group numbers share a composite; the same number
					// appearing again later starts another one.
					if((altGroups[i] != lastGroup) || (altGroups[i] == -1)) {
						lastGroup = altGroups[i];
						if(altGroups[i] == -1){
							newParent = alternateItem;
						} else {
							newParent = new TreeItem(alternateItem, 0);
							newParent.setText("Composite");
							newParent.setText(3, (altDuplicates[i]?"Y":"N"));
						}
					}

					item = new TreeItem(newParent, 0);
					if( newParent == alternateItem) {
						item.setText(new String[] { "[" + saveAltoffsets[i] +"," + altLengths[i] + "," +(altDuplicates[i]?"Y":"N") + "]", saveAltoffsets[i].toString(), altLengths[i].toString() , (altDuplicates[i]?"Y":"N")});
					} else {

						item.setText(new String[] { "[" + saveAltoffsets[i] +"," + altLengths[i] +"]", saveAltoffsets[i].toString(), altLengths[i].toString() });
					}
				}
			}

			// Expands every level so the loaded keys are visible.
			for(TreeItem item: this.keyTree.getItems()) {
				if(item.getItemCount() > 0)
					setTreeState(item, true);
			}
		}
		else if((boolean)_DCB_isNumbered.invoke(_DCBObject)) {
			Object lengths = _DCB_getKeyLength.invoke(_DCBObject);
			if(lengths != null) {
				Integer[] saveLengths = (Integer[])lengths;
				lenText.setText(saveLengths[0].toString());
			}
		}

		// A missing minimum disables the field. The record format set below can change this again
		// through the record format listener.
		if(_DCB_getRecordMinimum.invoke(_DCBObject) != null)
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
		else
			recMin.setEnabled(false);
		if(_DCB_getRecordMaximum.invoke(_DCBObject) != null)
			TransformDialog.recMax .setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());

		String segments[] = null;
		
		if(_DCB_getRecordFormat.invoke(_DCBObject) != null) { 
			// Appending a space makes the prefix match exact, e.g. "F " finds "F - Fixed" and
			// skips "FB - Fixed block"; an unknown code leaves the combo unchanged.
			String inputRecordFormat = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
			for(String format : RECFORMAT_VALUES) {
				if(format.startsWith(inputRecordFormat)){ 	
					TransformDialog.this.recFormatCmb.setText(format);
					break;
				}
			}
		}
		// Checks each non-empty entry E in combo order for "E:" within the protocol string; the
		// first match is selected and remembered in lastProtocol.
		String protocols = (String)_DCB_getProtocol.invoke(_DCBObject);
		lastProtocol = "";
		
		if(protocols != null && !protocols.isEmpty()) {
			for(String format  : TransformDialog.this.protocolCombo.getItems()) {
				if(!format.isEmpty()) {
					if(protocols.contains(format + ":")) {
						lastProtocol = format;
						TransformDialog.this.protocolCombo.setText(format);
						break;
					}
				}
			} 	
		} else { 
			// No protocol in the DCB selects the empty entry.
			TransformDialog.this.protocolCombo.setText(lastProtocol);
		}
		
		
		// Falls back to ISO-8859-1 when the DCB has no charset.
		if((String)_DCB_getCharset.invoke(_DCBObject) != null)		
			charsetCombo.setText((String)_DCB_getCharset.invoke(_DCBObject));
		else
			charsetCombo.setText("ISO-8859-1");
	}
	
}
