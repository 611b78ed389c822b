package com.welbenex.viewj.ui;

import com.welbenex.term.Text;

import java.awt.Point;

// -----------------------------------------------------------------------------

/**
 * This class represents the smallest piece of modifiable text designed to be
 * displayed on an emulator screen.
 * 
 */

public class VFormPanelText implements Text
{
    // protected data
    
    protected Point displayLocation;
    protected int displayLen;
    protected String displayText;
    /**
     * "NONE" is the value used when no enhancement is set; none of its letters is tested by the
     * flag getters.
     */
    protected String enhString = "NONE";
    
    // constructors
    
    public VFormPanelText()
    {
        this (null, null);
    }
    
    public VFormPanelText(String text)
    {
        this (text, null);
    }
    
    
    public VFormPanelText(String text, Point location)
    {
        // setValue runs before displayLen is assigned, so it starts from 0 and becomes the text
        // length.
        super();
        
        setValue (text);
        
        // A null location defaults to the top-left corner (0, 0), so getLocation never returns
        // null after construction.
        if (location == null)
        {
            location = new Point (0, 0);
        }
        
        this.displayLocation = location;
    }
    
    
    // public methods
    
    public String toString()
    {
        // If the line.separator property is missing, "\n" is used.
        String separator = System.getProperty("line.separator");
        if (separator == null)
        {
            separator = "\n";
        }
        
        String result = separator + "Location = " + getLocation() + separator;
        result += "Display Length = " + getDisplayLength() + separator;
        result += "Display Value = " + getDisplayValue() + separator;
        result += "Enhancement String = '" + getEnhancementString() + "'" + separator;
        
        return result;
    }
    
    
    /** Returns the upper-left-hand corner of this piece of text with respect to
    the rest of the pieces of text on the current screen.*/
    
    public Point getLocation()
    {
        return this.displayLocation;
    }
    
    
    public void setLocation(Point location)
    {
        this.displayLocation = location;
    }
    
    
    /** Returns the length of this piece of text on the emulator screen which may
    be longer than the text displayed.
    
    A space is considered part of the text.*/
    
    public int getDisplayLength()
    {
        return displayLen;
    }
    
    
    public void setDisplayLength(int length)
    {
        this.displayLen = length;
    }
    
    
    /** Returns the text which is displayed on the emulator screen.*/
    
    public String getDisplayValue()
    {
        return this.displayText;
    }
    
    
    /** Accepts the text which is to be displayed */
    
    public void setValue(String value)
    {
        if (value == null)
        {
            value = "";
        }
        
        this.displayText = value;
        
        // The display length only grows to fit the text and never shrinks, so a shorter value
        // keeps the earlier width.
        if (this.displayLen < value.length())
        {
            this.displayLen = value.length();
        }
    }
    
    
    /** Returns true if this piece of text is intended to be invisible to the
    user. */
    
    public boolean isNonDisplay()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text's colors are intended to be printed
    in reverse on the emulator screen. */
    
    public boolean isReversedImage()
    {
        // Each enhancement flag is true when its letter appears in the enhancement string;
        // matching is case-sensitive.
        return enhString.indexOf('I') >= 0;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with
    a high intensity. */
    
    public boolean isHighIntensity()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with
    a low intensity. */
    
    public boolean isLowIntensity()
    {
        // The letter 'H' sets low intensity, not high; isHighIntensity always returns false.
        return enhString.indexOf('H') >= 0;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with an
    underline. */
    
    public boolean isUnderlined()
    {
        return enhString.indexOf('U') >= 0;
    }
    
    
    /** Returns true if this piece of text is intended to blink when displayed. */
    
    public boolean isBlink()
    {
        return enhString.indexOf('B') >= 0;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a blue
    color. */
    
    public boolean isBlueColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a pink
    color. */
    
    public boolean isPinkColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a yellow
    color. */
    
    public boolean isYellowColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a turquoise
    color. */
    
    public boolean isTurquoiseColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a red
    color. */
    
    public boolean isRedColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a white
    color. */
    
    public boolean isWhiteColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is intended to be displayed with a green
    color. */
    
    public boolean isGreenColor()
    {
        return false;
    }
    
    
    /** Returns true if this piece of text is used to separate columns. Ie: a
    Spatial editor where the separator could be "|" */
    
    public boolean isColumnSeparator()
    {
        return false;
    }
    
    
    /** Returns the enhancement String this Text uses, or "NONE" when no
    enhancements are set. */
    
    public String getEnhancementString()
    {
        return enhString;
    }
    
    
    /** Sets the enhancement String this Text uses; null or blank becomes "NONE". */
    
    public void setEnhancementString(String value)
    {
        // A blank value is replaced with "NONE", so the string is never null or empty.
        if ((value == null) || (value.trim().length() == 0))
        {
            value = "NONE";
        }
        
        this.enhString = value;
    }
}
