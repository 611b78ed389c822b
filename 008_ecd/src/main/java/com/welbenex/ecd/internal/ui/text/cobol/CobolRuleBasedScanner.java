package com.welbenex.ecd.internal.ui.text.cobol;

import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * COBOL-specific rule-based-scanner, which adds the notion of columns to a rule-based scanner.  
 *   Additionally, it allows the locations of buffer boundaries to change.  
 */
public class CobolRuleBasedScanner extends RuleBasedScanner{

	/**
	 * Number of characters copied from the document into fBuffer on each reload; the last load is
	 * cut short at the document end.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 2000;
		
	protected int realColumn = -1;     // The real column taking into account what a tab represents.
	protected int lastRealColumn = -1; // To handle read() followed by unread() efficiently.
	protected boolean needToCalculateRealColumn = true;
	protected int tabWidth = 4;  // Taken from the viewer's configuration when a viewer is set
	protected char tabChar = '\t'; // Taken from the viewer's configuration when a viewer is set
	protected boolean needsRealColumns = false;
	// We don't actually need to know columns for the COBOL grammar, but this is to provide support for 
	// file-format-specific grammars.  By default we won't spend the time to calculate the columns.
	
	private int fBufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Copy of document characters from fStart (inclusive) to fEnd (exclusive); read() indexes it
     * as fOffset - fStart.
     */
    private char[] fBuffer;
    private int fDocumentLength; // In order to know the range to prevent accessing beyond document end
    private int fStart;		// The document offset of the first character in the buffer
	private int fEnd;
	
	
	protected CobolSourceViewer viewer;
	

	public void setSourceViewer(CobolSourceViewer aViewer)
	{
		viewer = aViewer; 
		
		// Tab width and tab character keep their defaults when the viewer has no configuration.
		CobolSourceViewerConfiguration configuration = viewer.getSourceViewerConfiguration();
		if (configuration != null)
			tabWidth = configuration.getTabWidth(viewer);
		if (configuration != null)
			tabChar = configuration.getTabChar();
	}
	
	public boolean getRulesDependOnRealColumns()
	{
        return needsRealColumns;
	}

	public void setRulesDependOnRealColumns(boolean val)
	{
		needsRealColumns = val;
	}

    public char getTabChar()
    {
        return tabChar;
    }

    public int getTabWidth()
    {
        return tabWidth;
    }

    @Override
    public int getColumn()
	{
		// fColumn is reset to UNDEFINED at the start of every token, so the column is worked out
		// at most once per token.
		if (fColumn == -1) {

			fColumn = getRealColumn();
		}

		return fColumn;
	}
	
    
    public int getOffset() {
		return fOffset;
	}

	public void setOffset(int offset) {
		fOffset = offset;
		
		if (!needsRealColumns)
		{
			// An offset equal to fEnd lies outside the buffer, so the buffer is reloaded starting
			// at that offset.
			if (fOffset < fStart || fOffset >= fEnd)
				shiftBuffer(fOffset);
			
		} else
		{
		   needToCalculateRealColumn = true;
		}
		
	}

	public void setOffsetToEnd() {
		fOffset = fRangeEnd - 1;
		
		if (!needsRealColumns)
		{
			// When the buffer already holds the last character, no reload is needed.
			if (fOffset < fStart || fOffset >= fEnd)
				shiftBuffer(fOffset);
		} else
		{
			needToCalculateRealColumn = true;
		}
		
	}

	public int getTokenOffset() {
		return fTokenOffset;
	}

	public void setTokenOffset(int tokenOffset) {
		fTokenOffset = tokenOffset;
	}

	
	public int getRealColumn()
	{
		// Without real columns the column is the offset in the line, so tabs are not expanded.
		if (!needsRealColumns)
		{
			try {
				return fOffset - fDocument.getLineOffset(fDocument.getLineOfOffset(fOffset));
			} catch (BadLocationException e) {
				return -1;
			}
		}

		if (needToCalculateRealColumn)
		{
			calculateRealColumn();
		}
		
		return realColumn;
	}
	
	private void calculateRealColumn()
	{
		realColumn = getReadColumn();
		needToCalculateRealColumn = false;
	}

	private void shiftBuffer(int position) {
		
		// The buffer always starts exactly at the requested position; unread() asks for half a
		// buffer earlier so that it can step back.
		fStart = position; 
		fEnd = fStart + fBufferSize;
		
		if (fEnd > fDocumentLength)	
        	fEnd = fDocumentLength;

    	try {
                // A BadLocationException leaves the previous buffer contents in place.
                fBuffer = fDocument.get(fStart, fEnd - fStart).toCharArray();
                
        } catch (BadLocationException ex) {
        }

	}

