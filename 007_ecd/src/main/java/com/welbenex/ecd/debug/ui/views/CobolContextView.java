package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDetailFormattersManager;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.contentassist.CobolVariableElement;
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/****************************************************************************
 * CobolContextView
 * 
 * Dynamic debugging window. Updated when a new stack is diaplayed for 
 * debugging. 
 * 
 * Responsible for obtaining COBOL statement data under cursor, parsing it and 
 * extracting variable details from each statement.
 *
 ****************************************************************************/
public class CobolContextView extends ViewPart implements IDebugEventSetListener {

    /***********************************************************
     * Class Variables
     **********************************************************/
    Tree varTree;		// Main variable/value display view
    Text varValueExp;	// Lower window for 88, hex details
    SashForm sashForm;

    Boolean updateTree; // Used to synch access

    Boolean isCobolStack; // Stack belongs to a cobol program
    IPartListener2 cobolVarViewPartListener; // Context View Parent part listener

    Composite basePanel; 	  // Main Panel for tooling views
    StackLayout baseLayout;	  // Stack layout for views
    Composite page;			  // Each view for a program
    Map<String, Composite> progTreeMap; 	// List of open views

    Boolean viewVisible = false;
    CDIStackFrame currStackFrame;
    CDIDebugTarget currDebugTarget;

    int xcursor;
    int ycursor;

    DialogSettings projSettings;
    IDialogSettings launchSettings;
    String filename;
    IResource cobolFile;

    Font _viewFont;

    String newEditorValue;	// Text typed into the inline value editor
    boolean viewDisposed;	// Set by dispose(); locked updates then skip their work

    /***********************************************************
     * Context View Constants
     **********************************************************/
    // Context View ID
    public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolContextView";
    public static final String DebugViewID = "org.eclipse.debug.ui.DebugView";

    // Symbolic Constant for JVM temporary variable filler
    final static String fillerID = "<<Loading Variables..>>";

    // Debug Description for error messages
    final static String DESC = "[Context View]";

    // Map variable to all the variables in the current 
    // statement in scope.
    Map<String, exprInfo> currContextVars;	  
    
    /***********************************************************
     * Constructor
     **********************************************************/
    public CobolContextView() {
        super();
        // The view listens for debug events from construction until dispose.
        DebugPlugin.getDefault().addDebugEventListener(this);
    }
    
