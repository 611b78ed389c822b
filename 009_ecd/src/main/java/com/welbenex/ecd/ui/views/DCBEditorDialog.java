/*
 * Builds a modal SWT dialog for editing a data control block object whose class is passed in and
 * used only through reflection. The constructor resolves each needed method by name, then builds
 * the combos, text fields and a key tree and wires their listeners. OpenDialog must be called
 * next: it opens the shell, creates the block object for a dataset and member, and copies its
 * values into the widgets through loadDCBToUI. Save checks the form, copies the widgets back
 * through saveUIToDCB, then saves and unlocks. Delete and Close unlock and close, and each exit
 * button records the shell size in the caller's array.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.lang.reflect.Method;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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

/**
 * All widgets and method handles are set up by the constructor. If a method lookup fails there,
 * the constructor returns before any widget exists, so dcbShell stays null.
 */
public class DCBEditorDialog {
	/**
	 * Protocol name matched from the block when it was loaded, or empty if none matched.
	 * saveUIToDCB compares it with the combo to decide whether to remove the old protocol and add
	 * the new one.
	 */
	private String lastProtocol = null;
	/**
	 * Minimum record length field. The record format listener enables it only for variable
	 * formats, and saveUIToDCB writes its value only while it is enabled.
	 */
	private static Text recMin;
	/**
	 * Maximum record length field. It is disabled for the U format, and an empty value is written
	 * back as null.
	 */
	private static Text recMax;
	/**
	 * Key length field used for the NUMBERED orientation. It is visible only then, and its
	 * visibility selects the key branch in saveUIToDCB.
	 */
	private Text  lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Button saveDCB;
	private Combo charsetCombo;
	private Combo protocolCombo;
	/**
	 * Text control of the in-place cell editor open over the key tree. A new one is created for
	 * each edit and disposed when the edit ends.
	 */
	private Text editorText;
	
	/**
	 * Position of the last mouse press in the tree. The selection listener tests it against cell
	 * bounds to find which column was clicked.
	 */
	int xcursor=0, ycursor=0;
	/**
	 * Fixed top-level rows of the key tree. Children of primaryItem are primary key segments.
	 * Children of alternateItem are either single alternate keys or Composite groups whose own
	 * children are segments.
	 */
	TreeItem primaryItem, alternateItem;
  Tree keyTree;
  /**
   * Button of the last mouse press. Only a press with button 1 lets a selection open the cell
   * editor.
   */
  int mouseButton = 0; 
  /**
   * The caller's size array, stored by OpenDialog. The exit buttons write the current shell size
   * into slot 0 so a later open can reuse it.
   */
  private Point[] dcbEditSize;

  /**
   * Orientation choices. Index 0 shows the key tree, index 3 shows the key length field, and every
   * other value hides both.
   */
  private final static String[] ORIENTATION_VALUES = { "INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL" };
  /**
   * Each label starts with its format code followed by a space. loadDCBToUI matches on that
   * prefix, and saveUIToDCB stores the text before the first space, e.g. FB - Fixed block is
   * stored as FB.
   */
  private final static String[] RECFORMAT_VALUES = { "F - Fixed", "V - Variable", "U - Unknown", "FB - Fixed block", "VB - Variable block",
                                               "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned", "FBA - Fixed Block ASA", "VBA - Variable Block ASA" };


	static String DCB_TITLE = "Data Control Block";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "IBM-1047";

	Shell dcbShell;
	Class<?> dcbClass = null;
	/**
	 * Block instance created by each OpenDialog call; every reflected method below is invoked on
	 * it.
	 */
	Object _DCBObject;
	
	/**
	 * Handles resolved once from dcbClass. getMethod needs exact parameter types, so each setter
	 * must take exactly the type named in the constructor, e.g. Integer[] for key offsets and
	 * Boolean[] for duplicates.
	 */
	Method	_DCB_unlockDCB,
					_DCB_getDatasetName, _DCB_exists, _DCB_toStringArray,
					_DCB_getAltKeyOffsets, _DCB_getAltKeyLengths, _DCB_getAltKeyDuplicates, _DCB_getAltKeyGroups,
					_DCB_getCharset,
					_DCB_isIndexed, _DCB_isNumbered, _DCB_isCharset, _DCB_getKeyOffset, _DCB_getKeyLength,
					_DCB_getLrecl,
					_DCB_deleteDCB, _DCB_saveDCB,
					_DCB_getOrientation, _DCB_getRecordMinimum, _DCB_getRecordMaximum, _DCB_getRecordFormat,
					_DCB_getProtocol,
					_DCB_setOrientation, _DCB_setRecordFormat,
					_DCB_setKeyOffset, _DCB_setKeyLength, _DCB_setAltKeyOffsets, _DCB_setAltKeyLengths,
					_DCB_setAltKeyDuplicates, _DCB_setAltKeyGroups,
					_DCB_setRecordMinimum, _DCB_setRecordMaximum,
					_DCB_removeProtocol, _DCB_addProtocol,
					_DCB_setCharset;
	

