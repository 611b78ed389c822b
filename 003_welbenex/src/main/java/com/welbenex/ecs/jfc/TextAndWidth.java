package com.welbenex.ecs.jfc;

/**
 * One wrapped line of a label and its width in pixels.
 */
class TextAndWidth
{
  private final String text;
  private final int width;

  /**
   * Text and width are fixed at construction.
   */
  TextAndWidth(String text, int width)
  {
    this.text = text;
    this.width = width;
  }

  String getText()
  {
    return this.text;
  }

  int getWidth()
  {
    return this.width;
  }
}