	private int getReadColumn() {

		try {

			// The reload here keeps fBuffer aligned with fOffset before the column is measured
			// from the line text.
			if (fOffset < fStart || fOffset >= fEnd) // Note: if offset is at fEnd, that's supposedly in the next read
				                                     // so we'll do a shiftBuffer
				shiftBuffer(fOffset);

			IDocument doc = fDocument;
			int line = doc.getLineOfOffset(fOffset);
			int lineStart = doc.getLineOffset(line);
			int column = fOffset - lineStart;

			if (column == 0)
			{
				return 0;
			}
			
			int actualColumn = 0;

			char tabChar = getTabChar();
			int tabWidth = getTabWidth();

			String buffer = doc.get(lineStart, column);

			if (buffer != null)
			{
				for (int i = 0; i < buffer.length(); i++) {

					char ch = buffer.charAt(i);
					if (ch == tabChar) {
						// This advances to the next tab stop. With a width of 4, a tab at column 5
						// moves to 8 and a tab at column 8 moves to 12.
						actualColumn += (tabWidth - (actualColumn % tabWidth));
					} else
						actualColumn++;
				}
			}
			
			return actualColumn;
		} catch (BadLocationException e) {
			// A column of -1 fails every column-constraint comparison in the rules.
			return -1;
		}
	}	
	
	public void setRange(IDocument document, int offset, int length) {
		super.setRange(document, offset, length);
		fDocumentLength = document.getLength();
		// fDocumentLength must be set before the first load so that the load is clipped at the
		// document end.
		shiftBuffer(offset); // Load the first buffer
		needToCalculateRealColumn = true;
	}
	
    public IToken nextToken() {

		fTokenOffset = fOffset;
		fColumn = UNDEFINED;

		for (int i = 0; i < fRules.length; i++) {
			IToken token = fRules[i].evaluate(this);
			if (!token.isUndefined())
				return token;
		}

		if (read() == EOF)
			return Token.EOF;

		return fDefaultReturnToken;

	}

    /**
	 * Returns the next character.
	 *
	 * @return the next character
	 */
	public int read() {

		if (!needsRealColumns)
		{
			int iRead = EOF;
			// Reading past fRangeEnd still advances fOffset, so the unread() call that follows
			// keeps the offset balanced.
			boolean failure = (fOffset >= fRangeEnd);
			
			if (failure) {
				
				++fOffset;
				
			} else {
				// The buffer is reloaded only when the read reaches exactly fEnd; this relies on
				// reads moving forward one character at a time.
				if (fOffset == fEnd)
					shiftBuffer(fOffset); // Buffer needs to be re-loaded due to read beyond buffer
			
				iRead = fBuffer[fOffset - fStart];
				++fOffset;
			}

			return iRead;
		} else
	    {
		
			// We load the real column
			getRealColumn();
			
			int iRead = EOF;
			boolean failure = (fOffset >= fRangeEnd);
			
			if (failure) {
				
				++fOffset;
				
			} else {
				if (fOffset == fEnd)
					shiftBuffer(fOffset); // Buffer needs to be re-loaded due to read beyond buffer
			
				iRead = fBuffer[fOffset - fStart];
				++fOffset;
			}
			
			// Calculate the next real column
	
			lastRealColumn = realColumn;
			int tabWidth = getTabWidth();
	
			if (iRead == getTabChar()) {
	
				realColumn += (tabWidth - (realColumn % tabWidth));
	
			} else if (iRead >= ' ') {
	
				realColumn++;
	
			} else {
	
				// A control character such as a newline resets the column, so it is measured again
				// from the line on the next query.
				needToCalculateRealColumn = true;
			}
	
			// Return the character
	
			return iRead;
	   }
	}

	/**
	 * Returns the last scanned character to the scanner.
	 */
	public void unread() {
		
		// Stepping back before fStart needs the earlier text, so the buffer is reloaded half a
		// buffer earlier. Near the start of the document it is reloaded from 0.
		if (fOffset == fStart)
			shiftBuffer(Math.max(0, fStart - fBufferSize/2));
		
		--fOffset;
		
		if (!needsRealColumns)
			return;
		
		// If possible, handle the unread efficiently
		
		if (lastRealColumn != -1) {

			// Only one step back is cached; a second unread() in a row forces the column to be
			// measured again from the line.
			realColumn = lastRealColumn;
			lastRealColumn = -1;

		} else {

			needToCalculateRealColumn = true;
		}
	}

}