  /**
   * cls must provide every public method looked up below with those exact signatures. The shell is
   * built here but not opened; OpenDialog opens it.
   */
  public DCBEditorDialog(Class<?> cls) {
  	
  	dcbClass = cls;
  	
  	// Any lookup failure, such as a missing method, is caught below. An error dialog is shown and
  	// construction stops before any widget is created.
  	try {
  		_DCB_unlockDCB				= dcbClass.getMethod("unlockDCB");
  		_DCB_getDatasetName		= dcbClass.getMethod("getDatasetName");
  		_DCB_exists						= dcbClass.getMethod("exists", String.class, String.class);
  		_DCB_toStringArray		= dcbClass.getMethod("toStringArray");
  		
  		_DCB_getAltKeyOffsets = dcbClass.getMethod("getAltKeyOffsets");
  		_DCB_getAltKeyLengths = dcbClass.getMethod("getAltKeyLengths");
  		_DCB_getAltKeyDuplicates = dcbClass.getMethod("getAltKeyDuplicates");
  		_DCB_getAltKeyGroups = dcbClass.getMethod("getAltKeyGroups");
  		
  		_DCB_getCharset				= dcbClass.getMethod("getCharset");
  		
  		_DCB_isIndexed				= dcbClass.getMethod("isIndexed");
  		_DCB_isNumbered				= dcbClass.getMethod("isNumbered");
  		_DCB_isCharset				= dcbClass.getMethod("isCharset", String.class);
  		_DCB_getKeyOffset			= dcbClass.getMethod("getKeyOffset");
  		_DCB_getKeyLength			= dcbClass.getMethod("getKeyLength");
  		
  		_DCB_getLrecl					= dcbClass.getMethod("getLrecl");
  		_DCB_deleteDCB				= dcbClass.getMethod("deleteDCB");
  		_DCB_saveDCB					= dcbClass.getMethod("saveDCB");
   		
  		_DCB_getOrientation		= dcbClass.getMethod("getOrientation");
  		_DCB_getRecordMinimum	= dcbClass.getMethod("getRecordMinimum");
  		_DCB_getRecordMaximum	= dcbClass.getMethod("getRecordMaximum");
  		_DCB_getRecordFormat	= dcbClass.getMethod("getRecordFormat");
  		
  		_DCB_getProtocol			= dcbClass.getMethod("getProtocol");
  		
  		_DCB_setOrientation				= dcbClass.getMethod("setOrientation", String.class);
  		_DCB_setRecordFormat			= dcbClass.getMethod("setRecordFormat", String.class);
  		// Key offset and length setters take arrays holding one entry per key segment, in the same
  		// order.
  		_DCB_setKeyOffset					= dcbClass.getMethod("setKeyOffset", Integer[].class);
  		_DCB_setKeyLength					= dcbClass.getMethod("setKeyLength", Integer[].class);
  		_DCB_setAltKeyOffsets			= dcbClass.getMethod("setAltKeyOffsets", Integer[].class);
  		_DCB_setAltKeyLengths			= dcbClass.getMethod("setAltKeyLengths", Integer[].class);
  		_DCB_setAltKeyDuplicates	= dcbClass.getMethod("setAltKeyDuplicates", Boolean[].class);
  		_DCB_setAltKeyGroups			= dcbClass.getMethod("setAltKeyGroups", Integer[].class);
  		
  		_DCB_setRecordMinimum			= dcbClass.getMethod("setRecordMinimum", Integer.class);
  		_DCB_setRecordMaximum			= dcbClass.getMethod("setRecordMaximum", Integer.class);
  		_DCB_removeProtocol				= dcbClass.getMethod("removeProtocol", String.class);
  		_DCB_addProtocol					= dcbClass.getMethod("addProtocol", String.class);
  		_DCB_setCharset						= dcbClass.getMethod("setCharset", String.class);
  		
  	} catch (Exception e) {
      ECErrorDialog.openError(DCB_TITLE, "Initialization Failure", e);
      // After this return dcbShell and all widget fields are still null.
      return;
    }
  	
		// The shell is application-modal and resizable. FillLayout makes the single composite fill
		// it.
		dcbShell = new Shell(Display.getCurrent(), SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setText("Data Control Block");

		Composite composite = new Composite(dcbShell, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		// SWT Code - Begin
		final Group group = new Group(composite, SWT.NONE);
		// Four grid columns. Each row is a label and its field, with the key tree on the right
		// spanning two columns and five rows.
		group.setLayout(new GridLayout(4, false));
		GridData gd_group = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1);
		gd_group.widthHint = 755;
		gd_group.heightHint = 200;
		group.setLayoutData(gd_group);
		group.setText("Data Control Block");

		final Label orientationLabel = new Label(group, SWT.NONE);
		orientationLabel.setLayoutData(
				new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		orientationLabel.setText("Orientation:");

		orientationCmb = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_orientationCmb = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_orientationCmb.heightHint = 15;
		gd_orientationCmb.widthHint = 158;
		orientationCmb.setLayoutData(gd_orientationCmb);
		orientationCmb.setItems(ORIENTATION_VALUES);
		
    // Cancels any insertion that contains a non-digit, so typed or pasted text must be all digits.
    // A deletion carries empty text and passes. E.g. pasting 12a sets doit to false and nothing is
    // inserted.
    final Listener numericVerifyListener = new Listener() {
      public void handleEvent(Event e) {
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

    // Accepts only y, Y, n or N. The duplicates editor also sets a text limit of 1, and the
    // committed value is upper-cased.
    final Listener yesnoVerifyListener = new Listener() {
      public void handleEvent(Event e) {
        String string = e.text;
        char[] chars = new char[string.length()];
        string.getChars(0, chars.length, chars, 0);
        for (int i = 0; i < chars.length; i++) {
          if (!(chars[i] == 'y' ||chars[i] == 'Y' || chars[i] == 'n' ||chars[i] == 'N')) {
          	e.doit = false;
          	return;
          }
        }
      }
    };
 
    final Label lblKeyinfo = new Label(group, SWT.NONE);
    lblKeyinfo.setText("Key Info:");

    // Empty label filling the fourth column of the first row, so the record format row starts in
    // column one.
    new Label(group, SWT.NONE);
		final Label recFormatLabel = new Label(group, SWT.NONE);
		recFormatLabel.setLayoutData(
				new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		recFormatLabel.setText("Record Format:");
		recFormatCmb = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);

    keyTree = new Tree(group, SWT.FULL_SELECTION | SWT.BORDER);
    keyTree.setLinesVisible(true);
    keyTree.setHeaderVisible(true);
    GridData gdkeyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 5);
    gdkeyTree.widthHint = 300;
    keyTree.setLayoutData(gdkeyTree);
    
    // The Primary and Alternate rows are created once here. loadDCBToUI clears only their
    // children.
    primaryItem = new TreeItem(keyTree, 0);
    primaryItem.setText("Primary");
    alternateItem = new TreeItem(keyTree, 0);
    alternateItem.setText("Alternate");

    final Menu menu = new Menu(keyTree);
    keyTree.setMenu(menu);

    MenuItem addKeyMenu = new MenuItem(menu, SWT.NONE);
    addKeyMenu.setText("Add");
    
    MenuItem deleteKeyMenu = new MenuItem(menu, SWT.NONE);
    deleteKeyMenu.setText("Delete");
    
    MenuItem addCompKeyMenu = new MenuItem(menu, SWT.NONE);
    addCompKeyMenu.setText("Add Composite");
    
    MenuItem expandAllMenu = new MenuItem(menu, SWT.NONE);
    expandAllMenu.setText("Expand All");
    
    MenuItem collapseAllMenu = new MenuItem(menu, SWT.NONE);
    collapseAllMenu.setText("Collapse All");
    
    // Column indexes are fixed: 0 is the label, 1 the offset, 2 the length and 3 the duplicates
    // flag. The editor and saveUIToDCB read cells by these indexes.
    TreeColumn column0 = new TreeColumn(keyTree, SWT.NONE);
    column0.setWidth(130);
    column0.setText("Key");
    TreeColumn column1 = new TreeColumn(keyTree, SWT.NONE);
    column1.setWidth(50);
    column1.setText("Offset");
    TreeColumn column2 = new TreeColumn(keyTree, SWT.NONE);
    column2.setWidth(53);
    column2.setText("Length");
    TreeColumn column3 = new TreeColumn(keyTree, SWT.NONE);
    column3.setWidth(105);
    column3.setText("Duplicates");

    // Enablement is recomputed each time the menu opens. Delete is enabled only for non-root rows,
    // and Add Composite only on Alternate or one of its direct children. Add is never disabled
    // here.
    menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				deleteKeyMenu.setEnabled(false);
				addCompKeyMenu.setEnabled(false);
				if (keyTree.getSelectionCount() == 0) return;
				TreeItem treeItem = keyTree.getSelection()[0];
				if ((treeItem != primaryItem) && (treeItem != alternateItem))
					deleteKeyMenu.setEnabled(true);
				if (treeItem == alternateItem || treeItem.getParentItem() == alternateItem)
					addCompKeyMenu.setEnabled(true);
			}
    });

    // Inserts a new key after the selected row in the same parent, or at the end when a root row
    // is selected. Alternate keys get offset 0, length 1 and duplicates N. Primary keys and
    // composite members get only offset 0 and length 1.
    addKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem treeItem = keyTree.getSelection()[0];
				TreeItem treeParent = null;
				int treePos = 0;
				if (treeItem == primaryItem) {
					treeParent = primaryItem;
					treePos = primaryItem.getItemCount();
				} else if (treeItem.getParentItem() == primaryItem) {
					treeParent = primaryItem;
					treePos = treeParent.indexOf(treeItem) + 1;
				} else if (treeItem == alternateItem) {
					treeParent = alternateItem;
					treePos = alternateItem.getItemCount();
				} else if (treeItem.getParentItem() == alternateItem) {
					treeParent = alternateItem;
					treePos = treeParent.indexOf(treeItem) + 1;
				} else {
					// The selected row is a composite member, so the new segment goes right after
					// it inside the same Composite.
					treeParent = treeItem.getParentItem();
					treePos = treeParent.indexOf(treeItem) + 1;
				}
				TreeItem item = new TreeItem(treeParent, 0, treePos);
				if (treeParent == alternateItem) {
					// Column 0 holds the label built from the other cells, here
					// [offset,length,duplicates].
					item.setText(new String[] {"[0,1,N]", "0", "1", "N"});
				} else {
					item.setText(new String[] {"[0,1]", "0", "1"});
				}
				keyTree.showItem(item);
			}
		});

    // Adds a Composite group under Alternate, after the selected child or at the end, with
    // duplicates N and one default segment of offset 0 and length 1.
    addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem treeItem = keyTree.getSelection()[0];
				TreeItem treeParent = null;
				int treePos = 0;
				if (treeItem == alternateItem) {
					treeParent = alternateItem;
					treePos = alternateItem.getItemCount();
				} else if (treeItem.getParentItem() == alternateItem) {
					treeParent = alternateItem;
					treePos = treeParent.indexOf(treeItem) + 1;
				}
				TreeItem item = new TreeItem(treeParent, 0, treePos);
					item.setText("Composite");
					item.setText(3, "N");
				TreeItem subItem = new TreeItem(item, 0);
					subItem.setText(new String[] {"[0,1]", "0", "1"});

				keyTree.showItem(subItem);
			}
		});

    // Deleting the only member of a Composite removes the whole Composite, so no empty group
    // remains. Otherwise only the selected row is removed, and disposing a Composite also removes
    // its members.
    deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem treeItem = keyTree.getSelection()[0];
				TreeItem treeParent = treeItem.getParentItem();
				if (treeParent != primaryItem && treeParent != alternateItem && treeParent.getItemCount() == 1)
					treeParent.dispose();
				else
					treeItem.dispose();
			}
		});

    // Expands every root row that has children, including nested Composites, through setTreeState.
    expandAllMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (TreeItem t : keyTree.getItems()) {
					if (t.getItemCount() > 0)
						setTreeState(t, true);
				}
			}
		});

    collapseAllMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (TreeItem t : keyTree.getItems()) {
					if (t.getItemCount() > 0)
						setTreeState(t, false);
				}
			}
		});

    // One TreeEditor is reused for every cell edit. grabHorizontal stretches the text control to
    // the cell width.
    final TreeEditor editor = new TreeEditor(keyTree);
    editor.horizontalAlignment = SWT.LEFT;
    editor.grabHorizontal = true;

    // Only mouseDown matters. It records the position and button that the selection listener,
    // which fires afterwards, reads.
    keyTree.addMouseListener(new MouseListener() {
      public void mouseDoubleClick(MouseEvent event) {
      }

      public void mouseDown(MouseEvent event) {
      	xcursor = event.x;
      	ycursor = event.y;
      	mouseButton = event.button; 
      }

      public void mouseUp(MouseEvent event) {
      }
    });

    // Opens an in-place editor on the clicked cell of a key row. Root rows and column 0 are never
    // edited. Column 3 is editable only on direct children of Alternate, and on a Composite only
    // column 3 can be edited.
    keyTree.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
      	if (mouseButton != 1) return;
      	
        final TreeItem item = (TreeItem) event.item;
        if (item != null) {
        	if (item == primaryItem || item == alternateItem) return;
        	if (item.getBounds(0).contains(xcursor, ycursor)) return;
        	if ((item.getBounds(3).contains(xcursor, ycursor)) && (item.getParentItem() != alternateItem)) return;
          // Any click position not inside column 1 or 2 is treated as column 3.
          final int column;
        	if (item.getBounds(1).contains(xcursor, ycursor))
        		column = 1;
        	else if (item.getBounds(2).contains(xcursor, ycursor))
        		column = 2;
        	else
        		column = 3;
        	if ((item.getItemCount() > 0) && (item.getParentItem() == alternateItem) && (column != 3)) return;
          editorText = new Text(keyTree, SWT.NONE);
          Listener textListener = new Listener() {
            public void handleEvent(final Event event) {
              switch (event.type) {
              // Losing focus commits the edit. Blank or 0 becomes the column default (0, 1 or N);
              // otherwise the upper-cased text is stored. The text is read before dispose because
              // a disposed SWT widget cannot be queried.
              case SWT.FocusOut:
            		if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {	// Blank or zero falls back to the column default
            			if (column == 1)
            				item.setText(column, "0");
            			else if (column == 2)
            				item.setText(column, "1");
            			else
            				item.setText(column, "N");
            		}
            		else
              		item.setText(column, editorText.getText().toUpperCase());
            		editorText.dispose();
            		// Composite rows keep their Composite label, and only leaf alternate keys get
            		// the three-part label. E.g. offset 4 and length 8 under Primary give [4,8],
            		// and under Alternate with Y give [4,8,Y].
            		if (item.getParentItem() == alternateItem) {
            			if (item.getItemCount() == 0) {
            				item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
            			}
            		} else
            			item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
                break;
              // Escape and Return both end the edit. Return stores the typed text first. Escape
              // keeps the previous cell value unless the text is blank or 0, which still resets
              // the cell to its default. Other traversal keys return early and leave the editor
              // open.
              case SWT.Traverse:
                switch (event.detail) {
                case SWT.TRAVERSE_ESCAPE:
                	break;
                case SWT.TRAVERSE_RETURN:
                	item.setText(column, editorText.getText().toUpperCase());
                	break;
                default:
                  return;
                }
                if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {	// Blank or zero falls back to the column default
                	if (column == 1)
          					item.setText(column, "0");
                	else if (column == 2)
          					item.setText(column, "1");
                	else
          					item.setText(column, "N");
                }
                editorText.dispose();
                // Setting doit to false cancels the traversal, so the editor consumes the key.
                event.doit = false;
                if (item.getParentItem() == alternateItem) {
                	if (item.getItemCount() == 0) {
                		item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
                	}
                } else
                	item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
                break;
              }
            }
          };
          editorText.addListener(SWT.FocusOut, textListener);
          editorText.addListener(SWT.Traverse, textListener);
          // Offset and length accept digits only. Duplicates accepts a single Y or N character.
          if (column != 3)
        		editorText.addListener(SWT.Verify, numericVerifyListener);
        	else {
        		editorText.setTextLimit(1);
        		editorText.addListener(SWT.Verify, yesnoVerifyListener);
        	}
          // Places the text over the chosen cell and preloads its value. The text is selected so
          // that typing replaces it.
          editor.setEditor(editorText, item, column);
          editorText.setText(item.getText(column));
          editorText.selectAll();
          editorText.setFocus();
        }
      }
    });

    Label recMinLabel = new Label(group, SWT.NONE);
    GridData gd_recMinLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
    gd_recMinLabel.heightHint = 17;
    recMinLabel.setLayoutData(gd_recMinLabel);
    recMinLabel.setText("Rec Min:");
    
    recMin = new Text(group, SWT.BORDER);
    GridData gd_recMin = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
    gd_recMin.heightHint = 13;
    gd_recMin.widthHint = 46;
		recMin.setLayoutData(gd_recMin);
		recMin.addListener(SWT.Verify, numericVerifyListener);
		
		Label recMaxLabel = new Label(group, SWT.NONE);
		GridData gd_recMaxLabel = new GridData(131072, 128, false, false, 1, 1);
		gd_recMaxLabel.heightHint = 13;
		recMaxLabel.setLayoutData(gd_recMaxLabel);
		recMaxLabel.setText("Rec Max:");
		recMax = new Text(group, SWT.BORDER);
		
		GridData gd_recMax = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMax.widthHint = 46;
		gd_recMax.heightHint = 13;
		recMax.setLayoutData(gd_recMax);

    final Label lblKeyLen = new Label(group, SWT.NONE);
    lblKeyLen.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
    lblKeyLen.setText("Key Len:");
    lenText = new Text(group, SWT.BORDER);
    GridData gd_lenText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_lenText.widthHint = 46;
    lenText.setLayoutData(gd_lenText);
    lenText.addListener(SWT.Verify, numericVerifyListener);
    
    final Label charsetLabel = new Label(group, SWT.NONE);
    charsetLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    charsetLabel.setText("Charset:");
    // Read-only with two charsets, defaulting to ISO-8859-1 until a loaded value replaces it.
    charsetCombo = new Combo(group, SWT.READ_ONLY);
    charsetCombo.setItems(new String[] {ASCII_CHARSET, IBM_CHARSET});
    charsetCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
    charsetCombo.setText(ASCII_CHARSET);

    Label protocolLabel = new Label(group, SWT.NONE);
    protocolLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    protocolLabel.setText("Protocol:");
    // The first entry is empty, meaning no protocol. loadDCBToUI skips it when matching, and
    // saving with it selected adds nothing.
    protocolCombo = new Combo(group, SWT.READ_ONLY);
    protocolCombo.setItems(new String[] { "", "EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB"});
    protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

    Composite buttonComposite = new Composite(composite, SWT.NONE);
    buttonComposite.setLayout(new GridLayout(5, false));
    GridData gd_buttonComposite = new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1);
    gd_buttonComposite.widthHint = 221;
    gd_buttonComposite.heightHint = 34;
    buttonComposite.setLayoutData(gd_buttonComposite);

    saveDCB = new Button(buttonComposite, SWT.NONE);
    saveDCB.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
    saveDCB.setText("Save");
    saveDCB.setToolTipText("Save DCB entry and Exit");
    // Empty labels act as spacers between the three buttons in the five-column row.
    new Label(buttonComposite, SWT.NONE);
    Button deleteButton = new Button(buttonComposite, SWT.NONE);
    deleteButton.setToolTipText("Delete DCB entry and Exit");
    deleteButton.setText("Delete");
    new Label(buttonComposite, SWT.NONE);
    
    Button closeButton = new Button(buttonComposite, SWT.NONE);
    closeButton.setToolTipText("Quit");
    closeButton.setText("Close");
		// SWT Code - End
		
		recMax.addListener(SWT.Verify, numericVerifyListener);

    // Records the size, then unlocks and deletes the block. The shell closes whether or not those
    // calls threw.
    deleteButton.addListener(SWT.MouseDown, new Listener() {
      public void handleEvent(final Event e) {
        try {
        	if (dcbEditSize != null)
        		dcbEditSize[0] = dcbShell.getSize();
        	_DCB_unlockDCB.invoke(_DCBObject);
        	_DCB_deleteDCB.invoke(_DCBObject);
        } catch (Exception ex) {
	        ECErrorDialog.openError(DCB_TITLE, "MouseDown:", ex);
        }
        dcbShell.close();
      }
    });
    
    // Unlocks without saving. The shell closes even if unlock throws.
    closeButton.addListener(SWT.MouseDown, new Listener() {
      public void handleEvent(final Event e) {
        if (dcbEditSize != null)
        	dcbEditSize[0] = dcbShell.getSize();
        try {
        	_DCB_unlockDCB.invoke(_DCBObject);
        } catch (Exception ex) {
	        ECErrorDialog.openError(DCB_TITLE, "MouseDown:", ex);
        }
        dcbShell.close();
      }
    });

    // The checks run in order, and the first that fails shows a message and keeps the dialog open.
    // The key tree and length checks apply only while those widgets are visible, so a hidden
    // section never blocks saving.
    saveDCB.addListener(SWT.MouseDown, new Listener() {
      public void handleEvent(final Event e) {
      	if (orientationCmb.getText().isEmpty() || recFormatCmb.getText().isEmpty()) {
		      MessageDialog.openError(null, DCB_TITLE, "Select Orientation/Format/Protocol");
		      return;
      	}
        if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
		      MessageDialog.openError(null, DCB_TITLE, "Primary key not specified");
		      return;
        }
        // Only digits can be inserted into lenText, so parseInt receives a digit string. Both 0
        // and 000 count as not specified.
        if (lenText.isVisible() && (lenText.getText().isEmpty() || (Integer.parseInt(lenText.getText()) == 0))) {
		      MessageDialog.openError(null, DCB_TITLE, "Relative key value not specified");
		      return;
        }
        // The minimum is required only while the field is enabled, which the format listener
        // allows only for variable formats.
        if (recMin.isVisible() && recMin.isEnabled() && recMin.getText().isEmpty()) {
		      MessageDialog.openError(null, DCB_TITLE, "Minimum record length not specified");
		      return;
        }
        // Widgets are copied into the object, then it is saved, then unlocked. The shell closes
        // only if all three succeed; otherwise the error is shown and the dialog stays open.
        try {
        	if (dcbEditSize != null)
        		dcbEditSize[0] = dcbShell.getSize();
        	saveUIToDCB();
        	_DCB_saveDCB.invoke(_DCBObject);
        	_DCB_unlockDCB.invoke(_DCBObject);
        	dcbShell.close();
        } catch (Exception ex) {
	        ECErrorDialog.openError(DCB_TITLE, "MouseDown:", ex);
        }
      }
    });

    // Fixed formats disable the minimum, variable formats enable both fields, and U disables both.
    // Every label starts with F, V or U, so exactly one branch applies.
    recFormatCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (recFormatCmb.getText().startsWith("F")) {
					recMin.setEnabled(false);
					recMax.setEnabled(true);
				} else if (recFormatCmb.getText().startsWith("V")) {
					recMin.setEnabled(true);
					recMax.setEnabled(true);
				} else if (recFormatCmb.getText().startsWith("U")) {
					recMin.setEnabled(false);
					recMax.setEnabled(false);
				}
			}
   	});
    
    // Shows the key tree for INDEXED and the key length field for NUMBERED, and hides both
    // otherwise. Choosing NUMBERED also resets the key length to 1.
    orientationCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (orientationCmb.getText().equals(ORIENTATION_VALUES[0])) {
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
				} else if (orientationCmb.getText().equals(ORIENTATION_VALUES[3])) {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					lenText.setText("1");
				} else {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
				}
			}
    });
    
  }	//	DCBEditorDialog() constructor

  /**
   * Works depth first. Each descendant that has children is expanded or collapsed before the item
   * itself, so nested Composites follow their parent.
   */
  private void setTreeState(TreeItem item, boolean state) {
    for (TreeItem child : item.getItems()) {
    	if (child.getItemCount() > 0)
    		setTreeState(child, state);
    }
    item.setExpanded(state);
	}

	/**
	 * Returns false on both paths. dcbSize must hold at least one slot, and a null slot 0 means
	 * the shell is packed to its preferred size. An empty dataset name is passed to the block
	 * constructor as null.
	 */
	public boolean OpenDialog(String dsName, String memName, Point[] dcbSize) {
  	if (dsName.isEmpty()) dsName = null;
  	
		dcbShell.open();
		if (dcbSize[0] == null)
			dcbShell.pack();
		else
			dcbShell.setSize(dcbSize[0]);
		dcbEditSize = dcbSize;
		
    try {
    	// A new block object is built on each call through the public (String, String, boolean)
    	// constructor. Any failure here or in loading is shown in an error dialog.
    	_DCBObject = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(dsName, memName, true);

    	loadDCBToUI();
    	return false;
    	
    } catch (Exception e) {
      ECErrorDialog.openError(DCB_TITLE, "OpenDialog:", e);
      return false;
    }
  }
  
  /**
   * Clears all key rows, then fills each widget from the block getters. A getter returning null
   * leaves its widget unchanged, except that recMin is disabled and the charset falls back to
   * ISO-8859-1.
   */
  private void loadDCBToUI() throws Exception {
  	
    primaryItem.removeAll();
    alternateItem.removeAll();
  	// Orientation is set before the key fields are filled.
  	if (_DCB_getOrientation.invoke(_DCBObject) != null) {
  		orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
  	}
    // Primary segments come from parallel offset and length arrays, read by offset index, so
    // lengths must have at least as many entries as offsets.
    if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
    	Object intArray1 = _DCB_getKeyOffset.invoke(_DCBObject);
    	Object intArray2 = _DCB_getKeyLength.invoke(_DCBObject);
    	if (intArray1 != null && intArray2 != null) {
    		Integer[] keys1 = (Integer[]) intArray1;
    		Integer[] keys2 = (Integer[]) intArray2;
    		for (int keyIndex = 0; keyIndex < keys1.length; keyIndex++) {
    			new TreeItem(primaryItem, 0).setText(new String[] {"[" + keys1[keyIndex] + "," + keys2[keyIndex] + "]", keys1[keyIndex].toString(), keys2[keyIndex].toString()});
    		}
    	}
    	
     	Integer altOffsetsArray[] = null;
     	Object intArray = _DCB_getAltKeyOffsets.invoke(_DCBObject);
     	if (intArray != null)
     		altOffsetsArray = (Integer[]) intArray;
    	if (intArray != null && altOffsetsArray.length > 0) {
    		Integer altOffsets[] = altOffsetsArray;
    		Integer altLengths[] = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
    		Boolean altDuplicates[] = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
    		Integer altGroups[] = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);
    		TreeItem treeParent = alternateItem;
    		// Consecutive keys with the same group number form one Composite, and -1 marks a
    		// standalone key. E.g. groups [-1,0,0,1] give a standalone key, a Composite with two
    		// segments and a Composite with one. A Composite's duplicates flag comes from its
    		// first member.
    		int currentGroup = -1;
    		for (int keyIndex = 0; keyIndex < altOffsets.length; keyIndex++) {
    			if (altGroups[keyIndex] != currentGroup || altGroups[keyIndex] == -1) {
    				if (altGroups[keyIndex] == -1) {
    					treeParent = alternateItem;
    				} else {
    					treeParent = new TreeItem(alternateItem, 0);
    					treeParent.setText("Composite");
    					treeParent.setText(3, altDuplicates[keyIndex] ? "Y" : "N");
    				}
    				currentGroup = altGroups[keyIndex];
    			}
    			TreeItem item = new TreeItem(treeParent, 0);
    			if (treeParent == alternateItem)
    				item.setText(new String[] {"[" + altOffsets[keyIndex] + "," + altLengths[keyIndex] + "," + (altDuplicates[keyIndex] ? "Y" : "N") + "]",
    																	altOffsets[keyIndex].toString(), altLengths[keyIndex].toString(), altDuplicates[keyIndex] ? "Y" : "N"});
    			else
    				item.setText(new String[] {"[" + altOffsets[keyIndex] + "," + altLengths[keyIndex] + "]",
    																	altOffsets[keyIndex].toString(), altLengths[keyIndex].toString()});
    		}
    	}
     	// Once loaded, every root row with children is expanded so that all keys are visible.
     	for (TreeItem t : keyTree.getItems()) {
    		if (t.getItemCount() > 0)
    			setTreeState(t, true);
     	}
    } else if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
    	// For NUMBERED only the first key length is shown in lenText.
    	Object intArray = _DCB_getKeyLength.invoke(_DCBObject);
    	if (intArray != null) {
    		Integer[] keys = (Integer[]) intArray;
    		lenText.setText(keys[0].toString());
    	}
    }
    
    if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
    	recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
    } else {
      recMin.setEnabled(false);
    }
    if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
    	recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
    }
    String fmt = null;
    if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
    	// A space is appended so only a whole code matches. E.g. F matches F - Fixed but not FB -
    	// Fixed block. An unknown code leaves the combo unchanged.
    	fmt = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
     	for (String str: RECFORMAT_VALUES) {
     		if (str.startsWith(fmt)) {
     			recFormatCmb.setText(str);
     			break;
     		}
     	}
    }
    
    // The stored protocol is searched for a combo name followed by a colon, and the first match
    // sets both the combo and lastProtocol. E.g. a value containing CISAM: selects CISAM, and
    // because the colon is required, MF3: does not match MF.
    String protocol = (String) _DCB_getProtocol.invoke(_DCBObject);
    lastProtocol = "";
    if (protocol == null || protocol.isEmpty()) {
     	protocolCombo.setText(lastProtocol);
    } else {
     	for (final String prot: protocolCombo.getItems()) {
       	if (!prot.isEmpty() && protocol.contains(prot + ":")) {
      		lastProtocol = prot;
      		protocolCombo.setText(prot);
      		break;
       	}
     	}
    }

  	if (_DCB_getCharset.invoke(_DCBObject) != null) {
  		charsetCombo.setText((String) _DCB_getCharset.invoke(_DCBObject));
  	} else {
  		charsetCombo.setText(ASCII_CHARSET);
  	}

  }
  
  /**
   * Writes every widget back through the setters. Sections that are hidden, disabled or empty are
   * written as null.
   */
  private void saveUIToDCB() throws Exception {  
    // These locals stay null. invoke passes each one as a single null argument, which clears that
    // value.
    Object offsets1 = null;
    Object offsets2 = null;
    Object reclen5 = null;
    
  	// Only the text before the first space is stored. E.g. FB - Fixed block becomes FB, and
  	// orientation values contain no space so they pass unchanged.
  	_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);
  	_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);

  	if (keyTree.isVisible()) {
	  	Integer[] keyOffsets = new Integer[primaryItem.getItemCount()];
	  	Integer[] keyLengths = new Integer[primaryItem.getItemCount()];
	  	
	  	int keyIndex = 0;
    	for (TreeItem item : primaryItem.getItems()) {
  			keyOffsets[keyIndex] = Integer.parseInt(item.getText(1));
  			keyLengths[keyIndex] = Integer.parseInt(item.getText(2));
  			keyIndex++;
    	}
    	// The array is wrapped in Object[] so invoke passes it as one argument. Otherwise its
    	// elements would be spread as separate varargs.
    	_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffsets });
    	_DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLengths });
  	}
  	else if (lenText.isVisible()) {
    	// NUMBERED: the offset is cleared, and the length is a one-element array taken from
    	// lenText.
    	_DCB_setKeyOffset.invoke(_DCBObject, offsets1);
    	_DCB_setKeyLength.invoke(_DCBObject, new Object[] { new Integer [] { Integer.valueOf(lenText.getText()) }});
  	}
  	else {
    	_DCB_setKeyOffset.invoke(_DCBObject, offsets1);
    	_DCB_setKeyLength.invoke(_DCBObject, offsets2);
  	}

  	// Flattens the tree into four parallel arrays, counting each composite member as its own key.
  	// Keys directly under Alternate get group -1, and each Composite gets the next group index
  	// from 0, shared by all its members. E.g. one key and then a two-segment Composite give groups
  	// [-1,0,0], the format loadDCBToUI reads.
  	if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
    	int keyCount = 0;
    	for (TreeItem item : alternateItem.getItems()) {
    		if (item.getItemCount() > 0) keyCount += item.getItemCount();
    		else keyCount++;
    	}
    	
  		Integer[] altOffsets = new Integer[keyCount];
  		Integer[] altLengths = new Integer[keyCount];
  		Boolean[] altDuplicates = new Boolean[keyCount];
  		Integer[] altGroups = new Integer[keyCount];
    	int keyIndex = 0, groupIndex = 0;
    	for (TreeItem item : alternateItem.getItems()) {
    		if (item.getItemCount() == 0) {
    			altOffsets[keyIndex] = Integer.valueOf(item.getText(1));
    			altLengths[keyIndex] = Integer.valueOf(item.getText(2));
    			altDuplicates[keyIndex] = item.getText(3).equals("Y");
    			altGroups[keyIndex] = -1;
    			keyIndex++;
    		} else {
      		// Members inherit their Composite's duplicates flag, since only the Composite row can
      		// edit column 3.
      		boolean groupDups = item.getText(3).equals("Y");
      		for (TreeItem subItem : item.getItems()) {
      			altOffsets[keyIndex] = Integer.valueOf(subItem.getText(1));
      			altLengths[keyIndex] = Integer.valueOf(subItem.getText(2));
      			altDuplicates[keyIndex] = groupDups;
      			altGroups[keyIndex] = groupIndex;
      			keyIndex++;
      		}
      		groupIndex++;
    		}
    	}
    	_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] { altOffsets });
    	_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] { altLengths });
    	_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] { altDuplicates });
    	_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] { altGroups });
    } else {
    	// With the key tree hidden or no alternate keys, all four alternate arrays are cleared.
    	_DCB_setAltKeyOffsets.invoke(_DCBObject, reclen5);
    	_DCB_setAltKeyLengths.invoke(_DCBObject, reclen5);
    	_DCB_setAltKeyDuplicates.invoke(_DCBObject, reclen5);
    	_DCB_setAltKeyGroups.invoke(_DCBObject, reclen5);
    }

  	// A disabled minimum, as for fixed and U formats, is stored as null.
  	if (recMin.isEnabled()) {
  		_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
  	} else {
  		_DCB_setRecordMinimum.invoke(_DCBObject, reclen5);
  	}
  	
  	if (recMax.getText().isEmpty()) {
  		_DCB_setRecordMaximum.invoke(_DCBObject, reclen5);
  	} else {
  		_DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
  	}
  	
  	// A changed protocol is applied as a removal of the loaded one, then an addition of the new
  	// one; the case-insensitive compare skips both calls when nothing changed. E.g. a loaded empty
  	// value and a chosen MF lead only to addProtocol with MF.
  	if (!lastProtocol.equalsIgnoreCase(protocolCombo.getText())) {
  		if (!lastProtocol.isEmpty())
  			_DCB_removeProtocol.invoke(_DCBObject, lastProtocol);
  		if (!protocolCombo.getText().isEmpty())
  			_DCB_addProtocol.invoke(_DCBObject, protocolCombo.getText());
  	}

  	// The charset combo is read-only and always has a selection, so its text is stored directly.
  	_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());
  	
  }  
}
