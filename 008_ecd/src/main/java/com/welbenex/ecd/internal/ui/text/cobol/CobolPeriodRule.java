package com.welbenex.ecd.internal.ui.text.cobol;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * This rule identifies a period token
 */
public class CobolPeriodRule implements IRule {

    //~ Instance fields ................................................................................................................
    /** Cobol Period token */
	protected final IToken cobolPeriodToken = new Token("COBOL_PERIOD");
	
    //~ Private fields ................................................................................................................

    private final static int UNDEFINED = -1;
    /**
     * Only UNDEFINED skips the column checks entirely. Any other negative bound is simply ignored.
     */
    private int myColStart = UNDEFINED;
    private int myColEnd = UNDEFINED;

    //~ Methods .......................................................................................................................
    /**
     * Set a column constraint for this rule
     */
    public void setColumnConstraint(int startCol, int endCol) {
        myColStart = startCol;
        myColEnd = endCol;
    }

    /**
     * @see org.eclipse.jface.text.rules.IRule#evaluate(ICharacterScanner)
     */
    public IToken evaluate(ICharacterScanner scanner) {
    	// Look for a period, and if found, return the period token
        if (myColStart != UNDEFINED) {
            // Apply column constraints
        	int c = scanner.getColumn();
        	// && binds tighter than ||, so failing either bound rejects the column. Example: with
        	// (7, 71), columns 0 to 6 and 72 onward are rejected.
        	if (myColStart >= 0 && c < myColStart || myColEnd >= 0 && c > myColEnd) {
                return Token.UNDEFINED;
        	}
        }
        
        int c = scanner.read();
        // EOF is tested before the cast, so it is never read as a period. The unread below
        // restores whatever was read, EOF included.
        if (c != ICharacterScanner.EOF && (char)c == '.') {
            return cobolPeriodToken;
        }

        // Not a period
        scanner.unread();
        return Token.UNDEFINED;
    }

}
