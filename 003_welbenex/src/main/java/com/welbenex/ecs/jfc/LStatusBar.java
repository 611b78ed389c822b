/*
 * Draws a one-row status bar split into panels, each with a width in character cells, a border
 * style and a text. The panels are filled through setProperty or the setPanel* methods. Each
 * setter writes at its own 1-based cursor and then moves that cursor on. A negative width, an
 * out-of-range style or a null text resets the matching cursor to 1, and setPanelIndex moves all
 * three cursors at once. paint walks the text list left to right, drawing each panel's border and
 * text and advancing x by the panel's pixel width, using border colours that setBackground derives
 * and addNotify refreshes.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

public final class LStatusBar
      extends LComponent
      implements KeyListener {
  /**
   * Style codes: LOWERED draws dark top and left edges, RAISED draws light ones, and FLAT draws no
   * border because paint's switch has no case for 0.
   */
  public static final int FLAT = 0;
  public static final int LOWERED = 1;
  public static final int RAISED = 2;
  /**
   * 1-based cursors: the next call to the matching setter writes slot cursor-1 of its vector.
   */
  private int styleIndex = 1;
  private int widthIndex = 1;
  private int textIndex = 1;
  private final Vector<Integer> styles = new Vector<>();
  private final Vector<Integer> widths = new Vector<>();
  private final Vector<String> text = new Vector<>();
  /**
   * Carries over between panels, so a panel with no style entry, or a null one, is painted in the
   * previous panel's style; it starts at 0, which is flat.
   */
  private int currentStyle;
  /**
   * Border colours, recomputed from the background on every setBackground call.
   */
  private Color highlightOuter;
  private Color highlightInner;
  private Color shadowOuter;
  private Color shadowInner;

  public LStatusBar() {
    this.lines = 1.0D;
  }
  
  public void keyPressed(KeyEvent e) {
  }
  
  public void keyReleased(KeyEvent e) {
    processKey(this, e);
  }
  
  public void keyTyped(KeyEvent e) {
  }
  
  public void addConstantListeners() {
    addKeyListener(this);
  }
  
  public void removeConstantListeners() {
    removeKeyListener(this);
  }
  
  public int getControlType() {
    return 1004;
  }
  
  /**
   * The key listener follows the peer lifetime: it is added here and removed in removeNotify.
   * Setting the background again rebuilds the border colours from it.
   */
  public void addNotify() {
    super.addNotify();
    addConstantListeners();
    setBackground(super.getBackground());
  }
  
  public void removeNotify() {
    removeConstantListeners();
    super.removeNotify();
  }
  
  public boolean isFocusTraversable() {
    return false;
  }
  
  public boolean isAcceptable() {
    return false;
  }
  
  public boolean isSpecialDisplay() {
    return true;
  }
  
  public void setCleanTitle(String title) {
    setPanelText(title);
  }
  
  public boolean isGrip() {
    return isStyle(1);
  }
  
  public int getGrip() {
    return isGrip() ? 1 : 0;
  }
  
  public void setGrip() {
    setStyleOn(1);
  }
  
  public void setGrip(boolean value) {
    setStyle(1, value);
  }
  
  /**
   * Property codes 1 to 4 go to the panel setters and all other codes go to LComponent. For
   * example, (1, 10) and then (1, 20) give panel 1 a width of 10 cells and panel 2 a width of 20.
   */
  public void setProperty(int property, Object data) {
    switch (property) {
    case 1: 
      setPanelWidths(getInt(data));
      break;
    case 2: 
      setPanelStyle(getInt(data));
      break;
    case 3: 
      setPanelText(getString(data));
      break;
    case 4: 
      setPanelIndex(getInt(data));
      break;
    default: 
      super.setProperty(property, data);
    }
  }
  
  /**
   * These return cursor positions, not stored values: after two width sets, property 1 reads "3".
   */
  public String getProperty(int property) {
    switch (property) {
    case 1: 
      return String.valueOf(getPanelWidths());
    case 2: 
      return String.valueOf(getPanelStyle());
    case 3: 
      return String.valueOf(getPanelText());
    case 4: 
      return String.valueOf(getPanelIndex());
    }
    return super.getProperty(property);
  }
  
  /**
   * If the cursor has run past the end, the vector is padded with nulls first. For example, with
   * widthIndex 3 and size 1, setSize(3) runs and slot 2 is set. A negative value resets the cursor
   * without clearing the widths already stored.
   */
  public void setPanelWidths(int property) {
    if (property >= 0) {
      if (this.widths.size() < this.widthIndex) {
        this.widths.setSize(this.widthIndex);
      }
      this.widths.ensureCapacity(this.widthIndex + 1);
      this.widths.setElementAt(new Integer(property), this.widthIndex - 1);
      this.widthIndex += 1;
    } else {
      this.widthIndex = 1;
    }
  }
  
  public int getPanelWidths() {
    return this.widthIndex;
  }
  
  public void setPanelStyle(int property) {
    // Only 0 to 2 (FLAT, LOWERED, RAISED) are stored; anything else only rewinds the cursor.
    if ((property < 0) || (property > 2)) {
      this.styleIndex = 1;
    } else {
      if (this.styles.size() < this.styleIndex) {
        this.styles.setSize(this.styleIndex);
      }
      this.styles.setElementAt(new Integer(property), this.styleIndex - 1);
      this.styleIndex += 1;
    }
  }
  
  public int getPanelStyle() {
    return this.styleIndex;
  }
  
  public void setPanelText(String property) {
    // Null rewinds the cursor; either way the bar repaints so new text shows at once.
    if (property != null) {
      if (this.text.size() < this.textIndex) {
        this.text.setSize(this.textIndex);
      }
      this.text.setElementAt(property, this.textIndex - 1);
      this.textIndex += 1;
    } else {
      this.textIndex = 1;
    }
    repaint();
  }
  
  public int getPanelText() {
    return this.textIndex;
  }
  
  /**
   * Values are 1-based panel numbers, matching the cursors' convention.
   */
  public void setPanelIndex(int value) {
    this.textIndex = value;
    this.widthIndex = value;
    this.styleIndex = value;
  }
  
  /**
   * Reports the furthest of the three cursors.
   */
  public int getPanelIndex() {
    int result = this.styleIndex;
    if (this.widthIndex > result) {
      result = this.widthIndex;
    }
    if (this.textIndex > result) {
      result = this.textIndex;
    }
    return result;
  }
  
  public Dimension getPreferredSize() {
    // The size is fixed at 256 cells wide and one cell high plus 4 pixels for the border lines;
    // the minimum and maximum return the same, so layouts cannot stretch it.
    return new Dimension(getCellWidth() * 256, getCellHeight() + 4);
  }
  
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }
  
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
  
  public void setBackground(Color c) {
    // The outer and inner colour pairs give a two-pixel bevel in paint; c must not be null, since
    // brighter and darker are called on it.
    this.highlightOuter = doubleBrighter(c);
    this.highlightInner = c.brighter();
    this.shadowOuter = doubleDarker(c);
    this.shadowInner = c.darker();
    super.setBackground(c);
  }
  
  public void paint(Graphics g) {
    super.paint(g);
    Color oldColor = g.getColor();
    Color fore = getForeground();
    Color back = getBackground();
    Font f = getFont();
    FontMetrics fm = g.getFontMetrics(f);
    // The text count alone decides how many panels are drawn, so widths or styles with no matching
    // text are never painted.
    int widthSize = this.widths.size();
    int w = 0;
    int x = 0;
    // Text baseline: the font height less 3 pixels.
    int y = fm.getHeight() - 3;
    
    int styleSize = this.styles.size();
    int textSize = this.text.size();
    String textValue = null;
    

    int h = getSize().height;
    int fullHeight = h;
    int fullWidth = getSize().width;
    g.setColor(back);
    g.fillRect(0, 0, fullWidth, fullHeight);
    

    for (int i = 0; i < textSize; i++) {
      Object o;
      try
      {
        // The width in cells is taken from the widths list and scaled to pixels. A null slot keeps
        // the previous panel's w. A panel past the end of the widths list spans the parent's full
        // width. If getParent fails, w becomes -1 and the border is skipped.
        if (i < widthSize) {
          o = this.widths.elementAt(i);
          if (o != null) {
            w = ((Integer)o).intValue();
            w *= getCellWidth();
          }
        }
        else {
          w = getParent().getSize().width;
        }
      }
      catch (Exception e)
      {
        w = -1;
      }
      try {
        if (i < styleSize) {
          o = this.styles.elementAt(i);
          if (o != null) {
            this.currentStyle = ((Integer)o).intValue();
          }
        }
      }
      catch (Exception e) {}
      if (w >= 0)
        try {
          // Each case draws two nested one-pixel frames. Example with x=0 and w=10: the outer left
          // line is at x=0, the top runs from 1 to 9 and the right edge is at 9. The inner frame
          // sits one pixel further in.
          switch (this.currentStyle) {
          case 1: 
            g.setColor(this.shadowInner);
            g.drawLine(x, 0, x, h - 1);
            g.drawLine(x + 1, 0, x + w - 1, 0);
            g.setColor(this.shadowOuter);
            g.drawLine(x + 1, 1, x + 1, h - 2);
            g.drawLine(x + 2, 1, x + w - 2, 1);
            g.setColor(this.highlightOuter);
            g.drawLine(x + 1, h - 1, x + w - 1, h - 1);
            g.drawLine(x + w - 1, 1, x + w - 1, h - 2);
            g.setColor(this.highlightInner);
            g.drawLine(x + 2, h - 2, x + w - 2, h - 2);
            g.drawLine(x + w - 2, 2, x + w - 2, h - 3);
            break;
          case 2: 
            g.setColor(this.highlightOuter);
            g.drawLine(x, 0, x, h - 1);
            g.drawLine(x + 1, 0, x + w - 1, 0);
            g.setColor(this.highlightInner);
            g.drawLine(x + 1, 1, x + 1, h - 2);
            g.drawLine(x + 2, 1, x + w - 2, 1);
            g.setColor(this.shadowOuter);
            g.drawLine(x + 1, h - 1, x + w - 1, h - 1);
            g.drawLine(x + w - 1, 1, x + w - 1, h - 2);
            g.setColor(this.shadowInner);
            g.drawLine(x + 2, h - 2, x + w - 2, h - 2);
            g.drawLine(x + w - 2, 2, x + w - 2, h - 3);
          }
        }
        catch (Throwable e) {}
      textValue = null;
      try {
        if (i < textSize) {
          o = this.text.elementAt(i);
          if (o != null) {
            textValue = o.toString();
          }
        }
      }
      catch (Exception e) {}
      // Text is drawn 2 pixels in from the panel's left edge, clear of the bevel.
      if (textValue != null) {
        g.setColor(fore);
        g.drawString(textValue, x + 2, y);
      }
      x += w;
    }
    g.setColor(oldColor); }
}
