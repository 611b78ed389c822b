package com.welbenex.ecd.ui.text;

/**
 * Colour manager of the COBOL editor: JDT's contract (getColor by key or RGB, dispose).
 */
public interface IColorManager extends org.eclipse.jdt.ui.text.IColorManager {
}
