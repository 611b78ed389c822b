package com.welbenex.ecs.exec;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The window area a COBOL program's GUI group is built into. Each control is built from a group
 * item: its children name the control's properties (by their COBOL names) and hold their values.
 */
public class SynkronixGuiImpl extends JPanel {
	private static final long serialVersionUID = 1L;

	/** When set, controls already built are refreshed from their items again. */
	public boolean rebuild;

	/** Places a built control in this area. */
	public void add(Container control, SynkronixGuiImpl context) {
		// Revalidate so the layout takes in the new control.
		super.add(control);
		revalidate();
	}

	/**
	 * Applies the common properties (ENABLED, VISIBLE, TOOLTIPTEXT) named from node on along its
	 * siblings; returns the first item that names none of them, or null.
	 */
	public static Variable buildComponentProperties(JComponent target, Variable node) {
		// Stops at the first item that is not a common property, so those must come first among
		// the siblings.
		for (; node != null; node = node.getSibling()) {
			// Item names are compared in hyphen form, so ENABLED matches whether declared with '-'
			// or '_'.
			String name = node.getHyphenName();
			if ("ENABLED".equals(name))
				target.setEnabled(node.toBoolean());
			else if ("VISIBLE".equals(name))
				target.setVisible(node.toBoolean());
			else if ("TOOLTIPTEXT".equals(name))
				target.setToolTipText(node.toDisplayString().trim());
			else
				return node;
		}
		return null;
	}

	/** The event number an event item (named ON-<event>) holds; -1 for any other item. */
	public static int buildEvent(Variable node) {
		// An item with no name, or one not starting with ON-, gives -1 without reading its value.
		if (node == null || node.getHyphenName() == null || !node.getHyphenName().startsWith("ON-"))
			return -1;
		return node.toInt();
	}

	/** An item no control property names: a control built from it is shown again. */
	public static void update(Variable node, SynkronixGuiImpl context) {
		// Only repaints; an item whose GUI object is not a Component is left alone.
		if (node.getGuiObject() instanceof Component)
			((Component) node.getGuiObject()).repaint();
	}
}
