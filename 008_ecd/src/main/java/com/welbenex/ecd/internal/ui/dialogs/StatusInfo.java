package com.welbenex.ecd.internal.ui.dialogs;

// a status that the settings controls report (OK when made with no arguments): JDT's StatusInfo
public class StatusInfo extends org.eclipse.jdt.internal.ui.dialogs.StatusInfo {
}
