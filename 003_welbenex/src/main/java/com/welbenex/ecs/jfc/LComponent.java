package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Base of the runtime's GUI controls: style bits, properties set by number from the COBOL program,
 * and sizes in character cells of the control's font.
 */
public abstract class LComponent
      extends JComponent {
  /** Height of the control in lines of text. */
  protected double lines = 1.0D;
  private int style;
  private final Map<Integer, Object> properties = new HashMap<>();

  /**
   * Hands a key that a control does not use to the key listeners of the container that holds it.
   */
  public void processKey(LComponent source, KeyEvent e) {
    Container parent = source.getParent();
    // Consumed keys and controls with no container are not passed on.
    if (parent == null || e.isConsumed()) {
      return;
    }
    for (KeyListener l : parent.getKeyListeners()) {
      // The key goes to keyReleased only.
      l.keyReleased(e);
    }
  }

  public boolean isStyle(int bit) {
    return (this.style & bit) != 0;
  }

  public void setStyleOn(int bit) {
    setStyle(bit, true);
  }

  public void setStyle(int bit, boolean value) {
    // Several bits can be set or cleared at once.
    this.style = value ? this.style | bit : this.style & ~bit;
    repaint();
  }

  /**
   * Properties no control handles are kept by number and read back as text.
   */
  public void setProperty(int property, Object data) {
    this.properties.put(property, data);
  }

  public String getProperty(int property) {
    return getString(this.properties.get(property));
  }

  /**
   * The number in a property value: a Number, or the digits of its text (a COBOL item gives its
   * text); 0 when it has none.
   */
  public int getInt(Object data) {
    if (data instanceof Number) {
      return ((Number)data).intValue();
    }
    try {
      // Null or non-numeric text gives 0.
      return Integer.parseInt(String.valueOf(data).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public String getString(Object data) {
    return data == null ? null : data.toString();
  }

  private FontMetrics cellMetrics() {
    Font f = getFont();
    // Falls back to the look-and-feel label font when the control has none.
    return getFontMetrics(f != null ? f : UIManager.getFont("Label.font"));
  }

  public int getCellWidth() {
    // A cell is the width of the digit 0.
    return cellMetrics().charWidth('0');
  }

  public int getCellHeight() {
    return cellMetrics().getHeight();
  }

  public Color doubleBrighter(Color c) {
    return c.brighter().brighter();
  }

  public Color doubleDarker(Color c) {
    return c.darker().darker();
  }
}
