/*
 * Filters text inserted into a text component according to its TerminalAttribute settings before
 * handing it to the superclass document. The steps run in a fixed order: case forcing, the include
 * set, the exclude set, a positional mask, and finally trimming to the column limit, where
 * trailing blanks may be deleted to make room. When the auto flag is set and one character fills
 * the last column, focus moves to the next component after the insert. remove refuses deletions in
 * masked fields unless they reach the end of the text.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.LogSetup;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.StringContent;

class SJCustomDocument
  extends SJAbstractDocument
{
  static final boolean debugMode = false;
  /**
   * With no component, cols stays 0 and insertString passes text through unchanged.
   */
  private JTextComponent field = null;
  
  public SJCustomDocument()
  {
    super(new StringContent());
  }
  
  public SJCustomDocument(JTextComponent component)
  {
    super(new StringContent());
    this.field = component;
  }
  

  public void insertString(int offset, String string, AttributeSet attributes)
    throws BadLocationException
  {
    // Empty or null inserts are ignored.
    if ((string == null) || (string.length() == 0)) {
      return;
    }
    

    String result = "";
    

    String includeChars = null;
    String excludeChars = null;
    String mask = null;
    boolean forceUppercase = false;
    boolean forceLowercase = false;
    int cols = 0;
    boolean auto = false;
    if (this.field != null) {
      if ((this.field instanceof TerminalAttribute)) {
        TerminalAttribute attribute = (TerminalAttribute)this.field;
        includeChars = attribute.getIncludeChars();
        excludeChars = attribute.getExcludeChars();
        mask = attribute.getMask();
        forceUppercase = attribute.isForceUppercase();
        forceLowercase = attribute.isForceLowercase();
        cols = attribute.getDataBufferLength();
        // The data buffer length takes precedence; a JTextField with a length of 0 falls back to
        // its column count.
        if ((cols == 0) && ((this.field instanceof JTextField))) {
          cols = attribute.getColumns();
        }
        // Auto-advance is armed only when one character is typed into the last column, for example
        // cols 8 and offset 7.
        if ((attribute.getAuto()) && (cols > 0) && (offset == cols - 1) && (string.length() == 1))
        {

          auto = true;
        }
      } else if ((this.field instanceof JTextField))
      {
        cols = ((JTextField)this.field).getColumns();
      }
    }
    
    boolean included = (includeChars != null) && (includeChars.length() > 0);
    boolean excluded = (excludeChars != null) && (excludeChars.length() > 0);
    boolean masked = (mask != null) && (mask.length() > 0);
    
    if ((!forceUppercase) && (!forceLowercase) && (!included) && (!excluded) && (!masked))
    {

      result = string;
    }
    else {
      char[] newString = string.toCharArray();
      int i;
      if (forceUppercase) {
        for (i = 0; i < newString.length; i++) {
          newString[i] = Character.toUpperCase(newString[i]);
        }
      } else if (forceLowercase) {
        for (i = 0; i < newString.length; i++) {
          newString[i] = Character.toLowerCase(newString[i]);
        }
      }
      int j;
      // Keeps only the characters in the include set; if none remain, the whole insert is dropped.
      if (included) {
        j = 0;
        char[] newerString = new char[newString.length];
        for (i = 0; i < newString.length; i++) {
          if (includeChars.indexOf(newString[i]) >= 0)
            newerString[(j++)] = newString[i];
        }
        if (j <= 0) {
          return;
        }
        newString = new char[j];
        System.arraycopy(newerString, 0, newString, 0, j);
      }
      // Removes the characters in the exclude set; if nothing is left, the insert is dropped.
      if (excluded) {
        j = 0;
        char[] newerString = new char[newString.length];
        for (i = 0; i < newString.length; i++) {
          if (excludeChars.indexOf(newString[i]) < 0)
            newerString[(j++)] = newString[i];
        }
        if (j <= 0) {
          return;
        }
        newString = new char[j];
        System.arraycopy(newerString, 0, newString, 0, j);
      }
      if (masked)
      {
        // Masked fields accept text only when it is appended at the end.
        if (offset < getLength())
          return;
        int maskPosition = offset;
        int newStringPosition = 0;
        StringBuffer newResult = new StringBuffer(newString.length);
        // '?' accepts any character, '#' a digit, anything else is a literal
        while ((newStringPosition < newString.length) && (maskPosition < mask.length()))
        {
          // Mask literals that the input lacks are inserted automatically. With mask "##-##" and
          // "5" typed at offset 2: '-' does not match '5', so '-' is appended; then '#' accepts
          // '5', giving "-5". A non-digit at '#' stops the loop, and any input beyond the mask's
          // length is dropped.
          char m = mask.charAt(maskPosition);
          char c = newString[newStringPosition];
          if (m == '?') {
            newResult.append(c);
            maskPosition++;
            newStringPosition++;
          }
          else if (m == '#') {
            if ((c >= '0') && (c <= '9')) {
              newResult.append(c);
              maskPosition++;
              newStringPosition++;
            }
            else {
              break;
            }
          } else if (m == c) {
            newResult.append(c);
            maskPosition++;
            newStringPosition++;
          }
          else {
            newResult.append(m);
            maskPosition++;
          }
        }
        result = newResult.toString();
      }
      else
      {
        result = new String(newString);
      }
    }
    
    if (cols > 0) {
      try {
        String text = this.field.getText();
        // Overflow is how many characters would exceed the column limit. Example: cols 10, a text
        // of "abc" plus 7 blanks, and "x" at offset 3 give overflow 1. One trailing blank at 9 is
        // removed, index = 1-(1-1) = 1, and "x" is kept.
        int overflow = result.length() + text.length() - cols;
        int index;
        if (overflow > 0) {
          if (offset + result.length() <= cols)
          {
            // Drop trailing blanks to make room for the new text
            index = text.length() - overflow;
            int count;
            for (count = text.length() - 1; 
                (count >= index) && (text.charAt(count) <= ' '); 
                count--) {}
            count++;
            int len = text.length() - count;
            if (len > 0) {
              remove(count, len);
            }
            index = result.length() - (overflow - len);
            if (index > 0) {
              result = result.substring(0, index);
            } else {
              result = null;
            }
          } else {
            // The insert would run past the last column, so it is cut to fit or dropped entirely.
            index = result.length() - overflow;
            if (index > 0) {
              result = result.substring(0, index);
            } else
              result = null;
          }
        }
      }
      catch (Exception e) {
        // On failure, the result as it stood at that point is still inserted.
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(Exception e). ");
          e.printStackTrace();
        }
      }
    }
    
    if ((result == null) || (result.length() == 0)) {
      return;
    }
    
    super.insertString(offset, result, attributes);
    // Move on to the next field once the last column has been filled
    if (auto && (this.field instanceof TerminalAttribute) && !((TerminalAttribute)this.field).getError()
        && ((TerminalAttribute)this.field).getAuto()) {
      this.field.transferFocus();
    }
  }
  
  /**
   * In masked fields, only removals that reach the end are allowed. For example, with length 5,
   * remove(3,2) passes because 3 >= 3, but remove(1,1) is ignored. The trailing-blank removal in
   * insertString always reaches the end, so it passes.
   */
  public void remove(int offset, int length)
    throws BadLocationException
  {
    if (this.field != null) {
      if ((this.field instanceof TerminalAttribute)) {
        TerminalAttribute attribute = (TerminalAttribute)this.field;
        String mask = attribute.getMask();
        if ((mask != null) && (mask.length() > 0))
        {
          if (offset < getLength() - length) {
            return;
          }
        }
      }
    }
    super.remove(offset, length);
  }
}
