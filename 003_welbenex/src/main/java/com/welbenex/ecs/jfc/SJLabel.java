package com.welbenex.ecs.jfc;

import javax.swing.JLabel;

/**
 * A label painted by SJLabelUI, which breaks its text into lines that fit its width.
 */
class SJLabel
  extends JLabel
{
  SJLabel(String text)
  {
    super(text);
  }

  public void updateUI()
  {
    // Reinstalls SJLabelUI on each look-and-feel change, so wrapping survives it.
    setUI(new SJLabelUI());
  }
}