    /***********************************************************
     * Name: createProgTreeView
     * Input: progId			Program comp unit that provides
     * 						    context for the view
     * 
     * Description
     * Construct variable tree for a program and save to the tree list
     *                         
     **********************************************************/
    public void createProgTreeView(String progId, String smapSrc) {

        // Get the current variable dictionary to allow auto complete on 
        // statements
        CobolEditor.createSmapVarInfo(smapSrc);
        // The placeholder name makes the lookup run once before the tree is built. The result is
        // discarded.
        getAddtlVarInfo("xxx");

        // Identify active editor
        IEditorPart editorPart = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        if (editorPart != null) {
            IEditorInput editorInput = editorPart.getEditorInput();
            cobolFile = editorInput.getAdapter(IResource.class);
        }

        // Construct main composite 
        page = new Composite(basePanel, SWT.NONE);
        // The SMAP variable data registered above lives as long as this page and is released when
        // the page is disposed.
        page.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                CobolEditor.removeSmapVarInfo(smapSrc);
            }
        });

        page.setLayout(new FillLayout());

        // SashForm: Upper Panel: Variables Tree
        //			 Lower Panel: variable details pane
        sashForm = new SashForm(page, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));
        sashForm.setSashWidth(2);

        varTree = new Tree(sashForm, 68372);  
        varTree.setHeaderVisible(true);	
        varTree.setFont(_viewFont);

        // Name Column
        TreeColumn nameCol = new TreeColumn(varTree, 16388);
        nameCol.setText("Name");
        nameCol.setWidth(200);
        
        // Value Column
        TreeColumn valueCol = new TreeColumn(varTree, 16388);
        valueCol.setText("Value");				
        valueCol.setWidth(400);
        
        // Picture/Usage Column
        TreeColumn picCol = new TreeColumn(varTree, 16388);
        picCol.setText("Picture|Usage");				
        picCol.setWidth(400);

        // Store source details with the tree
        varTree.setData("FileId", 0);
        varTree.setData("FileLine", 0);
        varTree.setData("OutLine", 0);

        varValueExp = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);	  
        varValueExp.setFont(_viewFont);

        // Maps to store current elementary variables
        currContextVars = new HashMap<String, exprInfo>();
        varTree.setData("context",currContextVars);

        // Add to monitor list
        final Menu menu = new Menu(varTree);
        varTree.setMenu(menu);
        final MenuItem varMenu = new MenuItem(menu, SWT.NONE);
        varMenu.setText("Add to Monitor List");

        varMenu.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                TreeItem item = varTree.getSelection()[0];

                ElementInfo ei = new ElementInfo();
                ei.isVariable = true;
                ei.isCobol = true;
                ei.isInit = true;
                ei.isEdit = true;

                // Copy the details of the selected context variable
                exprInfo expr = currContextVars.get(item.getText(0));
                ei.name = expr.qualText;
                ei.varData = expr.varValue;
                ei.isIndexed = expr.isIndex;
                // A non-numeric subscript throws NumberFormatException here, and the item is not
                // added.
                for (String s:expr.IdxValues) {
                    ei.idxVal.add(Integer.parseInt(s));
                }
                ei.isOccurs = expr.isOccurs;
                ei.is88 = expr.is88;

                IViewPart monitorView = null;
                try {
                    CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
                    monitorView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
                } catch (PartInitException e) {
                    e.printStackTrace();
                }

                CobolMonitorView monitorClass = monitorView.getAdapter(CobolMonitorView.class);
                monitorClass.addMonitorItem(item.getText(0), item.getText(1), item.getText(2), ei, 0);
            }
        });

        // Watch option
        final MenuItem watchMenu = new MenuItem(menu, SWT.NONE);
        watchMenu.setText("Watch Variable");
        watchMenu.addListener(SWT.Selection, new WatchHandler(this));

        // Both items are enabled on a single selection
        menu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                varMenu.setEnabled(false);
                watchMenu.setEnabled(false);
                if (varTree.getSelection().length == 1) {
                    varMenu.setEnabled(true);
                    watchMenu.setEnabled(true);
                }
            }
        });	

        varTree.addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {
            }

            public void mouseDown(MouseEvent e) {
                xcursor = e.x;
                ycursor = e.y;
            }

            public void mouseUp(MouseEvent e) {
            }
        });
        /**************************************
	 * Edit field
	 **************************************/	
        final TreeEditor editor = new TreeEditor(varTree);
        varTree.addListener(SWT.Selection, new EditStartListener(this, editor));

        CobolPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                final PropertyChangeEvent evt = event;
                // Display.getCurrent() returns null off the UI thread; this listener assumes the
                // preference change is fired on it.
                Display.getCurrent().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        String[] fontInfo = null;
                        try {
                            // The property name is compared by identity, which depends on the
                            // store passing the same interned string.
                            if(evt.getProperty() == "CobolIDEFontsPrefPage.ContextViewFont") {
                                fontInfo = evt.getNewValue().toString().split("::");
                                _viewFont = new Font(Display.getCurrent(),
                                        fontInfo[0],
                                        Integer.valueOf(fontInfo[1]),
                                        Integer.valueOf(fontInfo[2]));
                                varTree.setFont(_viewFont);
                                varValueExp.setFont(_viewFont);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }	
                    }
                });
            }
        });

        // Make it visible and set in register
        baseLayout.topControl = page;
        basePanel.layout();
        progTreeMap.put(progId, page);

        // Begin parsing and displaying variables
        refreshData(false);	
    }
    
    /***********************************************************
     * Name: setHexDetails
     * Input: exprInfo			object encapsulating variable details
     * 
     * Description:	Obtain details for editable variables
     *                 
     **********************************************************/
    final void setHexDetails (exprInfo ei) {
        if (!ei.isEdit) { 
            if (!varValueExp.isDisposed()) {
                varValueExp.setText(""); 
            }
            return;
        }

        IJavaObject ival = ei.varValue;
        String val = "";

        // Get all index details
        if (ei.isIndex) {
            val="(";
            String idx = "";
            // The subscripts are shown as "(3, 1)". Variable subscripts are resolved to their
            // current values first, so the hex detail uses the concrete element.
            for (int i = 0; i < ei.IdxValues.size(); i++) {
                if (i != 0) {
                    val = val + ", ";
                }
                idx = ei.IdxValues.get(i);
                try {
                    Integer.parseInt(idx);
                } catch (java.lang.NumberFormatException e) {
                    idx = currContextVars.get(idx).getVarValue(false);
                    idx = idx.replace("-", "");
                    idx = idx.replace("+", "");
                }
                int y = Integer.parseInt(idx);
                val = val + String.valueOf(y);
            }
            val = val + ")";
        }

        if (!varValueExp.isDisposed()) {
            varValueExp.setText(CobolDetailFormattersManager.getHexDetail(ival, val, currStackFrame.getCobolThread()));
        }  
    }

    /***********************************************************
     * Name: updateData
     * Input: isEdit			true - invoked from edit panel
     * 						false - invoked from event handler
     * 
     * Description: Subsequent update to the variable value list
     *              after the original display has been established
     * 
     **********************************************************/
    final void updateData (boolean isEdit) {	

        if (varTree == null || varTree.isDisposed()) {
            return;
        }

        currContextVars = (Map<String, exprInfo>)varTree.getData("context");
        for (TreeItem ti: varTree.getItems()) {

            String oldval = ti.getText(1);
            // Every tree row must have a context map entry; a missing one throws
            // NullPointerException here.
            String newval = currContextVars.get(ti.getText(0)).getVarValue(false);
            // "mark" holds a highlight state: 0 for new, 2 after the first update, -1 after the
            // second. Changed values are painted red only in edit mode or while the mark is
            // non-zero, so new rows do not flash.
            int clr = (Integer)ti.getData("mark");
            ti.setText(1,newval);
            if (isEdit || clr != 0) {
                if (oldval.compareTo(newval) != 0){
                    ti.setForeground(1,ti.getDisplay().getSystemColor(SWT.COLOR_RED));
                    TreeItem[] treeSelect = varTree.getSelection();

                    if (treeSelect.length > 0 ) {
                        exprInfo expr = currContextVars.get(treeSelect[0].getText(0));
                        if (expr.is88) {
                            varValueExp.setText(treeSelect[0].getData("88toText").toString());
                        } else {
                            setHexDetails(expr);
                        }
                    } 
                }
            }

            if (!isEdit) {
                if (clr == 0 || clr == 1) {
                    ti.setData("mark", 2);
                } else if (clr == 2) {
                    ti.setData("mark", -1);	
                }
            }
        }
    }
    
    /***********************************************************
     * Name: getIndexedValue
     * Input: IJavaObject		Varible reference
     * 		  val				Index value
     * 
     * Description: Obtain the value of a table entry given the 
     *               index
     * 
     **********************************************************/
    String getIndexedValue(IJavaObject var, String val) {		
        IJavaValue jValue = null;
        try {
            IJavaValue jv = currDebugTarget.newValue(val);
            jValue = currDebugTarget.sendMessageIDE(DESC, currStackFrame, var, "getIndexedValue", "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{jv});

            return jValue.getValueString();
        } catch (DebugException e) {}
        return "<!!!EC-Error extracting variable value!!!>";
    }

    /***********************************************************
     * Name: createPartControl
     * Input: Parent composite
     * 
     * Description: Set up base composite. Create details for new program
     * 
     **********************************************************/
    public void createPartControl(Composite parent) {

        IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
        // The font preference is read as "name::height::style"; a missing part makes this throw.
        String[] fontInfo = store.getString(
                "CobolIDEFontsPrefPage.ContextViewFont").
                split("::");
        _viewFont = new Font(parent.getDisplay(),
                fontInfo[0],
                Integer.valueOf(fontInfo[1]),
                Integer.valueOf(fontInfo[2]));

        updateTree = false;

        isCobolStack = false;

        progTreeMap = new HashMap<String, Composite>();

        basePanel = new Composite(parent, SWT.BORDER);
        baseLayout = new StackLayout();
        basePanel.setLayout(baseLayout);

        cobolVarViewPartListener = new ContextPartListener(this);
        getSite().getPage().addPartListener(cobolVarViewPartListener);

    }
    
    /***********************************************************
     * Name: getFrame
     * Input: 
     * Output: Stack frame
     * 
     * Description: Get current selected stack frame
     * 
     **********************************************************/
    protected ICobolStackFrame getFrame() {
        IAdaptable adaptable = DebugUITools.getDebugContext();
        if (adaptable != null){
            return  adaptable.getAdapter(ICobolStackFrame.class);
        }  
        return null;
    }
    
    /***********************************************************
     * Name: getDebugTarget
     * Input: 
     * Output: Target program under debug
     * 
     * Description: Get current selected debug target 
     * 
     **********************************************************/
    protected ICobolDebugTarget getDebugTarget() {
        IAdaptable adaptable = DebugUITools.getDebugContext();
        if (adaptable != null) {
            return  adaptable.getAdapter(ICobolDebugTarget.class);
        }  
        return null;
    }

    /***********************************************************
     * Name: setFocus
     * Description: Set variable focus
     **********************************************************/
    public void setFocus() {
        if (varTree != null && !varTree.isDisposed()) {
            varTree.setFocus();
        }
    }

    boolean newProgStack = false;
    
    /***********************************************************
     * Name: handleDebugEvents
     * Input: DebugEvent[]		JVM generated events
     * 
     * Description: Influenced by stack changes and breakpoint
     * 				events. Update context view data on breakpoint
     * 				event; update local window variables on change
     * 				of stack pane.
     **********************************************************/
    public void handleDebugEvents(final DebugEvent[] events) {
        if (events == null) {
            return;
        }
        if (events.length == 0) {
            return;
        }

        if (events[0] == null)
            return;
        if (events[0].getSource() == null)
            return;


        try {
            if (events[0].getSource() instanceof CDIDebugTarget && updateTree) {
                // MODEL_SPECIFIC with detail 1 only refreshes values in place (isEdit path). It
                // does not re-parse the statement.
                if (events[0].getKind() == DebugEvent.MODEL_SPECIFIC && events[0].getDetail() == 1) {
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            refreshData(true);
                        }
                    });
                    return;
                } else if (events[0].getKind() == DebugEvent.CREATE ) {
                    newProgStack  = true;
                } else if (events[0].getKind() == DebugEvent.TERMINATE ) {
                    if (currStackFrame == null) {
                        return;
                    }
                    // Page keys for a target begin with the target's hash code, so on TERMINATE
                    // every page whose key starts with it is disposed. Disposal is posted to the
                    // UI thread because debug events arrive on other threads.
                    int hcode = events[0].getSource().hashCode();
                    String hash = String.valueOf(hcode);

                    Iterator<Map.Entry<String, Composite>> it = progTreeMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Composite> pairs = it.next();
                        String key = pairs.getKey();
                        if (key.startsWith(hash)) {
                            final Composite termPage = progTreeMap.get(key);
                            if (termPage != null) {
                                Display.getDefault().asyncExec(new Runnable() {
                                    public void run() {
                                        termPage.dispose();
                                    }
                                });
                            }

                            // The entry is removed through the iterator; removing it from the map
                            // inside the loop would throw ConcurrentModificationException.
                            it.remove();
                        }
                    }

                    // Make the filler page the current one
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            page = progTreeMap.get("@FILLER@");
                            baseLayout.topControl = page;
                            basePanel.layout();

                        }
                    });

                    // Reset all other fields to their default values
                    currDebugProg = "";
                    currStackFrame = null;			
                }
            }			
        } catch (java.lang.NullPointerException err) {
            return;
        }

        // Now, either update or establish the context view
        if ((events[0].getDetail() == DebugEvent.STEP_END ||
                events[0].getDetail() == DebugEvent.BREAKPOINT) && 
                events[0].getSource() instanceof CDIThread &&
                updateTree) {

            if (events[0].getKind() == DebugEvent.SUSPEND) {
                CDIThread dbgThread = (CDIThread) events[0].getSource();
                try {
                    if (dbgThread.getStackFrames().length > 0) {
                        Date currTime = new Date();
                        currTime.getTime();
                        boolean stackChanged = true;

                        // Check if we are still in the same stack frame
                        if (currStackFrame != dbgThread.getTopStackFrame()) {
                            currStackFrame = dbgThread.getTopStackFrame();
                            currDebugTarget = currStackFrame.getCDIDebugTarget();
                        } else {
                            stackChanged = false;
                        }

                        // A page is built or switched only when the view is visible and either a
                        // new target was created or the frame changed. Otherwise a visible,
                        // suspended frame only refreshes values.
                        if (dbgThread.getTopStackFrame() != null && viewVisible && (newProgStack || stackChanged)) {
                            newProgStack = false;
                            // Create a new stack instance
                            currStackFrame = dbgThread.getTopStackFrame();
                            currDebugTarget = currStackFrame.getCDIDebugTarget();

                            final Date currdate = new Date();
                            currdate.getTime();

                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                    // Pages are cached per unique program id. A disposed page is
                                    // rebuilt, and an existing one has its widgets reattached to
                                    // the shared fields.
                                    Composite stackpage = progTreeMap.get(currStackFrame.getUniqueProgID()); // Get from hashmap the existing varview page

                                    if (stackpage == null || stackpage.isDisposed()) {
                                        // Missing tree and variable tree windows. Create them!
                                        createProgTreeView(currStackFrame.getUniqueProgID(),currStackFrame.getSMAPSourcePath());
                                    } else {
                                        // Redisplay on the UI thread
                                        // Get the child elements of the composite which has the sash    	
                                        Control [] contArray=stackpage.getChildren();
                                        // A page's layout is fixed by createProgTreeView: page ->
                                        // SashForm -> {Tree, Text}. These lookups rely on that
                                        // order and nesting.
                                        contArray= ((SashForm)contArray[0]).getChildren();

                                        for (int x =0; x<contArray.length; x++) {
                                            if (contArray[x] instanceof org.eclipse.swt.widgets.Tree) {
                                                varTree = (org.eclipse.swt.widgets.Tree)contArray[x];
                                            }
                                            if (contArray[x] instanceof org.eclipse.swt.widgets.Text) {
                                                varValueExp = (org.eclipse.swt.widgets.Text)contArray[x];
                                            }
                                        }						

                                        // Make it visible and set in register
                                        baseLayout.topControl = stackpage;
                                        basePanel.layout();

                                        // refresh the world!
                                        refreshData(false);						
                                    }
                                }
                            });	
                        } else if (viewVisible && currStackFrame != null && currStackFrame.isSuspended()) {
                            refreshData(false);
                        }
                    }
                } catch (DebugException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /***********************************************************
     * Internal classes
     **********************************************************/
    /***********************************************************
     * Name:	exprInfo
     * Description: 
     * Provides a list of attributes associated with each variable 
     * in the current Cobol statement in scope 
     **********************************************************/
    class exprInfo {
        boolean isConstant;
        boolean		isIndex;
        boolean		isRef;
        String		Text;
        String		qualText;
        ArrayList<String> IdxValues;
        ArrayList<String> RefValues;
        String		currValue;
        IJavaObject varValue;
        int type;
        boolean		isOccurs;
        boolean		isEdit;
        boolean		is88;

        public exprInfo () {
            IdxValues = new ArrayList<String>();
            RefValues = new ArrayList<String>();
            currValue = "";
        }

        public String getVarValue (boolean ignoreRef) {
            if (isConstant) {
                return currValue;
            }
            // This is set before the value is read, so any failure below turns it back off and the
            // row cannot be edited.
            isEdit = true;
            // If currValue is not determined, extract the info
            try {
                // Comparing currValue to "" by identity works only while it still holds the
                // literal set in the constructor. Once a value is cached it is reused until
                // ignoreRef forces a new read.
                if ((ignoreRef) || currValue == "") {
                    String retval = "";

                    if (isIndex) {
                        String idxstr = "";
                        for (String idx : IdxValues) {		    		
                            try {
                                Integer.parseInt(idx);
                            } catch (java.lang.NumberFormatException e) {
                                // A subscript that is not numeric is looked up as another context
                                // variable. Its value has its sign characters removed, so "+003"
                                // becomes "003". If that variable is missing from the map, the
                                // resulting NullPointerException is caught below and the value is
                                // reported as undetermined.
                                idx = currContextVars.get(idx).getVarValue(false);
                                idx = idx.replace("-", "");
                                idx = idx.replace("+", "");
                            }

                            if (idxstr.isEmpty()) {
                                idxstr = idx;
                            } else {	
                                idxstr = idxstr + "," + idx;
                            }	    		
                        }

                        if (is88) {
                            IJavaObject objectValue = varValue;
                            IJavaValue jv = currDebugTarget.newValue(idxstr);
                            IJavaValue lvl88s = currDebugTarget.sendMessageIDE(
                                    DESC , currStackFrame,
                                    objectValue, "getNameValue",
                                    "(Ljava/lang/String;)Ljava/lang/String;",
                                    new IJavaValue[]{jv});
                            // The 88-level reply is read as "name:value", and the text after the
                            // first ':' is taken. A reply without ':' throws, and the value is
                            // reported as undetermined.
                            retval = lvl88s.getValueString().split(":")[1];
                        } else {
                            retval = getIndexedValue(varValue, idxstr);
                        }
                    } else {
                        if (is88) {
                            IJavaObject objectValue = varValue;
                            IJavaValue lvl88s = currDebugTarget.sendMessageIDE(
                                    DESC , currStackFrame,
                                    objectValue, "getNameValue",
                                    "()Ljava/lang/String;",
                                    null);
                            retval = lvl88s.getValueString().split(":")[1];
                        } else {
                            retval = getVariableValue(varValue);
                        }
                    }

                    // Handle reference mods
                    if (!ignoreRef && isRef) {
                        int beg = 0;
                        int end = 0;

                        try {
                            beg = Integer.parseInt(RefValues.get(0));
                        } catch (java.lang.NumberFormatException e) {
                            beg = Integer.parseInt(currContextVars.get(RefValues.get(0)).getVarValue(false));
                        }

                        if (RefValues.size() > 1) {				    		
                            try {
                                end = Integer.parseInt(RefValues.get(1));
                            } catch (java.lang.NumberFormatException e) {
                                end = Integer.parseInt(currContextVars.get(RefValues.get(1)).getVarValue(false));
                            }
                        }

                        if (beg == 0) {
                            beg = 1;
                        }
                        if (end > 0) {
                            // COBOL reference modification (beg:len) is 1-based. beg=3, len=2 on
                            // "ABCDEF" gives substring(2,4) = "CD". A start of 0 is treated as 1,
                            // and a length of 0 or no length means "to the end".
                            retval = retval.substring(beg - 1, beg + end - 1);
                        } else {
                            retval = retval.substring(beg - 1);
                        }
                    }

                    // Type 0 (non-numeric) values are shown in quotes so spaces in them stay
                    // visible. Numeric and 88-level values are shown bare.
                    if (type == 0 && !is88) {
                        currValue = "\"" + retval + "\"";
                    } else {
                        currValue = retval;
                    }

                } 
            } catch(Exception err) {
                isEdit = false;
                return "<????>Insufficient data to determine value";			
            }
            return currValue;
        }
    }

    /***********************************************************
     * Name: extractContextVars
     * Output: true if the variables of the statement were extracted
     * 
     * Description: This function uses the offset provided to access the 
     * codes for variables contained in the statement in scope. The word
     * pointed to by the offset is taken to be the first word and the end offset
     * is used as reference to end the word parsing. <br><br>
     * Lots on post processing is applied to clean up the data, make it usable for
     * the user.
     **********************************************************/
    boolean extractContextVars() throws Exception {

        currContextVars = (Map<String, exprInfo>)varTree.getData("context");
        varTree.getColumn(1).setText("Value");

        repeatVars.clear();

        // Determine if we have the same program line under debug; if yes, then return
        int[] stackInfo;

        // The reverse-mapped line array is read at slots 0 (file id), 1 (file line), 3 (output
        // line), 6 (begin offset) and 8 (end offset). A null result means there is no source
        // mapping, and nothing is shown.
        if ((stackInfo = CDIDebugModel.getReverseMappedLine(currStackFrame)) == null || varTree.isDisposed()) {
            return false;
        }

        // FileId is stored before the comparison below, so fileId always equals stackInfo[0]. Only
        // the line pair decides whether this is the same statement.
        varTree.setData("FileId",stackInfo[0]);
        int fileId = (Integer)varTree.getData("FileId");
        int fileLine = (Integer)varTree.getData("FileLine");
        int OutLine = (Integer)varTree.getData("OutLine");

        // The same statement as last time leaves the tree alone, so repeated suspends on one line
        // do not rebuild it.
        if (fileId == stackInfo[0] && fileLine == stackInfo[1] && OutLine == stackInfo[3]) {		// Same program line number
            return false;
        }

        int beginoffset = stackInfo[6];
        int endoffset   = stackInfo[8];

        IEditorPart editorPart = this.getSite().getPage().getActiveEditor();
        if (editorPart == null)
            return false;

        if (currStackFrame == null)
            return false;

        // Do not update the block if the editor part does not match the stack frame source file
        IResource res = CDIDebugModel.getSourceResource(currStackFrame);
        if (res == null) {
            return false;
        }

        // Offsets come from the frame's source, so the active editor must show that same file,
        // compared by name ignoring case. Otherwise offsets would index the wrong document.
        if (!res.getName().equalsIgnoreCase(editorPart.getEditorInput().getName()))
            return false;


        // Store the line details and pointer to this tree
        varTree.setData("FileId",stackInfo[0]); // get file Id
        varTree.setData("FileLine",stackInfo[1]);
        varTree.setData("OutLine",stackInfo[3]);

        // Obtain the document of the active editor
        final IDocument doc = ((ITextEditor)editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
        IDocumentPartitioner partitioner = doc.getDocumentPartitioner();

        CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools(); 

        // If the document has no partitioner, then assign one to metch the outline
        if (partitioner == null) {
            partitioner = tools.createDocumentPartitioner();
            partitioner.connect(doc);
            doc.setDocumentPartitioner(partitioner);
        }		

        // Obtain active statement(s) at current cursor location
        if (endoffset == -1) {
            endoffset = doc.getLength();
        }
        if (endoffset < beginoffset) {
            return false;
        }
        try {

            String currStmntRange = doc.get(beginoffset,endoffset - beginoffset);

            // Remove leading white spaces
            String currStmnt = currStmntRange.trim();

            // Splitting on single whitespace characters may yield empty words; they are skipped below
            String[] words = currStmnt.split("\\s|\\n|\\r|\\t");

            final ArrayList<String> validwords = new ArrayList<String>();

            // Ensure well formed word list before searching context values
            String word;
            int wordoffset = 0;
            int fromIdx = 0;
            boolean gotonewline = false;

            for (int i = 0; i < words.length; i++) {

                word = words[i];
                // Finds the word's position in the raw range to get its document offset for the
                // partition lookup. fromIdx moves past each match so repeated words map to later
                // positions.
                wordoffset = currStmntRange.indexOf(word,fromIdx);
                fromIdx = wordoffset + 1;
                wordoffset += beginoffset;

                // parse through comment lines
                if (gotonewline) {
                    if (word.indexOf("\n") != -1)
                        gotonewline = false;
                    continue;
                }

                if (word.equals(" ") || word.equals("") 
                        || word.equals("\r") || word.equals("\n") || word.equals("\t")) {
                    continue;
                }

                // Check partition type. If we have a comment or a string, do 
                // not use this for comparing with analyzed statements
                String contentType = partitioner.getContentType(wordoffset);
                if (contentType.equals("__cobol_ignore_area") || 
                        contentType.equals("__cobol_single_line_comment") ||
                        contentType.equals("__cobol_multi_line_comment") ||
                        contentType.equals("__cobol_string") ||
                        contentType.equals("__cobol_string")) {
                    continue;
                }

                // Stop at the sentence terminator
                if (word.equals(".")) {
                    break; // We are done!
                }

                // A word starting with '|' makes the rest of its line be skipped until a word
                // containing a newline is seen.
                if (word.startsWith("|")) {		// Moved into new area, parse to newline
                    gotonewline = true;
                    continue;
                }

                boolean doBreak = false;

                // While trailing character is the sentinel, remove and add to the word list,then break
                while (true) {
                    // A trailing '.' ends the sentence. It is removed, the word is still kept, and
                    // the loop stops after it.
                    if (word.endsWith(".")) {
                        doBreak = true;
                        word = word.substring(0,word.lastIndexOf('.'));
                    } else if (word.endsWith("\r")) {
                        word = word.substring(0,word.lastIndexOf('\r'));
                    } else if (word.endsWith("\n")) {
                        word = word.substring(0,word.lastIndexOf('\n'));
                    } else if (word.endsWith("\t")) {
                        word = word.substring(0,word.lastIndexOf('\t'));
                    } else {
                        break;
                    }
                }

                // Skip what is left empty
                if (word.equals(".") || word.equals(" ") || word.equals("")) {
                    continue;
                }

                String wordcheck = word.toUpperCase();
                // Reserved word check. Only OF and IN permitted
                if (wordcheck.equalsIgnoreCase("OF") || 
                        wordcheck.equalsIgnoreCase("IN") ||
                        !CobolPlugin.isReservedWord(wordcheck)) {
                    validwords.add(parseCopyReplace(word.toLowerCase()));
                } else {
                    continue;
                }

                if (doBreak) {
                    break;
                }
            }

            // Ensure tokens for arithmetic operations are not wiped..
            // split one more time
            final String identChars = "abcdefghijklmnopqrstuvwxyz1234567890";
            ArrayList<String> exprList = new ArrayList<String>();
            String currExpr = "";

            String parseStr = "";
            String currWord = "";

            for (int i = 0; i < validwords.size(); i++) {
                currWord = validwords.get(i);

                // This pass rejoins tokens into expressions. Adjacent identifiers are separated
                // with '^', and a word starting with '-' is separated with '+'. OF/IN become
                // "_OF_", so "a of b" becomes "a_OF_b", the qualified form sent to the runtime.
                if (currExpr.isEmpty()) {
                    currExpr = currWord;
                } else {
                    char exprLastch = currExpr.charAt(currExpr.length() - 1);
                    char wdFirstch = currWord.charAt(0);

                    // Handle of.in
                    if (currWord.equalsIgnoreCase("of") || currWord.equalsIgnoreCase("in")) {
                        currExpr = currExpr + "_OF_";
                    }
                    // if we have two alphanumerics, merge!
                    else if ((identChars.indexOf(exprLastch) != -1 && identChars.indexOf(wdFirstch) != -1) ||
                            (exprLastch == ')' && identChars.indexOf(wdFirstch) != -1) ||
                            currWord.startsWith("-")) {			    	 
                        if (currWord.startsWith("-")) {
                            // A leading '-' on the next word is taken as subtraction, not as part
                            // of a hyphenated name. "-" on its own leaves currExpr unchanged, so
                            // the next word is appended to it.
                            parseStr = parseStr + "+" + currExpr;
                        } else {
                            parseStr = parseStr + "^" + currExpr;
                        }

                        if (!currWord.equals("-")) {
                            if (currWord.startsWith("-")) {
                                currExpr = currWord.substring(1);
                            } else {
                                currExpr = currWord;
                            }
                        }
                    } else {
                        currExpr = currExpr + currWord;
                    }
                }
            }
            // This code ensures that variable values seperated from operator into its words.
            parseStr = parseStr + "^" + currExpr;
            String opSepChars = "\\+\\*/=<>()^";
            boolean isIdentChar = false;
            boolean isOpSepChar = false;
            boolean isformExpr = false;
            int parenCntr = 0;

            currExpr = "";
            for (int i = 0; i < parseStr.length(); i++) {
                char ch = parseStr.charAt(i);
                isOpSepChar = false;
                isIdentChar = false;
                if (opSepChars.indexOf(ch) != -1) {
                    isOpSepChar = true;
                }
                if (identChars.indexOf(ch) != -1) {
                    isIdentChar = true;
                }

                // If we have an indentifier character, if not in mid expression, initiate new
                if (isIdentChar) {
                    if (isformExpr) {
                        currExpr = currExpr + ch;
                    } else {
                        if (!currExpr.isEmpty()) {
                            exprList.add(currExpr);
                            currExpr = "";
                        }
                        isformExpr = true;
                        currExpr = currExpr + ch;
                    }
                } else { // Operator char check

                    // If operation char, close expression and set up new
                    if (isOpSepChar || ch == ',' && parenCntr == 0) {
                        switch (ch) {		
                        case '(':  			// Open paren
                        case ')':			// Close paren
                            if (!isformExpr) {
                                continue;
                            }
                            if (ch == '(') {
                                parenCntr++;
                            }
                            if (ch == ')') {
                                parenCntr--;
                            }			
                            // An unmatched ')' is dropped and the count is clamped at 0, so a
                            // stray paren cannot make later commas look nested.
                            if (parenCntr < 0) {
                                parenCntr = 0;
                                continue;
                            } 
                            currExpr = currExpr + ch;
                            break;
                        default:
                            if (!isformExpr) {
                                continue;
                            }
                            if (!currExpr.isEmpty()) {
                                exprList.add(currExpr);
                                currExpr = "";
                            } 
                            isformExpr = false;
                        }	    	  
                    } else {
                        if (isformExpr) {
                            currExpr = currExpr + ch;
                        }
                    }
                }
            }

            // Update the last expression
            if (!currExpr.isEmpty()) {
                exprList.add(currExpr);
            }

            // Essence of API: Only accept non-numeric elements in expressions
            validwords.clear();
            String wd = "";

            for (int i = 0; i < exprList.size(); i++) {
                wd = exprList.get(i);
                // Pure integer literals are discarded, and duplicates are added only once, so each
                // variable is queried once.
                try {
                    Integer.parseInt(wd);

                    // OK. Ignore it.
                } catch (java.lang.NumberFormatException e) {
                    // OK. Not a numeric value. Add if not already there.
                    if (!validwords.contains(wd)) {
                        validwords.add(wd);
                    }
                }
            }

            // ====== This is our array. Lets sort out the repeats!
            int idx = 0;
            String var = "";
            String qualName = "";
            while (idx < validwords.size()) {		
                var = validwords.get(idx);

                // Okay to use the variable. Lets build the data object
                exprInfo vInfo = new exprInfo();

                qualName = var;
                if (var.indexOf('(') != -1) {		// Original qualname without indexes etc.
                    qualName = var.substring(0, var.indexOf('('));
                }
                // Hyphens become underscores in the lookup name. This is the name form sent to the
                // runtime hover call.
                qualName = qualName.replaceAll("-", "_");

                CDIVariable pgm =  (CDIVariable)currStackFrame.getTopVariable();
                IJavaValue jValue = null;

                try {

                    IJavaObject objectValue = (IJavaObject)pgm.getValue();
                    IJavaValue jv = currDebugTarget.newValue(qualName);
                    IJavaValue jv2 = currDebugTarget.newValue("");

                    jValue = currDebugTarget.sendMessageIDE(
                            DESC, currStackFrame,
                            objectValue, "_debug_getCobolHoverVariable",
                            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
                            new IJavaValue[]{jv, jv2});

                } catch (DebugException err) {
                    return false;
                }

                // If the jValue is null, no variable value has been assigned to this. Continue.
                if (jValue instanceof JDINullValue || jValue == null) {
                    idx++;	// verify next!
                    continue;	// looping!
                }

                // Assign backreference for jValue
                var =var.replaceAll("-", "_");	// New Qualname with cobol _OF_
                vInfo.qualText = qualName = var;
                vInfo.varValue = (IJavaObject)jValue;

                if (qualName.indexOf('(') != -1) {
                    boolean readingVarName = false;
                    boolean isIntLiteral = false;
                    int openParen = 0;
                    int chr;
                    String pre;
                    String post;
                    String sub;
                    int beginVarName = 0; // index of BOL of current variable
                    int end = 0; // index of EOL of the current variable
                    int i = 0;
                    int begin = 0; // index of BOL of current set of matching parens
                    int charloc = 0;
                    for(charloc = 0; charloc < qualName.length(); charloc++) {
                        chr = qualName.charAt(charloc);
                        // Characters are compared as code points: 97-122 is a-z, 48-57 is 0-9, 95
                        // is '_', 65-90 is A-Z. A run that starts with a digit and stays all
                        // digits is an integer literal and is never substituted.
                        if( (chr >= 97 && chr <= 122) // a-z
                                || (chr >= 48 && chr <= 57) // 0-9
                                || chr == 95 // _
                                || (chr >= 65 && chr <= 90) ) { // A-Z

                            if(!readingVarName) {
                                begin = charloc;
                                readingVarName = true;
                                if(chr >= 48 && chr <= 57) {
                                    isIntLiteral = true;
                                } else {
                                    isIntLiteral = false;
                                }
                            } else {
                                if(!(chr >= 48 && chr <= 57)) {
                                    isIntLiteral = false;
                                }
                            }
                        } else {
                            if( isIntLiteral || !readingVarName) {
                                readingVarName = false;
                                isIntLiteral = false;
                            } else {
                                beginVarName = begin;
                                readingVarName = false;
                                isIntLiteral = false;
                                openParen = 0;
                            }
                            if(chr == '(') {
                                openParen++;
                            }
                            if(chr == ',' && openParen == 0) {					
                                sub = qualName.substring(beginVarName, charloc);
                                pre = qualName.substring(0, beginVarName);
                                post = qualName.substring(charloc);
                                if(!validwords.contains(sub)) {
                                    validwords.add(sub);
                                }	
                                // The inner variable before a top-level comma is swapped for its
                                // numeric value, e.g. "tbl(i,2)" becomes "tbl(3,2)" when i holds
                                // 3. The variable is also added to validwords so it gets its own
                                // row.
                                qualName = pre + getUnsignedValueOf(sub)
                                + post;
                                isIntLiteral = false;
                                readingVarName = false;
                                beginVarName = end = begin = 0;
                                beginVarName = charloc = 0;
                                openParen = 0;
                                // After a rewrite the string has changed length, so every index is
                                // stale; setting charloc to -1 lets the loop increment restart the
                                // scan at 0. Each rewrite removes one nested subscript, so the
                                // loop ends once no inner variable is left to replace.
                                charloc = 0 - 1; // Restart the scan on the rewritten name
                            }
                            if(chr == ':' && openParen == 0) {
                                sub = qualName.substring(beginVarName, charloc);
                                pre = qualName.substring(0, beginVarName);
                                post = qualName.substring(charloc);
                                if(!validwords.contains(sub)) {
                                    validwords.add(sub);
                                }
                                qualName = pre + getUnsignedValueOf(sub) + post;
                                isIntLiteral = false;
                                readingVarName = false;
                                beginVarName = end = begin = 0;
                                beginVarName = charloc = 0;
                                openParen = 0;
                                charloc = 0 - 1; // Restart the scan on the rewritten name
                            }
                            if(chr == ')') {
                                if(--openParen <= 0) {
                                    if(openParen < 0) {
                                        end = charloc;
                                    } else {
                                        if(charloc + 1 < qualName.length() ) {
                                            // With "a(1)(2:3)" the first ')' is followed by '(',
                                            // so scanning continues and the subscript and the
                                            // reference modifier are treated as one unit.
                                            if(qualName.charAt(charloc + 1) != '(') {
                                                end = charloc + 1;
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            end = charloc;
                                        }
                                    }
                                    // beginVarName stays 0 only while the closing paren belongs to
                                    // the outermost name, and then parsing is done. A non-zero
                                    // start marks an inner subscripted variable that must be
                                    // turned into a number first.
                                    if(beginVarName != 0) {
                                        sub = qualName.substring(beginVarName, end);
                                        pre = qualName.substring(0, beginVarName);
                                        post = qualName.substring(end);
                                        if(!validwords.contains(sub)) {
                                            validwords.add(sub);
                                        }
                                        qualName = pre + getUnsignedValueOf(sub) + post;
                                        isIntLiteral = false;
                                        readingVarName = false;
                                        beginVarName = end = begin = 0;
                                        beginVarName = charloc = 0;
                                        openParen = 0;
                                        charloc = 0 - 1; // Restart the scan on the rewritten name
                                    } else {
                                        // This is the code where the index value is extracted from
                                        vInfo.qualText = qualName;

                                        // Extract index and/or references, if any
                                        String[] parens = qualName.split("\\(");
                                        String[] ref = null;
                                        if (parens.length > 2) {
                                            // substring(0, length-1) removes the trailing ')'.
                                            // This assumes every paren group is closed.
                                            ref = parens[2].substring(0, parens[2].length() - 1).split(":");
                                        }

                                        // check for indexes
                                        if (parens.length > 1) {
                                            if (parens[1].indexOf(':') != -1) {
                                                ref = parens[1].substring(0, parens[1].length() - 1).split(":");
                                            } else {
                                                vInfo.isIndex = true;
                                                parens[1] = parens[1].substring(0, parens[1].length() - 1);
                                                if (parens[1].indexOf(',') == -1) {
                                                    vInfo.IdxValues.add(parens[1].trim());
                                                } else {
                                                    String[] idxs = parens[1].split(",");
                                                    for (i = 0; i < idxs.length; i++) {
                                                        vInfo.IdxValues.add(idxs[i].trim());
                                                    }
                                                }
                                            }
                                        }

                                        // qualName drops the parens here, but vInfo.qualText keeps
                                        // the subscripted form, and that form is the map key and
                                        // the text shown in the tree.
                                        qualName = parens[0];
                                        //enhance for ref mod
                                        if (ref != null) {
                                            vInfo.isRef = true;
                                            vInfo.RefValues.add(ref[0]);
                                            if (ref.length == 2) {
                                                vInfo.RefValues.add(ref[1]);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // These values are accessible only after verifying that a java variable has been assigned
                boolean sysIdx = false;

                // What are we looking at?
                IJavaObject cobval = vInfo.varValue;
                // A String reply is a literal or constant. Its text is cached and getVarValue
                // returns it without asking the target again.
                if (cobval.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
                    vInfo.currValue = cobval.getValueString();
                    vInfo.isConstant = true;
                    vInfo.isEdit = false;
                } else {
                    // Set flags specifying attribute of variable
                    sysIdx = false;

                    // Skip file elements
                    if (cobval.getReferenceTypeName().endsWith("File")) {
                        idx++;	// verify next!
                        continue;
                    }

                    // 88 type definitions
                    if (cobval.getReferenceTypeName().endsWith("Level88")) {
                        vInfo.is88 = true;
                    }

                    // Check for internal system index first - it is returned only 
                    // when index values are being returned
                    if (cobval.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index")) {
                        sysIdx = true;
                    }			

                    // Query the numeric and array attributes of the variable
                    IJavaValue tempValue = null;	    

                    if(!sysIdx && !vInfo.is88) {
                        tempValue =  currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame,
                                cobval, "isTypeNumeric",
                                "()Z",
                                null);
                    }

                    // tempValue is set only when the variable is neither sysIdx nor 88. The short
                    // circuit on sysIdx and on is88 keeps it from being dereferenced while null.
                    if (vInfo.is88 != true && 
                            (sysIdx || Boolean.parseBoolean(tempValue.getValueString())))  {
                        vInfo.type = 1;
                    } else {
                        vInfo.type = 0;
                    }

                    if (!vInfo.is88 && !sysIdx) {
                        tempValue = currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame,
                                cobval, "isArray",
                                "()Z",
                                null);
                    }

                    // Check internally that this has to be treated as an array
                    if (!vInfo.is88 && !sysIdx && Boolean.parseBoolean(tempValue.toString())) {
                        vInfo.isOccurs = true;
                    } else {
                        vInfo.isOccurs = false;
                    }
                }

                //Check if this is a repeat variable. If not use it!  	
                if (currContextVars.containsKey(vInfo.qualText)) {
                    repeatVars.add(vInfo.qualText);
                    idx++;
                    continue;
                }

                currContextVars.put(vInfo.qualText, vInfo);

                String picString = "";	        		

                if (!vInfo.is88 && !sysIdx && !vInfo.isConstant) {
                    try {
                        jValue = currDebugTarget.sendMessageIDE(
                                DESC,
                                currStackFrame,
                                cobval,
                                "getQualifiedName",
                                "()Ljava/lang/String;",
                                null);

                        String[] addtlInfo = getAddtlVarInfo(jValue.getValueString());

                        if(addtlInfo != null) {
                            picString = addtlInfo[0];
                            if(addtlInfo[1].equalsIgnoreCase("true")) {
                                vInfo.isEdit = false;
                            }
                        }

                    } catch (DebugException e) {
                        e.printStackTrace();
                    }	 
                }

                // Save units in the tree. This is what we will display finally
                TreeItem item = new TreeItem(varTree, SWT.NONE);
                item.setText(0, vInfo.qualText);

                item.setText(2, picString);

                item.setData("mark", 0);

                if (vInfo.is88 && vInfo.varValue != null) {
                    IJavaValue value88 = currDebugTarget.sendMessageIDE(
                            DESC,currStackFrame, cobval, "toText", "()Ljava/lang/String;", null);
                    item.setData("88toText", value88);
                }

                // Goto next value
                idx++;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private String[] getAddtlVarInfo(String varName) {

        if(currStackFrame == null) {
            return null;
        }

        // "a_of_b" splits into [a, b]. The search starts at b inside each section and ends at a,
        // returning {picture, isFiller}.
        String[] dataSegs = varName.toLowerCase().split("_of_");

        CobolSmapProgInfo progInfo = CobolEditor.getSmapProgInfo(currStackFrame.getSMAPSourcePath());

        if(progInfo == null) {
            return null;
        }

        CobolVariableElement varStack = progInfo.getVariableStack();

        if(varStack == null) {
            return null;
        }

        CobolVariableElement [] pgmValues = varStack.getChildren();

        for(CobolVariableElement pgm : pgmValues) {

            CobolVariableElement[] childValues = pgm.getChildren();

            if(childValues != null) {

                for(CobolVariableElement section : childValues) {

                    String[] result = searchVarInGroup(section, dataSegs.length-1, dataSegs);

                    if(result != null) {
                        return result;
                    }      
                }
            }
        }

        return null;
    }

    private String[] searchVarInGroup(CobolVariableElement section, int segIdx, String[] dataSegs) {
        for(CobolVariableElement ele : section.getChildren()) {
            // Element names may carry extra words after a space; only the first word is compared.
            // Segments are matched from the last one (outermost group) down to index 0 (the item
            // itself).
            if(String.valueOf(ele.getName()).split(" ")[0].equalsIgnoreCase(dataSegs[segIdx])) {
                if(segIdx == 0) {
                    String isFiller = String.valueOf(ele.isFiller());
                    return new String[] {String.valueOf(ele.getPicString()), String.valueOf(ele.isFiller())};
                } else {
                    return searchVarInGroup(ele, --segIdx, dataSegs);
                }
            }
        }
        return null;
    }
    /***********************************************************
     * Name: getUnsignedValueOf
     * Input: Variable detail
     * 
     * Description: Get the raw value of the variable
     * 
     **********************************************************/
    int getUnsignedValueOf(String var) {

        try {
            String idx = "";
            String[] ref = null;

            // Extract index and/or references, if any
            String[] parens = var.split("\\(");
            if (parens.length > 2) {
                ref = parens[2].substring(0, parens[2].length() - 1).split(":");
            }

            if (parens.length > 1) {
                if (parens[1].indexOf(':') != -1) {
                    ref = parens[1].substring(0, parens[1].length() - 1).split(":");
                } else {
                    idx = "(" + parens[1];
                }
            }

            var = parens[0];

            CDIVariable pgm =  (CDIVariable)currStackFrame.getTopVariable();
            IJavaObject objectValue = (IJavaObject)pgm.getValue();

            IJavaValue jValue = null;
            IJavaValue jv = currDebugTarget.newValue(var);
            IJavaValue jv2 = currDebugTarget.newValue("");

            jValue = currDebugTarget.sendMessageIDE(
                    DESC, currStackFrame,
                    objectValue, "_debug_getCobolHoverVariable",
                    "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
                    new IJavaValue[]{jv, jv2});

            // If the jValue is null, no variable value has been assigned to this
            if (jValue instanceof JDINullValue || jValue == null) {
                // An unresolved subscript or reference variable is taken as 1, so the enclosing
                // expression still evaluates. Any later failure returns 1 as well.
                return 1;
            }

            String result;
            if (jValue.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
                objectValue = (IJavaObject)jValue;
                IJavaValue tempValue = currDebugTarget.sendMessageIDE(DESC , currStackFrame,
                        objectValue, "toText", "()Ljava/lang/String;", null);
                result = tempValue.getValueString();
            } else {
                if (jValue.getReferenceTypeName().equalsIgnoreCase("java.lang.String")) {
                    result = jValue.getValueString();
                } else {
                    objectValue = (IJavaObject)jValue;
                    IJavaValue tempValue = null;

                    if (!idx.isEmpty()) {
                        jv2 = currDebugTarget.newValue(idx.substring(1, idx.length() - 1));
                        tempValue = currDebugTarget.sendMessageIDE(DESC , currStackFrame,
                                objectValue, "getIndexedValue",
                                "(Ljava/lang/String;)Ljava/lang/String;", new IJavaValue[]{jv2});
                    } else {
                        tempValue = currDebugTarget.sendMessageIDE(DESC , currStackFrame,
                                objectValue, "toNumericString", "()Ljava/lang/String;", null);
                    }
                    result = tempValue.getValueString();
                }
            }

            if (ref != null && ref.length > 0) {
                int start = 0;
                int end = 0;
                start = Integer.parseInt(ref[0]);
                if (ref.length == 2) {
                    end = Integer.parseInt(ref[1]);
                    // A reference modification on the subscript variable is applied before
                    // parsing: start and length are 1-based, the same as in getVarValue.
                    return Integer.parseInt(result.substring(start - 1,start + end - 1));
                } else {
                    return Integer.parseInt(result.substring(start - 1));
                }
            } else {
                return Integer.parseInt(result);
            }

        } catch (Exception e) {
            System.out.println("Exception while obtaining unsigned value of " + var);
            e.printStackTrace();
            return 1;
        }
    }

    /***********************************************************
     * Name: parseCopyReplace
     * Input: variable details
     * Output: Cleaned copy/replace details
     * 
     * Description: This function processes the copy/replace details and adjusts the
     * string by replacing found strings with desired alternate. <br><br>
     * 
     * There are three possible dispositions:
     * - Do not modify statement being analyzed. (cpReplStr) does not
     *   contain the offending string.
     * - Partial replacement
     * - Full replacement. Not partial, world replacement
     * 
     * Physical Determination is made based on whether the matched variable is
     * preceeded, followed or surrounded by the delimeters: ( ) | * : & # ' " <br>
     * 
     * This function implements a greedy algorithm consuming all the rules from
     * the MAP and ignoring words that do not match any rules. 
     * Words are processed in order and replaced in order giving the first 
     * rule precedence.
     * 
     **********************************************************/
    String parseCopyReplace(String input) {

        boolean delimit = false;
        boolean fullrepl = true;
        boolean begDelimit;
        boolean endDelimit;

        // Fetch the copyreplace details
        String cpReplStr = currStackFrame.getCopyReplString();

        if (cpReplStr == null) {
            return input;
        }

        // Clear off the copy clause and make pattern. Put it in list
        // by setting up disposition.
        cpReplStr = cpReplStr.substring(cpReplStr.indexOf('|')+1);
        cpReplStr = cpReplStr.toLowerCase();
        // Detect case by case dispoisition. Here string is already trimmed
        if (input.indexOf('(') != -1 || input.indexOf(')') != -1 ||
                input.indexOf('|') != -1 || input.indexOf('*') != -1 ||
                input.indexOf(':') != -1 || input.indexOf('&') != -1 ||
                input.indexOf('#') != -1 || input.indexOf('\'') != -1 ||
                input.indexOf('\"') != -1) {
            delimit = true;
            fullrepl = false;
        }

        // Set partial replacement. Adjust if necessary.
        String matchstr;
        String replstr = null;

        // A word that contains one of the delimiters but does not start with one, and does end
        // with one, is treated like an undelimited word: only its first matching rule is applied.
        if (delimit) {
            begDelimit = (input.substring(0,1)).matches("[()|*:&#'\"]");
            // Only the first and last characters are tested. An input that is empty at this point
            // cannot occur because delimit requires a delimiter character.
            endDelimit = (input.substring(input.length()-1)).matches("[()|*:&#'\"]");

            if (!begDelimit && endDelimit) {
                fullrepl = true;
            }
        } 

        // Patterns: can never be empty, so no exception catching in sight.
        int beg = 0;
        int end = 0;
        String cpReplWord = input;
        while (true) {
            beg = cpReplStr.indexOf('~',beg);

            if (beg == -1)	break;	// No more rules found

            // Found it?
            end = cpReplStr.indexOf('~',beg+1);
            matchstr = cpReplStr.substring(beg+1, end);
            beg = end+1;		

            beg = cpReplStr.indexOf('~',beg);
            end = cpReplStr.indexOf('~',beg+1);
            replstr = cpReplStr.substring(beg+1, end);
            beg = end+1;		// Set up for next iteration								

            // In partial mode every rule applies in order, and each works on the result of the
            // earlier ones. In full mode the first rule whose text is in the original input wins.
            // replaceFirst treats matchstr as a regex.
            if (!fullrepl) {	// Partial replacement - replace every occurrence
                cpReplWord = cpReplWord.replace(matchstr, replstr);						
            } else {			// Full replacement - replace first hit and bail
                if (input.indexOf(matchstr) != -1) {
                    cpReplWord = cpReplWord.replaceFirst(matchstr, replstr);
                    break;
                }
            }
        }

        return cpReplWord;
    }

    /***********************************************************
     * Class variables used by updateData
     **********************************************************/
    ArrayList<String> repeatVars = new ArrayList<String>();	// List of repeat variables
    String currDebugProg;										// Program under current debug

    /***********************************************************
     * Name: refreshData
     * Input: isEdit		Invoked from within Edit
     * 
     * Description: Actual update code. Utilized by Suspend events
     * 				
     * 
     **********************************************************/
    void refreshData (boolean isEdit) {

        Display.getDefault().syncExec (new Runnable () {
            public void run () {

                try {
                    // syncExec makes this block when called from a debug thread, and it runs
                    // directly on the UI thread.
                    if (varTree == null || varTree.isDisposed())	// We closed this window. outta' here.
                        return;

                    // Values are reset and rows of statements left behind (mark -1) dropped
                    new ContextRefreshRunnable(CobolContextView.this, isEdit).run();

                    // Ensure there is nothing filled in edit panel
                    if (!varValueExp.isDisposed()) {
                        varValueExp.setText("");
                    }
                } catch (Exception err) {}
            }
        });

    }

    /***********************************************************
     * Name: selectionListener
     * 
     * Description: On any selection event, verify the target of the debug context
     * view. If we are changing, make the appropriate Composite and its 
     * stack visible from the hashmap
     * 
     **********************************************************/
    ISelectionListener listener = new ISelectionListener() {
        public void selectionChanged(IWorkbenchPart part, ISelection sel) {
            if (!(sel instanceof IStructuredSelection)) {
                return;
            }

            IStructuredSelection ss = (IStructuredSelection) sel;
            Object csf = ss.getFirstElement();

            // Only selections from the Debug view switch the displayed program page.
            if (!part.getSite().getId().equalsIgnoreCase(DebugViewID)) {
                return;	// We only care for changes in the debug view
            }

            if (csf instanceof ICobolStackFrame) {
                isCobolStack = true;
                String prog = ((CDIStackFrame)csf).getUniqueProgID();
                // Frames whose program id has no ':' are skipped, and so is a repeat selection of
                // the same program.
                if (prog.indexOf(':') == -1) {
                    return;			// JVM Substreams... ignore
                }

                if (!prog.equalsIgnoreCase(currDebugProg)) {
                    currDebugProg = prog;
                } else {
                    return;			// Same program... ignore.. ignore... ignore...
                }

                // Only if visible
                if (viewVisible) {

                    // Get date
                    final Date currdate = new Date();
                    currdate.getTime();

                    // To debugTarget instance so that we can talk to our favourite JVM
                    currStackFrame = (CDIStackFrame)csf;
                    currDebugTarget = currStackFrame.getCDIDebugTarget();

                    // To stackpage for the context view
                    Composite stackpage = progTreeMap.get(currStackFrame.getUniqueProgID()); 							
                    if (stackpage == null) { // Does not exist! create!
                        createProgTreeView(currStackFrame.getUniqueProgID(),currStackFrame.getSMAPSourcePath()); // This function has code to set it up
                    } else if (!stackpage.isDisposed()) {	    
                        // Get the child elements of the composite which has the sash    	
                        Control [] contArray=stackpage.getChildren();
                        contArray= ((SashForm)contArray[0]).getChildren();

                        for (int x =0; x<contArray.length; x++) {
                            if (contArray[x] instanceof org.eclipse.swt.widgets.Tree) {
                                varTree = (org.eclipse.swt.widgets.Tree)contArray[x];
                            }
                            if (contArray[x] instanceof org.eclipse.swt.widgets.Text) {
                                varValueExp = (org.eclipse.swt.widgets.Text)contArray[x];
                            }
                        }

                        currContextVars = (Map<String, exprInfo>)varTree.getData("context");

                        // Make it visible and set in register
                        baseLayout.topControl = stackpage;
                        basePanel.layout();
                    }

                    // Interpret the variables, statement at current program counter in scope
                    // and update the window, if necessary
                    refreshData(false);		// Update the data 

                }
            } else {
                isCobolStack = false;
            }
        }
    };

    /**
     * Called under the debug lock before the IDE calls into the program. A COBOL exception that
     * such a call raises reaches the IDE as the DebugException of the call, and the program's
     * own exception pause is not involved, so there is nothing to switch.
     */
    void returnCobolExcepToIDE() {
    }

    /***********************************************************
     * Name: dispose
     * 
     * Description: Clean up. On dispose event, move out of context
     * view.
     * 
     **********************************************************/
    public void dispose() {
        // Removes only the listeners added in the constructor and createPartControl. The font and
        // pages are not freed here.
        viewDisposed = true;
        getSite().getPage().removePartListener(cobolVarViewPartListener);
        getSite().getPage().removeSelectionListener(listener);
        DebugPlugin.getDefault().removeDebugEventListener(this);
        currDebugProg = "";
    }

    /***********************************************************
     * Name: getVariableValue
     * Input: passed in value
     * Output: Extracted variable content
     * 
     * Description:	Helper function for getting value of variables
     *                    
     **********************************************************/
    public String getVariableValue(Object object) {

        if (object instanceof IJavaObject) {
            try {
                IJavaValue tempValue = null;

                IJavaObject objectValue = (IJavaObject)object;

                // This will work with index values
                if (objectValue.getReferenceTypeName().equalsIgnoreCase("com.welbenex.ecs.exec.Index")) {
                    tempValue = currDebugTarget.sendMessageIDE(
                            DESC , currStackFrame, objectValue, "toText",
                            "()Ljava/lang/String;", null);
                    return tempValue.getValueString();
                }

                // If variable has USAGE POINTER set return pointed value.
                int type = 0;
                try{
                    tempValue = currDebugTarget.sendMessageIDE(
                            DESC , currStackFrame,
                            objectValue, "isUsagePointer",
                            "()Z",
                            null);
                    if (Boolean.parseBoolean( tempValue.getValueString())) {
                        tempValue = currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame, objectValue,
                                "getPointerString",
                                "()Ljava/lang/String;", null);

                        String val = tempValue.toString();
                        // The pointer string reply is shown with its first and last characters
                        // removed.
                        return val.substring(1, val.length() - 1);
                    } else {
                        tempValue = currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame, objectValue, "getType",
                                "()I", null);			
                    }
                } catch (DebugException e) {
                    // getType failing falls back either to the raw value, when the carrier
                    // variable holds a JDI null, or to the object's toString.
                    if (((ICobolVariable)object).getJavaVariable().getValue() 
                            instanceof JDINullValue) {
                        return ((IJavaValue)objectValue).getValueString();
                    } else {
                        IJavaValue toStringValue = currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame, objectValue,
                                "toString", 
                                "()Ljava/lang/String;", null);
                        if (toStringValue == null) {
                            return "????";
                        } else {
                            return toStringValue.getValueString();				
                        }
                    }
                }

                if (tempValue != null) {
                    type = Integer.parseInt(tempValue.getValueString());
                    // Bits 0x70 select a type category. The category 64 is shown through the
                    // object's toString instead of toValueString.
                    int mtype = type & 0x70;

                    if (mtype == 64) {
                        IJavaValue toStringValue = currDebugTarget.sendMessageIDE(
                                DESC , currStackFrame, objectValue,
                                "toString", "()Ljava/lang/String;", null);

                        if (toStringValue == null) {
                            return "????";
                        } else {
                            return toStringValue.getValueString();				
                        }		
                    }
                }

                return getObjectValue(type,objectValue,true);
            } catch (Exception e) {
                return "<?>";
            }
        }

        if (object != null) {
            return object.toString();
        }else {
            return null;
        }
    }

    /***********************************************************
     * Name: getObjectValue
     * Input: Variable type, Object, Modifier flag
     * Output: Object value
     * 
     * Description:	Get the value of the exec based object. This is the
     *                 base class for all include classes.
     *                    
     **********************************************************/
    protected String getObjectValue(int type, IJavaObject objectValue, boolean needprefix) {

        try {
            IJavaValue tempValue = currDebugTarget.sendMessageIDE(
                    DESC, currStackFrame, objectValue, "toValueString",
                    "()Ljava/lang/String;", null);
            String ret = tempValue.getValueString();

            // Long values are cut at 1024 characters plus "..." to keep tree cells bounded.
            if (ret.length() > 1024) {
                ret = ret.substring(0, 1024) + "...";
            }
            // NUL characters are shown as a visible square, so binary zeros are not lost in the
            // cell text.
            return ret.replace('\0', '\u2b1c');
        } catch ( Exception e ) {
            return null;
        } 
    }
}
