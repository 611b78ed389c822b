/*
 * Lays out and paints a label's text wrapped across several lines. layoutIt places the icon and
 * text rectangles much as Swing's compound label layout does, but splits the text into
 * TextAndWidth lines that fit the available width, trimming each line when the parent LLabel is
 * justified. paint resets shared static scratch rectangles, calls layoutIt, then draws the icon
 * and each line one font size below the previous, shifted per line for right or centre alignment.
 * Enabled text is drawn plainly and disabled text embossed, and the mnemonic is underlined only on
 * the first line that contains it.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

class SJLabelUI extends BasicLabelUI {
  protected String layoutCL(SJLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR,
                            Rectangle textR) {
    // Runs the layout only for its effect on the rectangles; the text is returned unchanged.
    layoutIt(label, fontMetrics, text, icon, viewR, iconR, textR);

    return text;
  }

  protected Vector<TextAndWidth> layoutIt(SJLabel label, FontMetrics fontMetrics, String text, Icon icon,
                                             Rectangle viewR, Rectangle iconR, Rectangle textR) {
    int hAlign = label.getHorizontalAlignment();
    int hTextPos = label.getHorizontalTextPosition();

    boolean justification = false;
    // Justification applies only when the parent is an LLabel; otherwise the cast throws and it
    // stays false.
    try {
      justification = ((LLabel)label.getParent()).isJustified();
    }
    catch (Throwable e) {}
    
    // SwingConstants LEADING (10) and TRAILING (11) are mapped to LEFT (2) and RIGHT (4)
    // regardless of component orientation.
    if (hAlign == 10) {
      hAlign = 2;
    } else if (hAlign == 11) {
      hAlign = 4;
    }
    if (hTextPos == 10) {
      hTextPos = 2;
    } else if (hTextPos == 11) {
      hTextPos = 4;
    }


    if (icon != null) {
      iconR.width = icon.getIconWidth();
      iconR.height = icon.getIconHeight();
    } else {
      iconR.height = 0;
      iconR.width = 0;
    }
    boolean textIsEmpty = (text == null) || (text.equals(""));
    if (textIsEmpty) {
      textR.height = 0;
      textR.width = 0;
      text = "";
    } else {
      textR.width = 0;
      // Starts as one line, the font's point size high; it is multiplied by the line count later.
      textR.height = label.getFont().getSize();
    }


    int gap = (textIsEmpty) || (icon == null) ? 0 : label.getIconTextGap();
    int horizontalTextPosition = label.getHorizontalTextPosition();
    int verticalTextPosition = label.getVerticalTextPosition();
    


    Vector<TextAndWidth> v = new Vector<>();
    



    if (!textIsEmpty) {
      int textWidth = 0;
      int availTextWidth;
      // CENTER (0) puts the text above or below the icon, so it gets the full view width.
      if (horizontalTextPosition == 0) {
        availTextWidth = viewR.width;
      } else {
        availTextWidth = viewR.width - (iconR.width + gap);
      }
      int usedTextWidth = 0;
      String indi = null;
      String group = text;
      
      if (availTextWidth <= 0) {
        availTextWidth = 1;
      }
      // Break the text into lines that fit the available width
      lines:
      while (true)
      {
        indi = group;
        while (true) {
          // A leading blank is dropped only on lines after the first.
          if ((indi.length() > 0) && (indi.charAt(0) == ' ') && (v.size() > 0)) {
            indi = indi.substring(1);
            group = group.substring(1);
          }
          if (justification) {
            // Justified text drops blanks at both ends; group skips past the leading ones so the
            // offsets stay aligned.
            group = group.substring(indi.indexOf(indi.trim()));
            indi = indi.trim();
          }
          usedTextWidth = SwingUtilities.computeStringWidth(fontMetrics, indi);
          // A single character is always accepted, even if it is too wide, so the loop always
          // makes progress.
          if ((indi.length() <= 1) || (usedTextWidth <= availTextWidth))
          {
            if (usedTextWidth > textWidth) {
              textWidth = usedTextWidth;
            }
            
            if (indi.length() <= 0) {
              group = null;

            }
            else
            {
              group = group.substring(indi.length());
              v.addElement(new TextAndWidth(indi, usedTextWidth));
              if (group.length() == 0) {
                group = null;
              }
            }
            
            if (group == null) {
              break lines;
            }
            break;
          }
          int index = indi.lastIndexOf(' ');
          if (index >= 0) {
            indi = indi.substring(0, index);
          } else {
            indi = indi.substring(0, indi.length() - 1);
          }
        }
      }
      

      textR.width = textWidth;
    }
    

    // Vertical text position: 1 is TOP, 0 is CENTER, and anything else is bottom.
    if (verticalTextPosition == 1) {
      if (horizontalTextPosition != 0) {
        textR.y = 0;
      } else {
        textR.y = (-(textR.height + gap));
      }
    }
    else if (verticalTextPosition == 0) {
      textR.y = (iconR.height / 2 - textR.height / 2);
    } else if (horizontalTextPosition != 0) {
      textR.y = (iconR.height - textR.height);
    } else {
      textR.y = (iconR.height + gap);
    }
    
    int labelR_y = Math.min(iconR.y, textR.y);
    int labelR_height = Math.max(iconR.y + iconR.height, textR.y + textR.height) - labelR_y;
    
    if (hTextPos == 4) {
      textR.x = iconR.width + gap;
    } else if (hTextPos == 2) {
      iconR.x = textR.width + gap;
    }
    
    int dx = viewR.x;
    
    int dy = 0;
    
    int verticalAlignment = label.getVerticalAlignment();
    // Centre and bottom alignment place the whole block of lines. For example, a view height of 12
    // with 3 lines gives useHeight 36.
    int useHeight = viewR.height * Math.max(v.size(), 1);
    
    int labelR_heights = labelR_height * v.size();
    
    if (verticalAlignment == 1) {
      dy = viewR.y - labelR_y;
    } else if (verticalAlignment == 0) {
      dy = viewR.y + useHeight / 2 - (labelR_y + labelR_heights / 2);
    } else {
      dy = viewR.y + useHeight - (labelR_y + labelR_heights);
    }
    
    // Both heights are scaled to cover every line; viewR is the caller's rectangle, so paint sees
    // the change.
    textR.height *= v.size();
    viewR.height *= v.size();
    
    textR.x += dx;
    textR.y += dy;
    
    iconR.x += dx;
    iconR.y += dy;
    
    return v;
  }
  
  protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY, int mnemonic)
  {
    g.setColor(l.getForeground());
    BasicGraphicsUtils.drawString(g, s, mnemonic, textX, textY);
  }
  

  protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY, int mnemonic)
  {
    // The embossed look comes from a brighter copy with a darker copy one pixel down and to the
    // right.
    Color background = l.getBackground();
    g.setColor(background.brighter());
    BasicGraphicsUtils.drawString(g, s, mnemonic, textX, textY);
    g.setColor(background.darker());
    BasicGraphicsUtils.drawString(g, s, mnemonic, textX + 1, textY + 1);
  }
  
  /**
   * Scratch rectangles shared by every instance and reset at the start of each paint.
   */
  private static Rectangle paintIconR = new Rectangle();
  private static Rectangle paintTextR = new Rectangle();
  private static Rectangle paintViewR = new Rectangle();
  private static Insets paintViewInsets = new Insets(0, 0, 0, 0);
  
  public void paint(Graphics g, JComponent c) {
    try { SJLabel label = (SJLabel)c;
      String text = label.getText();
      Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
      
      if ((icon == null) && (text == null)) {
        return;
      }
      FontMetrics fm = g.getFontMetrics();
      paintViewInsets = c.getInsets(paintViewInsets);
      
      paintViewR.x = paintViewInsets.left;
      paintViewR.y = paintViewInsets.top;
      paintViewR.width = (c.getWidth() - (paintViewInsets.left + paintViewInsets.right));
      // One line's height; layoutIt multiplies it by the line count.
      paintViewR.height = (g.getFont().getSize() - (paintViewInsets.top + paintViewInsets.bottom));
      
      SJLabelUI.paintIconR.x = (SJLabelUI.paintIconR.y = SJLabelUI.paintIconR.width = SJLabelUI.paintIconR.height = 0);
      SJLabelUI.paintTextR.x = (SJLabelUI.paintTextR.y = SJLabelUI.paintTextR.width = SJLabelUI.paintTextR.height = 0);
      
      Vector<TextAndWidth> textVector = layoutIt(label, fm, text, icon, paintViewR, SJLabelUI.paintIconR, SJLabelUI.paintTextR);
      

      if (icon != null) {
        icon.paintIcon(c, g, SJLabelUI.paintIconR.x, SJLabelUI.paintIconR.y);
      }
      if (textVector != null) {
        int ascent = fm.getAscent();
        int height = g.getFont().getSize();
        int textX = SJLabelUI.paintTextR.x;
        int textY = SJLabelUI.paintTextR.y + ascent;
        int offsetX = 0;
        
        int align = label.getHorizontalAlignment();
        
        // masterWidth is the room from where the text starts to the view's right edge.
        int masterWidth = paintViewR.width - (textX - paintViewR.x);
        

        int mnemonic = label.getDisplayedMnemonic();
        int mnemonic2 = mnemonic;
        
        // The mnemonic is matched in either case; once a line contains it, later lines get 0, so
        // only one character is underlined.
        mnemonic = Character.toUpperCase((char)mnemonic);
        mnemonic2 = Character.toLowerCase((char)mnemonic2);
        if (label.isEnabled()) {
          int size = textVector.size();
          for (int i = 0; i < size; i++) {
            TextAndWidth taw = textVector.elementAt(i);
            String elem = taw.getText();
            offsetX = 0;
            // 4 is RIGHT and 0 is CENTER; anything else stays left. Example: masterWidth 100 and a
            // 40-pixel line centred gives offsetX 30.
            if (align == 4) {
              offsetX = masterWidth - taw.getWidth() - paintViewInsets.right;
            }
            else if (align == 0) {
              offsetX = (masterWidth - taw.getWidth()) / 2;
            }
            // Each line is drawn one font size below the previous one.
            paintEnabledText(label, g, elem, textX + offsetX, textY + i * height - 1, mnemonic);
            if (elem.indexOf(mnemonic) >= 0) {
              mnemonic = 0;
            } else if (elem.indexOf(mnemonic2) >= 0) {
              mnemonic = 0;
            }
          }
        } else {
          int size = textVector.size();
          for (int i = 0; i < size; i++) {
            TextAndWidth taw = textVector.elementAt(i);
            String elem = taw.getText();
            offsetX = 0;
            if (align == 4) {
              offsetX = masterWidth - taw.getWidth() - paintViewInsets.right;
            }
            else if (align == 0) {
              offsetX = (masterWidth - taw.getWidth()) / 2;
            }
            paintDisabledText(label, g, elem, textX + offsetX, textY + i * height - 1, mnemonic);
            if (elem.indexOf(mnemonic) >= 0) {
              mnemonic = 0;
            } else if (elem.indexOf(mnemonic2) >= 0) {
              mnemonic = 0;
            }
          }
        }
      }
    }
    catch (Exception e) {}
  }
}
