package com.welbenex.ecs.jfc;

/**
 * The label control; it holds an SJLabel, which wraps the text into lines.
 */
public class LLabel
      extends LComponent {
  /** Style bit: each wrapped line is trimmed of its blanks. */
  public static final int JUSTIFIED = 2;

  public boolean isJustified() {
    // Reads the JUSTIFIED style bit.
    return isStyle(JUSTIFIED);
  }
}
