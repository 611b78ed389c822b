package com.welbenex.ecd.internal.ui.dialogs;

// told of each status change of a settings control: statusChanged(IStatus), as JDT's listener of the same name
public interface IStatusChangeListener extends org.eclipse.jdt.internal.ui.wizards.IStatusChangeListener {
}
