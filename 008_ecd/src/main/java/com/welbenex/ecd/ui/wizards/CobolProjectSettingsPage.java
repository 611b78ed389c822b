/*
 * Lists the projects checked on the preceding project-import page and lets the user give each one
 * a workspace folder from which its compiler/runtime settings will be read. Each time the page is
 * shown, setVisible rebuilds the two-column table (project name, workspace location) from the
 * previous page. Column 1 is filled in by an in-place editor opened with a mouse click, or in bulk
 * by the "use import folder" and "Clear All" buttons. verifyWkSp2Proj then checks every non-blank
 * location on disk and rebuilds the name-to-path map that getProjectSettingsMap returns, so it has
 * to run before the map is read.
 */
package com.welbenex.ecd.ui.wizards;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage.ProjectRecord;

public class CobolProjectSettingsPage extends WizardPage {

	static String TITLE = "Import Elastic COBOL Compiler/Runtime Settings";
	static String DESC = "Select workspace location/s to import Elastic COBOL Compiler/Runtime settings"
			+ "for Project/s";
	private Table importTable;
	private Text importFolderText;
	/**
	 * Set when the in-place editor opens and checked to stop a second editor opening; the mouse
	 * listener clears it only when a click lands on a cell outside the location column, which also
	 * disposes the editor.
	 */
	private boolean EDIT_ACTIVE;
	private Composite editorComposite;
	private WizardProjectsImportPage importPage;
	Label importFolderLabel;
	Button useImportFolderBttn; 
	/**
	 * Maps a project name to its settings directory; filled only by verifyWkSp2Proj and cleared at
	 * the start of each run.
	 */
	HashMap<String, String> projSettingsMaps = new HashMap<String, String>();
	
	
	public CobolProjectSettingsPage(String pageName) {
		super(pageName);	
		setTitle(TITLE);
		setDescription(DESC);
		projSettingsMaps.clear();
		
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblNewLabel_1 = new Label(container, SWT.WRAP);
		GridData gd_lblNewLabel_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
		gd_lblNewLabel_1.widthHint = 427;
		gd_lblNewLabel_1.heightHint = 46;
		lblNewLabel_1.setLayoutData(gd_lblNewLabel_1);
		lblNewLabel_1.setText("To import Elastic COBOL Compiler/Runtime settings for a project,"
				+ "use the table below to specify the WorkSpace location from where the settings should be copied. "
				+ "Leave blank for projects which do not require settings to be imported.");
		
		importFolderLabel = new Label(container, SWT.NONE);
		importFolderLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		importFolderLabel.setText("Project/s Import folder:");
		
		importFolderText = new Text(container, SWT.WRAP);
		importFolderText.setEditable(false);
		GridData gd_text_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_text_1.heightHint = 38;
		importFolderText.setLayoutData(gd_text_1);
		
		useImportFolderBttn = new Button(container, SWT.NONE);
		useImportFolderBttn.setToolTipText("Set WorkSpace location to the import folder for all projects");
		useImportFolderBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		useImportFolderBttn.setText("Use import folder as WorkSpace location for all project/s ");
		// Copies the import folder text into the location cell of every row, overwriting any
		// values already there.
		useImportFolderBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				TableItem[] items = importTable.getItems();
				for (TableItem tableItem : items) {
					tableItem.setText(1, importFolderText.getText());
				}	
				
			}
		});
		
		Button clearAllBttn = new Button(container, SWT.NONE);
		clearAllBttn.setText("Clear All");
		clearAllBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		clearAllBttn.setToolTipText("Clear All WorkSpace locations");
		// Blanks the location cell of every row; at verification time blank rows are skipped and
		// get no map entry.
		clearAllBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				TableItem[] items = importTable.getItems();
				for (TableItem tableItem : items) {
					tableItem.setText(1, "");
				}	
				
			}
		});
				
				
		// FULL_SELECTION lets verifyWkSp2Proj highlight the whole failing row.
		importTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		importTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			
		importTable.setHeaderVisible(true);
		importTable.setLinesVisible(true);
		
		TableColumn tblclmnProject = new TableColumn(importTable, SWT.NONE);
		tblclmnProject.setWidth(100);
		tblclmnProject.setText("Project");
		
		TableColumn tblclmnpath = new TableColumn(importTable, SWT.NONE);
		tblclmnpath.setToolTipText("Import COBOL Settings from ");
		tblclmnpath.setWidth(536);
		tblclmnpath.setText("WorkSpace Location");	
		
	
	     // In-place editor for the WorkSpace location column
		
		final TableEditor editor = new TableEditor (importTable);
		// grabHorizontal stretches the editor composite across the full width of the cell it is
		// placed over.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Finds the cell under a left click by testing each visible row and column, then either
		// opens the location editor or closes an open one.
		importTable.addListener (SWT.MouseDown, new Listener () {
			public void handleEvent (Event event) {
				if (event.button != 1) return;
				final Rectangle area = importTable.getClientArea ();
				Point pt = new Point (event.x, event.y);
		
				// Scanning starts at the first visible row, because rows scrolled above the client
				// area cannot be under the pointer.
				int index = importTable.getTopIndex ();
				
				while (index < importTable.getItemCount ()) {
					boolean visible = false;
					final TableItem item = importTable.getItem (index);
					// Every row resets its own visible flag, so the scan stops at the first row
					// with no cell inside the client area.
					for (int i=0; i<importTable.getColumnCount (); i++) {
					 Rectangle rect = item.getBounds (i);
						if (rect.contains (pt)) {
							if(i == 1) {
						 
								// An editor is already open on some row, so the click is ignored
								// rather than stacking a second composite.
								if(EDIT_ACTIVE)
									return;
								
								EDIT_ACTIVE = true;
								editorComposite = new Composite(importTable, SWT.NONE);
								GridLayout gridLayout = new GridLayout(3, false);
								gridLayout.marginWidth = 0;
								gridLayout.marginHeight = 0;
								gridLayout.horizontalSpacing = 0;
								editorComposite.setLayout(gridLayout);
								GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
								editorComposite.setLayoutData(gd_composite);
								
								// The text only displays the current value; it is disabled, so a
								// location can be changed only through browse or clear.
								final Text text = new Text(editorComposite, SWT.NONE );	
								text.setText(item.getText(1));
								text.setEnabled(false);
								text.setLayoutData(new GridData (SWT.LEFT, SWT.FILL, true, true, 1,1));
							
									
								final Button browsebttn = new Button(editorComposite, SWT.NONE);
								browsebttn.setLayoutData(new GridData (SWT.RIGHT, SWT.FILL, false, true, 1,1));
								browsebttn.setText("...");
								browsebttn.setToolTipText("Browse for WorkSpace Locations");
								final Button delebttn = new Button(editorComposite, SWT.NONE);
								delebttn.setText("Clear");
								GridData gd_editBttn = new GridData (SWT.RIGHT, SWT.FILL, false, true, 1,1);
								gd_editBttn.heightHint = 16;
								delebttn.setLayoutData(gd_editBttn);
								delebttn.setToolTipText("Clear WorkSpace location");
								
								Composite result = editorComposite;
								
								// Closes the editor when focus leaves it or the user escapes, and
								// keeps it open while focus moves between its own controls.
								Listener fListener = new Listener() {
				
									@Override
									public void handleEvent(Event e) {
										
										Control test;
										switch (e.type) {
										case SWT.FocusOut:
											
											// The pointer location is checked instead of the new
											// focus owner: a click on the other button or on the
											// composite itself still raises FocusOut, and that
											// click must not close the editor.
											test = e.display.getCursorControl();
											if (test != null && (test.equals(delebttn) || test.equals(browsebttn)
													|| test.equals(editorComposite))) {
												break;
											}
											editorComposite.dispose();
																		
											break;
											
										case SWT.Traverse:	
											switch (e.detail) {
											// Escape disposes the editor, and doit is set to false
											// so the traversal does not go on to close the wizard
											// dialog.
											case SWT.TRAVERSE_ESCAPE:
												editorComposite.dispose();
												e.doit = false;
												break;

											// Shift-Tab out of the browse button, or Tab out of
											// the clear button, would take focus out of the
											// editor, so the editor is disposed.
											case SWT.TRAVERSE_TAB_PREVIOUS:
												test = e.display.getFocusControl();
												if(test.equals(browsebttn)) {
													editorComposite.dispose();
												}
												break;

											case SWT.TRAVERSE_TAB_NEXT:
												test = e.display.getFocusControl();
												if(test.equals(delebttn)) {
													editorComposite.dispose();
												}
												break;
												
											default:
												break;
											}
											break;
										}
									}
								};
								
								browsebttn.addListener(SWT.FocusOut, fListener);
								browsebttn.addListener(SWT.Traverse, fListener);
								delebttn.addListener(SWT.FocusOut, fListener);
								delebttn.addListener(SWT.Traverse, fListener);
								

								delebttn.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent event) {
										
										item.setText(1, "");
										editorComposite.dispose();
									}
								});
								
								browsebttn.addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent event) {

										// DirectoryDialog.open returns null on cancel; the cell is
										// overwritten only for a non-empty choice, and the editor
										// closes either way.
										DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
										dialog.setText("Select WorkSpace location");
										dialog.setFilterPath(null);
										String selectedDir = dialog.open();
										if (selectedDir != null && ! selectedDir.isEmpty()) {
											item.setText(1, selectedDir);							
										}
										editorComposite.dispose();
									}
								});

									// Focus is put on the browse button so that its FocusOut and
									// Traverse listeners have something to react to.
									browsebttn.setFocus();
							
									// Places the composite over column i, which is 1 here, of the
									// clicked row.
									editor.setEditor (result, item, i);

								}
						
								// A location-cell click has been handled, so the scan ends.
								return;
							}
							// A click on a cell outside the location column dismisses any open
							// editor and resets the flag.
							if(EDIT_ACTIVE) {
								
								EDIT_ACTIVE = false;
								editorComposite.dispose();
							}
							if (!visible && rect.intersects (area)) {
								visible = true;
							}
						}
						// This row lies fully outside the client area, so no row after it can be
						// under the pointer.
						if (!visible) return;
						index++;
					}
				}
		});

		setControl(container);	
		
	}
	
	public void setVisible(boolean visible) {
		
		// The table is rebuilt on every visit, so locations entered before leaving the page are
		// lost.
		importTable.removeAll();
		importPage = (WizardProjectsImportPage) getPreviousPage();
		Object[] projList = importPage.getProjectsList().getCheckedElements();
		
		for (Object projs : projList) {	
			TableItem item = new TableItem(importTable, SWT.NULL);
		    item.setText(((ProjectRecord) projs).getProjectName());
		}    
		
		// The import folder controls are shown only when projects come from a directory.
		if(importPage.getProjectFromDirectoryRadio().getSelection()) {
	
			importFolderLabel.setVisible(true);
			importFolderText.setVisible(true);
			useImportFolderBttn.setVisible(true);
			
			
			// Takes the parent folder from the first project's label: for a label such as "P
			// (/home/u/P)", the text from after '(' up to the last separator gives "/home/u".
			String tempLoc = ((ProjectRecord)projList[0]).getProjectLabel();
			tempLoc = tempLoc.substring(tempLoc.indexOf('(')+1, tempLoc.lastIndexOf(File.separator));
		
			importFolderText.setText(tempLoc);
		}else {
			
			importFolderLabel.setVisible(false);
			importFolderText.setVisible(false);
			useImportFolderBttn.setVisible(false);
		}
		super.setVisible(visible);
	}
	
	/**
	 * Returns false at the first row whose folder lacks the project's resource metadata, after
	 * showing a message and selecting that row; the map then holds only rows checked before it.
	 */
	public boolean verifyWkSp2Proj(){
		
		projSettingsMaps.clear();
		boolean flag = true;
		
		for (TableItem item : importTable.getItems()) {
			if(item.getText(1).isEmpty())
				continue;
			// For location "/ws" and project "P", this builds
			// "/ws/.metadata/.plugins/org.eclipse.core.resources/.projects/P/.indexes" (with the
			// platform separator).
			String settingsLocation = item.getText(1)+ File.separatorChar +
					".metadata"+ File.separatorChar +
					".plugins"+ File.separatorChar +
					"org.eclipse.core.resources"+ File.separatorChar +
					".projects"+ File.separatorChar +
					item.getText(0)+File.separatorChar +
					".indexes";
			if(!new File(settingsLocation).isDirectory()) {
				
				flag =false;
				MessageDialog.openInformation(null, "Project Settings LookUp", "Project ["+item.getText(0)+"] does not belong to the workspace at location:\n"
				+item.getText(1) );
				importTable.showItem(item);
				importTable.setSelection(item);
				return flag;
			}
			// A repeated project name would overwrite the earlier entry.
			projSettingsMaps.put(item.getText(0), settingsLocation);
		}
				
		return flag;
	}
	
    public HashMap<String, String> getProjectSettingsMap(){	
		
		return projSettingsMaps;
	}	
}
