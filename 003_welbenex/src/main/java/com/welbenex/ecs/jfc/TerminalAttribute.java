package com.welbenex.ecs.jfc;

/**
 * Input rules of a text field that accepts terminal-style entry, read by SJCustomDocument.
 */
public interface TerminalAttribute
{
  String getIncludeChars();

  String getExcludeChars();

  String getMask();

  /**
   * Both case flags are read separately. Nothing here prevents both from being set.
   */
  boolean isForceUppercase();

  boolean isForceLowercase();

  int getDataBufferLength();

  int getColumns();

  boolean getAuto();

  boolean getError();
}
