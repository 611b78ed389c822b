/*
 * A debug view listing watched data items in a tree with name, value and picture/usage columns.
 * addMonitorItem stores each ElementInfo both in items and as its row's data, and the Remove menu
 * takes selected rows out of both. The view listens for debug events from the time its control is
 * built until dispose. Each suspend of a CDIThread queues updateData on the UI thread, which asks
 * the debug target for every row's current value and marks changed values red.
 */
package com.welbenex.ecd.debug.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

/**
 * The COBOL Monitor view: data items the user added, with their values at each suspend of the
 * COBOL program. An item added by name is looked up in the program of the selected frame.
 */
public class CobolMonitorView extends ViewPart implements IDebugEventSetListener {

	public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolMonitorView";

	Tree tree;
	/**
	 * Kept alongside the tree rows: each ElementInfo added here is also the data of the row made
	 * for it.
	 */
	final List<ElementInfo> items = new ArrayList<ElementInfo>();

	@Override
	public void createPartControl(Composite parent) {
		tree = new Tree(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		tree.setHeaderVisible(true);
		// Each entry pairs a column title with its starting width in pixels.
		for (String[] c : new String[][] { { "Name", "200" }, { "Value", "400" }, { "Picture|Usage", "200" } }) {
			TreeColumn col = new TreeColumn(tree, SWT.LEFT);
			col.setText(c[0]);
			col.setWidth(Integer.parseInt(c[1]));
		}
		Menu menu = new Menu(tree);
		MenuItem remove = new MenuItem(menu, SWT.NONE);
		remove.setText("Remove");
		remove.addListener(SWT.Selection, e -> {
			for (TreeItem ti : tree.getSelection()) {
				items.remove(ti.getData());
				ti.dispose();
			}
		});
		tree.setMenu(menu);
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public void addMonitorItem(String name, String value, String pic, ElementInfo info, int childCount) {
		// The name is filled in only when the info has none, so a name already set is kept for
		// later lookups.
		if (info.name == null)
			info.name = name;
		items.add(info);
		TreeItem ti = new TreeItem(tree, SWT.NONE);
		ti.setText(new String[] { name, value == null ? "" : value, pic == null ? "" : pic });
		ti.setData(info);
	}

	/** Reads every item's value from the program of the selected COBOL frame. */
	public void updateData() {
		if (tree == null || tree.isDisposed())
			return;
		Object context = DebugUITools.getDebugContext();
		CDIStackFrame frame = context instanceof CDIStackFrame ? (CDIStackFrame) context : null;
		// Nothing changes unless the debug context is a suspended COBOL frame; rows keep their
		// last values.
		if (frame == null || !frame.isSuspended())
			return;
		for (TreeItem ti : tree.getItems()) {
			String value;
			try {
				value = valueOf(frame, (ElementInfo) ti.getData());
			} catch (DebugException e) {
				value = "<?>";
			}
			// A value that differs from the text shown before turns red, and an unchanged one goes
			// back to the default colour; a failed read shows as "<?>".
			if (!value.equals(ti.getText(1)))
				ti.setForeground(1, ti.getDisplay().getSystemColor(SWT.COLOR_RED));
			else
				ti.setForeground(1, null);
			ti.setText(1, value);
		}
	}

	private String valueOf(CDIStackFrame frame, ElementInfo info) throws DebugException {
		IJavaValue data = info.varData;
		// Without a cached object the item is resolved by name through the program object of the
		// frame's top variable, with each '-' turned into '_', so WS-TOTAL is asked for as
		// WS_TOTAL.
		if (!(data instanceof IJavaObject)) {
			CDIVariable program = (CDIVariable) frame.getTopVariable();
			if (program == null)
				return "";
			data = frame.getCDIDebugTarget().sendMessageIDE("[Monitor View]", frame, (IJavaObject) program.getValue(),
					"_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;",
					new IJavaValue[] { frame.getCDIDebugTarget().newValue(info.name.replace('-', '_')), frame.getCDIDebugTarget().newValue("") });
			if (!(data instanceof IJavaObject))
				return "";
		}
		// A String result is already the printable value and is returned as it is.
		if (data.getReferenceTypeName().equals("java.lang.String"))
			return data.getValueString();
		// Indexed items with index values call getIndexedValue with the index text stripped of
		// brackets and spaces, so "[1, 2]" becomes "1,2"; all others call toValueString with no
		// argument.
		String selector = info.isIndexed && !info.idxVal.isEmpty() ? "getIndexedValue" : "toValueString";
		String idx = info.idxVal.toString().replaceAll("[\\[\\] ]", "");
		return frame.getCDIDebugTarget().sendMessageIDE("[Monitor View]", frame, (IJavaObject) data, selector,
				selector.equals("toValueString") ? "()Ljava/lang/String;" : "(Ljava/lang/String;)Ljava/lang/String;",
				selector.equals("toValueString") ? null : new IJavaValue[] { frame.getCDIDebugTarget().newValue(idx) }).getValueString();
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent e : events)
			if (e.getKind() == DebugEvent.SUSPEND && e.getSource() instanceof CDIThread)
				Display.getDefault().asyncExec(this::updateData);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Lets callers reach this view through getAdapter(CobolMonitorView.class).
		if (adapter == CobolMonitorView.class)
			return adapter.cast(this);
		return super.getAdapter(adapter);
	}

	@Override
	public void setFocus() {
		tree.setFocus();
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
		super.dispose();
	}
}
